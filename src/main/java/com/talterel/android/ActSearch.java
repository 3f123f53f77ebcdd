/*
 * Searches for entities by a query and shows the results in a paged grid. A query comes from the
 * action-bar SearchView on submit, where its trimmed text needs at least three characters, or from
 * a system search intent, where its raw length is checked. Each search task fetches one page at
 * the static offset, appends it and moves offset on by the page size. The grid's scroll listener
 * asks for the next page with lastQuery when the last item becomes visible. Tapping a cell opens
 * its V1Entity, and the Mint transaction searchForApp starts in onCreate, stops on a tap and is
 * cancelled in onStop.
 */
package com.talterel.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import com.talterel.android.adapters.V1EntitiesGridAdapter;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Entity;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;

public class ActSearch extends PinActivity {

	private GridView							gridview;
	/**
	 * These fields are static, so they outlive a single instance. onCreate resets lastQuery and
	 * offset but not currentQuery, so a new screen repeats the last submitted query (or takes the
	 * system search's query).
	 */
	public static String						lastQuery			= "";
	private V1EntitiesGridAdapter	adapter;
	/**
	 * Shown while a search runs and after a first page finds nothing; hidden once any page
	 * arrives.
	 */
	private ImageView							hint;
	public static String						currentQuery		= "";
	private static int							offset				= 0;
	/**
	 * Turned off by a short, empty or failed page; turned back on by a new submit or a new screen.
	 */
	private boolean								fetchMore			= true;
	/**
	 * Task slot used only by the scroll listener; submits and onCreate start their own tasks.
	 */
	private search								searchTast			= null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Built from the action bar's themed context so the view takes the action bar's style.
		final SearchView searchView = new SearchView(getActionBar()
		        .getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
		OnQueryTextListener queryTextListener = new OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The check uses the trimmed text, but the untrimmed query is stored and sent;
				// e.g. ' ab ' is refused, while ' abc' is searched as ' abc'.
				if(query.trim().length()>=3){
					// Resets paging and empties the grid so the new results start at offset 0.
					offset = 0;
					fetchMore = true;
					currentQuery = query;
					adapter.clearItems();
					adapter.notifyDataSetChanged();
					new search().execute(query);
					// close soft keyboard
					InputMethodManager imm = (InputMethodManager) searchView
					        .getContext().getSystemService(
					                Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}else{
					Toast.makeText(ActSearch.this, getString(R.string.searchbigger), Toast.LENGTH_LONG).show();
				}
				return true;

			}
		};
		searchView.setOnQueryTextListener(queryTextListener);

		// The search view stays collapsed behind the icon and expands when tapped.
		menu.add("Search").setIcon(R.drawable.ic_search_inverse)
		        .setActionView(searchView)
		        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |

		        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		Mint.transactionCancel("searchForApp", "pressed back");
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_search);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		Mint.transactionStart("searchForApp");
		fetchMore = true;
		offset = 0;
		lastQuery = "";
		hint = (ImageView) findViewById(R.id.imagehint);
		Intent intent = getIntent();
		// A system search intent replaces the stored query; a missing extra gives null, which the
		// check below skips.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			currentQuery = intent.getStringExtra(SearchManager.QUERY);
		}

		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new V1EntitiesGridAdapter(this);
		gridview.setAdapter(adapter);

		gridview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			        int visibleItemCount, int totalItemCount) {
				int lastItem = firstVisibleItem + visibleItemCount;
				// Fires only when the last item is visible, with no early margin; e.g. a first
				// page of 10 that fits on screen gives 0 + 10 == 10, so the next page is requested
				// at once.
				if (lastItem != 0 && (lastItem) == totalItemCount) {
					if (fetchMore) {
						if (searchTast == null
										|| searchTast.getStatus() == AsyncTask.Status.FINISHED)
							searchTast = new search();

						if (searchTast.getStatus() != AsyncTask.Status.RUNNING)
							searchTast.execute(lastQuery);
					}
				}
			}
		});

		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent,
			        View v, int position, long id) {
				// The cell's tag is cast to V1Entity; opening it also ends the Mint transaction as
				// completed.
				V1Entity entity = (V1Entity) v.getTag();
				Mint.transactionStop("searchForApp");
				StaticTools.openEntity(ActSearch.this, entity);
			}

		});
		// No query yet (the empty string) searches nothing and shows no message.
		if (currentQuery != null && currentQuery.length() > 0) {
			if (currentQuery.length() >= 3) {
				new search().execute(currentQuery);
			} else {
				Toast.makeText(
						ActSearch.this,
						getString(R.string.searchbigger), Toast.LENGTH_LONG)
				        .show();
			}
		}
	}

	private class search extends
	        AsyncTask<String, String, V1BoxResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hint.setVisibility(View.VISIBLE);
			startWaiting();
			// Records the query now running; the scroll listener pages with this value.
			lastQuery = currentQuery;

		}

		@Override
		protected V1BoxResponse doInBackground(String... params) {
			V1BoxResponse results = null;
			try {
				// An UnsupportedEncodingException leaves results null, which onPostExecute handles
				// as an empty page.
				results = DataHandler.search(ActSearch.this, params[0], offset,
						StaticTools.getResultsSmallValue());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return results;
		}

		@Override
		protected void onPostExecute(V1BoxResponse results) {
			stopWaiting();
			if (results != null && results.list != null && results.list.size()>0) {
				// A short page is still shown but ends the paging; with a page size of 10 and 7
				// results, fetchMore turns false and offset becomes 10.
				if (results.list.size() < StaticTools.getResultsSmallValue())
					fetchMore = false;

				adapter.addItems(results.list);
				adapter.notifyDataSetChanged();

				offset += StaticTools.getResultsSmallValue();
				hint.setVisibility(View.GONE);

			} else {
				// An empty or failed page ends the paging. The not-found dialog appears only for the
				// first page; a later one is silent.
				fetchMore = false;
				if(offset==0){
					Dialogs.showDialog(ActSearch.this, getString(R.string.searchnotfound));
					hint.setVisibility(View.VISIBLE);
				}
			}
		}

	}
}
