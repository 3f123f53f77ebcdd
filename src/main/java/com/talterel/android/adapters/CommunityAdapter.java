/*
 * Binds a list of community activity entries to list rows, in one of two layouts chosen by
 * profileView. Each row tags its clickable views with an app or user ID, and five listener
 * instances shared by all rows read that tag back when clicked. Which pair of buttons a row offers
 * depends on whether the entry's user ID equals the device's unique ID: the user's own entries
 * offer share and suggest, other entries offer view and download. Network calls run on plain
 * threads or an AsyncTask, and their results return to the screen through activity.runOnUiThread.
 */
package com.talterel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talterel.android.ActAppDetails;
import com.talterel.android.ActViewProfile;
import com.talterel.android.R;
import com.talterel.android.models.V1BoxResponse;
import com.talterel.android.models.V1Community;
import com.talterel.android.models.V1Entity;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.DialogShower;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.ShareSystem;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;

public class CommunityAdapter extends BaseAdapter {

    /**
     * Used for inflation and strings, and cast to DialogShower for the suggest and download calls,
     * so the context passed in must implement DialogShower.
     */
    private final Context context;
    private Activity activity;

    /**
     * Entries in display order; addItems appends to this list and clearItems empties it.
     */
    private ArrayList<V1Community> actions;
    private LayoutInflater inflater = null;

    private UserPicClickListener mUserPicClickListener;
    private AppPicClickListener mAppPicClickListener;
    private DownloadAppClickListener mDownloadAppClickListener;
    private AppShareListener mAppShareListener;
    private AppSuggestListener mAppSuggestListener;
    /**
     * When true, rows use item_profile and the user picture is left unbound.
     */
    private boolean profileView = false;


    /**
     * The listeners hold no per-row state, so one instance of each serves every row; the target ID
     * comes from the tag of the clicked view.
     */
    public CommunityAdapter(Context context, Activity activity, Boolean profileView) {
        this.context = context;
        this.activity = activity;

        actions = new ArrayList<V1Community>();

        mUserPicClickListener = new UserPicClickListener();
        mAppPicClickListener = new AppPicClickListener();
        mDownloadAppClickListener = new DownloadAppClickListener();
        mAppShareListener = new AppShareListener();
        mAppSuggestListener = new AppSuggestListener();
        this.profileView = profileView;
    }

    /**
     * A null argument is ignored. This method does not call notifyDataSetChanged, so the caller
     * must do that after adding.
     */
    public void addItems(ArrayList<V1Community> comments) {
        if (actions == null)
            actions = new ArrayList<V1Community>();

        if (comments != null)
            actions.addAll(comments);
    }

    public void clearItems() {
        actions.clear();
    }

    @Override
    public int getCount() {
        return (actions == null) ? 0 : actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched once, on the first row, and kept for later calls.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // A new row is inflated on every call and convertView is never reused, so nothing from an
        // earlier row's bindings carries over.
        if (profileView)
            rowView = inflater.inflate(R.layout.item_profile, null);
        else
            rowView = inflater.inflate(R.layout.item_community, null);

        ViewHolder holder = new ViewHolder();
        holder.date = (TextView) rowView.findViewById(R.id.com_date);
        holder.text = (TextView) rowView.findViewById(R.id.com_text);
        holder.bleft = (TextView) rowView.findViewById(R.id.com_bleft);
        holder.bright = (TextView) rowView.findViewById(R.id.com_bright);
        holder.action = (ImageView) rowView.findViewById(R.id.com_action);
        holder.apppic = (SimpleDraweeView) rowView.findViewById(R.id.com_picapp);
        holder.userpic = (SimpleDraweeView) rowView.findViewById(R.id.com_picuser);

        V1Community current = new V1Community(actions.get(position));

        holder.date.setText(StaticTools.getLocalDateFromUTC(current.date));
        // The message is HTML markup and is rendered as styled text.
        holder.text.setText(Html.fromHtml(current.message));

        // AppPicClickListener reads this tag back as the app ID.
        holder.apppic.setTag(current.appid);
        holder.apppic.setOnClickListener(mAppPicClickListener);
        holder.apppic.setImageURI(Uri.parse(current.appimage));

        // In the profile layout the user picture gets no image, tag or listener.
        if(!profileView){
            holder.userpic.setImageURI(Uri.parse(current.userimage));
            holder.userpic.setTag(current.userid);
            holder.userpic.setOnClickListener(mUserPicClickListener);
        }

        // The action string picks the icon. Any other value hides the icon and both buttons, but
        // the buttons still get their text and listeners below.
        if (current.action.equals("COMMENTED"))
            holder.action.setImageResource(R.drawable.prof_commented);
        else if (current.action.equals("SUGGESTED"))
            holder.action.setImageResource(R.drawable.prof_suggested);
        else if (current.action.equals("DOWNLOADED"))
            holder.action.setImageResource(R.drawable.prof_downloaded);
        else if (current.action.equals("SHARED"))
            holder.action.setImageResource(R.drawable.prof_share);
        else {
            holder.action.setVisibility(View.INVISIBLE);
            holder.bleft.setVisibility(View.INVISIBLE);
            holder.bright.setVisibility(View.INVISIBLE);
        }

        // A match means the entry records the current user's own activity, so sharing and
        // suggesting are offered instead of viewing and downloading.
        if (current.userid.equals(StaticTools.getUniqueID(activity))) {
            holder.bleft.setText(context.getString(R.string.share));
            holder.bleft.setTag(current.appid);
            holder.bleft.setOnClickListener(mAppShareListener);
            holder.bright.setText(context.getString(R.string.suggest));
            holder.bright.setTag(current.appid);
            holder.bright.setOnClickListener(mAppSuggestListener);

        } else {
            holder.bleft.setText(context.getString(R.string.viewapp));
            holder.bleft.setTag(current.appid);
            holder.bleft.setOnClickListener(mAppPicClickListener);
            holder.bright.setText(context.getString(R.string.downloadapp));
            holder.bright.setTag(current.appid);
            holder.bright.setOnClickListener(mDownloadAppClickListener);
        }

        return rowView;
    }

    /**
     * Only groups the view lookups within one getView call; it is never stored as a row tag.
     */
    private static class ViewHolder {
        private TextView date;
        private TextView text;
        private TextView bleft;
        private TextView bright;
        private ImageView action;
        private SimpleDraweeView apppic;
        private SimpleDraweeView userpic;
    }

    /**
     * When the user is logged in, a suggestion is sent on a new thread. A response containing
     * "ADDED" or "ALREADY" shows the matching toast, and any other response shows nothing. A
     * logged-out user gets the register dialog instead.
     */
    private class AppSuggestListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String appid = (String) v.getTag();
            if (DataHandler.getUserLoggedIn(context)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String response = DataHandler.addSuggestion((DialogShower) context, appid);
                        if (response.contains("ADDED")) {
                            // Toasts must be shown from the UI thread, so the worker thread posts
                            // them back through the activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,
                                            activity.getResources().getString(R.string.likesent), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (response.contains("ALREADY")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,
                                            activity.getResources().getString(R.string.likealready), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();

            } else {
                Dialogs.showRegisterDialog(activity, activity.getResources().getString(R.string.logintolikeapp));
            }
        }
    }

    /**
     * Starts two independent threads, one that records the share and one that loads the app's
     * details, so the order in which they finish is not fixed. The share dialog opens only when
     * the details contain at least one entity, and it uses the first one.
     */
    private class AppShareListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String appid = (String) v.getTag();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataHandler.addShared((DialogShower) activity, appid);
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    final V1BoxResponse app = DataHandler.getApp((DialogShower) activity, appid);
                    if (app != null && app.list != null && app.list.size() > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The share link is the websiteshareurl string with the app ID
                                // appended; for example, a base ending in /app/ and ID 42 gives a
                                // link ending in /app/42.
                                ShareSystem.showShareAppDialog(activity, app.list.get(0).description, app.list.get(0).name,
                                        activity.getString(R.string.websiteshareurl) + appid);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * A new task is created for each click, because an AsyncTask instance can execute only once.
     */
    private class DownloadAppClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String appid = (String) v.getTag();
            new checkAndDownloadTask().execute(appid);
        }
    }

    /**
     * Loads the app by ID and checks whether it is installed by its URL. If it is not installed,
     * the task records the download, opens the URL and stores the URL in the local database;
     * otherwise it shows a dialog on the UI thread. A null or empty response does nothing.
     */
    private class checkAndDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            V1BoxResponse applist = DataHandler.getApp((DialogShower) context, params[0]);

            if (applist != null && applist.list != null && applist.list.size() > 0) {
                V1Entity app = applist.list.get(0);

                if (!StaticTools.isAppInstalled(context, app.url)) {
                    DataHandler.addDownload((DialogShower) context, String.valueOf(app.id));
                    // The referrer is appended with "&", so app.url must already carry a query
                    // string; for example, "...?id=x" becomes "...?id=x&referrer=...".
                    StaticTools.openURL(activity, app.url+"&referrer=utm_source%3Dappstore.example");
                    StaticTools.getDataBaseHandler(context).addInstalledAppFromTalterel(app.url);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showDialog(activity, context.getResources().getString(R.string.appalready));
                        }
                    });
                }
            }
            return null;
        }
    }

    /**
     * Shared by the app picture and the view button; both carry the app ID as their tag.
     */
    private class AppPicClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String appId = (String) v.getTag();
            ActAppDetails.startActAppDetails(context, appId);
        }
    }

    private class UserPicClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String userid = (String) v.getTag();
            // A profile opens only for an ID that is non-null, longer than three characters, does
            // not start with NOTREGISTERED_ and does not equal the one fixed excluded ID.
            if (userid != null && !userid.equals("sgsfgsfgdfhfghd242424") && !userid.startsWith("NOTREGISTERED_")
                    && userid.length() > 3)
                ActViewProfile.startActViewProfile(context, userid);
        }
    }
}
