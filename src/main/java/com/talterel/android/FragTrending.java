/*
 * Paged list of trending items with pull-to-refresh. A single getTrendingTask at a time fetches
 * one page of getResultsSmallValue items from DataHandler, starting at the current offset, and
 * appends it to the adapter. While the page is visible, the scroll listener requests the next page
 * near the end of the list. Pull-to-refresh clears the rows, resets offset and hasMore, and starts
 * again from the first page. The task and the listeners share offset and hasMore, and those two
 * fields decide whether another request is made.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talterel.android.adapters.TrendingAdapter;
import com.talterel.android.models.V1Trending;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class FragTrending extends Fragment implements DialogShower
{
	private PullToRefreshListView listview;
	private TrendingAdapter adapter;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	/**
	 * The single task that may be loading; it is replaced once finished because an AsyncTask
	 * executes only once.
	 */
	private getTrendingTask mGetTrendingTask;
	/**
	 * Turns false once a short or null page arrives; later tasks then return null without a
	 * request until a refresh sets it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Index of the next item to request; it advances by one page size for each full page received.
	 */
	int offset = 0;
	private boolean fragVisible = false;

	// constructor
	public FragTrending()
	{

	}

	public static Fragment newInstance()
	{
		FragTrending f = new FragTrending();
		return f;
	}

	@Override
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		ViewGroup root1 = (ViewGroup) inflater.inflate(R.layout.frag_trending,
				null);
		// A fresh view starts with a new, empty adapter, so paging restarts from the first page.
		offset = 0;
		hasMore = true;
		adapter = new TrendingAdapter(getActivity(), getActivity());
		listview = (PullToRefreshListView) root1.findViewById(R.id.listView1);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				int lastItem = firstVisibleItem + visibleItemCount;
				// Prefetch once five rows or fewer remain below the last visible one. For example,
				// with 20 loaded, first 10 and 5 visible: 10 + 5 = 15 and 15 + 5 = 20, so it
				// fires; so does a fling past that row, or a list that fits on the screen.
				// lastItem 0 skips layout passes with nothing shown.
				if ((lastItem != 0) && (lastItem + StaticTools.SCROLL_OFFSET >= totalItemCount))
				{
					// Pages that are not visible to the user never fetch, even when their list
					// scrolls.
					if (fragVisible)
					{
						// A finished task is swapped for a new one, a pending one is executed, and
						// a running one is left alone, so scroll events during a load do not start
						// a second request.
						if ((mGetTrendingTask == null)
								|| (mGetTrendingTask.getStatus() == AsyncTask.Status.FINISHED))
						{
							mGetTrendingTask = new getTrendingTask();
						}
						if (mGetTrendingTask.getStatus() != AsyncTask.Status.RUNNING)
						{
							mGetTrendingTask.execute();
						}
					}
				}
			}
		});
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				// These are reset before the restart so the new task asks for the first page and
				// shows the spinner, since offset is 0.
				offset = 0;
				hasMore = true;
				adapter.clearItems();
				adapter.notifyDataSetChanged();
				if (mGetTrendingTask != null)
				{
					// cancel(true) interrupts the old load; its onPostExecute then does not run,
					// so a stale page is never appended to the cleared list.
					mGetTrendingTask.cancel(true);
				}
				mGetTrendingTask = new getTrendingTask();
				mGetTrendingTask.execute();
			}
		});
		loadingImage = (ImageView) root1.findViewById(R.id.loadingimage);
		if (loadingImage != null)
		{
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
		// Initial load. The task field outlives the view, so if the view is rebuilt while a load
		// is running, that task is not started again.
		if ((mGetTrendingTask == null)
				|| (mGetTrendingTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			mGetTrendingTask = new getTrendingTask();
		}
		if (mGetTrendingTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			mGetTrendingTask.execute();
		}
		return root1;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			fragVisible = true;
		} else if (!isVisibleToUser)
		{
			fragVisible = false;
		}
	}

	private class getTrendingTask extends
			AsyncTask<Void, Integer, ArrayList<V1Trending>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Only the first page shows the spinner; later pages load quietly below the existing
			// rows.
			if (offset == 0)
			{
				startWaiting();
			}
		}

		@Override
		protected ArrayList<V1Trending> doInBackground(Void... arg0)
		{
			if (hasMore)
			{
				// The activity is cast to DialogShower, so the host must implement it.
				ArrayList<V1Trending> totalList = DataHandler.getTrending(
						getActivity(), (DialogShower) getActivity(), offset,
						StaticTools.getResultsSmallValue());
				return totalList;
			} else
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<V1Trending> results)
		{
			stopWaiting();
			// Ends the pull-to-refresh indicator whether or not this load came from a refresh.
			listview.onRefreshComplete();
			if (results != null)
			{
				// Example with a page size of 20: a full page of 20 moves offset from 0 to 20 and
				// keeps hasMore true. A page of 12 is still appended, but it sets hasMore to false
				// and leaves offset unchanged.
				if (results.size() < StaticTools.getResultsSmallValue())
				{
					hasMore = false;
				} else
				{
					hasMore = true;
					offset += StaticTools.getResultsSmallValue();
				}
				adapter.addItems(results);
				adapter.notifyDataSetChanged();
			} else
			{
				// A null result, whether from a failed fetch or from hasMore already being false,
				// also stops paging until a refresh.
				hasMore = false;
			}
		}
	}

	// starting the spinner wheel
	public void startWaiting()
	{
		// Posting to the image applies the change on the UI thread whatever thread calls this;
		// without an image it only logs.
		if (loadingImage != null)
		{
			loadingImage.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingImage.setVisibility(View.VISIBLE);
					loadingAnimation.setVisible(true, true);
					loadingAnimation.start();
				}
			});

		} else
		{
			StaticTools.Log("LOADING IMAGE IS NULL!!!");
		}

	}

	// stopping the spinner wheel
	public void stopWaiting()
	{
		if (loadingImage != null)
		{
			loadingImage.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadingImage.setVisibility(View.GONE);
					loadingAnimation.stop();
				}
			});
		}

	}

	@Override
	public void showNotConnectedDialog()
	{
		// The spinner is stopped before the error is shown.
		stopWaiting();
		Activity act = getActivity();
		if (act != null)
		{
			// The dialog is shown on the main thread. It is skipped when there is no activity, and
			// exceptions raised while showing it are printed and dropped.
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Dialogs.showDialog(getActivity(), getResources()
								.getString(R.string.nointernet_string));
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void showSomethingWrongDialog()
	{
		stopWaiting();
		Activity act = getActivity();
		if (act != null)
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Dialogs.showDialog(getActivity(), getResources()
								.getString(R.string.nointernetorerrorapp));
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

}
