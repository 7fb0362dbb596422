/*
 * Lists the apps of one market catalog and sends the user to the store page of a tapped app.
 * onCreate takes the catalog id and display name from intent extras, falling back to "justin" and
 * "Just In". It binds an adapter over the shared jsons list, shows a cancelable loading dialog and
 * downloads the catalog JSON on a worker thread. The list update and the dialog dismissal are then
 * posted to the UI thread in that order. Row icons arrive through onImageReceived, which runs each
 * displayer on the UI thread.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherGamesListActivity extends Activity implements OtherGamesListImageReceivedCallback {
	/**
	 * The adapter is built on this same list, so its adds land here and the click handler can
	 * index it by row position.
	 */
	ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
	private ListView listView;
	private OtherGamesListJsonListAdapter listAdapter;
	/**
	 * The catalog id is both the request query and the referrer campaign.
	 */
	private String catalog = "justin";
	private String catalogName = "Just In";

	public void onCreate(Bundle savedInstanceState) 
	{        
		// Window features must be requested before setContentView, so these come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.si_common_othergames_list_layout);

		Intent intent = getIntent();
		if (intent.hasExtra("catalog")) 
		{
			catalog = intent.getStringExtra("catalog");
		}

		// Only the name extra changes the title; for example, catalogName "Puzzles" shows "Market
		// - Puzzles".
		if(getIntent().hasExtra("catalogName"))
			catalogName=intent.getStringExtra("catalogName");
		((TextView)findViewById(R.id.si_puzzle_licence_title)).setText("Market - "+catalogName);

		listAdapter = new OtherGamesListJsonListAdapter(OtherGamesListActivity.this, 0, jsons, OtherGamesListActivity.this);    
		listView = (ListView) findViewById(R.id.other_games_list);
		listView.setAdapter(listAdapter);
		// Canceling only logs; the download keeps running and still dismisses the dialog later.
		final ProgressDialog dialog = ProgressDialog.show(OtherGamesListActivity.this, "", "Loading...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				L.d(" canceled");
			}
		});
		
		// The toast is only a warning; the request below is made anyway and then fails into the
		// error toast.
		if (!NetUtils.isNetworkAvailable(OtherGamesListActivity.this))
		{
			Utils.showToastShort(OtherGamesListActivity.this, "Network Error, \nPlease check network settings.");
		}
		new Thread()
		{
			public void run() 
			{
				// read a json from url
				final JSONObject responseJson = NetUtils.getToJson("http://market.example/market/market_json.php?catalog=" + URLEncoder.encode(catalog));
				// update json from ui thread
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						try 
						{
							// A response without "data" leaves the list empty with no message; no
							// response (no network, or not JSON) or bad data shows a toast.
							if (responseJson == null)
							{
								Utils.showToastShort(OtherGamesListActivity.this, R.string.msg_error_downloading);
							}
							else if (responseJson.has("data"))
							{
								JSONArray dataJson = responseJson.getJSONArray("data");
								// Clearing first means a repeated load replaces the rows instead
								// of appending to them.
								listAdapter.clear();
								for (int i = 0; i < dataJson.length(); i++) 
								{
									listAdapter.add(dataJson.getJSONObject(i));
								}
								// This runs after all adds so the adapter's row cache is grown to
								// the final item count before rows are drawn.
								listAdapter.notifyDataSetChanged();
							}
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
							Utils.showToastShort(OtherGamesListActivity.this, R.string.msg_error_downloading);
						}
					}
				});
				// dismiss dialog
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						// Posted after the update runnable, so the dialog closes only once the
						// list is filled or the error toast has shown.
						dialog.dismiss();
					}
				});
			}
		}.start();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
				String packageName = jsons.get(position).optString("app_package");
				// For example, app_type "puzzle", short name "abc", target "xyz" and catalog
				// "justin" give from=puzzle_abc&to=xyz&campaign=justin&action=1.
				String referrerURI = "from=" +getString(R.string.app_type)+"_"+ getString(R.string.app_name_short) + "&to=" + jsons.get(position).optString("app_short_name") + "&campaign=" + catalog + "&action=1";
				try {
					System.out.println(jsons.get(position).toString(2));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				System.out.println("referrer:" + referrerURI);
				// This is a fire-and-forget tracking request: both outcomes are ignored and the
				// store opens regardless.
				NetUtils.getToJsonAsync("http://tracker.example/referrer.php?" + referrerURI, new RequestObserver() {
					public void onSuccess(JSONObject response) {
					}
					public void onError(JSONObject response, Exception e) {
					}
				});
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The whole referrer string is encoded again because it becomes a single query
				// value inside the market URI.
				i.setData(Uri.parse("market://details?id=" + packageName + "&referrer=" + URLEncoder.encode(referrerURI)));
				// startActivity throws when no app handles market URIs; here the exception is only
				// printed.
				try {
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listView.setDivider(getResources().getDrawable(R.drawable.color_list_separator));
		listView.setDividerHeight(2);

	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void onImageReceived(final OtherGamesListImageDisplayer img)
	{
		// Receiver threads call this off the UI thread, and the displayer touches a view, so it is
		// posted to the UI thread.
		runOnUiThread(img);
	}
	
}
