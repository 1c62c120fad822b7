package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.BookingBasket;
import net.fenvero.patronlegacy.booking.EventDate;

/**
 * An event's performances: one group per date, and under it one row per performance with its
 * time, hall and special. When a session is selected, only that date is listed.
 * A row's tag is its BookingBasket (EventDetails.PerfItemClick); the special's info icon has the
 * performance index as its tag (EventDetails.SpecialInfo).
 */
public class PerformanceAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private List<EventDate> dates = new ArrayList<>();
    private AppSettings settings;

    public PerformanceAdapter(Activity activity, List<EventDate> dates, AppSettings settings) {
        this.activity = activity;
        this.settings = settings;
        for (EventDate date : dates) {
            if (settings.selectedSession.equals("") || date.getSessionKey().equals(settings.selectedSession)) {
                this.dates.add(date);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return this.dates.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.dates.get(groupPosition).getPerformances().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.dates.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.dates.get(groupPosition).getPerformances().get(childPosition);
    }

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

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_performance_group, parent, false);
        TextView date = (TextView) row.findViewById(R.id.rowPerformanceGroupDate);
        date.setText(Utils.formatDate(this.dates.get(groupPosition).getDate(), false, this.settings));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_performance_item, parent, false);
        BookingBasket basket = this.dates.get(groupPosition).getPerformances().get(childPosition);
        boolean available = basket.getAvailable();

        TextView time = (TextView) row.findViewById(R.id.rowPerformanceItemTime);
        time.setText(Utils.formatTime(Utils.parseDate(basket.getTime())));
        time.setTextColor(ContextCompat.getColor(this.activity, available ? R.color.pricolor : R.color.textonsold));

        ((TextView) row.findViewById(R.id.rowPerformanceItemHall)).setText(basket.getHall());

        TextView special = (TextView) row.findViewById(R.id.rowPerformanceItemSpecial);
        special.setText(basket.getSpecialText());
        Utils.setVisible(special, !basket.getSpecialText().equals(""));

        Utils.setVisible(row.findViewById(R.id.rowPerformanceItemAccessible), basket.isAccessible());
        Utils.setVisible(row.findViewById(R.id.rowPerformanceItemSoldOut), !available);

        // SpecialInfo unboxes the tag without a null check, so it is set even when hidden.
        View info = row.findViewById(R.id.rowPerformanceItemInfo);
        info.setTag(Integer.valueOf(basket.getPerformanceIndex()));
        Utils.setVisible(info, basket.getPerformanceIndex() > -1);

        if (available) {
            row.setBackgroundColor(Color.TRANSPARENT);
        } else {
            row.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.soldoutcolor));
        }
        row.setTag(basket);
        return row;
    }
}
