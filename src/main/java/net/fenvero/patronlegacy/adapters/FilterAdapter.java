package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.booking.EventInfo;

/**
 * The rows of the schedule filter, one per event, with the chosen one in bold.
 * Each row's tag is its position, which NowShowing.chooseFilter reads.
 */
public class FilterAdapter extends RowsAdapter<EventInfo> {

    private int selectedIndex;

    public FilterAdapter(Activity activity, List<EventInfo> events, int selectedIndex) {
        super(activity, events);
        this.selectedIndex = selectedIndex;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_filter, convertView, parent);
        TextView text = (TextView) row.findViewById(R.id.rowFilterText);
        text.setText(this.items.get(position).getSortName());
        // NORMAL is set too, so a reused row loses its bold. An out-of-range index bolds no row.
        text.setTypeface(null, position == this.selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
        // The tag is set on every bind, because reused rows would otherwise keep an old position.
        row.setTag(Integer.valueOf(position));
        return row;
    }
}
