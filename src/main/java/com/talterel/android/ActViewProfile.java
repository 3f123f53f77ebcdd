/*
 * Shows another user's profile with a paged list of their community history beneath it.
 * startActViewProfile stores the id in a static field, onCreate copies it into userId, and each
 * onResume loads the profile with getProfileTask. If the loaded profile belongs to the signed-in
 * user it hands off to ActProfile; otherwise showData fills the list header and the first history
 * page is requested. The scroll listener requests later pages through the same shared
 * mgetHistoryTask field, using hasMore and offset. The header also holds an add-as-friend button
 * that either asks the user to sign in or confirms and sends the invite from a worker thread.
 */
package com.talterel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.adapters.CommunityAdapter;
import com.talterel.android.models.V1Community;
import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * The activity is passed to CommunityAdapter, and onClick reads each clicked row's tag as an app
 * id.
 */
public class ActViewProfile extends PinActivity implements View.OnClickListener {

	/**
	 * Paging state of this screen's history; each screen starts at offset 0 with more to load.
	 */
	private boolean						hasMore	= true;
	private int							offset	= 0;
	private CommunityAdapter			historyAdapter;
	private ListView					historyListview;

	private TextView					name, email, country;
	private ImageView					icon;
	private TextView					userappdownloaded, userappadded, userappcommented, userappshared, userappsuggested, userfriends, addasfriend;

	/**
	 * Set by startActViewProfile before the activity starts; onCreate takes it as the screen's own
	 * userId, and onResume finishes the activity if that is null.
	 */
	public static String						uid;
	private String						userId;
	/**
	 * The id travels in a static field, not the Intent, so a second call before the new activity's
	 * onCreate replaces it.
	 */
	public static void startActViewProfile(final Context ctx, final String uid) {
		final Intent intent = new Intent(ctx, ActViewProfile.class);
		ActViewProfile.uid = uid;
		ctx.startActivity(intent);
	}

	private V1User						user	= null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.act_profile);
		super.onCreate(savedInstanceState);
		userId = uid;
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// prepare history listview
		historyListview = (ListView) findViewById(R.id.listView1);
		historyAdapter = new CommunityAdapter(this, this, true);

		// prepare pagging for historylistview
		historyListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// A page loads when lastInScreen plus SCROLL_OFFSET equals totalItemCount exactly
				// (header included), e.g. rows 10..17 visible gives 18. The user must be loaded
				// because the task reads user.unique_id.
				final int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen != 0) && (lastInScreen + StaticTools.SCROLL_OFFSET == totalItemCount) && (user != null) && hasMore) {
					// A finished task is replaced because it cannot run again, a pending one is
					// started, and a running one is left alone, so at most one page request is in
					// flight.
					if ((mgetHistoryTask == null) || (mgetHistoryTask.getStatus() == AsyncTask.Status.FINISHED)) {
						mgetHistoryTask = new getHistoryTask();
					}
					if (mgetHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
						mgetHistoryTask.execute("");
					}
				}
			}
		});

		// prepare header for everyone
		final LayoutInflater inflater = getLayoutInflater();
		// Inflated against the list only for layout parameters and not attached; addHeaderView
		// attaches it later as a non-selectable row.
		final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.act_profile_header, historyListview, false);

		name = (TextView) header.findViewById(R.id.name);
		email = (TextView) header.findViewById(R.id.email);
		// INVISIBLE hides the email but keeps its space in the layout.
		email.setVisibility(View.INVISIBLE);
		country = (TextView) header.findViewById(R.id.countryinfo);
		icon = (ImageView) header.findViewById(R.id.icon);
		userappdownloaded = (TextView) header.findViewById(R.id.userappdownloaded);
		userappadded = (TextView) header.findViewById(R.id.userappadded);
		userappcommented = (TextView) header.findViewById(R.id.userappcommented);
		userappshared = (TextView) header.findViewById(R.id.userappshared);
		userappsuggested = (TextView) header.findViewById(R.id.userappsuggested);
		userfriends = (TextView) header.findViewById(R.id.userfriends);
		addasfriend = (TextView) header.findViewById(R.id.addasfriend);

		addasfriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StaticTools.sendEvent(ActViewProfile.this, "addasfriendbutton");
				if (!DataHandler.getUserLoggedIn(ActViewProfile.this)) {
					Dialogs.showDialog(ActViewProfile.this, ActViewProfile.this.getString(R.string.mustsigninforinvite), new Runnable() {

						@Override
						public void run() {
							ActViewProfile.this.startActivity(new Intent(ActViewProfile.this, ActLogin.class));
						}
					});
				} else {
					// Ignores taps made before the profile has loaded, since the invite needs
					// user.unique_id.
					if (user == null || user.name == null) {
						return;
					}
					Dialogs.showDialog(ActViewProfile.this, ActViewProfile.this.getString(R.string.addasfriend) + " " + user.name + "?", new Runnable() {

						@Override
						public void run() {
							// The invite is a network call, so it runs on a worker thread and the
							// toast is posted back with runOnUiThread. Any reply other than
							// "requestsent" or "requestalready", null included, shows the generic
							// error.
							new Thread(new Runnable() {

								@Override
								public void run() {
									StaticTools.sendEvent(ActViewProfile.this, "addasfriendSent");
									final String response = DataHandler.sendIDInvite(ActViewProfile.this, user.unique_id);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (response != null && response.equals("requestsent")) {
												Toast.makeText(ActViewProfile.this, ActViewProfile.this.getString(R.string.requestsentok), Toast.LENGTH_SHORT).show();
											} else if (response != null && response.equals("requestalready")) {
												Toast.makeText(ActViewProfile.this, ActViewProfile.this.getString(R.string.requestsentalready), Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(ActViewProfile.this, ActViewProfile.this.getString(R.string.nointernetorerrorapp), Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}).start();
						}
					});
				}
			}
		});

		// ListView on older Android versions requires headers to be added before setAdapter.
		historyListview.addHeaderView(header, null, false);
		historyListview.setAdapter(historyAdapter);
	}

	private getHistoryTask	mgetHistoryTask	= null;
	@Override
	public void onResume() {
		super.onResume();

		if (userId != null) {
			// The profile is fetched again on every resume, and success starts a history request
			// at the current offset.
			new getProfileTask().execute(userId);
		} else {
			Mint.logException(new Exception("error getting uid in actviewprofile"));
			finish();
		}
	}

	private class getHistoryTask extends AsyncTask<String, Integer, ArrayList<V1Community>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected ArrayList<V1Community> doInBackground(final String... arg0) {
			// hasMore is read on the worker thread; when it is false no request is made and null
			// is returned.
			final ArrayList<V1Community> results = hasMore ? DataHandler.getUserHistory(ActViewProfile.this, ActViewProfile.this, user.unique_id, offset, StaticTools.getResultsSmallValue()) : null;
			return results;
		}

		@Override
		protected void onPostExecute(final ArrayList<V1Community> results) {
			stopWaiting();
			// A page shorter than getResultsSmallValue stops paging. Otherwise offset moves on by
			// one page, e.g. 0 to 20 with a page size of 20. No page (none asked for, or the request
			// failed) leaves both as they were.
			if ((results != null) && (results.size() < StaticTools.getResultsSmallValue())) {
				hasMore = false;
			} else if (results != null) {
				hasMore = true;
				offset += StaticTools.getResultsSmallValue();
			}
			// Called even when results is null, so the adapter is handed null whenever no page
			// arrived.
			historyAdapter.addItems(results);
			historyAdapter.notifyDataSetChanged();
		}
	}

	private class getProfileTask extends AsyncTask<String, Integer, V1User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected V1User doInBackground(final String... arg) {
			final String result = DataHandler.getOtherUser(ActViewProfile.this, arg[0]);
			final V1User user = GsonParse.parseUser(result);
			return user;
		}

		@Override
		protected void onPostExecute(final V1User result) {
			stopWaiting();
			if (result != null) {
				user = result;
				// Viewing your own profile redirects to ActProfile and closes this screen.
				if (DataHandler.getUserLoggedIn(ActViewProfile.this) && user.unique_id.equals(StaticTools.getUniqueID(ActViewProfile.this))) {
					ActViewProfile.this.startActivity(new Intent(ActViewProfile.this, ActProfile.class));
					ActViewProfile.this.finish();
				} else {
					showData(user);
					// and start download history
					if ((mgetHistoryTask == null) || (mgetHistoryTask.getStatus() == AsyncTask.Status.FINISHED)) {
						mgetHistoryTask = new getHistoryTask();
					}

					if (mgetHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
						mgetHistoryTask.execute("");
					}
				}
			}

		}
	}

	private void showData(final V1User user) {

		name.setText(user.name);
		userappdownloaded.setText(String.valueOf(user.appsDownloadedCount));
		userappadded.setText(String.valueOf(user.appsSubmittedCount));
		userappcommented.setText(String.valueOf(user.commentsCount));
		userappshared.setText(String.valueOf(user.appsSharedCount));
		userappsuggested.setText(String.valueOf(user.appsSuggestedCount));
		userfriends.setText(String.valueOf(user.friendsCount));
		// The button stays visible unless the viewer is signed in and already a friend.
		if (DataHandler.getUserLoggedIn(this) && user.isFriend) {
			addasfriend.setVisibility(View.GONE);
		}
		StringBuffer sb1 = new StringBuffer();
		if (user != null && user.gender.equals("male")) {
			sb1.append(getString(R.string.male));
		} else if (user != null && user.gender.equals("female")) {
			sb1.append(getString(R.string.female));
		}
		// The birthday is left out when it is null, the text "null" or empty.
		if (user.birthday != null && !user.birthday.equals("null") && !user.birthday.equals("")) {
			sb1.append(", ");
			sb1.append(user.birthday);
		}

		// A length over 2 means something was appended, e.g. gender "male" gives the country
		// followed by ", " and the male string; an empty buffer shows the country alone.
		if (sb1.toString().length() > 2) {
			country.setText(user.country + ", " + sb1.toString());
		} else {
			country.setText(user.country);
		}
		ImageLoader.getInstance().displayImage(user.imageUrl, icon, StaticTools.getImLoOpts());
	}

	@Override
	public void onClick(final View v) {
		// The adapter is expected to store the app id string as each row's tag.
		final String appid = (String) v.getTag();
		ActAppDetails.startActAppDetails(this, appid);
	}
}
