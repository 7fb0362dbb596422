package com.taldetor.facebook.adapter;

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

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.flickr.webview.ImageDisplayer;
import com.taldetor.android.flickr.webview.ImageReceivedCallback;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.FacebookImage;
import com.taldetor.facebook.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Grid adapter for Facebook photos, albums and friends, built like FlickrImageAdapter: one cached
 * view per position and one download thread per view. Albums show a cover placeholder (their URL
 * is a web page); friends carry only an id, so their picture URL is asked from the Graph first.
 */
public class FacebookImageAdapter extends BaseAdapter {

	private Context context;
	private boolean isAlbum;
	private boolean isFriend;
	/**
	 * Indexed by position. getView throws ArrayIndexOutOfBoundsException for a position at or past
	 * arraySize.
	 */
	private View[] loaded;
	private ImageReceivedCallback imageRenderCallback;

	public ArrayList<FacebookImage> imagesArray = new ArrayList<FacebookImage>();

	public void addItem(FacebookImage it) {
		imagesArray.add(it);
	}

	/** arraySize must be at least the number of items added later. */
	public FacebookImageAdapter(Context context, ImageReceivedCallback imageRenderCallback, boolean isAlbum, boolean isFriend, int arraySize) {
		this.context = context;
		this.imageRenderCallback = imageRenderCallback;
		this.isAlbum = isAlbum;
		this.isFriend = isFriend;
		loaded = new View[arraySize];
	}

	@Override
	public int getCount() {
		return imagesArray.size();
	}

	public Object getItem(int position) {
		return imagesArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the positions. They stay stable as long as items are only appended through
		// addItem.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Utils.dumpMemory();

		// convertView is never reused. A position's view is built once and then returned from the
		// cache while it stays there.
		if (loaded[position] == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.fb_adapter_item, null);
			ImageView picture = (ImageView) view.findViewById(R.id.friend_profile_picture);
			TextView text = (TextView) view.findViewById(R.id.facebook_pic_name);

			FacebookImage fImage = imagesArray.get(position);
			text.setText(fImage.getImageTitle());

			if (isAlbum) {
				picture.setImageResource(R.drawable.fb_album_cover);
			} else {
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
				picture.setImageBitmap(bm);
				// The thread starts in its constructor. The callback replaces the loading image
				// when the picture arrives; on failure the loading image stays.
				new ImageReceiver(fImage, imageRenderCallback, picture);
			}
			// After caching, the view 50 positions back is dropped so it can be collected. E.g.
			// building position 120 frees 70, and going back to 70 builds and downloads it again.
			loaded[position] = view;

			// Same 50-position window as FlickrImageAdapter.
			if (position - 50 >= 0) {
				Log.d("Adapter.clear cache at pos:", "" + (position - 50));
				loaded[position - 50] = null;
				// gc() is only a hint to the runtime.
				Runtime.getRuntime().gc();
			}
		}
		return loaded[position];
	}

	/* downloads one picture off the UI thread and hands it to the callback */
	public class ImageReceiver extends Thread {
		FacebookImage image;
		ImageReceivedCallback callback;
		ImageView view;

		public ImageReceiver(FacebookImage image, ImageReceivedCallback callback, ImageView view) {
			this.image = image;
			this.callback = callback;
			this.view = view;
			start();
		}

		@Override
		public void run() {
			try {
				String url = image.getImageUrl();
				// Friend items carry only an id, so imageUrl is replaced by the "picture" URL from
				// the Graph reply.
				if (isFriend) {
					// the same lookup FacebookFriendsActivity makes when a friend is picked
					String response = Util.openUrl("https://graph.facebook.com/" + image.getImageId() + "?fields=picture", "GET", null);
					url = Util.parseJson(response).getString("picture");
				}
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.connect();
				Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
				// The callback, not this thread, puts the bitmap on the view, because views may
				// only be touched on the UI thread.
				callback.onImageReceived(new ImageDisplayer(view, bmp));
			} catch (Exception e) {
				// Any failure leaves the loading image in place.
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
		}
	}
}
