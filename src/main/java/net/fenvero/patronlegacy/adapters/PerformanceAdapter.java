/*
 * The constructor copies into a fresh list only the dates whose session key matches
 * settings.selectedSession, or every date when that is empty, and the groups are read from that
 * list from then on. Each child is a BookingBasket taken straight from its date, and its available
 * flag decides the time colour, the sold-out marker and the row background. Every shown or
 * coloured part is set on both branches because rows are reused.
 */
package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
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
public class PerformanceAdapter extends GroupedAdapter<EventDate, BookingBasket> {

    private AppSettings settings;

    /**
     * The base gets a new empty list, so the filtering below leaves the caller's list unchanged.
     */
    public PerformanceAdapter(Activity activity, List<EventDate> dates, AppSettings settings) {
        super(activity, new ArrayList<EventDate>());
        this.settings = settings;
        for (EventDate date : dates) {
            // Example: with selectedSession "" every date is kept; with a non-empty key only dates
            // whose getSessionKey equals it are kept.
            if (settings.selectedSession.equals("") || date.getSessionKey().equals(settings.selectedSession)) {
                this.groups.add(date);
            }
        }
    }

    @Override
    protected List<BookingBasket> children(int groupPosition) {
        return this.groups.get(groupPosition).getPerformances();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_performance_group, convertView, parent);
        TextView date = (TextView) row.findViewById(R.id.rowPerformanceGroupDate);
        date.setText(Utils.formatDate(this.groups.get(groupPosition).getDate(), false, this.settings));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_performance_item, convertView, parent);
        BookingBasket basket = this.groups.get(groupPosition).getPerformances().get(childPosition);
        boolean available = basket.getAvailable();

        TextView time = (TextView) row.findViewById(R.id.rowPerformanceItemTime);
        time.setText(Utils.formatTime(Utils.parseDate(basket.getTime())));
        // The colour is set for both states, so a reused row that showed a sold-out time does not
        // keep that colour.
        time.setTextColor(ContextCompat.getColor(this.activity, available ? R.color.pricolor : R.color.textonsold));

        ((TextView) row.findViewById(R.id.rowPerformanceItemHall)).setText(basket.getHall());

        TextView special = (TextView) row.findViewById(R.id.rowPerformanceItemSpecial);
        special.setText(basket.getSpecialText());
        // The special line is hidden when its text is empty.
        Utils.setVisible(special, !basket.getSpecialText().equals(""));

        Utils.setVisible(row.findViewById(R.id.rowPerformanceItemAccessible), basket.isAccessible());
        Utils.setVisible(row.findViewById(R.id.rowPerformanceItemSoldOut), !available);

        // SpecialInfo unboxes the tag without a null check, so it is set even when hidden.
        View info = row.findViewById(R.id.rowPerformanceItemInfo);
        info.setTag(Integer.valueOf(basket.getPerformanceIndex()));
        // An index of -1 hides the icon; 0 or above shows it, so index 2 gives tag 2 and a visible
        // icon.
        Utils.setVisible(info, basket.getPerformanceIndex() > -1);

        // The background is reset on available rows, so a reused sold-out row does not stay
        // coloured.
        if (available) {
            row.setBackgroundColor(Color.TRANSPARENT);
        } else {
            row.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.soldoutcolor));
        }
        // EventDetails.PerfItemClick reads this tag.
        row.setTag(basket);
        return row;
    }
}
