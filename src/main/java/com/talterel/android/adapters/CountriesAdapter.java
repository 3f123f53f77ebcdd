/*
 * Shows countries, one row per V1Country with its short code and name. setItems replaces the
 * backing list, and getView inflates a fresh row and tags it with its country so that a click
 * handler can read the country back from the row.
 */
package com.talterel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talterel.android.R;
import com.talterel.android.models.V1Country;

import java.util.ArrayList;
import java.util.List;

public class CountriesAdapter extends BaseAdapter {

    private final Context context;

    private ArrayList<V1Country> list = new ArrayList<>();

    private LayoutInflater inflater = null;

    public CountriesAdapter(Context context) {
        this.context = context;
    }

    /**
     * The caller's list is stored by reference, not copied. Passing a List that is not an
     * ArrayList throws ClassCastException, and passing null makes getCount throw.
     */
    public void setItems(List<V1Country> items) {
        list = (ArrayList<V1Country>) items;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public V1Country getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.item_country, null);

        V1Country current = list.get(position);
        rowView.setTag(current);

        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.text);

        // For example, shortcode "DE" and pubname "Germany" display as "DE Germany".
        holder.title.setText(current.shortcode + " " + current.pubname);

        return rowView;
    }

    private static class ViewHolder {
        private TextView title;
    }
}
