/*
 * Main screen: a left sliding menu of shortcut rows plus a three-page tab pager, shown only once a
 * country code is stored, otherwise the user is sent to a country picker and this screen closes.
 * onCreate wires the views and listeners, registers for push messages when the device checks pass,
 * builds the pager and starts two background threads. onResume starts getProfileTask each time,
 * which fills the sidebar's name, picture and invite count from a fetched or cached profile. The
 * static user and alreadyRequested fields outlive any one instance of this activity, and clearUser
 * resets both. slidingMenuShown mirrors the menu state and is kept in step by the icon handlers,
 * the open and close listeners and onBackPressed.
 */
package com.talterel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gcm.GCMRegistrar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenedListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.models.V1User;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.GsonParse;
import com.talterel.android.tools.ShareSystem;
import com.talterel.android.tools.StaticTools;
import com.pollfish.main.PollFish;
import com.splunk.mint.Mint;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the single click listener for the sidebar rows through onClick, and as a DialogShower
 * whose two callbacks do nothing here.
 */
public class ActMain extends FragmentActivity implements OnClickListener, DialogShower
{
	/**
	 * Profile shared by every instance of this activity; set only in getProfileTask.onPostExecute
	 * for a registered account and cleared by clearUser.
	 */
	private static V1User user = null;
	/**
	 * Set true by the first onPreExecute; while it is true and the user is logged in, later
	 * resumes skip the fetch even when user is still null.
	 */
	private static boolean alreadyRequested = false;
	/**
	 * Page titles in pager order; TabsPagerAdapter takes its page count and titles from this list,
	 * which stays null when onCreate takes the country-picker branch and builds no adapter.
	 */
	private List<String> tab_titles = null;
	
	/**
	 * Both fields must be reset together; clearing only user would still let a logged-in user be
	 * skipped through alreadyRequested, so the next onResume would not fetch.
	 */
	public static void clearUser()
	{
		user = null;
		alreadyRequested = false;
	}
	
	/**
	 * True while the menu is open; slideIcon2 is visible when it is true and slideIcon1 when it is
	 * false.
	 */
	private boolean slidingMenuShown = false;
	private SlidingMenu slidingMenu;
	private EditText sidesearchtext;
	private TextView sideproftext;
	private TextView sideversiontext;
	private ImageView sideprofileimage;
	
	private TableRow sidesearch;
	private TableRow sideprofile;
	private ImageView sidefacebook;
	private ImageView sidetwitter;
	private TableRow sidecontact;
	private ImageView siderateus;
	private ImageView sideshare;
	private TableRow sideaddinvite;
	private TableRow incominginvites;
	private TextView sideincommingtext;
	private ImageView slideIcon1;
	private ImageView slideIcon2;
	

	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private TabsPagerAdapter mAdapter;
	
	/**
	 * Badge over the menu icon that shows the incoming invite count; hidden until a profile with
	 * pending invites arrives.
	 */
	private TextView menunotification;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.act_main);
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getActionBar().setDisplayShowCustomEnabled(true);
		this.getActionBar().setDisplayUseLogoEnabled(false);
		this.getActionBar().setDisplayShowHomeEnabled(false);
		this.getActionBar().setCustomView(R.layout.actionbar);
		this.getActionBar().setTitle(getString(R.string.app_name));
		
		PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY").build();
		PollFish.initWith(this, paramsBuilder);
		
		// Both menu icons run the same toggle and only one is visible at a time, so whichever icon
		// is showing flips the menu and swaps itself for the other; an analytics event is sent
		// only on opening.
		slideIcon1 = (ImageView) findViewById(R.id.menuicon1);
		slideIcon1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (slidingMenu != null)
				{
					if (!slidingMenuShown)
					{
						slidingMenu.showMenu();
						slidingMenuShown = true;
						slideIcon2.setVisibility(View.VISIBLE);
						slideIcon1.setVisibility(View.GONE);
						StaticTools.sendEvent(ActMain.this, "sidebar opened");
					} else
					{
						slidingMenuShown = false;
						slideIcon2.setVisibility(View.GONE);
						slideIcon1.setVisibility(View.VISIBLE);
						slidingMenu.showContent();
					}
				}
			}
		});
		
		slideIcon2 = (ImageView) findViewById(R.id.menuicon2);
		slideIcon2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (slidingMenu != null)
				{
					if (!slidingMenuShown)
					{
						slidingMenu.showMenu();
						slidingMenuShown = true;
						slideIcon2.setVisibility(View.VISIBLE);
						slideIcon1.setVisibility(View.GONE);
						StaticTools.sendEvent(ActMain.this, "sidebar opened");
					} else
					{
						slidingMenuShown = false;
						slideIcon2.setVisibility(View.GONE);
						slideIcon1.setVisibility(View.VISIBLE);
						slidingMenu.showContent();
					}
				}
			}
		});
		
		menunotification = (TextView) findViewById(R.id.menunotification);
		menunotification.setVisibility(View.GONE);
		// The badge only opens the menu, never closes it, and sends no analytics event.
		menunotification.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				slidingMenu.showMenu();
				slidingMenuShown = true;
				slideIcon2.setVisibility(View.VISIBLE);
				slideIcon1.setVisibility(View.GONE);
			}
		});

		slidingMenuShown = false;
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		// With TOUCHMODE_NONE, swiping on the content does not drag the menu open, so the icons,
		// the badge and the back key are the ways shown here to move it.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.sidebar);
		// These listeners resync the flag and icons whenever the menu finishes opening or closing,
		// whatever caused the move.
		slidingMenu.setOnOpenedListener(new OnOpenedListener()
		{
			@Override
			public void onOpened()
			{
				slidingMenuShown = true;
				slideIcon2.setVisibility(View.VISIBLE);
				slideIcon1.setVisibility(View.GONE);
			}
		});

		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener()
		{
			@Override
			public void onClosed()
			{
				slidingMenuShown = false;
				slideIcon2.setVisibility(View.GONE);
				slideIcon1.setVisibility(View.VISIBLE);
			}
		});

		sidesearchtext = (EditText) findViewById(R.id.sidesearchtext);
		sidesearchtext.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only the keyboard's search action starts a search; any other action returns
				// false so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					Intent searchIntent = new Intent(ActMain.this, ActSearch.class);
					// Like the sidebar row, this path passes the query through the static
					// ActSearch.currentQuery.
					ActSearch.currentQuery = sidesearchtext.getText().toString();
					startActivity(searchIntent);
					handled = true;
				}
				return handled;
			}
		});
		

		sideproftext = (TextView) findViewById(R.id.sideproftext);
		sideversiontext = (TextView) findViewById(R.id.sideversiontext);
		try
		{
			// The label is "v: " plus the installed versionName; if the package lookup throws
			// NameNotFoundException, the app name is shown instead.
			sideversiontext.setText("v: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (NameNotFoundException e)
		{
			sideversiontext.setText(getString(R.string.app_name));
		}
		sideprofileimage = (ImageView) findViewById(R.id.sideprofileimage);

		sidesearch = (TableRow) findViewById(R.id.sidesearch);
		sideprofile = (TableRow) findViewById(R.id.sideprofile);
		sidefacebook = (ImageView) findViewById(R.id.sidefacebook);
		sidetwitter = (ImageView) findViewById(R.id.sidetwitter);
		sidecontact = (TableRow) findViewById(R.id.sidecontact);
		siderateus = (ImageView) findViewById(R.id.siderateus);
		sideshare = (ImageView) findViewById(R.id.sideshare);
		sideaddinvite = (TableRow) findViewById(R.id.sideaddinvite);
		incominginvites = (TableRow) findViewById(R.id.sideincominginvites);
		sideincommingtext = (TextView) findViewById(R.id.sideincommingtext);

		sidesearch.setOnClickListener(this);
		sideprofile.setOnClickListener(this);
		sidefacebook.setOnClickListener(this);
		sidetwitter.setOnClickListener(this);
		sidecontact.setOnClickListener(this);
		siderateus.setOnClickListener(this);
		sideshare.setOnClickListener(this);
		sideaddinvite.setOnClickListener(this);
		incominginvites.setOnClickListener(this);		

		// A null or one-character country code counts as unset: the picker is started and this
		// activity finishes, so push registration, the pager and both background threads are
		// skipped.
		if (DataHandler.getCountryISO(this) == null || DataHandler.getCountryISO(this).length() <= 1)
		{
			Intent show = new Intent(this, ActCountries.class);
			startActivity(show);
			this.finish();
		} else
		{
			// Push registration is attempted only on API 8 and later; if checkDevice or
			// checkManifest throws, the exception is logged and registration is skipped instead of
			// failing onCreate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				boolean allOK = true;
				try
				{
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
				} catch (Exception e)
				{
					Mint.logExceptionMessage("GCMRegistrar", "WRONG", e);
					allOK = false;
				}
				if (allOK)
				{
					GCMRegistrar.getRegistrationId(this);
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
			}

			// The order must match the fragment array in TabsPagerAdapter: index 0 is friends, 1
			// trending, 2 recommendations.
			tab_titles = new ArrayList<String>(3);
			tab_titles.add(getResources().getString(R.string.friends));
			tab_titles.add(getResources().getString(R.string.trending));
			tab_titles.add(getResources().getString(R.string.recommendations));
			
			// uploadNewApps runs on a plain thread off the UI thread, and nothing here waits for
			// it or reads a result.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					StaticTools.uploadNewApps(ActMain.this);					
				}
			}).start();
			
			mAdapter = new TabsPagerAdapter(ActMain.this, getSupportFragmentManager());
			mPager = (ViewPager)findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);
			mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
			mIndicator.setViewPager(mPager);
			// The screen opens on page 1, the trending tab, instead of the first page.
			mPager.setCurrentItem(1);
			
			// density converts dp to pixels; on a screen with density 2.0 the footer line is 2 px
			// tall and the underline 6 px.
			final float density = getResources().getDisplayMetrics().density;
			mIndicator.setFooterColor(this.getResources().getColor(R.color.bluedarker));
			mIndicator.setFooterLineHeight(1.0f * density); //1dp
			mIndicator.setFooterIndicatorHeight(3.0f * density); //3dp
			mIndicator.setFooterIndicatorStyle(IndicatorStyle.Underline);
			mIndicator.setTextColor(this.getResources().getColor(R.color.gray));
			mIndicator.setSelectedColor(this.getResources().getColor(R.color.buttonstroke));
			mIndicator.setSelectedBold(true);
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					StaticTools.checkForNewInstalledApps(ActMain.this);
				}
			}).start();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A new task starts on every resume; its onPreExecute decides whether to fetch, reuse the
		// cached profile or do nothing.
		new getProfileTask().execute("");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onClick(View v)
	{
		// Sidebar views are matched by identity, and each branch logs its own analytics event
		// before acting.
		if (v == sidesearch)
		{
			Intent searchIntent = new Intent(ActMain.this, ActSearch.class);
			// The query is read from the sidebar field at click time and is passed through the
			// static ActSearch.currentQuery, with no check for an empty field.
			ActSearch.currentQuery = sidesearchtext.getText().toString();
			startActivity(searchIntent);
			StaticTools.sendEvent(this, "sidebar_search");
		} else if (v == sideshare)
		{
			StaticTools.sendEvent(this, "sidebar_share");
			ShareSystem.showShareAppDialog(this, getString(R.string.registereddescription), getString(R.string.app_name), "https://play.google.com/store/apps/details?id=com.talterel.android");
		} else if (v == sidecontact)
		{
			StaticTools.sendEvent(this, "sidebar_contactus");
			StaticTools.openURL(this, "http://contact.example/contactm.php?language="+DataHandler.getCountryISO(this));
		} else if (v == sidefacebook)
		{
			StaticTools.sendEvent(this, "sidebar_facebook");
			StaticTools.openURL(this, "http://facebook.com/exampleapp");
		} else if (v == sidetwitter)
		{
			StaticTools.sendEvent(this, "sidebar_twitter");
			StaticTools.openURL(this, "http://twitter.com/exampleapp");
		} else if (v == siderateus)
		{
			StaticTools.sendEvent(this, "sidebar_rateus");
			StaticTools.openURL(this, "https://play.google.com/store/apps/details?id=com.talterel.android");
		} else if (v == sideaddinvite)
		{
			StaticTools.sendEvent(this, "sidebar_profLogged");
			// Logged-out users get a dialog whose runnable opens the login screen; logged-in users
			// go straight to the add-invite screen.
			if (DataHandler.getUserLoggedIn(this))
			{
				this.startActivity(new Intent(this, ActAddInvite.class));
			} else
			{
				Dialogs.showDialog(this, this.getString(R.string.mustsigninforinvite), new Runnable()
				{
					@Override
					public void run()
					{
						ActMain.this.startActivity(new Intent(ActMain.this, ActLogin.class));
					}
				});
			}
		} else if (v == incominginvites)
		{
			StaticTools.sendEvent(this, "sidebar_incominvites");
			if (DataHandler.getUserLoggedIn(this))
			{
				this.startActivity(new Intent(this, ActIncomingInvites.class));
			} else
			{
				Dialogs.showDialog(this, this.getString(R.string.mustsigninforinvite), new Runnable()
				{
					@Override
					public void run()
					{
						ActMain.this.startActivity(new Intent(ActMain.this, ActLogin.class));
					}
				});
			}
		} else if (v == sideprofile)
		{
			if (DataHandler.getUserLoggedIn(this))
			{
				StaticTools.sendEvent(this, "sidebar_profLogged");
				this.startActivity(new Intent(this, ActProfile.class));
			} else
			{
				StaticTools.sendEvent(this, "sidebar_profNONLogged");
				// The profile row sends logged-out users to a registration dialog, not to the
				// login screen used by the invite rows.
				Dialogs.showRegisterDialog(this, this.getResources().getString(R.string.loginforprofile));
			}
		}
	}

	/**
	 * Both DialogShower callbacks are empty, so dialogs requested through this interface show
	 * nothing on this screen.
	 */
	@Override
	public void showNotConnectedDialog()
	{
	}

	@Override
	public void showSomethingWrongDialog()
	{
	}

	@Override
	public void onBackPressed()
	{
		// The first back press while the menu is open only closes it and is consumed; only a press
		// with the menu closed reaches the default handling.
		if (slidingMenuShown == true)
		{
			slidingMenuShown = false;
			// Back presses arrive on the UI thread, so runOnUiThread runs this block at once.
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					slideIcon1.setVisibility(View.VISIBLE);
					slideIcon2.setVisibility(View.GONE);
					slidingMenu.showContent();
				}
			});
		} else
			super.onBackPressed();
	}
	
	/**
	 * Same login gate as the sidebar invite row: add-invite screen when logged in, otherwise a
	 * dialog that leads to the login screen.
	 */
	public void openAddFriends(View v)
	{
		if (DataHandler.getUserLoggedIn(this))
		{
			ActMain.this.startActivity(new Intent(ActMain.this, ActAddInvite.class));
		} else
		{
			Dialogs.showDialog(this, this.getString(R.string.mustsigninforinvite), new Runnable()
			{
				@Override
				public void run()
				{
					ActMain.this.startActivity(new Intent(ActMain.this, ActLogin.class));
				}
			});
		}
	}
	
	public void signin(View v)
	{
		startActivity(new Intent(this, ActLogin.class));
	}

	/**
	 * Loads the user profile off the UI thread and writes it into the sidebar; the static fields
	 * decide whether a given run fetches at all.
	 */
	private class getProfileTask extends AsyncTask<String, Integer, V1User>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Skips the fetch when a profile is already cached in the static field, or when one
			// was already requested and the user is still logged in. A cancelled task returns null
			// from doInBackground, and onPostExecute is not run for it, so a cached profile fills
			// this screen's sidebar here (a recreated screen has new, empty views).
			if (user != null || (alreadyRequested == true && DataHandler.getUserLoggedIn(ActMain.this) == true))
			{
				this.cancel(true);
				if (user != null)
					onPostExecute(user);
			} else
			{
				// Before a real fetch, the invite line is reset to the white "no new invites" text
				// and the badge is hidden, so stale counts do not remain while loading.
				sideincommingtext.setTextColor(ActMain.this.getResources().getColor(R.color.white));
				sideincommingtext.setText(getString(R.string.nonewincominginvites));
				menunotification.setVisibility(View.GONE);
			}

			alreadyRequested = true;
		}

		@Override
		protected V1User doInBackground(String... data)
		{
			// A cancelled task returns null without touching the network.
			V1User result = null;
			if (this.isCancelled() == false)
			{
				String response = DataHandler.getUser(ActMain.this);
				result = GsonParse.parseUser(response);
			}

			return result;
		}

		@Override
		protected void onPostExecute(V1User result)
		{
			// A null result or an id starting with NOTREGISTERED_ is treated as no profile: the
			// static cache stays unset and the sidebar gets the default label and picture.
			if (result != null && !result.unique_id.startsWith("NOTREGISTERED_"))
			{
				user = result;

				// The crash reporter tags later reports with this user's id.
				Mint.setUserIdentifier(result.unique_id);

				ActMain.this.sideproftext.setText(user.name);

				// The count arrives as a string; null or "0" means none, "1" takes the singular
				// text and anything else the plural, e.g. "3" gives "3 " plus the plural text,
				// orange colouring and a badge reading 3.
				if (user.incominginvites != null && user.incominginvites.equals("0") == false)
				{
					if (user.incominginvites.equals("1"))
					{
						ActMain.this.sideincommingtext.setText(user.incominginvites + " " + ActMain.this.getString(R.string.newinvite));
					} else
					{
						ActMain.this.sideincommingtext.setText(user.incominginvites + " " + ActMain.this.getString(R.string.newinvites));
					}
					ActMain.this.sideincommingtext.setTextColor(ActMain.this.getResources().getColor(R.color.orange));
					menunotification.setVisibility(View.VISIBLE);
					menunotification.setText(user.incominginvites);
				} else
				{
					ActMain.this.sideincommingtext.setText(getString(R.string.nonewincominginvites));
				}

				ImageLoader.getInstance().displayImage(user.imageUrl, ActMain.this.sideprofileimage, StaticTools.getImLoOpts());

				// A missing count is stored as 0 so the comparison below never unboxes null; this
				// also writes 0 into the cached profile.
				if (user.friendsCount == null)
					user.friendsCount = 0;
				// Only a fetch counts, not a screen filled from the cached profile.
				if (user.friendsCount < 4 && !isCancelled())
				{
					SharedPreferences prefs = DataHandler.getPreferences(ActMain.this);
					// The counter defaults to -2 when absent and steps up by one per qualifying
					// fetch: -2 becomes -1, the next fetch sees -1, opens add-invite and resets to
					// 0, then 0 climbs to 10 and the add-invite screen opens again on the eleventh
					// fetch after each reset.
					int i = prefs.getInt("showfriendsdialog", -2);
					if (i >= 10 || i == -1)
					{
						ActMain.this.startActivity(new Intent(ActMain.this, ActAddInvite.class));
						prefs.edit().putInt("showfriendsdialog", 0).commit();
					} else
					{
						prefs.edit().putInt("showfriendsdialog", i + 1).commit();
					}
				}
			} else
			{
				// Default label and sidebar drawable for a missing or unregistered profile.
				ActMain.this.sideproftext.setText(ActMain.this.getString(R.string.profile));
				ActMain.this.sideprofileimage.setImageResource(R.drawable.sideprofile);
			}
		}
	}
	

	
	/**
	 * Holds the three page fragments, created once in the constructor; getItem hands back the same
	 * instance for an index each time it is asked.
	 */
	private class TabsPagerAdapter extends FragmentPagerAdapter {
		
		private Fragment[] fragments = new Fragment[3];

	    public TabsPagerAdapter(Context context, FragmentManager fm) {
	        super(fm);
	        
	        fragments[0] = CommunityFragment.newInstance();
	        fragments[1] = FragTrending.newInstance();
	        fragments[2] =  RecommendationsFragment.newInstance();
	    }

	    @Override
	    public Fragment getItem(int index) {

	        return fragments[index];
	    }

	    @Override
	    public int getCount() {
	        // get item count - equal to number of tabs
	        return tab_titles.size();
	    }
	    
	    @Override
		public CharSequence getPageTitle(int position)
		{
	    	return tab_titles.get(position);
		}
	    
	}

}
