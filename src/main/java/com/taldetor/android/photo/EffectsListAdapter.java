/*
 * Feeds the effect menu to a list widget, with one row per entry of Effects.items, building each
 * row from Effects.icons and Effects.titles at the same position. getItem and getItemId return the
 * position itself, not the effect id from Effects.items.
 */
package com.taldetor.android.photo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EffectsListAdapter extends BaseAdapter {

	private Context mContext;

    public EffectsListAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return Effects.items.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

	/**
	 * convertView is ignored, so every call allocates a new row: the icon on the left, then an
	 * inner layout holding the title with a 10-pixel left margin.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

		ImageView imageView = new ImageView(mContext);
        // The max height only takes effect together with setAdjustViewBounds(true) below, which
        // caps the icon at 40 pixels and keeps its aspect ratio.
        imageView.setMaxHeight(40);
        
        TextView textView = new TextView(mContext);
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setHeight(60);
        textView.setGravity(Gravity.CENTER_VERTICAL);

		imageView.setAdjustViewBounds(true);

        ViewGroup.MarginLayoutParams viewgroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewgroupParams.setMargins(10, 0, 0, 0);
        LinearLayout ll = new LinearLayout(mContext);
        ll.addView(textView, viewgroupParams);
        
		imageView.setImageResource(Effects.icons[position]);
        textView.setText(Effects.titles[position]);

        linearLayout.addView(imageView);
        linearLayout.addView(ll);
		
        return linearLayout;
	}

}
