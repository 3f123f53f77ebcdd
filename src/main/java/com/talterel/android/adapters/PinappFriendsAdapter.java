/*
 * Lists friends to invite with a name, picture and checkbox, and returns the subtitles of the
 * selected ones as one comma-terminated string. Rows are cached per position and rebound from
 * their SendInviteModel on each getView. addItems appends and then drops the cache.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.R;
import com.talterel.android.models.SendInviteModel;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.List;

public class PinappFriendsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SendInviteModel> friends;

	SparseArray<View> cachedViews = new SparseArray<View>();
	// this line informs you that we need inflate the xml views
	LayoutInflater inflater = null;

	public PinappFriendsAdapter(Context context) {
		this.context = context;
		cachedViews.clear();
	}

	/**
	 * Appends to the current list, and entries must really be an ArrayList or the cast throws
	 * ClassCastException.
	 */
	public void addItems(List<SendInviteModel> entries) {
		if (friends == null)
			friends = new ArrayList<SendInviteModel>();
		friends.addAll((ArrayList<SendInviteModel>) entries);

		cachedViews.clear();
	}
	/**
	 * Example: selected subtitles x and y give "x,y,"; with nothing selected or no list yet, the
	 * result is "".
	 */
	public String getSelectedIds() {
		StringBuilder subtitles=new StringBuilder();
		if (friends!=null) {
			for (SendInviteModel r : friends) {
				if (r.getSelected())
					subtitles.append(r.getSubtitle()).append(",");
			}
		}
		return subtitles.toString();
	}

	/**
	 * Leaves cachedViews as it is; getCount is then 0, so no old row is shown, and the next
	 * addItems clears the cache.
	 */
	public void clearItems() {
		if (friends == null)
			friends = new ArrayList<SendInviteModel>();
		else
			friends.clear();
	}

	@Override
	public int getCount() {
		return friends == null ? 0 : friends.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SendInviteModel entity = friends.get(position);

		View rowView = cachedViews.get(position);
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_friend, null);
			cachedViews.put(position, rowView);
		}
		// The model is stored on the row so that code holding only the row view can get its entry
		// back.
		rowView.setTag(entity);
		ViewHolderApp holder = new ViewHolderApp();

		holder.name = (TextView) rowView.findViewById(R.id.friendName);
		holder.name.setText(entity.getTitle());

		holder.image = (ImageView) rowView.findViewById(R.id.friendImage);
		// With a null image URL nothing is loaded, so the row keeps whatever image its layout or
		// an earlier bind of this cached row left.
		if (entity.getImage()!=null) {
			ImageLoader.getInstance().displayImage(entity.getImage(), holder.image,StaticTools.getImLoOpts());
		}
		holder.checkBox=(CheckBox) rowView.findViewById(R.id.friendCheckBox);
		holder.checkBox.setChecked(entity.getSelected());
		return rowView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public SendInviteModel getItem(int position) {
		return friends.get(position);
	}

	static class ViewHolderApp {
		TextView name;
		ImageView image;
		CheckBox checkBox;
	}
}
