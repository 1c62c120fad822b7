package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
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
import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.booking.EventTag;
import net.fenvero.patronlegacy.booking.HomeLink;

/**
 * The specials list: one group per special, with its name, message and a "more info" link, and
 * under it one row per event date that has a performance of that special.
 * The link's tag is its code (SpecialsList.clickMoreInfo); a date row's tag is an EventTag
 * (SpecialsList.chooseShowing).
 */
public class SpecialsAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private List<HomeLink> links;
    private AppSettings settings;
    private List<List<EventDate>> showings = new ArrayList<>();

    public SpecialsAdapter(Activity activity, List<HomeLink> links, AppSettings settings) {
        this.activity = activity;
        this.links = links;
        this.settings = settings;
        // A special's position in the list is the performance index its performances carry.
        for (int i = 0; i < links.size(); i++) {
            List<EventDate> dates = new ArrayList<>();
            addShowings(dates, settings.movies, i);
            addShowings(dates, settings.nowShowing, i);
            if (settings.selectedMovie != null) {
                List<EventInfo> custom = new ArrayList<>();
                custom.add(settings.selectedMovie);
                addShowings(dates, custom, i);
            }
            this.showings.add(dates);
        }
    }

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
    public int getGroupCount() {
        return this.links.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.showings.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.links.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.showings.get(groupPosition).get(childPosition);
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
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_special_group, parent, false);
        HomeLink link = this.links.get(groupPosition);

        ((TextView) row.findViewById(R.id.rowSpecialGroupName)).setText(link.getName());

        TextView message = (TextView) row.findViewById(R.id.rowSpecialGroupMessage);
        message.setText(link.getMessage());
        Utils.setVisible(message, !link.getMessage().equals(""));

        View moreInfo = row.findViewById(R.id.rowSpecialGroupMoreInfo);
        moreInfo.setTag(link.getLink());
        Utils.setVisible(moreInfo, !link.getLink().equals(""));

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_special_item, parent, false);
        EventDate date = this.showings.get(groupPosition).get(childPosition);

        ((TextView) row.findViewById(R.id.rowSpecialItemTitle)).setText(date.getEvent().getTitle());
        ((TextView) row.findViewById(R.id.rowSpecialItemDate)).setText(Utils.formatDate(date.getDate(), false, this.settings));

        row.setTag(new EventTag(date.getEvent(), date.getSessionKey()));
        return row;
    }
}
