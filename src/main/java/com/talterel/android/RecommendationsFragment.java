/*
 * List of recommendations that reloads each time the page becomes visible. setUserVisibleHint
 * clears the adapter and runs a getRecommendations task, which fetches JSON from the server's
 * recommendations endpoint on a worker thread, parses it with Gson, and appends the resulting
 * list. A "working" reply replaces the spinner with a rotating busy layout, which stays until a
 * later load returns a list. The dialog callbacks stop the spinner and show an error message on
 * the UI thread.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talterel.android.adapters.RecommendationsAdapter;
import com.talterel.android.models.V1Recommendation;
import com.talterel.android.models.V1Recommendations;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.InternetFetcher;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

public class RecommendationsFragment extends Fragment implements DialogShower
{
	private RecommendationsAdapter adapter;
	private ListView listview;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	private ImageView workingClutch;
	private RelativeLayout workingLayout;
	/**
	 * Created up front so the first visible hint has a task to run; it is replaced whenever it has
	 * finished.
	 */
	private getRecommendations mGetRecommendations = new getRecommendations();

	public static Fragment newInstance()
	{
		RecommendationsFragment f = new RecommendationsFragment();
		// Attaches an empty argument bundle and enables the options menu before the fragment is
		// returned.
		Bundle args = new Bundle();
		f.setHasOptionsMenu(true);
		f.setArguments(args);
		return f;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible always reloads: the rows are cleared and then fetched again, so old and
		// new lists never mix. Before onCreateView the adapter is null, so there is nothing to
		// clear.
		if (isVisibleToUser)
		{
			//check for new recommendations
			if (adapter != null)
			{
				adapter.clearItems();
				adapter.notifyDataSetChanged();
			}
			// Uses the same reuse rule as the other pages: a running load is left alone, so rapid
			// page switches start only one fetch.
			if ((mGetRecommendations == null)
					|| (mGetRecommendations.getStatus() == AsyncTask.Status.FINISHED))
			{
				mGetRecommendations = new getRecommendations();
			}
			if (mGetRecommendations.getStatus() != AsyncTask.Status.RUNNING)
			{
				mGetRecommendations.execute();
			}
		}
	}

	@Override
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ViewGroup root1 = (ViewGroup) inflater.inflate(
				R.layout.frag_recommendation, null);
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		
		loadingImage = (ImageView) root1.findViewById(R.id.loadingimage);
		if (loadingImage != null)
		{
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
		workingClutch = (ImageView) root1.findViewById(R.id.workingClutch);
		// A new adapter is created for each view; later loads append to it through addItems.
		adapter = new RecommendationsAdapter(getActivity());
		workingLayout = (RelativeLayout) root1
				.findViewById(R.id.workingLayout);
		// Stays hidden until the server replies "working".
		workingLayout.setVisibility(View.GONE);
		listview = (ListView) root1.findViewById(R.id.listView1);
		listview.setAdapter(adapter);
		return root1;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void showNotConnectedDialog()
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

	public void startWaiting()
	{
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


	private class getRecommendations extends
			AsyncTask<Void, Integer, ArrayList<V1Recommendation>>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// If the task starts before the view exists, loadingImage is still null and
			// startWaiting only logs.
			startWaiting();
		}

		@Override
		protected ArrayList<V1Recommendation> doInBackground(Void... arg0)
		{
			ArrayList<V1Recommendation> list = null;
			// The URL is the server URL, then "recommendations/getrecs?", then the query tail from
			// DataHandler.
			String urls = DataHandler.getServerUrl(getActivity()) + "recommendations/getrecs?"
					+ DataHandler.getTail(getActivity());
			String data = new InternetFetcher().getJsonData(getActivity(),
					null, urls);
			// A "working" body shows the busy layout, unless the fragment has left its activity
			// meanwhile. Parsing that body then fails, list stays null, and onPostExecute leaves
			// the busy layout visible.
			if (data.equals("working") && getActivity() != null)
			{
				// show the working page
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						stopWaiting();
						workingLayout.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.rotate);
						workingClutch.startAnimation(animation);
					}
				});
			}
			// Any parse failure, including a null parse result, is printed, and the task returns
			// null, which onPostExecute ignores.
			try
			{
				V1Recommendations clist = GsonParse
						.getGson().fromJson(data, V1Recommendations.class);
				// The cast assumes the parsed list is an ArrayList.
				list = (ArrayList<V1Recommendation>) clist.list;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<V1Recommendation> results)
		{
			// onPostExecute already runs on the UI thread, so the runOnUiThread block below runs
			// immediately.
			stopWaiting();
			// Nothing is shown once the fragment has left its activity, or before its view exists.
			if (results != null && getActivity() != null && adapter != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						workingLayout.setVisibility(View.GONE);
					}
				});
				// addItems appends; duplicates across loads are avoided only because
				// setUserVisibleHint clears the adapter before each fetch.
				adapter.addItems(results);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
