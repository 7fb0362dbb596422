package com.taldetor.facebook.upload;

import android.os.Bundle;

import com.taldetor.facebook.R;

/**
 * Picks a ready-made phrase for a Facebook post or caption.
 */
public class CommonPhraseListActivity extends TextListActivity {

	private static final String[] PHRASES = {
		"Look at my new photo!",
		"Having a great time!",
		"Happy Birthday!",
		"I love you!",
		"Miss you!",
		"Best day ever!",
		"Greetings from all of us!"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpList(R.layout.fb_select_common_phrase, R.id.phrasesListId);
		// The picked phrase goes back unchanged in the extra "text" and is added to the caption
		// with no separator.
		showTexts(PHRASES);
	}
}
