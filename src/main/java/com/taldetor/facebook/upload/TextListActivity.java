package com.taldetor.facebook.upload;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.facebook.R;

/**
 * Common part of the standard-text pickers: a titled list with a Back button; the picked line is
 * returned with RESULT_OK in the extra "text", Back returns RESULT_CANCELED.
 */
abstract class TextListActivity extends Activity {

	private ListView mList;

	protected void setUpList(int layout, int listId) {
		// requestWindowFeature must come before setContentView, so subclasses call this first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		findViewById(R.id.backId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without setting a result returns RESULT_CANCELED.
				finish();
			}
		});
		mList = (ListView) findViewById(listId);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent();
				// The adapter holds Strings, so the item is the picked line itself.
				i.putExtra("text", (String) parent.getItemAtPosition(position));
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	protected void showTexts(String[] texts) {
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
	}
}
