/*
 * Adapter for the navigation drawer list. Position 0 always returns one header view, inflated once
 * in the constructor, whose name and photo views are exposed through static fields so other code
 * can fill them. Positions 5, 13 and 16 are styled as a section label, a separator and a spacer.
 * Every other row shows the icon from imageId at the same index and its title. The row at
 * selectedId gets a gray background.
 */
package com.zalvonix.vkdocs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerListAdapter extends ArrayAdapter<String> {

    Context context;
    String[] titles;
    int[] imageId;
    LayoutInflater inflater;
    View header;
    /**
     * Static, so each new adapter replaces them with the views of its own header.
     */
    static TextView drawerName;
    static ImageView drawerPhoto;
    public int selectedId;

    public DrawerListAdapter(Context ctx, ListView listView, int[] imageIds, String[] titles) {
        super(ctx, R.layout.drawer_list_item, titles);
        context = ctx;
        imageId = imageIds;
        this.titles = titles;
        // The first row after the header starts as selected.
        selectedId = 1;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the list as root without attaching gives the header list layout params.
        header = inflater.inflate(R.layout.drawer_header, listView, false);
        drawerPhoto = (ImageView)header.findViewById(R.id.drawerPhoto);
        drawerName = (TextView)header.findViewById(R.id.drawerNameTextView);
    }

    /**
     * The incoming view is never reused; each row is inflated fresh. This keeps styles set on the
     * special rows from carrying over to others.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView;
        if (position == 0)
            rowView = header;
        else {
            rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            RelativeLayout layerLayout = (RelativeLayout) rowView.findViewById(R.id.drawerItemLayout);
            View topSeparator = rowView.findViewById(R.id.drawerItemTopSeparator);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.drawerItemImageView);
            TextView textView = (TextView) rowView.findViewById(R.id.drawerItemTextView);
            // Section label row: taller by 8dp, icon hidden, text dimmed to 0.54 alpha and pushed
            // down, with the top separator shown.
            if (position == 5) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) rowView.getLayoutParams();
                int itemHeight = (int)context.getResources().getDimension(R.dimen.drawer_item_height);
                int padding8 = (int)context.getResources().getDimension(R.dimen.drawer_padding_8dp);
                params.height = itemHeight + padding8;
                rowView.setPadding(0, padding8, 0, 0);
                textView.setPadding(0, padding8, 0, 0);
                topSeparator.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                textView.setAlpha(0.54f);
                // A null listener still marks the view clickable, so taps are consumed by the row
                // and do not reach the list's item click handling.
                rowView.setOnClickListener(null);
            } else
            if (position == 13) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) rowView.getLayoutParams();
                int padding8 = (int)context.getResources().getDimension(R.dimen.drawer_padding_8dp);
                params.height = padding8 * 2;
                rowView.setPadding(0, padding8, 0, 0);
                topSeparator.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                rowView.setOnClickListener(null);
            } else
            if (position == 16) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) rowView.getLayoutParams();
                int padding8 = (int)context.getResources().getDimension(R.dimen.drawer_padding_8dp);
                params.height = padding8;
                topSeparator.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                rowView.setOnClickListener(null);
            } else {
                topSeparator.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                textView.setAlpha(0.87f);
                // imageId must hold a valid drawable for every ordinary position, indexed the same
                // way as titles.
                imageView.setImageDrawable(ContextCompat.getDrawable(context, imageId[position]));
            }
            // Only the row equal to selectedId is gray, and all others are cleared, since rows are
            // rebuilt on each call.
            layerLayout.setBackgroundResource(position == selectedId ? R.color.select_gray : android.R.color.transparent);
            textView.setText(titles[position]);
        }
        return rowView;
    }
}
