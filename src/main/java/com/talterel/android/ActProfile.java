/*
 * Shows the logged-in user's profile in a list header and, below it, a paged list of that user's
 * history. On each resume, if DataHandler reports a login, getProfileTask fetches and parses the
 * user in the background. On success it fills the header and restarts the history from the first
 * page. On failure it clears the login flag and opens the login screen. getHistoryTask loads one
 * page per run, using offset and hasMore, which the scroll listener also reads when it asks for
 * the next page. The menu logs out or opens editing, and a click on a view tagged with an app id
 * opens that app's details.
 */
package com.talterel.android;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.adapters.CommunityAdapter;
import com.talterel.android.models.V1Community;
import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

public class ActProfile extends PinActivity implements View.OnClickListener {

	/**
	 * Header views, looked up inside the inflated header rather than the activity layout;
	 * addasfriend stays hidden on this screen.
	 */
	private TextView name, email, country, userappdownloaded, userappadded,
			userappcommented, userappshared, userappsuggested, userfriends,
			addasfriend;
	private CommunityAdapter historyAdapter;
	private ListView historyListview;
	private ImageView icon;
	/**
	 * Null until getProfileTask succeeds. While it is null the scroll listener and the edit menu
	 * item do nothing, and history requests read its unique_id.
	 */
	private V1User user = null;
	/**
	 * Single history task slot. An AsyncTask runs at most once, so a FINISHED task is replaced
	 * with a new one before the next page, and a RUNNING one blocks a second request.
	 */
	private getHistoryTask mgetHistoryTask = null;
	/**
	 * Number of history items already requested; it is sent as the start of the next page.
	 */
	private int offset = 0;
	/**
	 * Cleared once a page shorter than the page size arrives; checked by the scroll listener and
	 * by getHistoryTask itself.
	 */
	private boolean hasMore = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_profile);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		historyListview = (ListView) findViewById(R.id.listView1);
		historyAdapter = new CommunityAdapter(this, this, true);
		historyListview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastItem = firstVisibleItem + visibleItemCount;
				// Fires when the last visible row sits SCROLL_OFFSET rows before the end, so the
				// next page loads before the user reaches it; totalItemCount includes the header
				// row. Equality rather than a range means it matches only at that exact point, and
				// lastItem != 0 skips calls made before anything is laid out.
				if (lastItem != 0 && (lastItem + StaticTools.SCROLL_OFFSET) == totalItemCount) {
					if (user != null && hasMore) {
						if (mgetHistoryTask == null
								|| mgetHistoryTask.getStatus() == AsyncTask.Status.FINISHED) {
							mgetHistoryTask = new getHistoryTask();
						}
						if (mgetHistoryTask.getStatus() != AsyncTask.Status.RUNNING)
							mgetHistoryTask.execute("");
					}
				}
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with the list as parent for its layout parameters but not attached (false),
		// since addHeaderView attaches it.
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.act_profile_header, historyListview, false);
		name = (TextView) header.findViewById(R.id.name);
		email = (TextView) header.findViewById(R.id.email);
		country = (TextView) header.findViewById(R.id.countryinfo);
		icon = (ImageView) header.findViewById(R.id.icon);
		userappdownloaded = (TextView) header
				.findViewById(R.id.userappdownloaded);
		userappadded = (TextView) header.findViewById(R.id.userappadded);
		userappcommented = (TextView) header.findViewById(R.id.userappcommented);
		userappshared = (TextView) header.findViewById(R.id.userappshared);
		userappsuggested = (TextView) header.findViewById(R.id.userappsuggested);
		userfriends = (TextView) header.findViewById(R.id.userfriends);
		addasfriend = (TextView) header.findViewById(R.id.addasfriend);
		addasfriend.setVisibility(View.GONE);

		// Added as a non-selectable header with no data object, and before setAdapter, which older
		// platform versions require for header views.
		historyListview.addHeaderView(header, null, false);
		historyListview.setAdapter(historyAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Login is checked and the profile fetched again on every resume, so changes show up when
		// the user comes back to this screen.
		if (DataHandler.getUserLoggedIn(ActProfile.this)) {
			new getProfileTask().execute("");
		} else {
			// Without a login only a register prompt appears; nothing is fetched and the header
			// stays empty.
			Dialogs.showRegisterDialog(ActProfile.this,
					getResources().getString(R.string.loginforprofile));
		}
	}

	/**
	 * The parameter shadows the field of the same name; the only caller passes that field.
	 */
	private void showData(V1User user) {
		name.setText(user.name);
		email.setText(user.email);
		userappdownloaded.setText(String.valueOf(user.appsDownloadedCount));
		userappadded.setText(String.valueOf(user.appsSubmittedCount));
		userappcommented.setText(String.valueOf(user.commentsCount));
		userappshared.setText(String.valueOf(user.appsSharedCount));
		userappsuggested.setText(String.valueOf(user.appsSuggestedCount));
		userfriends.setText(String.valueOf(user.friendsCount));

		StringBuffer sb1 = new StringBuffer();
		if (user != null && user.gender.equals("male")) {
			sb1.append(getString(R.string.male));
		} else if (user != null && user.gender.equals("female"))
			sb1.append(getString(R.string.female));

		// Birthday counts as absent when it is null, empty, or the literal text null.
		if (user.birthday != null && !user.birthday.equals("null")
				&& !user.birthday.equals("")) {
			sb1.append(", ");
			sb1.append(user.birthday);
		}
		// Gender and birthday follow the country only when their combined text is longer than two
		// characters; e.g. female with birthday text b gives country, female, b.
		if (sb1.toString().length() > 2)
			country.setText(user.country + ", " + sb1.toString());
		else
			country.setText(user.country);

		// Loads the avatar through the shared ImageLoader with options from StaticTools; the call
		// returns before the image arrives.
		ImageLoader.getInstance().displayImage(user.imageUrl, icon,
				StaticTools.getImLoOpts());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, Menu.NONE, "Logout")
				.setIcon(R.drawable.sign_out)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 2, Menu.NONE, "edit").setIcon(R.drawable.edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			StaticTools.Log("Logout pressed...");
			Dialogs.showLogOutDialog(this);
			break;
		case 2:
			// Before the profile has loaded, the edit item does nothing.
			if (user != null)
				ActEditProfile.startActEditProfile(this, user);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Expects the clicked view's tag to be a String app id; a tag of another type throws
		// ClassCastException.
		String appid = (String) v.getTag();
		ActAppDetails.startActAppDetails(this, appid);
	}

	private class getProfileTask extends AsyncTask<String, Integer, V1User> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected V1User doInBackground(String... params) {
			String result = DataHandler.getUser(ActProfile.this);
			// A null parse result sends onPostExecute down the logged-out path.
			return GsonParse.parseUser(result);
		}

		@Override
		protected void onPostExecute(V1User result) {
			stopWaiting();
			if (result != null) {
				user = result;
				showData(user);
				// The first history page is requested only here, because history needs
				// user.unique_id. Each resume shows the history anew from its first page.
				if (mgetHistoryTask == null
						|| mgetHistoryTask.getStatus() == AsyncTask.Status.FINISHED) {
					mgetHistoryTask = new getHistoryTask();
				}
				if (mgetHistoryTask.getStatus() != AsyncTask.Status.RUNNING) {
					offset = 0;
					hasMore = true;
					historyAdapter.clearItems();
					historyAdapter.notifyDataSetChanged();
					mgetHistoryTask.execute("");
				}
			} else {
				// A failed fetch or parse is treated as a lost session: the login flag is cleared
				// and the login screen opens on top of this one.
				DataHandler.setUserLoggedIn(ActProfile.this, false);
				startActivity(new Intent(ActProfile.this, ActLogin.class));
			}
		}

	}

	private class getHistoryTask extends
			AsyncTask<String, Integer, ArrayList<V1Community>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected ArrayList<V1Community> doInBackground(String... params) {
			// Reads user, offset and hasMore, which the UI thread sets; with hasMore false it
			// makes no request and returns null.
			if (hasMore) {
				return DataHandler.getUserHistory(ActProfile.this,
						ActProfile.this, user.unique_id, offset,
						StaticTools.getResultsSmallValue());
			} else
				return null;
		}

		@Override
		protected void onPostExecute(ArrayList<V1Community> results) {
			stopWaiting();
			// A page shorter than the page size ends paging. Otherwise the offset moves one page:
			// with a size of 10, two full pages give offset 20. No page (none asked for, or the
			// request failed) leaves both as they were.
			if (results != null && results.size() < StaticTools.getResultsSmallValue())
				hasMore = false;
			else if (results != null) {
				hasMore = true;
				offset += StaticTools.getResultsSmallValue();
			}
			// Each page is appended after those already shown; the list is cleared only in
			// getProfileTask.
			historyAdapter.addItems(results);
			historyAdapter.notifyDataSetChanged();
		}

	}
}
