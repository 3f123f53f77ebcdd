/*
 * Shows one store app's details. Three static starters set shared static fields (appid, givenApp,
 * showRandom) before launching the screen. onCreate binds the views and takes givenApp as this
 * instance's app. onResume then fetches a random app, fetches one by appid, or draws the app it
 * already has. The fetch tasks fill app off the UI thread and call createUi when they finish, with
 * the loading animation shown in between. createUi fills the text, rating, screenshots, gallery
 * list and three thumbnail rows whose taps open profiles or other app pages, while like, share,
 * install, send and find-similar act on app.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Entity;
import com.talterel.android.models.V1Friend;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.ShareSystem;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * The DialogShower hooks near the end stop the loading animation before showing a message dialog
 * on the UI thread.
 */
public class ActAppDetails extends FragmentActivity implements DialogShower {

	/**
	 * Appid given from activity starter to use to download latest data.
	 */
	private static String appid = null;

	/**
	 * App given by the activity starter. This value contains all needed
	 * information to show this app. onCreate takes it as the screen's own app.
	 */
	private static V1Entity givenApp = null;

	/**
	 * The app this screen shows: the given one, or the one loaded for it.
	 */
	private V1Entity app;

	/**
	 * install sets this after opening the app's link, and the next onResume resets it to false;
	 * nothing else in this class reads it.
	 */
	private static boolean refreshInstalledApps = false;

	/**
	 * Only the boolean starter can set this to true; the other two starters reset it to false, so
	 * onResume fetches by id or shows the given app instead.
	 */
	private static boolean showRandom = false;

	/**
	 * Shows the banner URL when it is longer than four characters, otherwise the app icon, and
	 * opens the gallery at position 0 when tapped.
	 */
	private ImageView banner;

	private TextView suggested, downloaded, category, commented, rate, txt_price, app_name;

	private TextView description;

	private SimpleDraweeView appicon;

	/**
	 * Each thumbnail is hidden when its URL is null or at most five characters long.
	 */
	private ImageView screenshot1, screenshot2, screenshot3, screenshot4;

	/**
	 * Full-size image browser over the adapter's URL list; it stays hidden until the banner or a
	 * screenshot is tapped, and hides again when an item is tapped or back is pressed.
	 */
	private Gallery gallery;

	/**
	 * createUi builds this row of avatars, and each avatar's tag holds the user id that
	 * downloadedUsersListener reads.
	 */
	private LinearLayout recentusersdownloaded;

	private LinearLayout recentuserssuggested;

	/**
	 * The parent layout of sections with title tabs on it (e.g. horizontal scrollable screenshots etc.).
	 */
	private LinearLayout sectionLatestDownloadedBy, sectionAlsoInCategory, sectionLatestSuggested;

	/**
	 * Both avatar rows, downloaded and suggested, use this one listener.
	 */
	private downloadedUsersListener onrecentusersdownloadedListener;

	/**
	 * Shown and hidden together with the gallery; its touch listener returns false, so touches
	 * pass through it.
	 */
	private View galleryback;

	/**
	 * One listener serves the banner and all four screenshots and tells them apart by view
	 * identity.
	 */
	private screenShotClickListener screenShotClickListener;

	/**
	 * First apps in same category as alsoInCategory list.
	 */
	private LinearLayout alsoincategory;
	/**
	 * Opens a new detail screen for a tapped category app, using the id stored as the view's tag.
	 */
	private alsoInCategoryListener mAlsoInCategoryListener;

	/**
	 * Holds the URL list the gallery pages through; createUi fills it.
	 */
	private SpinnerAdapterIm adapter;

	/**
	 * The image that shown while data is to be loaded.
	 */
	private ImageView loadingImage;

	/**
	 * The animation of loading image to show while data is to be downloaded.
	 */
	private AnimationDrawable loadingAnimation;

	/**
	 * Starts ActAppDetails window and loads data by id number, which is app id
	 * in the server's database.
	 * 
	 * @param ctx
	 *            Context to start activity
	 * @param id
	 *            App id
	 */
	public static void startActAppDetails(Context ctx, String id) {
		// appid and givenApp are static, so they carry the request to the new instance's onCreate
		// and onResume; clearing givenApp makes onResume fetch by this id.
		ActAppDetails.appid = id;
		ActAppDetails.givenApp = null;
		showRandom = false;
		StaticTools.sendEvent(ctx, "startActAppDetails: appid");
		ctx.startActivity(new Intent(ctx, ActAppDetails.class));
	}

	/**
	 * Starts ActAppDetails window and loads data of a random app.
	 * 
	 * @param ctx
	 *            Context to start activity
	 * @param showRandom
	 *            Whether a random app is loaded.
	 */
	public static void startActAppDetails(Context ctx, boolean showRandom) {
		// With appid null, getAppTask would find no id; when showRandom is true, onResume fetches
		// a random app instead.
		ActAppDetails.appid = null;
		ActAppDetails.givenApp = null;
		ActAppDetails.showRandom = showRandom;
		StaticTools.sendEvent(ctx, "startActAppDetails: random");
		ctx.startActivity(new Intent(ctx, ActAppDetails.class));
	}

	/**
	 * Starts ActAppDetails window and shows the given app without loading it.
	 * 
	 * @param ctx
	 * @param popularapp
	 */
	public static void startActAppDetails(Context ctx, V1Entity popularapp) {
		// appid is empty here, not null; because givenApp is set, onResume draws it directly and
		// getAppTask is never started.
		appid = "";
		givenApp = popularapp;
		showRandom = false;
		StaticTools.sendEvent(ctx, "startActAppDetails: app");
		ctx.startActivity(new Intent(ctx, ActAppDetails.class));
	}

	/**
	 * Sets up the views of the detail screen.
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.act_appdetails);
		// The static app is read only once per instance; when it is null, onResume loads one.
		app = givenApp;

		// Loading image
		loadingImage = (ImageView) findViewById(R.id.loadingimage);
		// The animation is built from the background resource only when the view exists;
		// startWaiting and stopWaiting check the same null.
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
			loadingImage.setBackgroundResource(R.anim.loadinganim);
			loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		}

		app_name = (TextView) findViewById(R.id.app_name);

		rate = (TextView) findViewById(R.id.txt_rate);

		appicon = (SimpleDraweeView) findViewById(R.id.icon);

		suggested = (TextView) findViewById(R.id.suggested);

		description = (TextView) findViewById(R.id.description);

		downloaded = (TextView) findViewById(R.id.downloaded);

		category = (TextView) findViewById(R.id.txt_category);

		txt_price = (TextView) findViewById(R.id.txt_price);

		commented = (TextView) findViewById(R.id.commented);

		adapter = new SpinnerAdapterIm();

		recentusersdownloaded = (LinearLayout) findViewById(R.id.recentusersdownloaded);
		alsoincategory = (LinearLayout) findViewById(R.id.alsoincategory);

		sectionLatestDownloadedBy = (LinearLayout) findViewById(R.id.sectionLatestDownloadedBy);
		sectionAlsoInCategory = (LinearLayout) findViewById(R.id.sectionAlsoInCategory);
		sectionLatestSuggested = (LinearLayout) findViewById(R.id.sectionLatestSuggestedBy);

		recentuserssuggested = (LinearLayout) findViewById(R.id.recentuserssuggested);
		onrecentusersdownloadedListener = new downloadedUsersListener();
		mAlsoInCategoryListener = new alsoInCategoryListener();

		galleryback = findViewById(R.id.galleryback);
		galleryback.setVisibility(View.GONE);
		galleryback.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		gallery = (Gallery) findViewById(R.id.gallery1);
		gallery.setVisibility(View.GONE);
		gallery.setAdapter(adapter);
		// Tapping any full-size image closes the gallery and its backdrop.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gallery.setVisibility(View.GONE);
				galleryback.setVisibility(View.GONE);
			}
		});

		screenShotClickListener = new screenShotClickListener();
		screenshot1 = (ImageView) findViewById(R.id.screenshot1);
		screenshot2 = (ImageView) findViewById(R.id.screenshot2);
		screenshot3 = (ImageView) findViewById(R.id.screenshot3);
		screenshot4 = (ImageView) findViewById(R.id.screenshot4);

		screenshot1.setOnClickListener(screenShotClickListener);
		screenshot2.setOnClickListener(screenShotClickListener);
		screenshot3.setOnClickListener(screenShotClickListener);
		screenshot4.setOnClickListener(screenShotClickListener);

		banner = (ImageView) findViewById(R.id.mainimage);
		banner.setOnClickListener(screenShotClickListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A random app is fetched until one has loaded; later resumes show that one again.
		if (ActAppDetails.showRandom && app == null)
			new getRandomAppTask().execute();
		else {
			// Fetches by id when no app was given; otherwise the given or already loaded app is
			// redrawn on each resume, and createUi clears the thumbnail rows first so they are not
			// duplicated.
			if (app == null)
				new getAppTask().execute();
			else
				createUi(app);
		}

		// This is the only place the flag is cleared.
		if (ActAppDetails.refreshInstalledApps) {
			ActAppDetails.refreshInstalledApps = false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_details_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Like and share both count as handled, even when share does nothing because app is null.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.like:
			clickedOnLike();
			break;
		case R.id.share:
			// Nothing is shared while no app is shown (still loading, or the load failed).
			if (app == null)
				break;
			// The shared link is the websiteshareurl string with the numeric id appended; for
			// example, id 42 gives that prefix followed by 42.
			ShareSystem.showShareAppDialog(this, app.description, app.name, getString(R.string.websiteshareurl) + app.id);

			// In background.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Records the share on a plain thread so the network call stays off the UI
					// thread; its result is not used.
					DataHandler.addShared(ActAppDetails.this, String.valueOf(app.id));
				}
			}).start();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Sends like data to the server and shows the result.
	 */
	private void clickedOnLike() {
		// Nothing is liked while no app is shown (still loading, or the load failed).
		if (app == null)
			return;
		// Perfomance monitoring - start (1)
		Mint.transactionStart("appClickedOnLike");

		// The server call runs on a worker thread, and only the toasts return through
		// runOnUiThread, because views may only be touched on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String response = DataHandler.addSuggestion(ActAppDetails.this, String.valueOf(app.id));
				// The reply is matched by substring: one containing ADDED counts as a new like,
				// one containing ALREADY as a repeat, and any other reply shows no toast.
				if (response.contains("ADDED")) {
					// Perfomance monitoring - stop (1)
					Mint.transactionStop("appClickedOnLike");
					long likes = app.suggestion_count + 1;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ActAppDetails.this, getResources().getString(R.string.likesent), Toast.LENGTH_LONG).show();
						}
					});
				} else if (response.contains("ALREADY")) {
					// Perfomance monitoring - cancel (1)
					Mint.transactionCancel("appClickedOnLike", "already liked");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ActAppDetails.this, getResources().getString(R.string.likealready), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * <p>
	 * Responds to a click on the "Install" button in the detail view.
	 * 
	 * @param v
	 */
	public void install(View v) {
		// A null app and an app already installed (checked by its url) both get the same
		// already-installed dialog.
		if (app == null || StaticTools.isAppInstalled(this, app.url)) {
			Dialogs.showDialog(this, getResources().getString(R.string.appalready));
		} else {
			
			// The download count and the local installed record are written in the background
			// while the link opens at once.
			new addDownloadTask().execute();
			
			// Add an extra to referrer for adding tracking.
			StaticTools.openURL(this, app.url + "&referrer=utm_source%3Dappstore.example");
			
			ActAppDetails.refreshInstalledApps = true;
		}
	}

	/** Internal async task for downloading run. */
	private class addDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Reads the outer activity's app when it runs, so it counts whichever app the screen shows
		 * at that moment.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Increase this apps download count.
			DataHandler.addDownload(ActAppDetails.this, String.valueOf(app.id));
			// Records the app's url as installed through the database handler from StaticTools.
			StaticTools.getDataBaseHandler(ActAppDetails.this).addInstalledAppFromTalterel(app.url);
			return null;
		}
	}

	/**
	 * <p>
	 * Responds to a click on the "Send" button in the detail view.
	 * 
	 * @param v
	 */
	public void send(View v) {
		// Send does nothing until an app is shown; its text is the same link the share menu
		// builds.
		if (app != null) {
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.websiteshareurl) + app.id);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, this.getString(R.string.shareapp)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills every view from one entity; it is called on the UI thread from onResume or from a
	 * task's onPostExecute, so it touches the views directly.
	 */
	private void createUi(final V1Entity app) {
		appicon.setImageURI(Uri.parse(app.image));
		app_name.setText(app.name);
		// Shows the rating followed by the vote count; for example, rating 4,5 with 12 votes gives
		// 4,5 (12).
		rate.setText(app.rating + " (" + app.votes + ")");
		suggested.setText("" + app.suggestion_count);
		downloaded.setText("" + app.download_count);
		category.setText(app.category);
		txt_price.setText(app.price);
		description.setText(Html.fromHtml(app.description));
		RatingBar rb = (RatingBar) this.findViewById(R.id.ratingbar);
		float rating = 0;
		try {
			// The rating string may use a comma as the decimal separator, so 4,5 becomes 4.5; text
			// that still fails to parse leaves the bar at 0.
			rating = Float.parseFloat(app.rating.replace(',', '.'));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		rb.setRating(rating);

		// runOnUiThread runs the block at once when called on the UI thread, which is where
		// createUi runs.
		if (app != null && screenshot1 != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A URL must be longer than five characters to load; a shorter or null one
					// hides its thumbnail, so the row closes up.
					if (app.img1 != null && app.img1.length() > 5)
						ImageLoader.getInstance().displayImage(app.img1, screenshot1, StaticTools.getImLoOpts());
					else
						screenshot1.setVisibility(View.GONE);

					if (app.img2 != null && app.img2.length() > 5)
						ImageLoader.getInstance().displayImage(app.img2, screenshot2, StaticTools.getImLoOpts());
					else
						screenshot2.setVisibility(View.GONE);

					if (app.img3 != null && app.img3.length() > 5)
						ImageLoader.getInstance().displayImage(app.img3, screenshot3, StaticTools.getImLoOpts());
					else
						screenshot3.setVisibility(View.GONE);

					if (app.img4 != null && app.img4.length() > 5)
						ImageLoader.getInstance().displayImage(app.img4, screenshot4, StaticTools.getImLoOpts());
					else
						screenshot4.setVisibility(View.GONE);

					// The banner threshold is four characters, one less than the screenshots';
					// below it, the icon is shown fitted to the centre instead.
					if (app.img_banner != null && app.img_banner.length() > 4) {
						ImageLoader.getInstance().displayImage(app.img_banner, banner, StaticTools.getImLoOpts());
					} else {
						// display only app logo
						ImageLoader.getInstance().displayImage(app.image, banner, StaticTools.getImLoOpts());
						banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			});
		}

		// Gallery order is the banner (or icon) first, then each non-null screenshot; for example,
		// with img2 null the list is banner, img1, img3, img4, and img3 sits at index 2.
		ArrayList<String> images = new ArrayList<String>(5);
		if (app.img_banner != null && app.img_banner.length() > 4)
			images.add(app.img_banner);
		else
			images.add(app.image);

		// These checks test only for null, unlike the thumbnail checks, so a short non-null URL
		// still gets a gallery page.
		if (app.img1 != null)
			images.add(app.img1);
		if (app.img2 != null)
			images.add(app.img2);
		if (app.img3 != null)
			images.add(app.img3);
		if (app.img4 != null)
			images.add(app.img4);

		adapter.setImages(images);

		// Tells the gallery the list has changed so it rebuilds its pages.
		adapter.notifyDataSetChanged();

		// Show all sections first; empty ones are hidden below.
		sectionLatestDownloadedBy.setVisibility(View.VISIBLE);
		sectionAlsoInCategory.setVisibility(View.VISIBLE);
		sectionLatestSuggested.setVisibility(View.VISIBLE);

		// Add users which is downloaded this application
		final int IMG_HEIGHT = 64;

		// How big space between images (in dip).
		final int IMG_PADDING = 2;

		// Clearing first keeps a redraw on resume from appending a second set of avatars.
		recentusersdownloaded.removeAllViews();
		if (app.usersDownloaded != null && app.usersDownloaded.list != null && app.usersDownloaded.list.size() > 0) {
			recentusersdownloaded.setVisibility(View.VISIBLE);

			for (V1Friend user : app.usersDownloaded.list) {
				FrameLayout frame = new FrameLayout(this);
				// The 64 dip height becomes a square frame in pixels for this screen's density,
				// with a 2 dip left gap between frames.
				int pxh = StaticTools.convertDipToPixels(this, IMG_HEIGHT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxh, pxh);
				params.leftMargin = StaticTools.convertDipToPixels(this, IMG_PADDING);
				frame.setLayoutParams(params);

				SimpleDraweeView imv = new SimpleDraweeView(this);
				// The user id goes into the tag for downloadedUsersListener to read.
				imv.setTag(user.friendId);
				imv.setOnClickListener(onrecentusersdownloadedListener);
				frame.addView(imv);

				// The overlay is added after the avatar, so the FrameLayout draws it on top of the
				// picture.
				ImageView circle = new ImageView(this);
				circle.setImageResource(R.drawable.circleoverlay);
				frame.addView(circle);

				recentusersdownloaded.addView(frame);

				imv.setImageURI(Uri.parse(user.friendImage));
			}
		} else
			sectionLatestDownloadedBy.setVisibility(View.GONE);

		// Recent users suggested this application
		recentuserssuggested.removeAllViews();
		// Built the same way as the downloaded row, and taps go to the same listener.
		if (app.usersSuggested != null && app.usersSuggested.list != null && app.usersSuggested.list.size() > 0) {
			recentuserssuggested.setVisibility(View.VISIBLE);

			for (V1Friend user : app.usersSuggested.list) {
				FrameLayout frame = new FrameLayout(this);
				int pxh = StaticTools.convertDipToPixels(this, IMG_HEIGHT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxh, pxh);
				params.leftMargin = StaticTools.convertDipToPixels(this, IMG_PADDING);
				frame.setLayoutParams(params);

				SimpleDraweeView imv = new SimpleDraweeView(this);
				imv.setTag(user.friendId);
				imv.setOnClickListener(onrecentusersdownloadedListener);
				frame.addView(imv);

				ImageView circle = new ImageView(this);
				circle.setImageResource(R.drawable.circleoverlay);
				frame.addView(circle);

				recentuserssuggested.addView(frame);
				imv.setImageURI(Uri.parse(user.friendImage));
			}
		} else
			sectionLatestSuggested.setVisibility(View.GONE);

		// Data for also in category
		alsoincategory.removeAllViews();
		// Each category app's numeric id is stored as a String tag, because alsoInCategoryListener
		// casts the tag to String.
		if (app.alsoInCategory != null && app.alsoInCategory.list != null && app.alsoInCategory.list.size() > 0) {
			alsoincategory.setVisibility(View.VISIBLE);

			for (V1Entity appf : app.alsoInCategory.list) {

				// Create new framelayout
				FrameLayout frame = new FrameLayout(this);
				int pxh = StaticTools.convertDipToPixels(this, IMG_HEIGHT);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxh, pxh);
				params.leftMargin = StaticTools.convertDipToPixels(this, IMG_PADDING);
				frame.setLayoutParams(params);

				SimpleDraweeView imv = new SimpleDraweeView(this);
				imv.setTag(String.valueOf(appf.id));
				imv.setOnClickListener(mAlsoInCategoryListener);
				frame.addView(imv);

				ImageView circle = new ImageView(this);
				circle.setImageResource(R.drawable.circleoverlay);
				frame.addView(circle);

				alsoincategory.addView(frame);
				imv.setImageURI(Uri.parse(appf.image));
			}
		} else
			sectionAlsoInCategory.setVisibility(View.GONE);
	}

	/**
	 * Fetches the app by the static appid off the UI thread and writes the activity's app field;
	 * onPostExecute then draws it on the UI thread.
	 */
	private class getAppTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null or empty id, as the random and given-app starters set, clears app without
			// making a request.
			if (appid != null && appid.length() > 0) {

				V1BoxResponse r = DataHandler.getApp(ActAppDetails.this, appid);

				// Only the first entry of the response is used; an empty or missing list keeps app
				// null, so nothing is drawn and only the animation stops.
				if (r != null && r.list != null && r.list.size() > 0)
					app = r.list.get(0);
			} else
				app = null;
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if (app != null) {
				createUi(app);
			}
			stopWaiting();
		}
	}

	/**
	 * Works like getAppTask but asks for a random entry; once app is set, onResume no longer
	 * starts it.
	 */
	private class getRandomAppTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaiting();
		}

		@Override
		protected Void doInBackground(Void... params) {
			V1BoxResponse r = DataHandler.getRandom(ActAppDetails.this);
			if (r != null && r.list != null && r.list.size() > 0)
				app = r.list.get(0);
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if (app != null) {
				createUi(app);
			}
			stopWaiting();
		}
	}

	/**
	 * This handles users downloaded clicks.
	 * 
	 */
	private class downloadedUsersListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String userid = (String) v.getTag();
			// A profile opens only for an id longer than three characters that is neither the one
			// fixed excluded id nor prefixed NOTREGISTERED_; for example, NOTREGISTERED_7 and abc
			// are both ignored.
			if (userid != null && !userid.equals("sgsfgsfgdfhfghd242424") && !userid.startsWith("NOTREGISTERED_") && userid.length() > 3) {
				ActViewProfile.startActViewProfile(ActAppDetails.this, userid);
			}
		}

	}

	/**
	 * This handles clicks on apps in the same category.
	 * 
	 */
	private class alsoInCategoryListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String appid = (String) v.getTag();
			// The static id this sets does not change this instance, whose app is already set, so
			// this screen still shows its own app when resumed.
			ActAppDetails.startActAppDetails(ActAppDetails.this, appid);
		}

	}

	/**
	 * This handles banner and screenshot clicks by opening the gallery.
	 * 
	 */
	private class screenShotClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A screenshot's place in the gallery list is looked up, as a skipped null shifts every
			// later image down by one.
			if (v == banner)
				gallery.setSelection(0);
			else if (v == screenshot1)
				gallery.setSelection(adapter.urls.indexOf(app.img1));
			else if (v == screenshot2)
				gallery.setSelection(adapter.urls.indexOf(app.img2));
			else if (v == screenshot3)
				gallery.setSelection(adapter.urls.indexOf(app.img3));
			else if (v == screenshot4)
				gallery.setSelection(adapter.urls.indexOf(app.img4));

			gallery.setVisibility(View.VISIBLE);
			galleryback.setVisibility(View.VISIBLE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back first closes an open gallery; only a second press leaves the screen.
		if (gallery.getVisibility() == View.VISIBLE) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					gallery.setVisibility(View.GONE);
					galleryback.setVisibility(View.GONE);
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Gallery adapter over image URLs; getView makes a new view on every call and does not reuse
	 * convertView.
	 */
	private class SpinnerAdapterIm extends BaseAdapter {

		private ArrayList<String> urls;

		public SpinnerAdapterIm() {

		}

		public void setImages(ArrayList<String> ims) {
			urls = ims;
		}

		@Override
		public int getCount() {
			// The list is null until setImages is called, and until then the gallery shows no
			// pages.
			return urls == null ? 0 : urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** {@inheritDoc} */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleDraweeView iv = new SimpleDraweeView(ActAppDetails.this);
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setImageURI(Uri.parse(urls.get(position)));
			return iv;
		}
	}

	@Override
	public void showNotConnectedDialog() {
		// The animation is stopped first, and the dialog is posted through runOnUiThread so
		// callers on any thread can use this.
		stopWaiting();
		final Activity act = this;
		if (act != null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Dialogs.showDialog(act, getResources().getString(R.string.nointernet_string));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** Shows internet or server is not available message. */
	@Override
	public void showSomethingWrongDialog() {
		// Works the same as showNotConnectedDialog but shows the combined no-internet-or-error
		// message.
		stopWaiting();
		final Activity act = this;
		if (act != null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Dialogs.showDialog(act, getResources().getString(R.string.nointernetorerrorapp));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Shows and starts the loading animation while data is loaded.
	 */
	public void startWaiting() {
		if (loadingImage != null) {
			// Posting to the view's queue lets a background caller start the animation;
			// setVisible(true, true) restarts it from the first frame.
			loadingImage.post(new Runnable() {
				@Override
				public void run() {
					loadingImage.setVisibility(View.VISIBLE);
					loadingAnimation.setVisible(true, true);
					loadingAnimation.start();
				}
			});
		} else
			StaticTools.Log("LOADING IMAGE IS NULL!!!");
	}

	/** Hides and stops the loading animation when loading ended or failed. */
	public void stopWaiting() {
		if (loadingImage != null) {
			// Also posted, so a task's onPostExecute or a dialog hook can call it from any thread.
			loadingImage.post(new Runnable() {
				@Override
				public void run() {
					loadingImage.setVisibility(View.GONE);
					loadingAnimation.stop();
				}
			});
		}
	}

	public void findSimilarApps(View v) {
		// Passes app as it is, which stays null until an app has loaded.
		ActFindSimilar.startActFindSimilar(this, app);
	}
}
