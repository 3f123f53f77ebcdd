/*
 * Shows one box's entities in a grid, fetched page by page. startActBox passes the box id and
 * title through static fields; onCreate copies them and starts the first getJsonTask. Later pages
 * are started by the scroll listener when the last cell comes into view. Each task reads offset
 * and hasMore and fetches one page in the background, then on the UI thread appends it to the
 * adapter and advances offset. Tapping a cell opens that entity and ends the ViewingBox
 * transaction begun in startActBox.
 */
package com.talterel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talterel.android.adapters.V1EntitiesGridAdapter;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Entity;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.ShareSystem;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

public class ActBox extends PinActivity {
	
	/**
	 * onCreate resets it to 0 before the first page is requested.
	 */
	private int offset = 0;
	private V1EntitiesGridAdapter adapter;
	private GridView gridview;
	/**
	 * Set by startActBox just before launch and read instead of Intent extras, so every launch
	 * overwrites them; onCreate takes them as the screen's own boxId and title.
	 */
	private static String givenBoxId;
	private static String givenTitle;
	private String boxId;
	private String title;
	/**
	 * Holds only the most recently fetched page and is written on the background thread; the
	 * scroll listener checks its size to decide whether another page may exist.
	 */
	private ArrayList<V1Entity> box_contents = null;
	private boolean hasMore = true;
	/**
	 * An AsyncTask can run only once, so this instance is replaced by a fresh one whenever the
	 * previous one has finished.
	 */
	getJsonTask mJsonTask = new getJsonTask();
	
	
	public static void startActBox(Context ctx, Long boxid, String title){
		// Null arguments are only reported, not rejected: a null boxid becomes the string "null"
		// through String.valueOf, and the screen still opens.
		if(boxid == null) Mint.logException(new Exception("boxid null, title=" + title));
		if(title == null) Mint.logException(new Exception("title null, boxid=" + boxid));
		ActBox.givenBoxId = String.valueOf(boxid);
		ActBox.givenTitle = title;
		Mint.logEvent("Viewing box: " + givenBoxId);
		// Stopped in the grid's item click handler, so the transaction runs from opening the box
		// to opening one of its entities.
		Mint.transactionStart("ViewingBox");
		ctx.startActivity(new Intent(ctx, ActBox.class));
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
    	setContentView(R.layout.act_box);
    	super.onCreate(savedInstanceState);	
    	offset = 0;
    	boxId = givenBoxId;
    	title = givenTitle;
		
		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new V1EntitiesGridAdapter(this);
		
		// PauseOnScrollListener pauses image loading during touch scrolling but not during flings,
		// and still forwards scroll events to the inner listener.
		gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, 
				new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// lastInScreen is one past the last visible position, so it equals totalItemCount
				// exactly when the final cell is on screen; zero means nothing has been laid out
				// yet.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(lastInScreen != 0){
					// load the next page once the end of the grid is reached
					if( (lastInScreen  == totalItemCount) && hasMore  && box_contents != null && box_contents.size()== StaticTools.getResultsSmallValue()){
						// A PENDING task is kept and a FINISHED one is replaced; the RUNNING check
						// below stops a second fetch from starting while the user keeps scrolling.
						if(mJsonTask == null || mJsonTask.getStatus() == Status.FINISHED){
							mJsonTask = new getJsonTask();
						}
						if(mJsonTask.getStatus() != Status.RUNNING ){
							mJsonTask.execute();
						}
					}
				}
			}
		}));
		
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's cell views carry their V1Entity as their tag.
				V1Entity entity = (V1Entity)v.getTag();
				StaticTools.openEntity(ActBox.this, entity);
				Mint.transactionStop("ViewingBox");			  
			}
		});
		
	    getActionBar().setTitle(title);
	    // Same replace-then-execute rule as the scroll listener, here used for the first page.
	    if(mJsonTask == null || mJsonTask.getStatus() == Status.FINISHED){
			mJsonTask = new getJsonTask();
		}
		if(mJsonTask.getStatus() != Status.RUNNING ){
			mJsonTask.execute();
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getString(R.string.share))
			.setIcon(R.drawable.share)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		// onCreateOptionsMenu never adds item id 0; it is consumed without any action.
		case 0:
			break;
		case 1:
			ShareSystem.showShareAppDialog(ActBox.this, getString(R.string.checkoutbox) + " " + title, title, getString(R.string.website));
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	private class getJsonTask extends AsyncTask<Void, String, List<V1Entity>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected ArrayList<V1Entity> doInBackground(Void... params) {
			ArrayList<V1Entity> result = null;
			// Once hasMore is false nothing is fetched, and the null result only triggers the
			// empty-box check. A failed request also gives null, not the page before it again.
			if(hasMore){
				V1BoxResponse jsonResponse = DataHandler.getBoxByID(ActBox.this, boxId, offset, StaticTools.getResultsSmallValue());
				if(jsonResponse != null){						
					box_contents = (ArrayList<V1Entity>)jsonResponse.list;
					result = box_contents;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<V1Entity> result) {
			stopWaiting();
			
			if(result != null && result.size() > 0){
				StaticTools.Log("Got results: " + String.valueOf(result.size()));
				
				// Example: if getResultsSmallValue() were 20, a page of 20 moves offset from 0 to
				// 20 and keeps paging open, while a page of 7 sets hasMore false and the scroll
				// listener stops asking for more.
				if(result.size()<StaticTools.getResultsSmallValue()){
					hasMore = false;
				}else{
					hasMore = true;
					offset += StaticTools.getResultsSmallValue();
				}
				
				adapter.addItems(result);
				adapter.notifyDataSetChanged();
			}else{
				// The toast appears only when the grid is still empty, so an empty or failed later
				// page leaves the shown items in place without a message.
				if(adapter.getCount() == 0){
					Toast.makeText(ActBox.this, getString(R.string.emptybox), Toast.LENGTH_LONG).show();
				}
			}
		}		
	}

}
