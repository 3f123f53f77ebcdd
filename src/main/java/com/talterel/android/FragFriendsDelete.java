/*
 * Shows the signed-in user's established friends in a list that loads getResultsBigValue items per
 * page and fetches the next page when scrolling nears the end while the page is visible. Each load
 * is a one-shot getFriends AsyncTask that shows the loading animation, fetches from offset and
 * appends, advancing offset while full pages keep coming. The handler is given to the adapter; a
 * message with what 24 empties the list and reloads from the first page. A signed-out user sees
 * only the sign-in panel.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talterel.android.adapters.DeleteFriendsAdapter;
import com.talterel.android.models.V1Friend;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.List;

public class FragFriendsDelete extends Fragment implements DialogShower {
	private ListView listview;
	private DeleteFriendsAdapter adapter;
	/**
	 * Null until the first load; replaced whenever it is null or finished, since an AsyncTask runs
	 * at most once.
	 */
	private getFriends mGetFriends = null;
	/**
	 * Index of the next page to fetch, advanced by getResultsBigValue after each full page.
	 */
	private int offset = 0;
	
	private RelativeLayout signintoseefriends;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	
	/**
	 * Message 24 clears the list and starts a new task from offset 0; other messages are ignored.
	 * Returning false also lets Handler's own handleMessage run, which does nothing for a plain
	 * Handler.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 24) {
				offset = 0;
				hasMore = true;
				adapter.clearItems();
				adapter.notifyDataSetChanged();
				mGetFriends = new getFriends();
				mGetFriends.execute();
			}
			return false;
		}
	});
	
	
	/**
	 * Cleared after a short page; doInBackground then returns null, and scroll loads stop until
	 * message 24 sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * Only scroll-triggered loads check it; the first load in onCreateView runs regardless.
	 */
	private boolean fragVisible = false;
	
	public static Fragment newInstance() {
		FragFriendsDelete f = new FragFriendsDelete();
		Bundle args = new Bundle();
		f.setHasOptionsMenu(true);
		f.setArguments(args);
		return f;
	}
	
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_invitesemailsms, null);
		
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		
		loadingImage = (ImageView) root.findViewById(R.id.loadingimage);
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
		
		signintoseefriends = (RelativeLayout) root.findViewById(R.id.signintoseefriends);
		signintoseefriends.setVisibility(View.GONE);
		
		listview = (ListView) root.findViewById(R.id.listView1);
		adapter = new DeleteFriendsAdapter(getActivity(), handler, getActivity());
		listview.setAdapter(adapter);
		listview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem != 0) {
					// Fires only when the last visible row is exactly SCROLL_OFFSET rows before
					// the end, e.g. for 50 rows and a SCROLL_OFFSET of 5, when lastItem is 45.
					if (lastItem+StaticTools.SCROLL_OFFSET == totalItemCount) {
						if (fragVisible && hasMore) {
							if (mGetFriends == null || mGetFriends.getStatus() == Status.FINISHED) {
								mGetFriends = new getFriends();
							}
							if (mGetFriends.getStatus() != Status.RUNNING) {
								mGetFriends.execute();
							}
						}
					}
				}
			}
		});
		
		// The first page loads only for a signed-in user. Otherwise the sign-in prompt is shown.
		// A recreated view has a new, empty adapter, so paging starts again from the first page.
		if (DataHandler.getUserLoggedIn(getActivity())) {
			offset = 0;
			hasMore = true;
			if (mGetFriends == null || mGetFriends.getStatus() == Status.FINISHED) {
				mGetFriends = new getFriends();
			}
			// A load already running is left alone rather than started a second time.
			if (mGetFriends.getStatus() != Status.RUNNING) {
				mGetFriends.execute();
			}
		} else {
			signintoseefriends.setVisibility(View.VISIBLE);
		}
		
		return root;
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			fragVisible = true;
		} else if (!isVisibleToUser) {
			fragVisible = false;
		}
	}
	
	/**
	 * Posted to the image so it can be called from any thread; the animation restarts from its
	 * first frame.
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
	 * Posted like startWaiting, so it runs after a start posted earlier.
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
	
	/**
	 * May be called off the UI thread; the dialog is shown there, and an exception from a detached
	 * fragment is only printed.
	 */
	@Override
	public void showNotConnectedDialog() {
		stopWaiting();
		Activity act = getActivity();
		if (act!= null) {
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
	 * onPreExecute turns the animation on, doInBackground fetches one page, and onPostExecute
	 * appends it and updates offset and hasMore.
	 */
	private class getFriends extends AsyncTask<Void, String, List<V1Friend>>{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			startWaiting();
		}
		
		@Override
		protected ArrayList<V1Friend> doInBackground(Void... params) {
			if (hasMore) {
				// The hosting activity, not this fragment, is passed as the DialogShower, so the
				// activity must implement it or the cast throws ClassCastException.
				return DataHandler.getEstablishedfriends(getActivity(), (DialogShower) getActivity(), offset, StaticTools.getResultsBigValue());
			} else {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<V1Friend> results)
		{
			stopWaiting();
			// A null or empty result changes no paging state; if the list is still empty the
			// sign-in panel is shown, whether or not the user is signed in.
			if (results != null && results.size() > 0) {
				StaticTools.Log("Got results: " + String.valueOf(results.size()));
				// if it's less than the max results - the end of the list!
				if (results.size() < StaticTools.getResultsBigValue()) {
					hasMore = false;
				} else {
					hasMore = true;
					// E.g. with a page size of 50, offset goes 0, 50, 100 while each page comes
					// back full, and a page of 12 ends paging instead.
					offset = offset+StaticTools.getResultsBigValue();
				}
				
				adapter.addItems(results);
				adapter.notifyDataSetChanged();
			} else if (adapter.getCount() == 0) {
				signintoseefriends.setVisibility(View.VISIBLE);
			}
		}	
		
	}

}
