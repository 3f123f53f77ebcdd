/*
 * Lists installed-app entries with a checkbox each and returns the package names of the ones
 * marked selected. Row views are kept per position in cachedViews until addItems replaces the
 * data. Each getView rebinds name, icon and checkbox from the PInfo, so markAll only has to change
 * the models and call notifyDataSetChanged.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterel.android.R;
import com.talterel.android.models.PInfo;

import java.util.ArrayList;
import java.util.List;

public class NewAppsFoundAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PInfo> apps;

	/**
	 * Keyed by position; convertView is never used, so each position keeps its own row for as long
	 * as the data set is unchanged.
	 */
	SparseArray<View> cachedViews = new SparseArray<View>();
	// this line informs you that we need inflate the xml views
	LayoutInflater inflater = null;

	public NewAppsFoundAdapter(Context context) {
		this.context = context;
		cachedViews.clear();
	}

	/**
	 * Replaces the contents rather than appending, and the cache is cleared because cached rows
	 * belong to the old positions.
	 */
	public void addItems(List<PInfo> entries) {
		if (apps == null)
			apps = new ArrayList<PInfo>();
		else
			apps.clear();
		apps.addAll(entries);

		cachedViews.clear();
	}
	/**
	 * Each selected name is followed by "|", so two selections give "a.b|c.d|" with a trailing
	 * separator, and no selection or no list gives "".
	 */
	public String getSelectedIds() {  // package names of the selected apps, separated with |
		StringBuilder ids=new StringBuilder();
		if (apps!=null) {
			for (PInfo r : apps) {
				if (r.getSelected())
					ids.append(r.getPname()).append("|");
			}
		}
		return ids.toString();
	}
	@Override
	public int getCount() {
		return apps == null ? 0 : apps.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		PInfo entity = apps.get(position);

		View rowView = cachedViews.get(position);
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_friend, null);
			cachedViews.put(position, rowView);
		}

		ViewHolderApp holder = new ViewHolderApp();

		holder.name = (TextView) rowView.findViewById(R.id.friendName);
		holder.name.setText(entity.getAppname());

		holder.image = (ImageView) rowView.findViewById(R.id.friendImage);
		holder.image.setImageDrawable(entity.getIcon());
		holder.checkBox=(CheckBox) rowView.findViewById(R.id.friendCheckBox);
		// The checkbox only reflects the model; this adapter never writes a checkbox change back
		// to PInfo.
		holder.checkBox.setChecked(entity.getSelected());
		return rowView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public PInfo getItem(int position) {
		return apps.get(position);
	}

	public void markAll(boolean set) {
		if (apps!=null)
		{
			for (PInfo a:apps){
				a.setSelected(set);
			}
		}
		notifyDataSetChanged();
	}

	static class ViewHolderApp {
		TextView name;
		ImageView image;
		CheckBox checkBox;
	}
}
