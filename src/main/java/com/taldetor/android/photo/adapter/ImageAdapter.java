/*
 * Supplies cells for Image items, showing either a bundled drawable or a picture fetched from a
 * URL. getView inflates each cell once and keeps it in the loaded array. A URL cell first shows
 * the loading drawable and starts an ImageReceiver thread, which loads the bitmap from the SD-card
 * cache or the network. The thread then hands an ImageDisplayer to the ImageReceivedCallback.
 * Building a URL cell drops the cell 50 positions behind it, so that older cell is rebuilt on
 * demand.
 */
package com.taldetor.android.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    /**
     * Items are appended only through addItem or this public list; positions index both this list
     * and loaded.
     */
    public ArrayList<Image> imagesArray = new ArrayList<Image>();
    private int layoutResId = 0;
    private int freeCount = 0;
    private Context context;
    /**
     * Holds the built cells by position. It is sized once from arraySize, so it must be at least
     * as large as the number of items or getView overruns it.
     */
    private View[] loaded;
    private ImageReceivedCallback imageRenderCallback;

    public ImageAdapter(Context context, ImageReceivedCallback imageRenderCallback, int arraySize,
            int layout,
            int freeCount) {
        this.context = context;
        layoutResId = layout;
        this.imageRenderCallback = imageRenderCallback;
        this.freeCount = freeCount;
        loaded = new View[arraySize];
    }

    public void addItem(Image image) {
        imagesArray.add(image);
    }

    @Override
    public int getCount() {
        return imagesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return imagesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Utils.dumpMemory();
        // Each position is inflated only once and afterwards returned from loaded. convertView is
        // ignored, so recycled views are never reused.
        if (loaded[position] == null) {

            final View view = LayoutInflater.from(context).inflate(layoutResId, null);
            ViewHolder holder = new ViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.adapter_image_id);
            Image image = imagesArray.get(position);

            if (image.getImageTitle() != null) {
                TextView textView = (TextView) view.findViewById(R.id.adapter_text_id);
                textView.setText(image.getImageTitle());
            }

            if (image.getImageUrl() == null) {
                ImageView img = (ImageView) view.findViewById(R.id.adapter_image_id);
                img.setImageResource(image.getResId());
                loaded[position] = view;
            } else {
                holder.picture.setImageResource(R.drawable.loading);

                new ImageReceiver(image, imageRenderCallback, holder.picture);
                loaded[position] = view;

                // Example: building the URL cell at position 60 drops the cell at position 10,
                // which is inflated and downloaded again if it is shown. Resource-only cells never
                // trigger this.
                if (position - 50 >= 0) {
                    Log.d("Adapter.clear cache at pos:", (position - 50) + "");
                    loaded[position - 50] = null;
                    Runtime.getRuntime().gc();
                }
            }
        }
        return loaded[position];
    }

    /**
     * Returns the decoded bitmap, or null when the cache misses and the network or decode step
     * fails. Errors are logged and swallowed.
     */
    private Bitmap downloadImage(String address, boolean useCache,
            String cacheRootPathRelativeToSdcard, String cacheFileName) {
        Bitmap b = null;
        if (useCache) {
            File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard, cacheFileName);
            b = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (b != null)
                L.d("Cache Hit - ", file.getAbsolutePath());
        }

        if (b == null) {
            L.d("No Cach - download from - ", address);
            try {
                URL url = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.connect();

                try {
                    InputStream is = connection.getInputStream();
                    if (useCache) {
                        // The response is written to the cache file and decoded from there, so
                        // later calls for the same URL hit the cache.
                        File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard,
                                cacheFileName,
                                is);

                        if (file != null)
                            b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        else
                            b = BitmapFactory.decodeStream(is);

                        L.d("Clipart - put in cache ");
                    } else {
                        b = BitmapFactory.decodeStream(is);
                    }
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also closes the stream when reading it failed.
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * The thread starts itself in its constructor, so creating one is enough to begin loading.
     */
    public class ImageReceiver extends Thread {
        View convertView;
        int position;
        Image image;
        ImageReceivedCallback callback;
        ImageView view;

        public ImageReceiver(Image image, ImageReceivedCallback callback, ImageView view) {
            this.image = image;
            this.callback = callback;
            this.view = view;
            start();
        }

        @Override
        public void run() {
            String url = image.getImageUrl();
            // The cache name is the signer's signature of the whole URL, so each URL has its own
            // file.
            String cacheFileName = SinContext.getContext().getSigner().getSignature(url);
            String cacheFolder = context.getString(R.string.image_dir) + "/"
                    + context.getString(R.string.download_dir) + "/icons";

            Bitmap b = downloadImage(url, true, cacheFolder, cacheFileName);

            // Nothing is reported when loading fails, so that cell keeps the loading drawable. The
            // bitmap is wrapped in an ImageDisplayer, a Runnable, leaving the callback to run it
            // on a thread allowed to touch the view.
            if (b != null) {
                ImageDisplayer displayer = new ImageDisplayer(view, b);
                callback.onImageReceived(displayer);
            }
        }
    }

    static class ViewHolder {
        ImageView picture;
    }
}
