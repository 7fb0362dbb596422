package com.taldetor.facebook.upload;

import android.os.Bundle;

import com.taldetor.facebook.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks the current date and/or time, written in a few ways, for a Facebook post or caption.
 */
public class DateAndTimeListActivity extends TextListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpList(R.layout.fb_select_date_text, R.id.dateListId);
		// One instant for all the lines, so they agree with each other. The formats follow the
		// default locale, and "EEEE" is the full weekday name.
		Date now = new Date();
		showTexts(new String[] {
			DateFormat.getDateInstance(DateFormat.LONG).format(now),
			DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(now),
			DateFormat.getDateInstance(DateFormat.SHORT).format(now),
			DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
			new SimpleDateFormat("EEEE").format(now)
		});
	}
}
