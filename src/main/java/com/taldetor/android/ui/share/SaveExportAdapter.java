/*
 * A list adapter whose rows are self-rendering units: each SmartAdapterUnit builds its own row
 * view, and the adapter returns that view by position. Two kinds of unit are given: a titled item
 * with an optional background and image, and a category header with a name and an optional
 * background. The adapter's cache flag is applied to every unit already added and to each unit
 * added later, so all units follow one setting. A cacheable unit inflates its view once and hands
 * back that same view afterwards, and each unit attaches its click listener when it builds the
 * view.
 */
package com.taldetor.android.ui.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetor.android.R;

import java.util.ArrayList;

public class SaveExportAdapter extends BaseAdapter {
	
	/**
	 * The order of this list is the row order; getItem and getView index straight into it, so a
	 * position must be in the range 0 to size minus 1.
	 */
	private ArrayList<SmartAdapterUnit> units;
	private boolean isCacheEnabled = false;
	
	public SaveExportAdapter() {
		units = new ArrayList<SmartAdapterUnit>();
	}

	public SaveExportAdapter(boolean isCacheEnabled) {
		units = new ArrayList<SmartAdapterUnit>();
		this.isCacheEnabled = isCacheEnabled;
		// The list is still empty at this point, so this has no effect; the flag matters for units
		// added later through addUnit.
		refreshCache(isCacheEnabled);
	}

	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	public void setCacheEnabled(boolean isCacheEnabled) {
		this.isCacheEnabled = isCacheEnabled;
		// Applies the flag to existing units; turning caching off does not clear a view a unit has
		// already cached, but getView stops returning it.
		refreshCache(isCacheEnabled);
	}

	private void refreshCache(boolean isCacheEnabled) {
		for (SmartAdapterUnit unit : units) {
			unit.setCacheable(isCacheEnabled);
		}
	}

	public ArrayList<SmartAdapterUnit> getUnits() {
		return units;
	}
	
	public void addUnit(SmartAdapterUnit unit) {
		// Overrides any flag the unit was built with; for example, a category made with cacheable
		// true follows the adapter's false.
		unit.setCacheable(isCacheEnabled);
		units.add(unit);
	}
	
	public void removeUnit(SmartAdapterUnit unit) {
		// Removes the first equal unit; the shown units do not override equals, so only that same
		// instance matches.
		units.remove(unit);
	}

	@Override
	public int getCount() {
		return units.size();
	}

	@Override
	public Object getItem(int position) {
		return units.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a unit is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is not used, because each unit supplies its own view, either cached or newly
		// built.
		return units.get(position).getView();
	}
	
	public static abstract class SmartAdapterUnit {
		
		protected View.OnClickListener listener;
		/**
		 * Set by getView only while caching is on, and kept even after caching is turned off.
		 */
		protected View cachedView;
		
		protected boolean isCacheable = false;
		
		public View.OnClickListener getListener() {
			return listener;
		}

		public void setOnClickListener(View.OnClickListener listener) {
			this.listener = listener;
		}

		public boolean isCacheable() {
			return isCacheable;
		}

		public void setCacheable(boolean isCacheable) {
			this.isCacheable = isCacheable;
		}

		/**
		 * Implementations build the row here and should honour isCacheable and cachedView the way
		 * the two given units do.
		 */
		public abstract View getView();		

	}
	
	/**
	 * Adapter Item of list
	 *
	 */
	public static class SmartAdapterItem extends SmartAdapterUnit {
		
		/**
		 * A value of 0 means the resource id is unset.
		 */
		private int backgroundRes = 0;
		private int imageRes = 0;
		private String title;
		private Drawable imageDrawable;
		private Context context = null;
		
		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		/**
		 * The context is what getView uses to get a LayoutInflater.
		 */
		public SmartAdapterItem(Context context, String title) {
			this.context = context;
			this.title = title;
		}
		
		public int getBackground() {
			return backgroundRes;
		}
		
		public void setBackground(int background) {
			this.backgroundRes = background;
		}
		
		public int getImageResource() {
			return imageRes;
		}
		
		public void setImageResource(int imageResource) {
			this.imageRes = imageResource;
		}
		
		public void setImageDrawable(Drawable drawable) {
			this.imageDrawable = drawable;
		}
		
		public Drawable getImageDrawable() {
			return imageDrawable;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
		public View getView() {
			View view;
			// Once a view is cached, later changes to the title, images or listener do not appear
			// until caching is turned off.
			if (isCacheable && cachedView != null) {
				view = cachedView;
			} else {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				// Inflated with no parent, so the layout parameters of the layout's root element
				// are not applied.
				view = layoutInflater.inflate(R.layout.save_export_adapter_category_item_layout, null);
			
				TextView categoryTitle =  (TextView) view.findViewById(R.id.export_category_item_text);
				categoryTitle.setText(title);
				if (backgroundRes != 0) {
					LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.export_category_item_layout);
					categoryLayout.setBackgroundResource(backgroundRes);
				}
				// A drawable takes precedence over a resource id; with neither set, the default
				// share icon is used.
				if (imageDrawable != null) {
					ImageView categoryImage =  (ImageView) view.findViewById(R.id.export_category_item_image);
					categoryImage.setBackgroundDrawable(imageDrawable);
				} else if (imageRes != 0) {
					// If the resource id cannot be applied, the default share icon is used
					// instead.
					try {
						ImageView categoryImage =  (ImageView) view.findViewById(R.id.export_category_item_image);
						categoryImage.setBackgroundResource(imageRes);					
					}catch (Exception e) {
						e.printStackTrace();
						ImageView categoryImage = (ImageView) view.findViewById(R.id.export_category_item_image);
						categoryImage.setBackgroundResource(R.drawable.sin_share_icon);
					}										
				} else {
					ImageView categoryImage = (ImageView) view.findViewById(R.id.export_category_item_image);
					categoryImage.setBackgroundResource(R.drawable.sin_share_icon);
				}
				
				
				// The listener goes on the whole row, and only if it was set before this view was
				// built.
				if (listener != null) {
					view.setOnClickListener(listener);
				}
				
				if (isCacheable)
					cachedView = view;
			}
			return view;
		}
		
	}
	
	/**
	 * Category adapter that is displayed in list
	 *
	 */
	public static class SmartAdapterCategory extends SmartAdapterUnit {

		private Context context;
		private int backgroundRes = 0;
		/**
		 * Both constructors replace this default, even when the name passed in is null.
		 */
		private String name = "CATEGORY";
		
		public SmartAdapterCategory(Context context, String name) {
			this.name = name;
			this.context = context;
		}
		
		public SmartAdapterCategory(Context context, String name, boolean cacheable) {
			this.name = name;
			this.context = context;
			// This flag is overwritten by the adapter's setting once the unit goes through
			// addUnit.
			this.isCacheable = cacheable;
		}
		
		public int getBackgroundRes() {
			return backgroundRes;
		}
		
		public void setBackgroundRes(int backgroundRes) {
			this.backgroundRes = backgroundRes;
		}
		
		public View getView() {
			View view;
			if (isCacheable && cachedView != null) {
				view = cachedView;
			} else {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				view = layoutInflater.inflate(R.layout.save_export_adapter_category_layout, null);
				// The background goes on the inner export_category view, not on the root of the
				// inflated layout.
				if (backgroundRes != 0) {
					ViewGroup categoryLayout = (ViewGroup) view.findViewById(R.id.export_category);
					categoryLayout.setBackgroundResource(backgroundRes);
				}
				
				if (listener != null) {
					view.setOnClickListener(listener);
				}
				
				TextView categoryTitle = (TextView) view.findViewById(R.id.export_category_text);
				categoryTitle.setText(name);
				
				if (isCacheable)
					cachedView = view;
			}
			return view;
		}		
	}
	
}
