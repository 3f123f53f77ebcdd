/*
 * Shows one app's details and a grid of related apps, reached through the two static start methods
 * or through a Play Store link shared in the launch intent. The start methods put an id or an
 * entity in static fields, onCreate copies them into appid and app, and onResume picks how to get
 * the app: a lookup by URL, a lookup by id, or showing the given entity directly. Each lookup runs
 * in an AsyncTask whose onPostExecute calls createUi, which fills the header and then starts
 * getRelativeApps to fill the grid. The loading animation, the Mint transaction "findSimilar" and
 * the error dialogs surround these tasks. The like and share menu items act on the loaded app from
 * background threads.
 */
package com.talterel.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talterel.android.adapters.V1EntitiesGridAdapter;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Entity;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.PinActivity;
import com.talterel.android.tools.ShareSystem;
import com.talterel.android.tools.StaticTools;
import com.splunk.mint.Mint;

public class ActFindSimilar extends PinActivity implements DialogShower {
    /**
     * These fields are static so the start methods can fill them before the activity exists. Every
     * instance shares them, and they outlive the activity; onCreate takes givenAppid and givenApp as
     * its own appid and app.
     */
    private static String givenAppid = "";
    /**
     * Carries the shared link from onResume to getAppByUrlTask, which reads it on a background
     * thread; because it is static, it keeps the last link after the activity is gone.
     */
    private static String url = "";
    private static V1Entity givenApp = null;
    /**
     * appid and app are written by the lookup tasks on a background thread and read in
     * onPostExecute and the menu handlers; a non-null app with an empty appid means the entity
     * came from startActFindSimilar(Context, V1Entity) and has not been shown yet.
     */
    private String appid;
    private V1Entity app;

    private GridView gridview;
    private V1EntitiesGridAdapter adapter;

    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    private TextView app_name;
    private TextView txt_price;
    private TextView category;
    private TextView suggested;
    private TextView downloaded;
    private TextView commented;
    private TextView rate;
    private ImageView appicon;

    /**
     * Clearing givenApp makes onResume fetch the app by this id rather than show an entity left
     * over from an earlier start.
     */
    public static void startActFindSimilar(Context ctx, String appid) {
        ActFindSimilar.givenAppid = appid;
        ActFindSimilar.givenApp = null;
        ctx.startActivity(new Intent(ctx, ActFindSimilar.class));
    }

    /**
     * The empty givenAppid sends onResume to its third branch, which takes appid from app.id and
     * shows the entity with no network lookup.
     */
    public static void startActFindSimilar(Context ctx, V1Entity app) {
        givenAppid = "";
        ActFindSimilar.givenApp = app;
        ctx.startActivity(new Intent(ctx, ActFindSimilar.class));
    }

    @Override
    public void onResume(){
        super.onResume();

        // A shared Play Store link takes precedence over whatever the static fields gave this
        // screen, so a failed lookup shows no app from an earlier start. It is taken once, so a
        // return to the screen does not fetch it again.
        String data = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // The case-insensitive prefix test accepts only play.google.com links; any other shared
        // text falls through to the id or entity branches.
        if(data != null && data.length() > 14  && data.toLowerCase().startsWith("https://play.google.com")) {
            url = data;
            app = null;
            appid = null;
            getIntent().removeExtra(Intent.EXTRA_TEXT);
            new getAppByUrlTask().execute();
        } else if(app == null && appid != null) {
            new getAppByIdTask().execute();
        } else if(app != null && (appid == null || appid.length() == 0)) {
            appid = String.valueOf(app.id);
            createUi(app);
        }
    }

    @SuppressLint("ResourceType")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and the copies of appid and app are in place before super.onCreate runs.
        setContentView(R.layout.act_similarapps);
        appid = givenAppid;
        app = givenApp;
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Only getRelativeApps ends this transaction: it is stopped when related apps arrive and
        // cancelled with "noresults" when the response is null.
        Mint.transactionStart("findSimilar");

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setCustomView(R.layout.actionbar);
        getActionBar().setTitle(getString(R.string.similarapps));

        loadingImage = (ImageView) findViewById(R.id.loadingimage);
        if (loadingImage != null) {
            loadingImage.setVisibility(View.GONE);
            loadingImage.setBackgroundResource(R.anim.loadinganim);
            // The animation is the background just set, so loadingAnimation is assigned exactly
            // when loadingImage was found, and startWaiting and stopWaiting touch it only in that
            // case.
            loadingAnimation = (AnimationDrawable) loadingImage
                    .getBackground();
        }

        app_name = (TextView)findViewById(R.id.app_name);
        rate = (TextView)findViewById(R.id.txt_rate);
        appicon = (ImageView)findViewById(R.id.icon);
        suggested = (TextView)findViewById(R.id.suggested);
        downloaded = (TextView)findViewById(R.id.downloaded);
        category = (TextView)findViewById(R.id.txt_category);
        txt_price = (TextView)findViewById(R.id.txt_price);
        commented = (TextView)findViewById(R.id.commented);

        gridview = (GridView) findViewById(R.id.gridview);
        adapter = new V1EntitiesGridAdapter(this);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The entity is read from the clicked view's tag, not fetched from the adapter by
                // position.
                V1Entity entity = (V1Entity)v.getTag();
                StaticTools.openEntity(ActFindSimilar.this, entity);
            }
        });

        gridview.setVisibility(View.VISIBLE);

        // With these arguments image loading pauses while the user drags the grid and keeps going
        // during a fling.
        gridview.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(),
                true, false));
    }

    /**
     * Fills the header from app, then loads related apps for appid. Callers must set
     * appid before calling this.
     */
    private void createUi(V1Entity app) {
        ImageLoader.getInstance().displayImage(app.image, appicon, StaticTools.getImLoOpts());

        app_name.setText(app.name);
        // Shows the rating and the vote count together, e.g. rating "4,5" with 120 votes reads
        // "4,5 (120)".
        rate.setText(app.rating + " (" + app.votes + ")");
        suggested.setText(String.valueOf(app.suggestion_count));
        downloaded.setText(String.valueOf(app.download_count));
        category.setText(app.category);
        txt_price.setText(app.price);
        // comment_count is a boxed number that can be null; both null and zero show "0".
        if(app.comment_count == null || app.comment_count == 0) {
            commented.setText("0");
        } else {
            commented.setText(String.valueOf(app.comment_count));
        }

        RatingBar rb = (RatingBar)findViewById(R.id.ratingbar);
        float rating = 0;
        try{
            // The rating can use a comma as its decimal separator: "4,5" becomes "4.5" and parses
            // to 4.5f. Text that still fails to parse leaves the bar at 0.
            rating = Float.parseFloat(app.rating.replace(',', '.'));
        }catch(NumberFormatException e) {
            e.printStackTrace();
        }
        rb.setRating(rating);

        // Runs last, after the header is filled, and loads for whatever appid holds at this point.
        new getRelativeApps().execute();
    }

    @Override
    public void startWaiting() {
        if (loadingImage != null) {
            // Posting to the view runs the change on the UI thread, so this can be called from any
            // thread; the AsyncTasks call it from onPreExecute.
            loadingImage.post(new Runnable() {
                @Override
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

    @Override
    public void stopWaiting() {
        if (loadingImage != null) {
            // Also posted, so it runs after any pending startWaiting queued on the same view.
            loadingImage.post(new Runnable() {
                @Override
                public void run() {
                    loadingImage.setVisibility(View.GONE);
                    loadingAnimation.stop();
                }
            });
        }
    }

    @Override
    public void showNotConnectedDialog() {
        // The animation is stopped before the dialog appears; the dialog is shown on the UI
        // thread, and any exception it throws is only printed.
        stopWaiting();

        if (ActFindSimilar.this != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Dialogs.showDialog(ActFindSimilar.this,
                                ActFindSimilar.this.getResources().getString(
                                        R.string.nointernet_string));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Override
    public void showSomethingWrongDialog() {
        // Called when a lookup task ends without an app; it follows the same steps as
        // showNotConnectedDialog with the app-error message.
        stopWaiting();

        if (ActFindSimilar.this != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Dialogs.showDialog(ActFindSimilar.this,
                                ActFindSimilar.this.getResources().getString(R.string.nointernetorerrorapp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item goes to the superclass and its answer is
        // returned.
        boolean retval = true;

        switch (item.getItemId()) {
            case R.id.like:
                clickedOnLike();
                break;
            case R.id.share:
                // Nothing is shared while no app is shown (still loading, or the lookup failed).
                if (app == null)
                    break;
                // The shared link is the websiteshareurl string with app.id appended.
                ShareSystem.showShareAppDialog(this,
                        app.description, app.name,
                        getString(R.string.websiteshareurl) + app.id);

                // The share is recorded on a separate thread so the network call does not block
                // the UI; its result is not checked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataHandler.addShared(ActFindSimilar.this, String.valueOf(app.id));
                    }
                }).start();

                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    private void clickedOnLike() {
        // Nothing is liked while no app is shown (still loading, or the lookup failed).
        if (app == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. The response is matched by substring: "ADDED" and
                // "ALREADY" each get a toast on the UI thread, and any other reply shows nothing.
                String response = DataHandler.addSuggestion(ActFindSimilar.this, String.valueOf(app.id));
                if (response.contains("ADDED")) {
                    long newCount = app.suggestion_count + 1L;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActFindSimilar.this,
                                    ActFindSimilar.this.getResources().getString(R.string.likesent),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } else if (response.contains("ALREADY")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActFindSimilar.this,
                                    ActFindSimilar.this.getResources().getString(R.string.likealready),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fills the grid with apps related to appid, asking for StaticTools.getResultsSmallValue()
     * results.
     */
    private class getRelativeApps extends
            AsyncTask<Void, Integer, V1BoxResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startWaiting();
        }

        @Override
        protected void onPostExecute(V1BoxResponse result) {
            stopWaiting();

            // Only a null response counts as failure; a non-null response with an empty list still
            // stops the transaction as a success.
            if(result != null) {
                adapter.addItems(result.list);
                adapter.notifyDataSetChanged();

                Mint.transactionStop("findSimilar");
            } else {
                Mint.transactionCancel("findSimilar", "noresults");
                Dialogs.showDialog(ActFindSimilar.this, getResources().getString(R.string.nosimilarsfound));
            }
        }

        @Override
        protected V1BoxResponse doInBackground(Void... params) {
            return DataHandler.getAppsRelative(ActFindSimilar.this, appid, StaticTools.getResultsSmallValue());
        }
    }

    // Task to get app from a Play Store URL
    private class getAppByUrlTask extends
            AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startWaiting();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty url clears app, so no app is rendered and onPostExecute shows the error. A
            // failed lookup leaves app and appid unchanged.
            if(url != null && url.length() > 0) {
                // Only the first entry of the response is used, and appid is taken from it so that
                // it matches the entity that createUi and getRelativeApps then use.
                V1BoxResponse applist = DataHandler.getAppByUrl(ActFindSimilar.this, url);

                if (applist != null && applist.list != null && applist.list.size() > 0) {
                    app = applist.list.get(0);
                    appid = String.valueOf(app.id);
                }
            } else {
                app = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A successful lookup goes on to createUi and so to the related-apps load; otherwise
            // only the error dialog appears and the grid stays empty.
            if (app != null) {
                createUi(app);
            } else {
                showSomethingWrongDialog();
            }
        }
    }

    // Task to get app from Id
    private class getAppByIdTask extends
            AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startWaiting();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty id clears app, so no app is rendered and onPostExecute shows the error. A
            // failed lookup leaves app and appid unchanged.
            if(appid != null && appid.length() > 0) {
                V1BoxResponse applist = DataHandler.getApp(ActFindSimilar.this, appid);

                // A lookup that returns nothing keeps the previous appid, so the next onResume
                // tries the same id again.
                if (applist != null && applist.list != null && applist.list.size() > 0) {
                    app = applist.list.get(0);
                    appid = String.valueOf(app.id);
                }
            } else {
                app = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (app != null) {
                createUi(app);
            } else {
                showSomethingWrongDialog();
            }
        }
    }

}
