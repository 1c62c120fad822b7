/*
 * The constructor scans every movie, every event-cinema title and the custom event once per
 * special, and stores one list of matching dates per special in showings. children,
 * getChildrenCount and getChildView all read that stored result, so later changes to the settings
 * lists are not seen. Group views come from the HomeLink list itself.
 */
package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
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
import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.booking.EventTag;
import net.fenvero.patronlegacy.booking.HomeLink;

/**
 * The specials list: one group per special, with its name, message and a "more info" link, and
 * under it one row per event date that has a performance of that special.
 * The link's tag is its code (SpecialsList.clickMoreInfo); a date row's tag is an EventTag
 * (SpecialsList.chooseShowing).
 */
public class SpecialsAdapter extends GroupedAdapter<HomeLink, EventDate> {

    private AppSettings settings;
    /**
     * showings.get(i) holds the dates for links.get(i); both have the same length once the
     * constructor ends.
     */
    private List<List<EventDate>> showings = new ArrayList<>();

    public SpecialsAdapter(Activity activity, List<HomeLink> links, AppSettings settings) {
        super(activity, links);
        this.settings = settings;
        // A special's position in the list is the performance index its performances carry.
        for (int i = 0; i < links.size(); i++) {
            List<EventDate> dates = new ArrayList<>();
            // Dates go in movie order first, then event cinema, then the custom event.
            addShowings(dates, settings.movies, i);
            addShowings(dates, settings.eventCinema, i);
            // With no custom event only the two lists are scanned.
            if (settings.customEventInfo != null) {
                List<EventInfo> custom = new ArrayList<>();
                custom.add(settings.customEventInfo);
                addShowings(dates, custom, i);
            }
            this.showings.add(dates);
        }
    }

    /**
     * A date is added once when any of its baskets has the index; the break stops at the first
     * match. Example: for index 1, a date with basket indexes -1, 1, 1 is added once. A date with
     * baskets of two different indexes is listed under both specials.
     */
    private static void addShowings(List<EventDate> dates, List<EventInfo> events, int index) {
        for (EventInfo event : events) {
            for (EventDate date : event.getPerformances()) {
                for (BookingBasket basket : date.getPerformances()) {
                    if (basket.getPerformanceIndex() == index) {
                        dates.add(date);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected List<EventDate> children(int groupPosition) {
        return this.showings.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_special_group, convertView, parent);
        HomeLink link = this.groups.get(groupPosition);

        ((TextView) row.findViewById(R.id.rowSpecialGroupName)).setText(link.getName());

        TextView message = (TextView) row.findViewById(R.id.rowSpecialGroupMessage);
        message.setText(link.getMessage());
        Utils.setVisible(message, !link.getMessage().equals(""));

        View moreInfo = row.findViewById(R.id.rowSpecialGroupMoreInfo);
        // The tag is set even when the link is empty and hidden.
        moreInfo.setTag(link.getLink());
        Utils.setVisible(moreInfo, !link.getLink().equals(""));

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_special_item, convertView, parent);
        EventDate date = this.showings.get(groupPosition).get(childPosition);

        ((TextView) row.findViewById(R.id.rowSpecialItemTitle)).setText(date.getEvent().getTitle());
        ((TextView) row.findViewById(R.id.rowSpecialItemDate)).setText(Utils.formatDate(date.getDate(), false, this.settings));

        // A new tag is built on each bind, so a reused row never keeps the previous date's tag.
        row.setTag(new EventTag(date.getEvent(), date.getSessionKey()));
        return row;
    }
}
