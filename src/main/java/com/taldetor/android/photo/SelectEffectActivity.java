/*
 * Shows a full-screen list of effects and returns the user's choice to the activity that started
 * it for a result. Tapping a row puts the effect value from Effects.items at that row, plus the
 * row index, into the result Intent and finishes with RESULT_OK. The back button finishes with
 * RESULT_CANCELED and no data.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.taldetor.android.R;

public class SelectEffectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request has to come before setContentView, which is why the window is set
        // up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.select_effects);

        ListView effectsList = (ListView) findViewById(R.id.effectsList);
        EffectsListAdapter effectsAdapter = new EffectsListAdapter(SelectEffectActivity.this);

        effectsList.setAdapter(effectsAdapter);
        effectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // Row positions map one-to-one onto Effects.items, so the adapter must list
                // effects in the same order. Both the value and the index are returned so the
                // caller can use either.
                final int selectedEffect = Effects.items[position];
                final int selectedEffectIndex = position;
                final Intent intent = new Intent();
                intent.putExtra("selectedEffect", selectedEffect);
                intent.putExtra("selectedEffectIndex", selectedEffectIndex);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button backBatton = (Button) findViewById(R.id.effectsBackId);
        backBatton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
