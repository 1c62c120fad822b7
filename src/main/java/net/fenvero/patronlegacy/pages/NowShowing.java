/*
 * Lists cinema schedule groups filtered by one chosen event and by a date range of today, seven
 * days or all. filterIndex and dateRange live in the shared AppSettings, so choices made here or
 * on the home page carry over. Each onResume rebinds the views and runs loadContent, which
 * rebuilds the sorted event list. updateFilterLabel then sets the label and replays the stored
 * date range through a sort handler, and each handler ends in populateList. An overlay list lets
 * the user pick another event, and back closes it first.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.DateRange;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.FilterAdapter;
import net.fenvero.patronlegacy.adapters.ScheduleAdapter;
import net.fenvero.patronlegacy.booking.CinemaSchedule;
import net.fenvero.patronlegacy.booking.EventDate;
import net.fenvero.patronlegacy.booking.EventInfo;

public class NowShowing extends Activity {

    private AppSettings appState;
    private ExpandableListView nowShowingList;
    private TextView todayButton;
    private TextView sevenDaysButton;
    private TextView allButton;
    private List<EventInfo> listItems;
    TextView eventFilterText;
    RelativeLayout filterOverlay;
    ListView filterOverlayList;


    private List<CinemaSchedule> cinemaGroups;

    private void updateNavBar() {
        TextView navTitle = (TextView) findViewById(R.id.showingListNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.showingListNavBarImage);
        Utils.setupNavBar(navImage, navTitle, appState, this);
    }

    /**
     * An active button gets secondary-colour text on a primary fill and an inactive one the
     * reverse, so the single true flag marks the selected range.
     */
    private void styleFilterButton(Boolean active, TextView filterButton) {
        int foreColor, backID;
        if (active) {
            foreColor = R.color.seccolor;
            backID = R.drawable.buttonback_prifill;
        } else {
            foreColor = R.color.pricolor;
            backID = R.drawable.buttonback_secfill;
        }
        filterButton.setTextColor(ContextCompat.getColor(this, foreColor));
        filterButton.setBackgroundResource(backID);
    }

    /**
     * Each sort handler passes exactly one true flag.
     */
    private void updateFilterButtons(Boolean sortToday, Boolean sortSeven, Boolean sortAll) {
        styleFilterButton(sortToday, todayButton);
        styleFilterButton(sortSeven, sevenDaysButton);
        styleFilterButton(sortAll, allButton);
    }

    /**
     * With no cached data (cache time 0) the page leaves at once through clickBack.
     */
    private  void loadContent() {
        if (appState.getCacheDate().getTime() == 0) {
            clickBack(null);
        } else {
            buildItemList();
            updateFilterLabel();
        }
    }

    /**
     * Orders events by getSortName. The placeholder is sorted with the rest, so its position
     * depends on its own sort name.
     */
    private class SortNameComparator implements Comparator<EventInfo> {
        public int compareEvents(EventInfo o1, EventInfo o2)
        {
            return o1.getSortName().compareTo(o2.getSortName());
        }

        @Override
        public int compare(EventInfo o1, EventInfo o2) {
            return compareEvents(o1, o2);
        }
    }

    /**
     * Rebuilt on each resume from appState.movies followed by appState.eventCinema. If those lists
     * changed, a saved filterIndex may now point at a different event.
     */
    private void buildItemList() {
        listItems = new ArrayList<EventInfo>();
        // A placeholder event is added first; after sorting, filterIndex points into this list.
        listItems.add(new EventInfo(this));
        for(EventInfo event : appState.movies) {
            listItems.add(event);
        }
        for(EventInfo event : appState.eventCinema) {
            listItems.add(event);
        }
        Collections.sort(listItems, new SortNameComparator());
    }

    private void updateFilterLabel() {
        // An index at or past the end of the list, e.g. after a reload with fewer events, shows the
        // all label and goes back to the first entry, the all placeholder, for populateList.
        if (appState.filterIndex < listItems.size()) {
            eventFilterText.setText(getResources().getString(R.string.eventFilter) + ": " + listItems.get(appState.filterIndex).getSortName());
        } else {
            appState.filterIndex = 0;
            eventFilterText.setText(getResources().getString(R.string.eventFilter) + ": - - " + getResources().getString(R.string.all) + " - -");
        }
        // Replays the stored date range so the list is refilled under the new filter; each case
        // sets dateRange again to the same value.
        switch (appState.dateRange) {
            case All:
                sortAllClick(null);
                break;
            case SevenDays:
                sortSevenClick(null);
                break;
            case Today:
                sortTodayClick(null);
                break;
        }
    }

    /**
     * Keeps only the groups with at least one performance for the selected entry's event id and
     * gives the same id to ScheduleAdapter. filterIndex must be inside listItems, which
     * updateFilterLabel ensures before it calls a sort handler.
     */
    private void populateList() {
        List<CinemaSchedule> activeGroups = new ArrayList<CinemaSchedule>();
        for(CinemaSchedule group : cinemaGroups) {
            List<EventDate> performances = group.getPerformances(listItems.get(appState.filterIndex).getEventId());
            if (performances.size() > 0) activeGroups.add(group);
        }
        ScheduleAdapter adapter = new ScheduleAdapter(this, activeGroups, listItems.get(appState.filterIndex).getEventId(), appState);
        nowShowingList.setAdapter(adapter);
    }

// region button actions
    public void ClickEvent(View v) {
        // The row's tag carries the EventDate. Its session key and event become the selection read
        // by EventDetails.
        EventDate performance = (EventDate) v.getTag();
        if (performance != null) {
            appState.selectedSession = performance.getSessionKey();
            appState.activeMovie = performance.getEvent();
            Utils.trackEvent("load_event", "from_schedule_" + appState.activeMovie.getEventId(), appState);
            startActivity(new Intent(this, EventDetails.class));
        }
    }

    public void chooseFilter(View v) {
        // The tag is cast to Integer and becomes the new index into listItems. The label update
        // then repopulates the list under the current date range.
        appState.filterIndex = (Integer) v.getTag();
        filterOverlay.setVisibility(View.GONE);
        updateFilterLabel();
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickRefresh(View v) {
    }

    public void closeOverlay(View v) {
        filterOverlay.setVisibility(View.GONE);
    }

    public void filterClick(View v) {
        filterOverlay.setVisibility(View.VISIBLE);
        // The adapter gets the current index, and the list scrolls to that entry.
        FilterAdapter adapter = new FilterAdapter(this, listItems, appState.filterIndex);
        filterOverlayList.setAdapter(adapter);
        filterOverlayList.smoothScrollToPosition(appState.filterIndex);
    }

    public void sortAllClick(View v) {
        updateFilterButtons(false, false, true);
        appState.dateRange = DateRange.All;
        cinemaGroups = appState.events;
        populateList();
    }

    public void sortSevenClick(View v) {
        updateFilterButtons(false, true, false);
        appState.dateRange = DateRange.SevenDays;
        // Takes groups 0 through eventIndexSoon inclusive when there are more groups than that
        // index, otherwise all of them. Example: with 10 groups and eventIndexSoon 6, 7 groups are
        // kept; with 5 groups, all 5 stay.
        cinemaGroups = (appState.events.size() > appState.eventIndexSoon) ? appState.events.subList(0, appState.eventIndexSoon + 1) : appState.events;
        populateList();
    }

    public void sortTodayClick(View v) {
        updateFilterButtons(true, false, false);
        appState.dateRange = DateRange.Today;
        // Same rule as sortSevenClick but with eventIndexNow. For example, 10 groups and
        // eventIndexNow 0 keep only the first group.
        cinemaGroups = (appState.events.size() > appState.eventIndexNow) ? appState.events.subList(0, appState.eventIndexNow + 1) : appState.events;
        populateList();
    }
    // endregions

    @Override
    public void onBackPressed() {
        if (filterOverlay.getVisibility() == View.VISIBLE) {
            filterOverlay.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nowshowing);
        appState = AppSettings.getInstance(this);
        updateNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        appState = AppSettings.getInstance(this);
        nowShowingList = (ExpandableListView) findViewById(R.id.nowShowingList);
        todayButton = (TextView) findViewById(R.id.filterButtonToday);
        sevenDaysButton = (TextView) findViewById(R.id.filterButtonSeven);
        allButton = (TextView) findViewById(R.id.filterButtonAll);

        eventFilterText = (TextView) findViewById(R.id.nowShowingEventFilter);
        filterOverlay = (RelativeLayout) findViewById(R.id.filterOverlay);
        filterOverlayList = (ListView) findViewById(R.id.filterOverlayList);

        // The views are bound before loadContent because it may call clickBack, and onBackPressed
        // reads filterOverlay.
        loadContent();
    }
}
