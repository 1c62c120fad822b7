/*
 * Robolectric tests of the schedule pages: the what's-on list with its day and event filters, the
 * movies, coming soon and event cinema lists, and the specials list. Each test opens event details
 * from a row and checks which performance days they show. The helpers flatten expandable lists
 * into one string per group, joining the chosen text views of each row with spaces and the rows
 * with commas, so that a whole page can be compared in one assertion. Rows are built fresh from
 * the adapters rather than read from the screen.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.fenvero.patronlegacy.pages.EventDetails;
import net.fenvero.patronlegacy.pages.EventList;
import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.pages.NowShowing;
import net.fenvero.patronlegacy.pages.SpecialsList;
import net.fenvero.patronlegacy.stub.TicketServer;

import org.junit.Test;

public class ScheduleTest extends AppTestBase {

    private static View child(Activity page, int listId, int group, int row) {
        ExpandableListView list = (ExpandableListView) page.findViewById(listId);
        // The adapter builds a new child row for each call, so a click goes to that row's own
        // listener.
        return list.getExpandableListAdapter().getChildView(group, row, false, null, list);
    }

    /** Each group of an expandable list as its rows' texts (the given views of each row). */
    private static List<String> groups(Activity page, int listId, int... ids) {
        ExpandableListAdapter adapter = ((ExpandableListView) page.findViewById(listId)).getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringJoiner rows = new StringJoiner(", ");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                StringJoiner row = new StringJoiner(" ");
                // For example, a row whose title is "The Long Voyage" and whose times are "14:00
                // 19:30" becomes "The Long Voyage 14:00 19:30".
                for (int id : ids) row.add(((TextView) child(page, listId, g, c).findViewById(id)).getText());
                rows.add(row.toString());
            }
            out.add(rows.toString());
        }
        return out;
    }

    private static List<String> shows(NowShowing page) {
        return groups(page, R.id.nowShowingList, R.id.rowScheduleItemTitle, R.id.rowScheduleItemTimes);
    }

    private static List<String> times(EventDetails page) {
        return groups(page, R.id.eventPerformancesList, R.id.rowPerformanceItemTime);
    }

    /** The header and event titles of an event list. */
    private static List<String> listed(EventList page) {
        ListView list = (ListView) page.findViewById(R.id.eventsList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Row 0 is the header, whose first child holds its text; every other row is read from
            // its title view.
            out.add(((TextView) (i == 0 ? ((android.view.ViewGroup) row).getChildAt(0) : row.findViewById(R.id.rowEventTitle))).getText().toString());
        }
        return out;
    }

    /** Opens the event details the page started, once its event info has loaded. */
    private EventDetails details(Activity from) {
        EventDetails details = follow(from, EventDetails.class);
        waitUntil(() -> !shown(details, R.id.eventLoadingLayout));
        return details;
    }

    private EventDetails tapEvent(EventList page, int position) {
        shadowOf((ListView) page.findViewById(R.id.eventsList)).performItemClick(position);
        return details(page);
    }

    @Test
    public void whatsOnListsTheScheduleByDayWithItsFilters() {
        chooseSite("RVR");
        MainPage home = startHome();
        home.clickAll(null);
        NowShowing page = follow(home, NowShowing.class);
        List<String> all = shows(page);
        // Four day groups; group 0 is today, with a single performance at 0:05.
        assertEquals(4, all.size());
        assertEquals("The Long Voyage 0:05", all.get(0));
        assertEquals("Little Paws 10:30, The Long Voyage 14:00 19:30, Night Terrors 21:45, Starfall 3D 17:15", all.get(1));

        page.findViewById(R.id.filterButtonToday).performClick();
        // Today keeps only the first group; Seven keeps the first three, so the day in group 3
        // lies beyond the seven-day window.
        assertEquals(List.of("The Long Voyage 0:05"), shows(page));
        page.findViewById(R.id.filterButtonSeven).performClick();
        assertEquals(all.subList(0, 3), shows(page));
        page.findViewById(R.id.filterButtonAll).performClick();

        page.findViewById(R.id.nowShowingEventFilter).performClick();
        assertTrue(shown(page, R.id.filterOverlay));
        ListView filters = (ListView) page.findViewById(R.id.filterOverlayList);
        ListAdapter adapter = filters.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((TextView) adapter.getView(i, null, filters)).getText().toString());
        // Entry 0 means all events; titles are sorted with a leading "The" moved to the end.
        assertEquals(List.of("- - All - -", "Little Paws", "Long Voyage, The", "Night Terrors", "Opera Live: La Boheme", "Starfall 3D"), names);
        // Entry 5 is Starfall 3D, which leaves two groups of one row each.
        adapter.getView(5, null, filters).performClick();
        assertFalse(shown(page, R.id.filterOverlay));
        assertEquals("Event Filter: Starfall 3D", text(page, R.id.nowShowingEventFilter));
        assertEquals(List.of("Starfall 3D 17:15", "Starfall 3D 20:15"), shows(page));
        // A filter left past the end of a shorter list goes back to all events.
        AppSettings.getInstance(page).filterIndex = 9;
        NowShowing again = start(NowShowing.class);
        assertEquals("Event Filter: - - All - -", text(again, R.id.nowShowingEventFilter));
        assertEquals(all, shows(again));

        // A performance row opens its event on that day only; list-all shows every day again.
        child(page, R.id.nowShowingList, 1, 0).performClick();
        EventDetails details = details(page);
        assertEquals("Starfall 3D", text(details, R.id.eventTitle));
        assertEquals(List.of("20:15"), times(details));
        details.findViewById(R.id.eventListAllButton).performClick();
        assertEquals(List.of("17:15", "20:15"), times(details));
        // Once every day is shown, the list-all button is hidden.
        assertFalse(shown(details, R.id.eventListAllButton));
    }

    @Test
    public void eventListsShowTheirOwnEvents() {
        chooseSite("RVR");
        MainPage home = startHome();
        home.clickMovies(null);
        EventList movies = follow(home, EventList.class);
        // Row 0 of each list is its header.
        assertEquals(List.of("Movies", "Little Paws", "The Long Voyage", "Starfall 3D", "Night Terrors"), listed(movies));
        home.findViewById(R.id.mainButtonComingSoon).performClick();
        EventList soon = follow(home, EventList.class);
        assertEquals(List.of("Coming Soon", "The Frozen Coast", "Robot Summer"), listed(soon));
        home.findViewById(R.id.mainButtonLive).performClick();
        EventList live = follow(home, EventList.class);
        assertEquals(List.of("Event Cinema", "Opera Live: La Boheme"), listed(live));

        EventDetails details = tapEvent(movies, 2);
        assertEquals("The Long Voyage", text(details, R.id.eventTitle));
        assertEquals(3, times(details).size());
    }

    @Test
    public void anEventFromAListShowsAllItsDaysAfterAScheduleVisit() {
        chooseSite("RVR");
        MainPage home = startHome();
        home.clickToday(null);
        NowShowing schedule = follow(home, NowShowing.class);
        // Opening an event from the schedule limits its details to one day; the event opened later
        // from the movies list must not inherit that limit.
        child(schedule, R.id.nowShowingList, 0, 0).performClick();
        details(schedule);
        // Back home, the movies list opens another event: none of its days may be hidden.
        home.clickMovies(null);
        EventDetails details = tapEvent(follow(home, EventList.class), 3);
        assertEquals("Starfall 3D", text(details, R.id.eventTitle));
        assertEquals(List.of("17:15", "20:15"), times(details));
        assertFalse(shown(details, R.id.eventListAllButton));
    }

    @Test
    public void specialsListTheirShowingsAndLinks() throws Exception {
        // The data's performance-type specials have no link: serve one with a more-info link.
        server.stop();
        Path data = Files.createTempFile("cinema-data", ".json");
        data.toFile().deleteOnExit();
        Files.writeString(data, Files.readString(Path.of("stubs/server/cinema-data.json"))
                .replace("babies welcome.\", \"link\": \"\"", "babies welcome.\", \"link\": \"127.0.0.1:8642/parents\""));
        server = TicketServer.start(8642, data);
        chooseSite("RVR");
        MainPage home = startHome();
        home.findViewById(R.id.mainButtonSpecials).performClick();
        SpecialsList page = follow(home, SpecialsList.class);

        // Two special groups: the first with two events, the second with one.
        assertEquals(List.of("Little Paws, The Long Voyage", "Little Paws"), groups(page, R.id.specialsList, R.id.rowSpecialItemTitle));
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.specialsList);
        View subtitled = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        View parents = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        // Group 0 has no link, so its more-info view is hidden.
        assertEquals(View.GONE, subtitled.findViewById(R.id.rowSpecialGroupMoreInfo).getVisibility());
        parents.findViewById(R.id.rowSpecialGroupMoreInfo).performClick();
        assertEquals("http://127.0.0.1:8642/parents", shadowOf(page).getNextStartedActivity().getDataString());

        child(page, R.id.specialsList, 1, 0).performClick();
        EventDetails details = details(page);
        assertEquals("Little Paws", text(details, R.id.eventTitle));
        // Each performance row shows its time followed by the name of its special.
        assertEquals(List.of("10:30 Parent & Baby"), groups(details, R.id.eventPerformancesList, R.id.rowPerformanceItemTime, R.id.rowPerformanceItemSpecial));
    }
}
