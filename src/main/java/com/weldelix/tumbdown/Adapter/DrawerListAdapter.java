/*
 * Renders each drawer entry as a row with the item's icon and title. It reuses the recycled row
 * view when the list supplies one and inflates the row layout otherwise.
 */
package com.weldelix.tumbdown.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.ItemDrawerListAdapter;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<ItemDrawerListAdapter>{
    public DrawerListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public DrawerListAdapter(Context context, int resource, List<ItemDrawerListAdapter> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // The row is inflated only when no recycled row is passed in. A reused row already holds
        // the icon and text views, which are overwritten below.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_row, null);
        }

        ItemDrawerListAdapter p = getItem(position);

        // A null item leaves the row as it was, so a recycled row keeps its previous icon and
        // title.
        if (p != null) {
            ImageView image = (ImageView) v.findViewById(R.id.rowIcon);
            TextView text = (TextView) v.findViewById(R.id.rowText);

            text.setText(p.mTitle);
            image.setImageResource(p.mIcon);
        }

        return v;

    }
}
