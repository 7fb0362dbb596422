/*
 * Backs a grid of Flickr images by caching one inflated view per position in a fixed-size array
 * whose length is given at construction. The first getView for a position inflates the item
 * layout, shows the title and a loading bitmap, and starts an ImageReceiver thread. That thread
 * downloads the thumbnail and passes an ImageDisplayer to the callback, which decides where it
 * runs. Views 50 positions behind the requested one are dropped from the cache.
 */
package com.taldetor.android.flickr.webview;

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

import com.taldetor.android.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FlickrImageAdapter extends BaseAdapter {
	
	private Context context;
	
  /**
   * Items are appended through addItem and counted by getCount. Every position must stay below the
   * arraySize given to the constructor, because getView indexes the view cache with it.
   */
  public ArrayList<FlickrImage> imagesArray = new ArrayList<FlickrImage>();    
  public void addItem(FlickrImage it) { imagesArray.add(it); }        
    
  private View[] loaded;
 

  
  public FlickrImageAdapter(Context context, ImageReceivedCallback imageRenderCallback, int arraySize) {
  	
  	this.context = context;
  	this.imageRenderCallback = imageRenderCallback;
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
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
						
		Utils.dumpMemory();
		
		// convertView is ignored. A position that is already cached gets back the exact view built
		// for it earlier.
		if (loaded[position] == null) {
		
			View view = LayoutInflater.from(context).inflate(R.layout.flickr_adapter_item, null);
			
			ViewHolder holder = new ViewHolder();
			
			holder.picture = (ImageView) view.findViewById(R.id.flickr_picture);
			holder.text = (TextView) view.findViewById(R.id.flickr_pic_title);
			
			/* clear image view */
			holder.picture.setImageBitmap(null);
			
			FlickrImage fImage = imagesArray.get(position);
			
			/* set title and default image */
			holder.text.setText(fImage.getTitle());
			
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
			holder.picture.setImageBitmap(bm);
			
			/* start image receiver thread */
			new ImageReceiver(fImage, imageRenderCallback, holder.picture);			
			
			loaded[position] = view;		
			
			// For example, requesting position 60 clears loaded[10]. Scrolling back to 10 then
			// inflates it again and downloads its thumbnail again.
			if (position - 50 >= 0) {
				Log.d("Adapter.clear cache at pos:", "" + (position - 50));
				loaded[position - 50] = null;
			
				Runtime.getRuntime().gc();
			}	
		}
		
		return loaded[position];	
	
	}

	static class ViewHolder {		
		ImageView picture;
		TextView text;
	}

	
	//////////////////////////////////////
	// image download
	private ImageReceivedCallback imageRenderCallback;
	
	/* responsable for handle image received from server */
	public class ImageReceiver extends Thread {
		FlickrImage image;
		ImageReceivedCallback callback;
		ImageView view;
		int position;
		View convertView;
		
		public ImageReceiver(FlickrImage image, ImageReceivedCallback callback, ImageView view) {
			
			this.image = image;
			this.callback = callback;
			this.view = view;
			
			start();
		}
		
		/**
		 * The download and decode run on this worker thread. An IOException is only printed, which
		 * leaves the loading bitmap in place.
		 */
		@Override
		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(image.getThumbUrl()).openConnection();
				connection.connect();
				Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());								
				ImageDisplayer displayer = new ImageDisplayer(view, bmp);
				callback.onImageReceived(displayer);
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}	
	}
}
