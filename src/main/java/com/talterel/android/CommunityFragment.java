/*
 * Shows a paged, pull-to-refresh list of community entries in one of two modes, friends or
 * country, switched by a single options-menu item. Each load is a one-shot getCommunity AsyncTask.
 * It shows a loading animation, fetches one page from DataHandler at offsetCommunity and appends
 * it, advancing the offset while full pages keep coming. Loads start when the page becomes
 * visible, when the mode is switched or when the list is pulled down, each after restartPaging has
 * emptied the list. Loads also start when scrolling nears the end. Because selection is static,
 * the mode is shared by all instances and outlives any one of them.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talterel.android.adapters.CommunityAdapter;
import com.talterel.android.models.V1Community;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class CommunityFragment extends Fragment implements DialogShower {
	private PullToRefreshListView listviewCommunity;
	private CommunityAdapter adapterCommunity;
	private RelativeLayout nofriends, notsignedin;
	/**
	 * Set false once a page comes back shorter than the page size; doInBackground then returns
	 * null without fetching until paging restarts.
	 */
	private boolean hasMore = true;
	/**
	 * An AsyncTask runs at most once, so every caller swaps a null or finished task for a new one
	 * before calling execute.
	 */
	private getCommunity mGetCommunity = new getCommunity();
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	/**
	 * Mirrors the user-visible hint; scroll-triggered loads run only while it is true.
	 */
	private boolean fragVisible = false;
	private static int selection = 0; // 0 - friends, 1 - country 
	private static final int FRIENDS = 0;
	private static final int COMMUNITY = 1;
	/**
	 * Position of the next page to fetch; it grows by getResultsSmallValue after each full page,
	 * e.g. 0, then 20, then 40 for a page size of 20.
	 */
	private int offsetCommunity = 0;

	/**
	 * Builds the fragment with an empty argument bundle and its options menu turned on.
	 */
	public static Fragment newInstance() {
		CommunityFragment f = new CommunityFragment();
		Bundle args = new Bundle();
		f.setHasOptionsMenu(true);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Empties the list and hides its panels, and cancels any unfinished load so a page asked for
	 * before this is not appended after it; paging then starts from offset 0.
	 */
	private void restartPaging() {
		offsetCommunity = 0;
		hasMore = true;
		// Before onCreateView the adapter and panels do not exist yet, so only the counters and
		// the task are reset.
		if (adapterCommunity != null) {
			adapterCommunity.clearItems();
			adapterCommunity.notifyDataSetChanged();
			nofriends.setVisibility(View.GONE);
			notsignedin.setVisibility(View.GONE);
		}
		// A cancelled task is dropped rather than kept, so callers create a fresh one instead of
		// reusing it.
		if (mGetCommunity != null && mGetCommunity.getStatus() != Status.FINISHED) {
			mGetCommunity.cancel(true);
			mGetCommunity = null;
		}
	}

	/**
	 * Each time the page becomes visible it discards what was shown and loads the first page of
	 * the current mode again.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			restartPaging();
			// restartPaging leaves the task null or finished, so a new task is always made here.
			if (mGetCommunity == null || mGetCommunity.getStatus() == Status.FINISHED) {
				mGetCommunity = new getCommunity();
			}
			if (mGetCommunity.getStatus() != Status.RUNNING) {
				mGetCommunity.execute(selection);
			}
			fragVisible = true;
		} else if (!isVisibleToUser) {
			fragVisible = false;
		}
	}

	/**
	 * Adds one always-shown item with id 0 whose icon names the mode a tap will switch to: the
	 * country icon in friends mode and the friends icon in country mode.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item already in the menu, so the toggle is the only entry this fragment
		// builds.
		menu.clear();
		if (selection == FRIENDS) {
			menu.add(0, 0, 0, getString(R.string.share)).setIcon(R.drawable.select_country).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, 0, 0, getString(R.string.share)).setIcon(R.drawable.action_friends).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Item 0 flips between the two modes, sends an event naming the new one, reloads from the
	 * first page and rebuilds the menu so the icon follows the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				if (selection == COMMUNITY)
				{
					selection = FRIENDS;
					StaticTools.sendEvent(getActivity(), "community: Friends");
				} else {
					selection = COMMUNITY;
					StaticTools.sendEvent(getActivity(), "community: Country");
				}
				// Paging restarts for the new mode, and a load for the old one is cancelled.
				restartPaging();

				// restartPaging has just emptied the adapter, so whenever the view exists this
				// holds and the first page of the new mode is requested.
				if (adapterCommunity.getCount() == 0) {
					if (mGetCommunity == null || mGetCommunity.getStatus() == Status.FINISHED) {
						mGetCommunity = new getCommunity();
					}
					if (mGetCommunity.getStatus() != Status.RUNNING) {
						if (selection == COMMUNITY) {
							mGetCommunity.execute(COMMUNITY);
						} else {
							mGetCommunity.execute(FRIENDS);
						}
					}
				}
				// Makes the activity call onCreateOptionsMenu again, which swaps the icon to match
				// the new selection.
				getActivity().supportInvalidateOptionsMenu();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_community, null);
		
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);

		// The adapter made below starts empty, so paging must start again from the first page.
		offsetCommunity = 0;
		hasMore = true;
		
		setHasOptionsMenu(true);

		nofriends = (RelativeLayout) root.findViewById(R.id.nofriends);
		nofriends.setVisibility(View.GONE);
		
		notsignedin = (RelativeLayout) root.findViewById(R.id.notsignedin);
		notsignedin.setVisibility(View.GONE);
		
		// The layout may lack the loading image; startWaiting and stopWaiting check for null
		// before using it.
		loadingImage = (ImageView) root.findViewById(R.id.loadingimage);
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
		
		adapterCommunity = new CommunityAdapter(getActivity(), getActivity(), false);
		
		listviewCommunity = (PullToRefreshListView) root.findViewById(R.id.listView2);
		listviewCommunity.setAdapter(adapterCommunity);
		listviewCommunity.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// One past the index of the last visible row, e.g. first 5 with 8 visible gives
				// 13.
				final int lastItem = firstVisibleItem + visibleItemCount;
				// Skips calls made before any row is visible.
				if (lastItem != 0) {
					// Fires only at the exact position SCROLL_OFFSET rows before the end, e.g. for
					// 20 rows and a SCROLL_OFFSET of 2, when lastItem is 18. hasMore is not
					// checked here, so a finished list just gets a task that returns null.
					if (lastItem + StaticTools.SCROLL_OFFSET == totalItemCount) {
						if (mGetCommunity == null || mGetCommunity.getStatus() == Status.FINISHED) {
							mGetCommunity = new getCommunity();
						}
						if (mGetCommunity.getStatus() != Status.RUNNING) {
							// A task made while hidden is not run; it stays pending until a later
							// scroll runs it or restartPaging drops it.
							if (fragVisible) {
								if (selection == COMMUNITY) {
									mGetCommunity.execute(COMMUNITY);
								} else {
									mGetCommunity.execute(FRIENDS);
								}
							}
						}
					} 
				}
			}
		});

		// Pull-to-refresh stamps the header with the current date and time, then empties the list
		// and loads the first page of the current mode; onPostExecute calls onRefreshComplete to
		// close the header.
		listviewCommunity.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				restartPaging();

				if (mGetCommunity == null || mGetCommunity.getStatus() == Status.FINISHED) {
					mGetCommunity = new getCommunity();
				}

				if (mGetCommunity.getStatus() != Status.RUNNING) {
					if (selection == FRIENDS) {
						mGetCommunity.execute(FRIENDS);
					}
					else {
						mGetCommunity.execute(COMMUNITY);
					}
				}
			}
		});
		
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * onPreExecute starts the animation, doInBackground fetches a page of getResultsSmallValue
	 * items for the given mode, and onPostExecute appends it and updates the paging state.
	 */
	private class getCommunity extends AsyncTask<Integer, Integer, ArrayList<V1Community>> {
		
		/**
		 * Shadows the fragment's static selection and records the mode this task was run for, so
		 * results are handled for that mode even if the user switches meanwhile.
		 */
		private int selection = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected ArrayList<V1Community> doInBackground(Integer... params) {
			ArrayList<V1Community> list = null;
			// Every caller passes exactly one value, FRIENDS or COMMUNITY.
			selection = params[0];
			if (selection == FRIENDS) {
				// Friends mode needs a signed-in user; otherwise the sign-in panel is shown on the
				// UI thread and null is returned, so nothing is appended.
				if (!DataHandler.getUserLoggedIn(getActivity())) {
					Activity act = getActivity();
					// getActivity is null once the fragment is detached, and the panel update is
					// then skipped.
					if (act != null) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notsignedin.setVisibility(View.VISIBLE);
							}
						});
					}
				} else if (hasMore) {
					list = DataHandler.getCommunityFriends(getActivity(), CommunityFragment.this, offsetCommunity, StaticTools.getResultsSmallValue());
				}
			} else if (hasMore) {
				// Country mode needs no sign-in and only checks hasMore.
				list = DataHandler.getCommunity(getActivity(), CommunityFragment.this, offsetCommunity, StaticTools.getResultsSmallValue()); 
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<V1Community> results) {
			// Runs for null results too, so the animation stops and the refresh header closes
			// after every completed load.
			stopWaiting();
			listviewCommunity.onRefreshComplete();
			if (results != null) {
				// A full page means more may follow: with a page size of 20, 20 results move the
				// offset from 0 to 20, while 7 results set hasMore false and later loads return
				// null.
				if (selection == FRIENDS) {
					// if it's less than the max results - the end of the list!
					if (results.size() < StaticTools.getResultsSmallValue()) {
						hasMore = false;
					}
					// else there are more and we have a new offset
					else {
						hasMore = true;
						offsetCommunity = offsetCommunity + StaticTools.getResultsSmallValue();
					}
					adapterCommunity.addItems(results);
					adapterCommunity.notifyDataSetChanged();
					// Only friends mode shows the no-friends panel, and only when the list is
					// still empty after appending.
					if (adapterCommunity.getCount() == 0) {
						nofriends.setVisibility(View.VISIBLE);
					}
				} else {
					// if it's less than the max results - the end of the list!
					if (results.size() < StaticTools.getResultsSmallValue()) {
						hasMore = false;
					}
					// else there are more and we have a new offset
					else {
						hasMore = true;
						offsetCommunity = offsetCommunity + StaticTools.getResultsSmallValue();
					}
					adapterCommunity.addItems(results);
					adapterCommunity.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * May be called off the UI thread. The animation stop is posted to the image and the dialog is
	 * shown on the UI thread. An exception, such as one from getResources on a detached fragment,
	 * is only printed.
	 */
	@Override
	public void showNotConnectedDialog() {
		stopWaiting();
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Dialogs.showDialog(getActivity(), getResources().getString(R.string.nointernet_string));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void showSomethingWrongDialog() {
		stopWaiting();
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Dialogs.showDialog(getActivity(), getResources().getString(R.string.nointernetorerrorapp));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Posting to the image lets this run from any thread; setVisible(true, true) resets the
	 * animation to its first frame before start.
	 */
	public void startWaiting() {
		if (loadingImage != null) {
			loadingImage.post(new Runnable() {
				public void run() {
					loadingImage.setVisibility(View.VISIBLE);
					loadingAnimation.setVisible(true, true);
					loadingAnimation.start();
				}
			});
		} else {
			StaticTools.Log("LOADING IMAGE IS NULL!!!");
		}
	}

	/**
	 * Also posted, so on the UI queue it runs after any start posted earlier.
	 */
	public void stopWaiting() {
		if (loadingImage != null) {
			loadingImage.post(new Runnable() {
				public void run() {
					loadingImage.setVisibility(View.GONE);
					loadingAnimation.stop();
				}
			});
		}
	}
}
