/*
 * Shows recommendation rows, each with a main app (name, image, HTML description) and up to five
 * further app thumbnails taken from the same apps list. Tapping any of these images records the
 * app id through the database handler and opens that app's details screen. Items are appended with
 * addItems and removed with clearItems. The list is created in the constructor and never
 * reassigned, so it is never null.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.ActAppDetails;
import com.talterel.android.R;
import com.talterel.android.models.V1Recommendation;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

public class RecommendationsAdapter extends BaseAdapter {

	private final Context context;
	private LayoutInflater inflater = null;
	private ArrayList<V1Recommendation> recommendations;
	private AppImageClickListener mAppImageClickListener;
	private static class ViewHolder {
		private TextView mainappname;
		private TextView title;
		private TextView description;
		private ImageView mainapp;
		private ImageView app1;
		private ImageView app2;
		private ImageView app3;
		private ImageView app4;
		private ImageView app5;
	}

	public RecommendationsAdapter(Context context) {
		this.context = context;
		recommendations = new ArrayList<V1Recommendation>();
		this.mAppImageClickListener=new AppImageClickListener();
	}

	/**
	 * Appends without notifying observers, so the caller must call notifyDataSetChanged for the
	 * list to show the change.
	 */
	public void addItems(ArrayList<V1Recommendation> comments) {
		recommendations.addAll(comments);
	}
	public void clearItems() {
		recommendations.clear();
	}
	@Override
	public int getCount() {
		return recommendations == null ? 0 : recommendations.size();
	}

	@Override
	public Object getItem(int position) {
		return recommendations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		V1Recommendation current = recommendations.get(position);
		// A fresh row is inflated per call, so thumbnails hidden with GONE below never need to be
		// made visible again for another item.
		View rowView = inflater.inflate(R.layout.item_recommendations, null);
		LinearLayout previousblock=(LinearLayout)rowView.findViewById(R.id.previousblock);
		RelativeLayout separator1=(RelativeLayout)rowView.findViewById(R.id.separator1);
		// With a single app there are no thumbnails, so the previous block and its separator are
		// hidden; with two or more they are shown.
		if (current.apps.size()==1) {
			previousblock.setVisibility(View.GONE);
			separator1.setVisibility(View.GONE);
		}
		else {
			previousblock.setVisibility(View.VISIBLE);
			separator1.setVisibility(View.VISIBLE);
		}
		ViewHolder holder = new ViewHolder();
		
		
		holder.mainappname = (TextView) rowView.findViewById(R.id.item_name);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.description = (TextView) rowView
				.findViewById(R.id.item_description);
		holder.mainapp = (ImageView) rowView.findViewById(R.id.item_image);
		holder.app1 = (ImageView) rowView.findViewById(R.id.recapp1);
		holder.app2 = (ImageView) rowView.findViewById(R.id.recapp2);
		holder.app3 = (ImageView) rowView.findViewById(R.id.recapp3);
		holder.app4 = (ImageView) rowView.findViewById(R.id.recapp4);
		holder.app5 = (ImageView) rowView.findViewById(R.id.recapp5);
		// Set Items
		holder.title.setText(current.title);
		// apps must hold at least one element, since get(0) on an empty list throws
		// IndexOutOfBoundsException; a null first element leaves the main app fields at their
		// layout defaults.
		if (current.apps.get(0) != null) {
			// If id is a null reference, String.valueOf yields "null", which the click listener
			// ignores.
			holder.mainapp.setTag(String.valueOf(current.apps.get(0).id));
			holder.mainapp.setOnClickListener(mAppImageClickListener);
			ImageLoader.getInstance().displayImage(current.apps.get(0).image, holder.mainapp,StaticTools.getImLoOpts());
			holder.mainappname.setText(current.apps.get(0).name);
			// The description is parsed as HTML, and it is left at the layout's default when null.
			if (current.apps.get(0).description!=null)
				holder.description.setText(Html.fromHtml(current.apps.get(0).description));
		}
		// Thumbnails app1 to app5 show the apps at indices 1 to 5. For example, with four apps,
		// app1 to app3 are filled while app4 and app5 are hidden, and apps beyond index 5 are
		// never shown; a null element also hides its slot.
		if (current.apps.size()>1 && current.apps.get(1) != null) {
			ImageLoader.getInstance().displayImage(current.apps.get(1).image, holder.app1,StaticTools.getImLoOpts());
			holder.app1.setTag(String.valueOf(current.apps.get(1).id));
			holder.app1.setOnClickListener(mAppImageClickListener);
		}
		else
			holder.app1.setVisibility(View.GONE);
		if (current.apps.size()>2 && current.apps.get(2) != null){
			ImageLoader.getInstance().displayImage(current.apps.get(2).image, holder.app2,StaticTools.getImLoOpts());
			holder.app2.setTag(String.valueOf(current.apps.get(2).id));
			holder.app2.setOnClickListener(mAppImageClickListener);
		}
		else
			holder.app2.setVisibility(View.GONE);
		if (current.apps.size()>3 && current.apps.get(3) != null){
			ImageLoader.getInstance().displayImage(current.apps.get(3).image, holder.app3,StaticTools.getImLoOpts());
			holder.app3.setTag(String.valueOf(current.apps.get(3).id));
			holder.app3.setOnClickListener(mAppImageClickListener);
		}
		else
			holder.app3.setVisibility(View.GONE);
		if (current.apps.size()>4 && current.apps.get(4) != null){
			ImageLoader.getInstance().displayImage(current.apps.get(4).image, holder.app4,StaticTools.getImLoOpts());
			holder.app4.setTag(String.valueOf(current.apps.get(4).id));
			holder.app4.setOnClickListener(mAppImageClickListener);
		}
		else
			holder.app4.setVisibility(View.GONE);
		if (current.apps.size()>5 && current.apps.get(5) != null){
			ImageLoader.getInstance().displayImage(current.apps.get(5).image, holder.app5,StaticTools.getImLoOpts());
			holder.app5.setTag(String.valueOf(current.apps.get(5).id));
			holder.app5.setOnClickListener(mAppImageClickListener);
		}
		else
			holder.app5.setVisibility(View.GONE);
		
		return rowView;
	}
	/**
	 * One instance is shared by every image in every row, and the app id comes from the tag set in
	 * getView.
	 */
	private class AppImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String appid=(String) v.getTag();
			// Skips null, empty or "null" tags, so an image without a usable id neither records a
			// click nor opens a screen.
			if (appid==null ||appid.length()<=0 || appid.equals("null")) return;
			// The click is recorded before the details screen is started.
			StaticTools.getDataBaseHandler(context).addClickedEntity(appid); 
			ActAppDetails.startActAppDetails(context, appid);
		}
	};
}
