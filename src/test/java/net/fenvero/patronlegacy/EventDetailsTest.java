/*
 * Robolectric tests of the event details page reached from an event list. They check that an
 * event's info is requested from the server once and then reused. They check that the page's
 * buttons start share, trailer and ratings intents. They check that each performance row answers a
 * tap with a dialog or with the booking page, according to its state. The helpers open an event by
 * clicking its list row, following the EventDetails it starts and waiting until its loading layout
 * is hidden; performance rows are read straight from the expandable list's adapter.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.fenvero.patronlegacy.pages.EventDetails;
import net.fenvero.patronlegacy.pages.EventList;
import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.pages.PerformanceDetails;

import org.junit.Test;

public class EventDetailsTest extends AppTestBase {

    /** Clicks the view under root showing the given text (for buttons that have no id). */
    private static void clickText(View root, String text) {
        // Unlike a first-match search, this does not stop: every TextView in the tree with the
        // text is clicked, and the search carries on below it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) root.performClick();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private static View performance(EventDetails page, int group, int row) {
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.eventPerformancesList);
        // With no view to reuse, the adapter builds a new row for each call; clicks on it go to
        // that row's listeners, whatever the list shows on screen.
        return list.getExpandableListAdapter().getChildView(group, row, false, null, list);
    }

    /** Taps an event of a list and opens its details once their info has loaded. */
    private EventDetails open(EventList list, int position) {
        shadowOf((ListView) list.findViewById(R.id.eventsList)).performItemClick(position);
        EventDetails page = follow(list, EventDetails.class);
        // The details come from a server request, so the page is handed back only once its loading
        // layout is hidden.
        waitUntil(() -> !shown(page, R.id.eventLoadingLayout));
        return page;
    }

    private EventList movies() {
        chooseSite("RVR");
        MainPage home = startHome();
        // The movies click handler is called directly, with no view.
        home.clickMovies(null);
        return follow(home, EventList.class);
    }

    @Test
    public void detailsAreFetchedOnceAndShownWithTheirLinks() {
        EventList movies = movies();
        EventDetails page = open(movies, 2);

        Map<String, String> request = server.requests("eventInfo").get(0);
        // The e, cs and s request parameters are joined with spaces so that one assertion checks
        // all three.
        assertEquals("M001 LV01 RVR", request.get("e") + " " + request.get("cs") + " " + request.get("s"));
        assertEquals("The Long Voyage", text(page, R.id.eventTitle));
        assertEquals("Adventure", text(page, R.id.eventGenreText));
        assertEquals("128 mins", text(page, R.id.eventRunningTimeText));
        assertEquals("Ada Marsh, Tom Reyes", text(page, R.id.eventCastText));
        assertTrue(shown(page, R.id.eventRatingBox));
        assertEquals("BBFC", text(page, R.id.eventRatingBoxBody));
        assertEquals(3, ((ExpandableListView) page.findViewById(R.id.eventPerformancesList)).getExpandableListAdapter().getGroupCount());

        page.findViewById(R.id.eventInfoButton).performClick();
        // The share button has no id; it is found by its label after the info button has been
        // tapped.
        clickText(page.getWindow().getDecorView(), context().getString(R.string.share));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the event title, the site name and the site's website.
        assertEquals("The Long Voyage is showing at Riverside Cinema http://www.riverside-cinema.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.eventYouTubeBox).performClick();
        assertEquals("http://m.youtube.com/watch?v=lv0000yt01", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.eventRatingMoreInfo).performClick();
        // The more-info link of the ratings box points at the stub server and ends with the rating
        // code.
        assertEquals("http://127.0.0.1:8642/ratings/12A", shadowOf(page).getNextStartedActivity().getDataString());

        // Coming back to the event shows the details already fetched.
        EventDetails again = open(movies, 2);
        assertEquals("Adventure", text(again, R.id.eventGenreText));
        // Opening the event a second time adds no request, so the second page shows the details
        // fetched the first time.
        assertEquals(1, server.requests("eventInfo").size());
    }

    @Test
    public void performancesAnswerATapByTheirState() {
        EventDetails page = open(movies(), 2);

        // The reply text says online booking closes 15 minutes before the start, and P1001 starts
        // within that time.
        performance(page, 0, 0).performClick(); // P1001 starts within minsBeforeStart (15)
        assertEquals("Booking Closed: Online booking closes 15 minutes before the performance starts.", dialogText(latestDialog()));
        View soldOut = performance(page, 2, 0); // P1004
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.rowPerformanceItemSoldOut).getVisibility());
        soldOut.performClick();
        assertEquals("Sold Out: Sorry, but this performance is sold out.", dialogText(latestDialog()));
        // The row's info icon has its own handler, which describes the performance's special
        // instead of booking it.
        performance(page, 1, 1).findViewById(R.id.rowPerformanceItemInfo).performClick(); // P1003, subtitled
        assertEquals("Subtitled: Screenings with on-screen subtitles.", dialogText(latestDialog()));
        // None of the three taps above starts an activity.
        assertNull(shadowOf(page).getNextStartedActivity());

        performance(page, 1, 0).performClick(); // P1002
        assertEquals(PerformanceDetails.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The chosen performance reaches the booking page through the settings' listener, which
        // holds its id.
        assertEquals("P1002", AppSettings.getInstance(page).listener.getPerformanceId());

        // A site that does not take bookings in the app says so instead.
        AppSettings.getInstance(page).showPromos = false;
        performance(page, 1, 0).performClick();
        assertEquals("Site Message:: Online booking is not available for this cinema.", dialogText(latestDialog()));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void externalPerformanceBooksOnTheWebsite() {
        chooseSite("RVR");
        MainPage home = startHome();
        // The live button leads to the event cinema list, where position 1 is its only event.
        home.findViewById(R.id.mainButtonLive).performClick();
        EventDetails page = open(follow(home, EventList.class), 1);

        performance(page, 0, 0).performClick(); // P1040
        assertEquals("External Booking", shadowOf(latestDialog()).getTitle().toString());
        clickText(latestDialog().getWindow().getDecorView(), context().getString(R.string.continueOnline));
        assertEquals("http://127.0.0.1:8642/external", shadowOf(page).getNextStartedActivity().getDataString());
    }
}
