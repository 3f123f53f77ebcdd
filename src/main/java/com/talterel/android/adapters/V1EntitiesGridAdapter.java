/*
 * Binds V1Entity items to grid cells whose layout depends on the entity type: APP, BOX, SYS or
 * URL. Cells are cached by position in a SparseArray and reused on later calls for that position
 * instead of using convertView. addItems clears the cache, so every cell is rebuilt after the list
 * grows. On every call the cell is tagged with its entity, made non-focusable and non-clickable,
 * and has its text and image re-bound from the entity at that position.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talterel.android.R;
import com.talterel.android.models.EntityType;
import com.talterel.android.models.V1Entity;

import java.util.ArrayList;
import java.util.List;

public class V1EntitiesGridAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Cell cache keyed by list position. It is emptied at construction and by addItems.
	 */
	SparseArray<View> cachedViews = new SparseArray<View>();
	private ArrayList<V1Entity> apps;

	// LayoutInflater is used to map the layout XML to the corresponding Java
	// object
	LayoutInflater inflater = null;

	public V1EntitiesGridAdapter(Context context) {
		this.context = context;
		cachedViews.clear();
	}

	/**
	 * The argument must really be an ArrayList, or the cast throws ClassCastException. The cache
	 * is cleared so that positions whose type changed get a matching layout.
	 */
	public void addItems(List<V1Entity> list) {
		if (apps == null)
			apps = new ArrayList<V1Entity>();
		apps.addAll((ArrayList<V1Entity>) list);
		cachedViews.clear();
	}

	/**
	 * Empties the list, or creates an empty one if none exists, so getCount returns 0 either way.
	 */
	public void clearItems() {
		if (apps == null)
			apps = new ArrayList<V1Entity>();
		else
			apps.clear();
	}

	public int getCount() {
		return apps == null ? 0 : apps.size();
	}

	static class ViewHolderApp {
		TextView topLine;
		RatingBar rating;
		TextView bottomText;
		SimpleDraweeView image;
	}

	static class ViewHolderUrl {
		TextView topLine;
		SimpleDraweeView image;
	}

	static class ViewHolderSys {
		TextView descr;
		TextView indicator;
		SimpleDraweeView image;
	}

	static class ViewHolderBox {
		TextView topLine;
		SimpleDraweeView image;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// initialize LayoutInflater
		if (this.inflater == null)
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A cached cell keeps the layout chosen for the entity type it was first built for.
		View rowView = cachedViews.get(position);
		// reuse the cached view for this position, or inflate a new one
		// matching the entity type
		if (rowView == null) {
			// Only these four types pick a layout. For any other type, rowView stays null and null
			// is what gets cached.
			if (apps.get(position).type == EntityType.APP)
				rowView = this.inflater.inflate(R.layout.item_app_dark, null);
			else if (apps.get(position).type == EntityType.BOX)
				rowView = this.inflater.inflate(R.layout.item_box_dark, null);
			else if (apps.get(position).type == EntityType.SYS)
				rowView = this.inflater.inflate(R.layout.item_sys_dark, null);
			else if (apps.get(position).type == EntityType.URL)
				rowView = this.inflater.inflate(R.layout.item_link_dark, null);
			cachedViews.put(position, rowView);
		}
		if (rowView != null) {
			rowView.setTag(apps.get(position));
			rowView.setFocusable(false);
			rowView.setClickable(false);
		}

		// The holders are local and only group lookups. All four branches look views up again on
		// each call.
		if (apps.get(position).type == EntityType.APP) {
			ViewHolderApp hol = new ViewHolderApp();
			hol.topLine = (TextView) rowView.findViewById(R.id.item_name);
			hol.topLine.setText(apps.get(position).name);
			hol.image = (SimpleDraweeView) rowView.findViewById(R.id.item_image);
			if (apps.get(position).image != null)
				hol.image.setImageURI(Uri.parse(apps.get(position).image));
		} else if (apps.get(position).type == EntityType.BOX) {
			ViewHolderBox hol = new ViewHolderBox();
			hol.topLine = (TextView) rowView.findViewById(R.id.item_name);
			hol.topLine.setText(apps.get(position).name);
			hol.image = (SimpleDraweeView) rowView.findViewById(R.id.item_image);
			if (apps.get(position).image != null)
				hol.image.setImageURI(Uri.parse(apps.get(position).image));
		} else if (apps.get(position).type == EntityType.SYS) {
			ViewHolderSys hol = new ViewHolderSys();
			hol.descr = (TextView) rowView.findViewById(R.id.item_desc);
			hol.indicator = (TextView) rowView
					.findViewById(R.id.item_indicator);
			// A SYS entity with a non-empty indicator shows its name in both the description and
			// the indicator, and hides the image with GONE.
			if (apps.get(position).indicator != null
					&& apps.get(position).indicator.length() > 0) {
				hol.indicator.setVisibility(View.VISIBLE);
				hol.image = (SimpleDraweeView) rowView
						.findViewById(R.id.item_image);
				hol.image.setVisibility(View.GONE);
				hol.descr.setText(apps.get(position).name);
				hol.indicator.setText(apps.get(position).name);
			} else {
				hol.indicator.setVisibility(View.GONE);
				// Otherwise, the description comes from syscode: PROFILE, SEARCH and RANDOMAPP map
				// to string resources. Any other code leaves the description as the layout or an
				// earlier bind set it.
				if (apps.get(position).syscode.equals("PROFILE"))
					hol.descr.setText(context.getResources().getString(
							R.string.profile));
				else if (apps.get(position).syscode.equals("SEARCH"))
					hol.descr.setText(context.getResources().getString(
							R.string.search));
				else if (apps.get(position).syscode.equals("RANDOMAPP"))
					hol.descr.setText(context.getResources().getString(
							R.string.randomapp));
				hol.image = (SimpleDraweeView) rowView
						.findViewById(R.id.item_image);
				if (apps.get(position).image != null)
					hol.image
							.setImageURI(Uri.parse(apps.get(position).image));
			}
		} else if (apps.get(position).type == EntityType.URL) {
			ViewHolderUrl hol = new ViewHolderUrl();
			hol.topLine = (TextView) rowView.findViewById(R.id.item_name);
			hol.topLine.setText(apps.get(position).name);
			hol.image = (SimpleDraweeView) rowView.findViewById(R.id.item_image);
			if (apps.get(position).image != null)
				hol.image.setImageURI(Uri.parse(apps.get(position).image));
		}
		return rowView;
	}

	public long getItemId(int position) {
		return position;
	}

	public V1Entity getItem(int position) {
		return apps.get(position);
	}

}
