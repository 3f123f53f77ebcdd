/*
 * Lists invite candidates, one row per SendInviteModel, and lets the user tap a row's action
 * button to send an invite. Each row's look comes from the model's status: NOTCHECKED shows an
 * enabled action button, PENDING hides the button and shows a progress bar, and RESPONDED shows a
 * disabled button with the "invited" text. A tap marks the matching model PENDING, then a
 * background task calls DataHandler.sendIDInvite, and its reply sets the model to RESPONDED or
 * back to NOTCHECKED. Models are matched by subtitle, and each status change posts a message with
 * code 24 to the handler given to the constructor, because the adapter never calls
 * notifyDataSetChanged itself.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.ActAddInvite;
import com.talterel.android.R;
import com.talterel.android.models.SendInviteModel;
import com.talterel.android.models.V1UserIncomingInvite;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendInvitesAdapter extends BaseAdapter implements View.OnClickListener {

	private final ActAddInvite context;
	/**
	 * Backing list, read by getView and by the task's lookups. setItems stores the caller's list
	 * reference as is, and addItems appends to whatever list is held.
	 */
	private ArrayList<SendInviteModel> invites;
	private static final List<String> PERMISSIONSPUBLISH = Arrays.asList("publish_actions", "publish_stream");

	// LayoutInflater is used to map the layout XML to the
	// corresponding Java object
	private LayoutInflater inflater = null;
	private Handler handler;
	private Fragment fragment;

	public SendInvitesAdapter(ActAddInvite context, Handler handler,
			Fragment fragment) {
		this.context = context;
		this.handler = handler;
		this.fragment = fragment;
		invites = new ArrayList<SendInviteModel>();
	}

	public void setItems(ArrayList<SendInviteModel> invites) {
		this.invites = invites;
	}

	/**
	 * Recreates the list if setItems left it null, then appends in place.
	 */
	public void addItems(ArrayList<SendInviteModel> collection) {
		if (invites == null)
			invites = new ArrayList<SendInviteModel>();
		invites.addAll(collection);
	}

	public int getCount() {
		return invites.size();
	}

	public Object getItem(int position) {
		return invites.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {

		private TextView title;
		private TextView action;
		private TextView haspinappstext;
		private ImageView image;
		private ImageView haspinapps;
		private ProgressBar friendPending;

	}

	/**
	 * The holder is local and never stored on the row. It only groups the view lookups for this
	 * one bind.
	 */
	public View getView(int position, View arg1, ViewGroup arg2) {

		// initialize LayoutInflater
		if (this.inflater == null)
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// always inflate a new row
		View rowView;
		rowView = this.inflater.inflate(R.layout.item_invitesend, null);

		// generate a view holder
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) rowView
				.findViewById(R.id.title);
		holder.image = (ImageView) rowView.findViewById(R.id.image);
		holder.action = (TextView) rowView.findViewById(R.id.action);
		holder.haspinapps = (ImageView) rowView.findViewById(R.id.haspinapps);
		holder.haspinappstext = (TextView) rowView.findViewById(R.id.haspinappstext);
		holder.friendPending=(ProgressBar) rowView.findViewById(R.id.friendPending);

		// Assign values
		SendInviteModel current = invites.get(position);
		holder.title.setText(current.getTitle());

		// An image string of five characters or fewer counts as absent: for example "" (length 0)
		// hides the picture, and INVISIBLE keeps its space in the layout.
		if (current.getImage().length() > 5)
			ImageLoader.getInstance().displayImage(current.getImage(),
					holder.image, StaticTools.getImLoOpts());
		else
			holder.image.setVisibility(View.INVISIBLE);

		// With the app, the light logo and white text are used. Without it, the dark logo and gray
		// text are used.
		if (current.isHasTalterel()) {
			holder.haspinapps.setImageResource(R.drawable.minilogo);
			holder.haspinappstext.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			holder.haspinapps.setImageResource(R.drawable.minilogodark);
			holder.haspinappstext.setTextColor(context.getResources().getColor(R.color.gray));
		}
		// Only these three statuses are handled. Any other status leaves the freshly inflated
		// layout's defaults. The RESPONDED branch is the only one that changes the button text.
		if (current.getStatus() == V1UserIncomingInvite.InviteStatus.NOTCHECKED) {
			holder.action.setBackgroundResource(R.drawable.buttonaction);
			holder.action.setVisibility(View.VISIBLE);
			holder.action.setEnabled(true);
			holder.friendPending.setVisibility(View.GONE);
		} else if (current.getStatus() == V1UserIncomingInvite.InviteStatus.PENDING) {
			holder.action.setVisibility(View.GONE);
			holder.action.setEnabled(true);
			holder.friendPending.setVisibility(View.VISIBLE);
		} else if (current.getStatus() == V1UserIncomingInvite.InviteStatus.RESPONDED) {
			holder.action
					.setText(context.getString(R.string.invited));
			holder.action.setEnabled(false);
			holder.action.setVisibility(View.VISIBLE);
			holder.friendPending.setVisibility(View.GONE);
		}

		
		// One listener serves every row. The model placed in the tag tells onClick which invite
		// was tapped.
		holder.action.setOnClickListener(this);
		holder.action.setTag(current);
		
		return rowView;

	}

	@Override
	public void onClick(View v) {
		// The tag set in getView carries the tapped row's model.
		SendInviteModel uinv = (SendInviteModel) v.getTag();
		// Only a NOTCHECKED invite is sent, and it goes PENDING here on the UI thread, so a second
		// tap before the row is redrawn sends nothing.
		if (uinv.getStatus() == V1UserIncomingInvite.InviteStatus.NOTCHECKED) {
			// A new task is made per tap because an AsyncTask runs only once. startWaitItem is
			// called before execute, so the PENDING status and its message are posted before the
			// network call starts.
			sendInvite task = new sendInvite();
			task.startWaitItem(uinv.getSubtitle());
			task.execute(uinv);
		}
	}

	/**
	 * Only params[0] is used, so each execution sends exactly one invite.
	 */
	private class sendInvite extends AsyncTask<SendInviteModel, Integer, String> {
		String uid;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(SendInviteModel... params) {
			// The subtitle is kept in a field so that onPostExecute, on the UI thread, can find
			// the model again by value.
			uid = params[0].getSubtitle();
			String response = DataHandler.sendIDInvite(context,uid);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the exact reply "requestsent" counts as success. A null or any other reply
			// resets the model to NOTCHECKED, so its button can be tapped again.
			if (result != null && result.equals("requestsent")) {
					updateItem(uid, true);
			} else {
				updateItem(uid, false);
			}
		}

		/**
		 * Both this method and startWaitItem change only the first model whose subtitle equals
		 * uid. Later duplicates keep their status.
		 */
		private void updateItem(String uid, boolean serverok) {
			for (SendInviteModel in : invites) {
				if (in.getSubtitle().equals(uid)) {
					if (serverok) {
						in.setStatus(V1UserIncomingInvite.InviteStatus.RESPONDED);
					} else {
						in.setStatus(V1UserIncomingInvite.InviteStatus.NOTCHECKED);
					}
					break;
				}
			}
			// The message is posted even when no model matched, for example after the list was
			// replaced while the task ran.
			Message message = new Message();
			message.what = 24;
			handler.sendMessage(message);
		}

		private void startWaitItem(String uid) {
			for (SendInviteModel in : invites) {
				if (in.getSubtitle().equals(uid)) {
					in.setStatus(V1UserIncomingInvite.InviteStatus.PENDING);
					break;
				}
			}
			Message message = new Message();
			message.what = 24;
			handler.sendMessage(message);
		}
	}

	private static String  toID;
	private String sendInviteFacebook(Context context,String id) {
		toID=id;
		return "ADDED";
	
	}
	
	public void postOnFriendsWall() {

		fragment.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("name", context.getString(R.string.app_name));
				params.putString("caption", context.getString(R.string.moto));
				params.putString("description", context.getString(R.string.invitetocommunity));
				params.putString("link", "http://appvendor.example/download.php");
				params.putString("to", toID);
				params.putString("picture",context.getString(R.string.logourl));
			}
		});

	}
}
