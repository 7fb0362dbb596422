/*
 * Lets the user pick a photo frame from a grid and opens FrameActivity with either a bundled frame
 * or one fetched over HTTP. The grid shows every icon in Frame.frame_icons: positions up to
 * Frame.frames.length - 1 are local frames, and later positions are downloadable ones. A download
 * runs on a background thread under a progress dialog and reads an SD-card cache first. On success
 * it stores the bitmap in the shared Frame.downloadedBitmap and starts FrameActivity with frame
 * -1. The flags isRunning and isStarting are shared between that thread and the dialog's cancel
 * listener, and decide whether a cancel still stops the download.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SelectFrameActivity extends Activity {
    /**
     * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog.
     */
    public static final int DIALOG_PROGRESS = 1;
    public static final int DIALOG_NO_CONNECTION = 2;
    /**
     * Created by onCreateDialog for DIALOG_PROGRESS. downloadFrame calls setCancelable on it, so
     * the dialog must have been shown before the download thread reaches that point.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Zero-based index among the downloadable frames; the URL and the cache name use index + 1.
     */
    private int downloadFrameIndex = 0;
    /**
     * True while a download thread is active. A cancel before reading starts sets it false, and
     * the thread then skips reading and shows neither a result nor an error.
     */
    private boolean isRunning = false;
    /**
     * Set once the response starts being read. While it is true, taps on download cells are
     * ignored and a cancel no longer clears isRunning. It is reset when the thread ends, whether
     * or not the download succeeded.
     */
    private boolean isStarting = false;
    /**
     * Created during construction on the UI thread and passed to AdUtil together with the ad view.
     */
    final Handler handler = new Handler();
    private RelativeLayout adLayout = null;
    private TaldetorAdView taldetorAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.select_frame_layout);

        GridView grid = (GridView) findViewById(R.id.frameGrid);
        grid.setAdapter(new FrameAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position,
                    long id) {
                // Example: with 5 local frames, position 7 is past index 4, so download index 2 is
                // requested, which fetches frame_3.png.
                if (position > Frame.frames.length - 1) {
                    startDownloadFrame(position - Frame.frames.length);
                } else {
                    // Local frames pass their grid position as the frame extra. This activity then
                    // finishes, so going back does not return to the grid.
                    Intent intent = new Intent(SelectFrameActivity.this, FrameActivity.class);
                    intent.putExtra("frame", position);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Button backButton = (Button) findViewById(R.id.backId);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // ADs
        this.adLayout = (RelativeLayout) findViewById(R.id.ad_panel);
        taldetorAdView = new TaldetorAdView(this);
        adLayout.addView(taldetorAdView);
        TaldetorAdManager.onCreate(this);
        // Ad settings are applied only when a JSON config is already loaded; with none, the ad
        // view is added but not configured here.
        JSONObject jsonConf = SinContext.getContext().getJsonConfig();
        if (jsonConf != null)
            AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
    }

    private void startDownloadFrame(int index) {
        // Taps are ignored only after a download has begun reading its response.
        if (!isStarting) {
            showDialog(DIALOG_PROGRESS);
            downloadFrameIndex = index;
            // The file number is one-based: download index 0 fetches frame_1.png and is cached as
            // frame_1.
            final String url = "http://downloads.example/android/photo/" + getString(R.string.app_download_from) + "/frame_"
                    + (downloadFrameIndex + 1) + ".png";
            final String cacheFileName = "frame_" + (downloadFrameIndex + 1);
            final String cacheFolder = getString(R.string.image_dir) + "/" + getString(R.string.download_dir);

            new Thread() {
                @Override
                public void run() {
                    isRunning = true;
                    // useCache is true, so a frame downloaded before is decoded from the SD card
                    // without using the network.
                    boolean success = downloadFrame(url, true, cacheFolder, cacheFileName);
                    // If the user cancelled before reading began, isRunning is false and the
                    // thread ends silently: no frame is opened and no error dialog appears.
                    if (isRunning) {
                        if (success) {
                            isStarting = false;
                            finishedDownloding();
                        }
                        if (!success) {
                            isStarting = false;
                            removeDialog(DIALOG_PROGRESS);
                            // The error dialog is shown through runOnUiThread because this code
                            // runs on the download thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(DIALOG_NO_CONNECTION);
                                }
                            });
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Returns true only when a bitmap ends up in Frame.downloadedBitmap. A URL, I/O or decode
     * failure, or a cancel before reading, leaves b null and yields false. The cache lookup
     * decodes cacheFileName under cacheRootPathRelativeToSdcard; a missing or unreadable file
     * decodes to null and falls through to the network.
     */
    private boolean downloadFrame(String address, boolean useCache,
            String cacheRootPathRelativeToSdcard, String cacheFileName) {
        long startTime = System.currentTimeMillis();
        Bitmap b = null;
        boolean success = true;
        if (useCache) {
            File file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard,
                    cacheFileName);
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
                // Checked after connect, so a cancel made while connecting skips reading the body.
                if (isRunning) {
                    try {

                        // From here the download is committed: the dialog becomes non-cancelable,
                        // and a cancel can no longer clear isRunning.
                        isStarting = true;

                        mProgressDialog.setCancelable(false);
                        InputStream is = connection.getInputStream();
                        if (useCache) {
                            // The stream is written to the cache file and the bitmap is then
                            // decoded from that file, so the next request for this frame is a
                            // cache hit.
                            File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard,
                                    cacheFileName,
                                    is);

                            if (file != null)
                                b = BitmapFactory.decodeFile(file.getAbsolutePath());
                            else
                                b = BitmapFactory.decodeStream(is);

                            L.d("Frame - put in cache ");
                        } else {
                            b = BitmapFactory.decodeStream(is);
                        }
                        is.close();

                        Log.d(L.LOGTAG, "~Utils.downloadImage()-" + address + " downloadTime:"
                                + (System.currentTimeMillis() - startTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                // Also closes the stream when reading it failed.
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        // The previous downloaded bitmap is recycled before it is replaced, so only one downloaded
        // frame is held at a time. Nothing may draw the old bitmap after this point.
        if (b != null) {
            if (Frame.downloadedBitmap != null) {
                Frame.downloadedBitmap.recycle();
                Frame.downloadedBitmap = null;
            }
            Frame.downloadedBitmap = b;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Runs on the download thread after a successful download. It passes frame -1 instead of a
     * grid position and leaves the downloaded bitmap in Frame.downloadedBitmap.
     */
    private void finishedDownloding() {
        removeDialog(DIALOG_PROGRESS);
        Intent intent = new Intent(SelectFrameActivity.this,
                FrameActivity.class);
        intent.putExtra("frame", -1);
        startActivity(intent);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS:
            // A new dialog is built each time because removeDialog discards the cached one after
            // every download attempt.
            mProgressDialog = new ProgressDialog(SelectFrameActivity.this);
            mProgressDialog.setMessage(getString(R.string.msg_downloading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling only stops the download before reading starts; from then
                            // on the dialog is no longer cancelable.
                            if (!isStarting)
                                isRunning = false;
                        }
                    });
            return mProgressDialog;
        case DIALOG_NO_CONNECTION:
            return new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.msg_error_downloading))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.btn_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Removing the dialog rather than dismissing it makes
                                    // onCreateDialog build a fresh alert the next time one is
                                    // needed.
                                    removeDialog(DIALOG_NO_CONNECTION);
                                }
                            })
                    .create();
        }
        // Unknown ids fall back to the default implementation, which returns null.
        return super.onCreateDialog(id);

    }

    /**
     * Builds a grid cell for every icon in Frame.frame_icons. Cells are created anew on each call,
     * and convertView is not reused.
     */
    public class FrameAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return Frame.frame_icons.length;
        }

        @Override
        public final Object getItem(int position) {
            return Frame.frame_icons[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout layout = new RelativeLayout(SelectFrameActivity.this);

            ImageView frame = new ImageView(SelectFrameActivity.this);
            frame.setImageDrawable(getResources().getDrawable(Frame.frame_icons[position]));
            frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each cell is a third of the screen wide and 100 pixels tall; on a 720-pixel-wide
            // screen, for example, each cell is 240 by 100 pixels.
            layout.setLayoutParams(new AbsListView.LayoutParams(SinContext.getContext(null)
                    .getScreenWidth() / 3, 100));
            layout.addView(frame);
            // Cells past the last local frame get a 20 by 20 download badge over the icon,
            // matching the download branch in the click handler.
            if (position > Frame.frames.length - 1) {
                ImageView downloadImage = new ImageView(SelectFrameActivity.this);
                downloadImage.setLayoutParams(new AbsListView.LayoutParams(20, 20));
                downloadImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_download));
                layout.addView(downloadImage);
            }
            return layout;
        }
    }
}
