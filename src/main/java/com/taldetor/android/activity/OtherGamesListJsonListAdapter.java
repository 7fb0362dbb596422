/*
 * Adapter over the activity's list of app JSON objects that builds each row once and keeps it. On
 * first request for a position, getView inflates a row, fills in the app name and starts an icon
 * download. That download is keyed by a signature of the icon URL, and the row is stored in a
 * per-position cache. Later calls return the cached view and ignore convertView.
 * notifyDataSetChanged replaces the cache with a larger array whenever items outnumber its slots.
 */
package com.taldetor.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.Signer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherGamesListJsonListAdapter extends ArrayAdapter<JSONObject>
{
	private ArrayList<JSONObject> items = null;
	private OtherGamesListImageReceivedCallback imageRenderCallback = null;
	private String puzzleMarketUrl = "http://market.example/android/market/";
	/**
	 * The cache is indexed by position; it only grows, and filled slots are returned as they are.
	 */
	private View[] cache = null;

	public OtherGamesListJsonListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items, OtherGamesListImageReceivedCallback callback)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		imageRenderCallback = callback;
		// At construction it is sized to the current items, which is zero for an empty list.
		cache = new View[items.size()];
	}

	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		// Growing allocates a new array, so rows cached before the growth are built again.
		if (this.cache.length < this.items.size())
			this.cache = new View[this.items.size()];
	}

	public int getCount()
	{
		return items.size();
	}

	public JSONObject getItem(int i)
	{
		return items.get(i);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Rows are built once per position, and the list's recycled convertView is not reused.
		if (cache[position] == null)
		{
			Holder holder = new Holder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.si_common_othergames_list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.list_item_image);
			holder.text = (TextView) convertView.findViewById(R.id.list_item_text);
			final JSONObject json = items.get(position);
			if (json != null)
			{
				try
				{
					holder.text.setText(json.getString("app_name"));

					// The icon URL is the market base URL followed by the package and "/icon.png".
					final String url = puzzleMarketUrl + json.getString("app_package") + "/icon.png";
					Signer signer = SinContext.getContext().getSigner();

					// The URL's signature is the icon's cache file name; the receiver thread
					// starts itself.
					new OtherGamesListImageReceiver(url, imageRenderCallback, holder, signer.getSignature(url));
				}
				catch (JSONException e)
				{
					// If app_name is missing, the row shows this text and no icon; if only
					// app_package is missing, the name shows without an icon.
					holder.text.setText("Failed Reading Name");
				}
			}
			// The row is cached even for a null item, which leaves it blank.
			cache[position] = convertView;
		}
		return cache[position];
	}
}
