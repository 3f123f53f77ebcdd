/*
 * Shows trending entities, one row per V1Trending: the entity's picture and name, a strip of at
 * most five user pictures, a "+N" count of users not shown, and an icon for the kind of action.
 * Tapping the name or picture opens the entity. APP entities go to ActAppDetails and others go
 * through StaticTools.openEntity. Tapping a user picture opens that user's profile when the id
 * passes the listener's checks. addItems reverses each item's users list in place before storing
 * it, so the strip shows users in reverse of the order they were received.
 */
package com.talterel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talterel.android.ActAppDetails;
import com.talterel.android.ActViewProfile;
import com.talterel.android.R;
import com.talterel.android.models.EntityType;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Entity;
import com.talterel.android.models.V1Friend;
import com.talterel.android.models.V1Trending;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.Collections;

public class TrendingAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Rows in display order. getCount treats a null list as empty.
	 */
	private ArrayList<V1Trending> actions;
	private Activity activity;

	// LayoutInflater is used to map the layout XML to the corresponding Java
	// object
	private LayoutInflater inflater = null;
	/**
	 * Each listener is created once and shared by all rows. The target comes from the tapped
	 * view's tag, not from the listener.
	 */
	private UserPicClickListener mUserPicClickListener;
	private AppPicClickListener mAppPicClickListener;

	public TrendingAdapter(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		actions = new ArrayList<V1Trending>();
		mUserPicClickListener = new UserPicClickListener();
		mAppPicClickListener = new AppPicClickListener();
	}

	private class AppPicClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the row's V1Entity, set on both the name and the picture in getView.
			V1Entity entity = (V1Entity) v.getTag();
			if(entity.type==EntityType.APP)
				ActAppDetails.startActAppDetails(context,
					String.valueOf(entity.id));
			else
				StaticTools.openEntity(context,entity);
		}

	}

	private class UserPicClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the user's friendId. Null ids, ids of three characters or fewer (for
			// example "abc"), ids starting with NOTREGISTERED_, and one fixed id are ignored and
			// open nothing.
			String userid = (String) v.getTag();
			if (userid != null && !userid.equals("sgsfgsfgdfhfghd242424")
					&& !userid.startsWith("NOTREGISTERED_") && userid.length() > 3)
				ActViewProfile.startActViewProfile(context, userid);
		}

	}

	/**
	 * The reversal changes the caller's V1Trending objects. Passing the same items again reverses
	 * their users back. A null argument adds nothing.
	 */
	public void addItems(ArrayList<V1Trending> items) {
		if (actions == null)
			actions = new ArrayList<V1Trending>();
		if (items != null) {
			for (V1Trending item : items)
				Collections.reverse(item.users);
			actions.addAll(items);
		}
	}

	public void clearItems() {
		actions.clear();
	}

	public int getCount() {
		return actions == null ? 0 : actions.size();
	}

	public Object getItem(int position) {
		return actions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		private TextView moretext;
		private TextView appname;
		private SimpleDraweeView apppic;
			private ImageView bluediagonal;
		private ImageView bluediagonalback;
		private ImageView action;
		private SimpleDraweeView com_appplogo;
		private LinearLayout usersdownloaded;

	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so each row is built from
	 * scratch.
	 */
	public View getView(int position, View arg1, ViewGroup arg2) {

		// initialize LayoutInflater
		if (this.inflater == null)
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// always inflate a new row
		View rowView;
		rowView = this.inflater.inflate(R.layout.item_trending, null);

		// generate a view holder
		ViewHolder holder = new ViewHolder();
		holder.appname = (TextView) rowView.findViewById(R.id.com_appname);
		holder.moretext = (TextView) rowView.findViewById(R.id.com_text);
		holder.usersdownloaded = (LinearLayout) rowView
				.findViewById(R.id.usersdownloaded);
		holder.action = (ImageView) rowView
				.findViewById(R.id.com_action);
		holder.apppic = (SimpleDraweeView) rowView.findViewById(R.id.com_picapp);
		holder.bluediagonal = (ImageView) rowView.findViewById(R.id.bluediagonal);
		holder.bluediagonalback = (ImageView) rowView.findViewById(R.id.bluediagonalback);
		holder.com_appplogo = (SimpleDraweeView) rowView.findViewById(R.id.com_appplogo);

		// Assign values
		V1Trending current = actions.get(position);
		holder.appname.setText(current.entity.name);
		holder.appname.setTag(current.entity);
		holder.appname.setOnClickListener(mAppPicClickListener);
		holder.apppic.setTag(current.entity);
		holder.apppic.setOnClickListener(mAppPicClickListener);
		// Picture choice: the banner is shown centered inside. Without a banner, img1 is cropped
		// to fill. Without either, the entity image is shown centered inside. The logo below
		// always uses the entity image.
		if (current.entity.img_banner != null)  {
			holder.apppic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.apppic.setImageURI(Uri.parse(current.entity.img_banner));
		}  else if (current.entity.img1 != null)  {
			holder.apppic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.apppic.setImageURI(Uri.parse(current.entity.img1));
		}else {
			holder.apppic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.apppic.setImageURI(Uri.parse(current.entity.image));
		}
		holder.com_appplogo.setImageURI(Uri.parse(current.entity.image));

		holder.usersdownloaded.removeAllViews();
		SimpleDraweeView imv;
		int usersShowed = 0;
		if (current != null && current.users != null) {
			holder.usersdownloaded.setVisibility(View.VISIBLE);
			// show at most five user pictures
			for (V1Friend user : current.users) {
				// Each user gets a 36dp square frame with a 5dp left margin. The circle overlay is
				// added after the picture, so it is drawn on top of it.
				FrameLayout frame = new FrameLayout(context);
				int pixels = StaticTools.convertDipToPixels(context, 36);
				android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(pixels,
						pixels);
				params.leftMargin = StaticTools.convertDipToPixels(context, 5);
				frame.setLayoutParams(params);
				imv = new SimpleDraweeView(context);
				// The friendId tag is what UserPicClickListener reads.
				imv.setTag(user.friendId);
				imv.setOnClickListener(mUserPicClickListener);
				frame.addView(imv);
				ImageView im = new ImageView(context);
				im.setImageResource(R.drawable.profilecircletrending);
				frame.addView(im);
				holder.usersdownloaded.addView(frame);
				imv.setImageURI(Uri.parse(user.friendImage));
				usersShowed++;
				// This stops the strip at five pictures. Example: with 7 users, 5 are shown.
				if (usersShowed == 5)
					break;
			}
		} else
			holder.usersdownloaded.setVisibility(View.GONE);

		// The "+N" label and diagonals are hidden when exactly one user is shown or when every
		// user fits. Example: 1 user hides them, and 3 users shows 3 with 0 left, which also hides
		// them. With 7 users, 5 are shown and the label reads "+2".
		if ((usersShowed > 0 && usersShowed < 2)
				|| (current.users.size() - usersShowed == 0)) {
			holder.moretext.setVisibility(View.GONE);
			// This clears the background rather than hiding the view.
			holder.bluediagonal.setBackgroundColor(Color.TRANSPARENT);
			holder.bluediagonalback.setVisibility(View.GONE);
		} else {
			holder.moretext.setText("+"
					+ String.valueOf(current.users.size() - usersShowed));
			holder.moretext.setVisibility(View.VISIBLE);
			holder.bluediagonal.setVisibility(View.VISIBLE);
			holder.bluediagonalback.setVisibility(View.VISIBLE);
		}

		// Known action strings map to icons. Any other value makes the icon INVISIBLE, which keeps
		// its space.
		if (current.action.equals("COMMENTED"))
			holder.action.setImageResource(R.drawable.prof_commented);
		else if (current.action.equals("SUGGESTED"))
			holder.action.setImageResource(R.drawable.prof_suggested);
		else if (current.action.equals("DOWNLOADED"))
			holder.action.setImageResource(R.drawable.prof_downloaded);
		else if (current.action.equals("SHARED"))
			holder.action.setImageResource(R.drawable.prof_share);
		else
			holder.action.setVisibility(View.INVISIBLE);
		
		// With no users, the diagonals become invisible, which overrides whatever the "+N" branch
		// set above.
		if(current.users==null||current.users.isEmpty()){
			holder.bluediagonal.setVisibility(View.INVISIBLE);
			holder.bluediagonalback.setVisibility(View.INVISIBLE);
		}

		return rowView;

	}

	private class checkAndDownloadTask extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			V1BoxResponse applist = DataHandler.getApp((DialogShower) context,
					params[0]);
			if (applist != null && applist.list != null
					&& 	applist.list.size() > 0) {
				V1Entity app = applist.list.get(0);
				if (!StaticTools.isAppInstalled(context, app.url)) {
					DataHandler.addDownload(
							(DialogShower) context,
							String.valueOf(app.id));
					StaticTools.openURL(activity, app.url+"&referrer=utm_source%3Dappvendor.example");
					StaticTools.getDataBaseHandler(context).addInstalledAppFromTalterel(app.url);	
				} else {
					Dialogs.showDialog(
							activity,
							context.getResources().getString(
									R.string.appalready));
				}

			}
			return null;
		}

	}

}
