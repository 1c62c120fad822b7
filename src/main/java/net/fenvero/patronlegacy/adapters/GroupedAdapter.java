/*
 * Base for the expandable lists: a subclass hands in the groups and answers children(int), and
 * every count, item and id below is derived from those two, so getChildrenCount and getChild call
 * children again each time the list asks.
 */
package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * What the grouped lists share: groups with rows under them. Rows are inflated with the activity, so
 * their android:onClick handlers reach the page.
 */
public abstract class GroupedAdapter<G, C> extends BaseExpandableListAdapter {

    protected Activity activity;
    /**
     * The list is kept by reference, so a subclass may still fill it after super returns, as
     * PerformanceAdapter does.
     */
    protected List<G> groups;

    protected GroupedAdapter(Activity activity, List<G> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    /**
     * Must return a group's rows for any index below getGroupCount.
     */
    protected abstract List<C> children(int groupPosition);

    /**
     * A given convertView is reused as is, so each caller must pass the layout that matches the
     * view it binds; attachToRoot is false so the list attaches the row itself.
     */
    protected View inflate(int layout, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(layout, parent, false);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    /**
     * Ids are positions, and child ids repeat across groups; hasStableIds returning false keeps
     * the list from relying on them.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * True lets child rows be clicked.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
