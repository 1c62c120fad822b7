/*
 * Base for the flat lists: it holds the activity and the items, answers count and item from the
 * list, and leaves getView to subclasses, which call inflate to reuse or create a row.
 */
package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * What the plain lists share: one row per item, inflated with the activity.
 */
public abstract class RowsAdapter<T> extends BaseAdapter {

    protected Activity activity;
    /**
     * The list is kept by reference, not copied.
     */
    protected List<T> items;

    protected RowsAdapter(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    protected View inflate(int layout, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(layout, parent, false);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return position;
    }
}
