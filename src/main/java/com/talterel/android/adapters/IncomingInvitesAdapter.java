/*
 * Shows incoming invites as list rows and lets the user approve or decline each one that is still
 * unanswered. A tap on either button marks the invite PENDING, then a background task sends the
 * answer through DataHandler. On the UI thread it then sets the invite to RESPONDED when the reply
 * is "ADDED", or back to NOTCHECKED otherwise. Each status change is written into the shared
 * invites list and followed by a message to the Handler given at construction. The adapter never
 * calls notifyDataSetChanged itself, so rows redraw only through that Handler, while tapping a
 * friend's picture opens that user's profile.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.ActViewProfile;
import com.talterel.android.R;
import com.talterel.android.models.V1UserIncomingInvite;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

public class IncomingInvitesAdapter extends BaseAdapter implements View.OnClickListener {

	private final Context context;
	private LayoutInflater inflater = null;
	private static class ViewHolder {
		private TextView friendName;
		private ImageView friendImage;
		private ImageView friendApprove;
		private ImageView friendDisApprove;
		private ProgressBar friendPending;
	}
 
	public IncomingInvitesAdapter(Context context,Handler handler) {
		this.context = context;
		this.handler=handler;
		invites= new  ArrayList<V1UserIncomingInvite>();
		this.mImageClickListener=new ImageClickListener();
	}
	/**
	 * Carries the invite's uid and the approve-or-decline choice into the background task as its
	 * single parameter.
	 */
	public class InviteInfo {
		public String uid;
		public boolean approved;
	}
	
	private ArrayList<V1UserIncomingInvite> invites;
	private Handler handler;
	private ImageClickListener mImageClickListener;
	
	/**
	 * Replaces the list reference, not its contents; a task that finishes after this looks up its
	 * uid in the new list, and if the uid is absent no status changes but the handler is still
	 * notified.
	 */
	public void setItems(ArrayList<V1UserIncomingInvite> entries) {
		this.invites = entries;
	}
	@Override
	public int getCount() {
		return invites.size();
	}

	@Override
	public Object getItem(int position) {
		return invites.get(position);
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
		
		// A new row is inflated on every call and convertView is ignored, so no tag, listener or
		// visibility from an earlier row can carry over into this one.
		View rowView = inflater.inflate(R.layout.item_invite, null);
		ViewHolder holder = new ViewHolder();
		holder.friendName = (TextView) rowView.findViewById(R.id.friendName);
		holder.friendImage = (ImageView) rowView.findViewById(R.id.friendImage);
		holder.friendApprove = (ImageView) rowView.findViewById(R.id.friendApprove);
		holder.friendDisApprove = (ImageView) rowView.findViewById(R.id.friendDisApprove);
		holder.friendPending = (ProgressBar) rowView.findViewById(R.id.friendPending);
		// Set Items
		V1UserIncomingInvite current=invites.get(position);
		holder.friendName.setText(current.name);
		// Only a non-empty picture URL gets the image click listener; with null or "" the launcher
		// icon is shown and tapping the image does nothing.
		if (current.picture!=null && !current.picture.equals("")) {
			ImageLoader.getInstance().displayImage(current.picture, holder.friendImage,StaticTools.getImLoOpts());
			holder.friendImage.setTag(current.uid);
			holder.friendImage.setOnClickListener(mImageClickListener);
		}
		else // no picture
			holder.friendImage.setImageResource(R.drawable.ic_launcher);
		
		if (current.status==V1UserIncomingInvite.InviteStatus.NOTCHECKED) {
			holder.friendApprove.setVisibility(View.VISIBLE);
			holder.friendDisApprove.setVisibility(View.VISIBLE);
			holder.friendPending.setVisibility(View.INVISIBLE);
		}
		else if (current.status==V1UserIncomingInvite.InviteStatus.RESPONDED) {
			holder.friendApprove.setVisibility(View.INVISIBLE);
			holder.friendDisApprove.setVisibility(View.INVISIBLE);
			holder.friendPending.setVisibility(View.INVISIBLE);
		}
		else if (current.status==V1UserIncomingInvite.InviteStatus.PENDING) {
			holder.friendApprove.setVisibility(View.INVISIBLE);
			holder.friendDisApprove.setVisibility(View.INVISIBLE);
			holder.friendPending.setVisibility(View.VISIBLE);
		}
		
		holder.friendApprove.setOnClickListener(this);
		holder.friendDisApprove.setOnClickListener(this);
		// Both buttons carry the invite object itself, so onClick reads the same status the list
		// holds, as long as setItems has not swapped the list in between.
		holder.friendApprove.setTag(current);
		holder.friendDisApprove.setTag(current);

		return rowView;
	}
	@Override
	public void onClick(View v) {
		V1UserIncomingInvite current=(V1UserIncomingInvite)v.getTag();
		// Only a NOTCHECKED invite is answered, and it goes PENDING here on the UI thread, so a
		// second tap before the row is redrawn sends nothing.
		if (current.status!=V1UserIncomingInvite.InviteStatus.NOTCHECKED)
			return;
		// The invite becomes PENDING before the task starts, and onPostExecute later moves it out
		// of PENDING; both writes run on the UI thread.
		startWaitItem(current.uid);

		if (v.getId()==R.id.friendApprove) {
			// APPROVE then pending...
			InviteInfo invi=new InviteInfo();
			invi.uid=current.uid;
			invi.approved=true;
			new approveInvite().execute(invi);
				
		}
		else if (v.getId()==R.id.friendDisApprove) {
			InviteInfo invi=new InviteInfo();
			invi.uid=current.uid;
			invi.approved=false;
			new approveInvite().execute(invi);
		}
	}
	/**
	 * One instance is created per tap; doInBackground runs DataHandler.approveInvite off the UI
	 * thread, and onPostExecute applies the result on it.
	 */
	private class approveInvite extends AsyncTask<InviteInfo,Integer,String>{
		String uid;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
		}
		@Override
		protected String doInBackground(InviteInfo... params){
			// The uid is kept in a field so that onPostExecute, which receives only the result
			// string, knows which invite to update.
			uid=params[0].uid;
			String result=DataHandler.approveInvite(context, params[0].uid, params[0].approved);
			return result;
		}
		@Override
		protected void onPostExecute(final String result) {
			// Any reply other than exactly "ADDED", including null, counts as failure and returns
			// the invite to NOTCHECKED so both buttons reappear for a retry.
			if (result!=null && result.equals("ADDED"))
				updateItem(uid,true); // set as responded
			else
				updateItem(uid,false); // undo
		}		
	}
	/**
	 * Only the first entry whose uid matches is updated, and the message with what set to 24 is
	 * sent even when no entry matched.
	 */
	private void updateItem(String uid, boolean serverok) {
		for (V1UserIncomingInvite entry:invites) {
			if (entry.uid.equals(uid))
			{
				if (serverok)
					entry.status=V1UserIncomingInvite.InviteStatus.RESPONDED;
				else
					entry.status=V1UserIncomingInvite.InviteStatus.NOTCHECKED; // undo
				break;
			}
		}
		Message msg=new Message();
		msg.what=24;
		handler.sendMessage(msg);
		
	}
	/**
	 * Uses the same lookup as updateItem: the first matching entry becomes PENDING, which hides
	 * both buttons and shows the spinner on the next redraw.
	 */
	private void startWaitItem(String uid) {
		for (V1UserIncomingInvite entry:invites) {
			if (entry.uid.equals(uid))
			{
				entry.status=V1UserIncomingInvite.InviteStatus.PENDING;
				break;
			}
		}
		Message msg=new Message();
		msg.what=24;
		handler.sendMessage(msg);
	}
	private class ImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) { // user clicked on the image
			String uid=(String)v.getTag();
			ActViewProfile.startActViewProfile(context, uid);
		}
	};
}
