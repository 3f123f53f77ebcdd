/*
 * Shows a two-tab pager, friends and then search, with a styled title indicator, and puts a search
 * box in the action bar that sends queries to the search tab. The adapter fills the shared
 * fragments array when it is built, and instantiateItem swaps in the fragments the pager actually
 * attaches. The search listener reads index 1 of that array, so a submitted query reaches the live
 * search fragment. The click handler and both dialog callbacks do nothing.
 */
package com.talterel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import com.talterel.android.tools.DialogShower;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActAddInvite extends FragmentActivity implements OnClickListener, DialogShower {

	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private TabsPagerAdapter mAdapter;
	private List<String> tab_titles = null;
	/**
	 * Shared by the adapter and the search listener; slot 1 must hold a FragInvitesSend for the
	 * cast on submit.
	 */
	private Fragment[] fragments = new Fragment[2];
	private ImageView hint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_main);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getActionBar().setTitle(getString(R.string.addinvitefriends));
		
		tab_titles = new ArrayList<String>();
		tab_titles.add(getString(R.string.friends));
		tab_titles.add(getString(R.string.search));
		
		mAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        
        // Density turns dp into pixels: at density 2.0 the footer line is 2px and the underline
        // 6px.
        final float density = getResources().getDisplayMetrics().density;

        mIndicator.setFooterColor(getResources().getColor(R.color.buttonstroke));
        mIndicator.setFooterLineHeight(1 * density); //1dp
        mIndicator.setFooterIndicatorHeight(3 * density); //3dp
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        mIndicator.setTextColor(getResources().getColor(R.color.gray));
        mIndicator.setSelectedColor(getResources().getColor(R.color.buttonstroke));
        mIndicator.setSelectedBold(true);

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	/**
	 * Opens the login screen on top of this one.
	 */
	public void signin(View v) {
		Intent intent = new Intent(this, ActLogin.class);
		startActivity(intent);
	}

	
	/**
	 * Two tabs: position 0 is friends and position 1 is search. Titles come from tab_titles and
	 * fragments from the outer fragments array, which instantiateItem points at the fragments the
	 * pager shows, also those the manager restores after the activity is recreated.
	 */
	private class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			// Filled here, before the pager asks for any page, so getItem always has a fragment to
			// return.
			fragments[0] = FragFriendsDelete.newInstance();
			fragments[1] = FragInvitesSend.newInstance();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass reuses a fragment the manager already holds for this position and
			// calls getItem only when none exists, so storing the result keeps the array pointing
			// at what is on screen.
			fragments[position] = (Fragment) super.instantiateItem(container, position);
			return fragments[position];
		}

		@Override
		public int getCount() {
			// The page count comes from the titles, so the titles list must stay the same length
			// as the two-slot fragments array.
			return tab_titles.size();
		}
		
		@Override
	    public CharSequence getPageTitle(int position) {
	        return tab_titles.get(position);
	    }
	}
	
	@Override
	public void showNotConnectedDialog() {
		
	}

	@Override
	public void showSomethingWrongDialog() {
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The action bar's themed context makes the search box match the action bar's styling.
		final SearchView searchView = new SearchView(this.getActionBar().getThemedContext());
		
	    searchView.setQueryHint(getString(R.string.search));
	    OnQueryTextListener queryTextListener = new OnQueryTextListener() {
	        public boolean onQueryTextChange(String newText) {
	            
	        	return true;
	        }

	        public boolean onQueryTextSubmit(String query) {
	        	// The trimmed query must be longer than 3 characters: "abcd" is searched, while "
	        	// abc " trims to 3 and only shows the toast.
	        	if(query.trim().length()>3){
	        		FragInvitesSend frag = ((FragInvitesSend)fragments[1]);
	        		frag.searchedWord(query.trim());
	        		InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		// Hides the soft keyboard once a search has been started.
	        		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	        		
	        	}
	        	else
	        		Toast.makeText(ActAddInvite.this, getString(R.string.searchbigger), Toast.LENGTH_LONG).show();
	            
	        	// Returning true marks the submit as handled, whether or not a search ran.
	        	return true;
	        }
	    };
	    searchView.setOnQueryTextListener(queryTextListener);

	    MenuItem searchItem = menu.add("Search");
	    searchItem.setIcon(R.drawable.ic_search_inverse);
	    searchItem.setActionView(searchView);

	    // Shows the search icon in the bar when there is room, and expands it into the search box
	    // when tapped.
	    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	    return true;

	}
}
