/*
 * Lists friends, each row with a delete action. Tapping the action shows a confirmation dialog;
 * the deleteFriend task then calls the server in the background, and on a "deletedok" reply it
 * sends message 24 to the handler that was passed in. The adapter never removes the row itself, so
 * updating the list is left to the handler's owner. Tapping a friend's picture opens that friend's
 * profile.
 */
package com.talterel.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.ActViewProfile;
import com.talterel.android.R;
import com.talterel.android.models.V1Friend;
import com.talterel.android.tools.DataHandler;
import com.talterel.android.tools.Dialogs;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter itself is the click listener for every row's action button.
 */
public class DeleteFriendsAdapter extends BaseAdapter implements
        View.OnClickListener {

    private final Context context;
    private List<V1Friend> friends;
    private LayoutInflater inflater = null;
    private openProfileListener mOpenProfileListener;
    /**
     * Receives message 24 after a successful delete.
     */
    private Handler handler;
    private Activity activity;

    public DeleteFriendsAdapter(Context context, Handler handler,
                                Activity activity) {
        this.context = context;
        this.handler = handler;
        this.activity = activity;
        friends = new ArrayList<V1Friend>();
        mOpenProfileListener = new openProfileListener();
    }

    /**
     * Stores the list by reference. A null list is replaced by addItems and clearItems, but
     * getCount throws while the list is null.
     */
    public void setItems(ArrayList<V1Friend> results) {
        friends = results;
    }

    /**
     * Results must not be null, because addAll is called on them.
     */
    public void addItems(List<V1Friend> results) {
        if (friends == null)
            friends = new ArrayList<V1Friend>();
        friends.addAll(results);
    }

    public void clearItems() {
        if (friends == null)
            friends = new ArrayList<V1Friend>();
        friends.clear();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.item_deletefriend, null);

        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
        holder.image = (ImageView) rowView.findViewById(R.id.image);
        holder.action = (TextView) rowView.findViewById(R.id.action);

        V1Friend current = friends.get(position);

        holder.title.setText(current.friendName);
        holder.subtitle.setVisibility(View.GONE);

        // An image URL of five characters or fewer counts as no image; for example, "" or "null"
        // hides the picture. A hidden picture still gets its tag and listener.
        if (current.friendImage.length() > 5) {
            ImageLoader.getInstance().displayImage(current.friendImage,
                    holder.image, StaticTools.getImLoOpts());
        } else {
            holder.image.setVisibility(View.INVISIBLE);
        }

        holder.image.setTag(current.friendId);
        holder.image.setOnClickListener(mOpenProfileListener);

        // The whole V1Friend is stored as the tag, because onClick needs its friendId.
        holder.action.setOnClickListener(this);
        holder.action.setTag(current);

        return rowView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private TextView action;

    }

    @Override
    public void onClick(View v) {
        final V1Friend friend = (V1Friend) v.getTag();
        // The Runnable given to the dialog is what starts the delete.
        Dialogs.showDialog(activity,
                context.getString(R.string.deletefriendquestion), new Runnable() {
                    @Override
                    public void run() {
                        new deleteFriend().execute(friend.friendId);
                    }
                });
    }

    private class deleteFriend extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String uid = params[0];
            // The second argument is passed as null here.
            String response = DataHandler.deleteFriend(context, null, uid);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact reply "deletedok" triggers the message; any other reply, including
            // null, is dropped without feedback.
            if (result != null && result.equals("deletedok")) {
                Message message = new Message();
                // The owner's handler must check for this code.
                message.what = 24;
                handler.sendMessage(message);
            }
        }
    }

    private class openProfileListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String userId = (String) v.getTag();
            // A row with no friend ID does not open a profile.
            if (userId != null)
                ActViewProfile.startActViewProfile(context, userId);
        }
    }
}
