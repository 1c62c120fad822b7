package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.booking.EventInfo;

/**
 * The rows of the schedule filter, one per event, with the chosen one in bold.
 * Each row's tag is its position, which NowShowing.chooseFilter reads.
 */
public class FilterAdapter extends BaseAdapter {

    private Activity activity;
    private List<EventInfo> events;
    private int selectedIndex;

    public FilterAdapter(Activity activity, List<EventInfo> events, int selectedIndex) {
        this.activity = activity;
        this.events = events;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return this.events.size();
    }

    @Override
    public Object getItem(int position) {
        return this.events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_filter, parent, false);
        TextView text = (TextView) row.findViewById(R.id.rowFilterText);
        text.setText(this.events.get(position).getSortName());
        text.setTypeface(null, position == this.selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
        row.setTag(Integer.valueOf(position));
        return row;
    }
}
