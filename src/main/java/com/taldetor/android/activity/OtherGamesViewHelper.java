/*
 * Builds the category list for OtherGamesActivity: initView binds an AppCategoryAdapter to the
 * list view and sets its divider. Each row shows a category name and an icon that is fetched on
 * its own worker thread. Tapping a row starts OtherGamesListActivity with that category's catalog
 * id and name as extras. initView must run on the UI thread after the activity's layout is set.
 */
package com.taldetor.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.util.NetUtils;

import java.util.List;

public class OtherGamesViewHelper 
{
	
	private OtherGamesActivity context = null;
	
	public OtherGamesViewHelper(OtherGamesActivity context)
	{
		this.context = context;
	}
	
	public void applyFonts()
	{

		
		
	}
	
	public void initView(List<ApplicationSubCatalog> appCategories) 
	{
		// This needs the layout already set; otherwise findViewById returns null.
		ListView appCategoryListView = (ListView)context.findViewById(R.id.si_app_category_list_view);
		
		appCategoryListView.setAdapter(new AppCategoryAdapter(appCategories));
		appCategoryListView.setDivider(context.getResources().getDrawable(R.drawable.color_list_separator));
		appCategoryListView.setDividerHeight(2);
	}

	public class AppCategoryAdapter extends BaseAdapter 
	{
		private List<ApplicationSubCatalog> appCategories = null;
		
		/**
		 * The inflater is taken from the outer helper's context when the adapter is created.
		 */
		private LayoutInflater viewInflater = LayoutInflater.from(context);

		public AppCategoryAdapter(List<ApplicationSubCatalog> appCategories) 
		{
			this.appCategories = appCategories;
		}

		public int getCount() 
		{
			return appCategories.size();
		}

		public Object getItem(int position) 
		{
			// This returns the position itself, not the category.
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) 
		{
			final ApplicationSubCatalog appCategory = appCategories.get(position);
			
			// A new row is inflated on every call and the recycled view is ignored, so each call
			// also starts a new icon download.
			view = viewInflater.inflate(R.layout.si_common_othergames_row_layout, null);
			
			final ImageView categoryIcon = (ImageView)view.findViewById(R.id.si_app_category_icon_id);
			// The icon URL is the server URL plus "images/<catalog>.png".
			final String url = Taldetor.getServerUrl()+"images/"+appCategory.getCatalog()+".png";
			
			// Downloads on a worker thread (network or cache); the icon is set on the UI thread.
			new Thread() 
			{
				public void run() 
				{
					// The URL's signature names the cache file under the cache root.
					final Drawable back = NetUtils.downloadImage(url, true, Taldetor.getInstance().getCacheDirRoot(), Taldetor.getInstance().getSigner().getSignature(url));
					context.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// The drawable goes to the icon captured when this row was built, even
							// if the list has since stopped showing that row.
							categoryIcon.setImageDrawable(back);
						}
					});
				}
			}.start();
			
			TextView categoryNameTextView = (TextView)view.findViewById(R.id.si_app_category_text_id);
			
			categoryNameTextView.setText(appCategory.getCatalogName());
			
			view.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					System.out.println("ONCLICKcatalog:"+appCategory.getCatalog());
					Intent i=new Intent(context,OtherGamesListActivity.class);
					// These extras become the list screen's catalog query and its title.
					i.putExtra("catalog", appCategory.getCatalog());
					i.putExtra("catalogName",appCategory.getCatalogName());
					context.startActivity(i);
				}
			});
			
			return view;
		}
	}
}
