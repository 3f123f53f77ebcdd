/*
 * Backs a friend picker in which each row shows a name, a picture and a checkbox that mirrors
 * V1Friend.selected. getSelectedIds joins the IDs of the selected friends. Rows are kept per
 * position in a SparseArray and reused in place of convertView; addItems clears that cache.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterel.android.R;
import com.talterel.android.models.V1Friend;
import com.talterel.android.tools.StaticTools;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    /**
     * Maps each position to its row view. The cache is cleared whenever items are added;
     * clearItems leaves it as it is.
     */
    SparseArray<View> cachedViews = new SparseArray<>();
    private Context context;
    private ArrayList<V1Friend> friends;

    public FriendsAdapter(Context context) {
        this.context = context;
        cachedViews.clear();
    }

    public void addItems(List<V1Friend> items) {
        if (friends == null)
            friends = new ArrayList<>();

        // The list passed in must be an ArrayList and must not be null, or the cast or addAll
        // throws.
        friends.addAll((ArrayList<V1Friend>) items);

        cachedViews.clear();
    }

    /**
     * Each selected ID is followed by a comma, so friends 7 and 9 give "7,9,", and no selection or
     * a null list gives "".
     */
    public String getSelectedIds() {
        StringBuilder builder = new StringBuilder();
        if (friends != null) {
            for (V1Friend f : friends) {
                if (f.selected) {
                    builder.append(f.friendId);
                    builder.append(",");
                }
            }
        }
        return builder.toString();
    }

    public void clearItems() {
        if (friends == null)
            friends = new ArrayList<>();
        else
            friends.clear();
    }

    @Override
    public int getCount() {
        return (friends == null) ? 0 : friends.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        final V1Friend entity = friends.get(position);

        // Each position keeps its own view object for the adapter's life until the next addItems,
        // but the view is rebound on every call.
        View rowView = cachedViews.get(position);

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_friend, null);
            cachedViews.put(position, rowView);
        }

        // Tagging the row with its entity lets code that holds the row reach its V1Friend.
        rowView.setTag(entity);

        ViewHolderApp holder = new ViewHolderApp();
        holder.name = (TextView) rowView.findViewById(R.id.friendName);
        holder.name.setText(entity.friendName);

        holder.image = (ImageView) rowView.findViewById(R.id.friendImage);
        // A null image URL skips loading and leaves the image view as it was.
        if (entity.friendImage != null) {
            ImageLoader.getInstance().displayImage(entity.friendImage, holder.image, StaticTools.getImLoOpts());
        }

        holder.checkBox = (CheckBox) rowView.findViewById(R.id.friendCheckBox);
        // The checkbox is set from the model on every bind, so the selected flag, not the view,
        // holds the selection.
        holder.checkBox.setChecked(entity.selected);

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public V1Friend getItem(int position) {
        return friends.get(position);
    }

    static class ViewHolderApp {
        TextView name;
        ImageView image;
        CheckBox checkBox;
    }
}
