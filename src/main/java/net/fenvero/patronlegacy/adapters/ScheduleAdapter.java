package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.BookingBasket;
import net.fenvero.patronlegacy.booking.CinemaSchedule;
import net.fenvero.patronlegacy.booking.EventDate;
import net.fenvero.patronlegacy.booking.EventInfo;

/**
 * The schedule: one group per day, and under it one row per event showing that day, with its
 * certificate and times. A row's tag is its EventDate, which NowShowing.ClickEvent reads.
 * An empty event id lists every event of the day.
 */
public class ScheduleAdapter extends GroupedAdapter<CinemaSchedule, EventDate> {

    private String eventId;
    private AppSettings settings;

    public ScheduleAdapter(Activity activity, List<CinemaSchedule> schedules, String eventId, AppSettings settings) {
        super(activity, schedules);
        this.eventId = eventId;
        this.settings = settings;
    }

    @Override
    protected List<EventDate> children(int groupPosition) {
        // This asks the schedule again on every call, for the count and for each child, so the
        // event filter runs each time.
        return this.groups.get(groupPosition).getPerformances(this.eventId);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_schedule_group, convertView, parent);
        TextView date = (TextView) row.findViewById(R.id.rowScheduleGroupDate);
        date.setText(Utils.formatDate(this.groups.get(groupPosition).getDate(), false, this.settings));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_schedule_item, convertView, parent);
        // This reads from the same filtered list that getChildrenCount counted.
        EventDate eventDate = (EventDate) getChild(groupPosition, childPosition);
        EventInfo event = eventDate.getEvent();

        ((TextView) row.findViewById(R.id.rowScheduleItemTitle)).setText(event.getTitle());

        // The certificate drawable is named from the country and the rating; with no such
        // drawable the id is 0 and the image is cleared.
        String certName = "cert_" + this.settings.countryCode + "_" + event.getRatingCode().toLowerCase(Locale.getDefault());
        // With no drawable for the name, getIdentifier returns 0.
        int certId = this.activity.getResources().getIdentifier(certName, "drawable", this.activity.getPackageName());
        ((ImageView) row.findViewById(R.id.rowScheduleItemCert)).setImageResource(certId);

        StringBuilder times = new StringBuilder();
        for (BookingBasket basket : eventDate.getPerformances()) {
            // A space goes only between times, so three performances give two spaces, and no
            // performances give empty text.
            if (times.length() > 0) {
                times.append(" ");
            }
            times.append(Utils.formatTime(Utils.parseDate(basket.getTime())));
        }
        ((TextView) row.findViewById(R.id.rowScheduleItemTimes)).setText(times.toString());

        // NowShowing.ClickEvent reads this tag, so it is set on every bind.
        row.setTag(eventDate);
        return row;
    }
}
