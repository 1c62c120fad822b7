package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.fenvero.patronlegacy.booking.BookingBasket;
import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.EventDetails;
import net.fenvero.patronlegacy.pages.PerformanceDetails;
import net.fenvero.patronlegacy.pages.SeatPlan;

/** Steps of the booking flow shared by the booking tests (helpers only, no tests). */
public abstract class BookingTestBase extends AppTestBase {

    /**
     * Set by openTickets; a test that skips it must set this before fill or bookNow.
     */
    protected AppSettings settings;

    /** The given event's performance chosen on its EventDetails page; waits for the tickets. */
    protected PerformanceDetails openTickets(String site, String event, String performance) {
        chooseSite(site);
        settings = AppSettings.getInstance(startHome());
        // Chosen before EventDetails starts, since that page is started without an intent.
        for (EventInfo e : settings.movies) if (e.getEventId().equals(event)) settings.activeMovie = e;
        EventDetails details = start(EventDetails.class);
        waitUntil(() -> ((ExpandableListView) details.findViewById(R.id.eventPerformancesList)).getExpandableListAdapter() != null);
        return pickPerformance(details, performance);
    }

    protected PerformanceDetails pickPerformance(EventDetails details, String performance) {
        ExpandableListView list = (ExpandableListView) details.findViewById(R.id.eventPerformancesList);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                View row = row(list, g, c);
                if (((BookingBasket) row.getTag()).getPerformanceId().equals(performance)) row.performClick();
            }
        }
        PerformanceDetails page = follow(details, PerformanceDetails.class);
        waitUntil(() -> !shown(page, R.id.performanceLoadingLayout));
        return page;
    }

    protected View row(ExpandableListView list, int group, int child) {
        // A null convertView builds a fresh row each call; it carries the adapter's listeners but
        // is not the one on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps + (n > 0) or - (n < 0) on the ticket at (group, child) |n| times. */
    protected void plus(PerformanceDetails page, int group, int child, int n) {
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.performanceTicketList);
        // The row is rebuilt for every tap, so each click acts on the current count.
        for (int i = 0; i < Math.abs(n); i++) row(list, group, child).findViewById(n > 0 ? R.id.rowTicketPlus : R.id.rowTicketMinus).performClick();
    }

    /** Waits until the page opens the next one (after a server reply) and opens it. */
    protected <T extends Activity> T await(Activity from, Class<T> page) {
        // peek leaves the intent in place for follow to take.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, page);
    }

    /** The tickets page's Book now, up to the details page (through the seat plan where there is one). */
    protected BookingDetails bookNow(PerformanceDetails page) {
        page.findViewById(R.id.performanceSummeryButton).performClick();
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        // Without a seat plan, Book now opens the details page directly.
        if (!settings.listener.hasSeatPlan()) return follow(page, BookingDetails.class);
        SeatPlan plan = follow(page, SeatPlan.class);
        waitUntil(() -> !shown(plan, R.id.seatPlanLoadingLayout));
        tap(plan, "Next");
        return follow(plan, BookingDetails.class);
    }

    /** Fills in the details a card payment needs. */
    protected void fill(BookingDetails page) {
        type(page, R.id.bookingItemNameEdit, "Ann Reader");
        type(page, R.id.bookingItemEmailEdit, "ann@example.com");
        // Redirect sites take the card on the payment page, so only name and email are typed.
        if (settings.useRedirect) return;
        type(page, R.id.bookingItemCardEdit, "4111111111111111");
        type(page, R.id.bookingItemExpiryEdit, "12");
        type(page, R.id.bookingItemExpiryEdit2, "30");
        type(page, R.id.bookingItemCVVEdit, "123");
    }

    /** Sends the stub a request of another client, e.g. "f=release", "hdl=..". */
    protected void request(String... params) {
        ApiRequest other = new ApiRequest(settings.getFiremonkeyUrl(), 10000, settings);
        // Each argument must be key=value; text after a second "=" is dropped, and a missing "="
        // throws.
        for (String kv : params) other.addParam(kv.split("=")[0], kv.split("=")[1]);
        other.execute();
        // The first argument must be "f=function"; substring(2) leaves the function name.
        waitForRequests(params[0].substring(2), 1);
    }

    /** Types into a booking field and leaves it, as the user does. */
    protected void type(Activity page, int id, String value) {
        EditText edit = (EditText) page.findViewById(id);
        edit.setText(value);
        // setText alone does not run the field's check; calling the focus listener does, and it
        // must be set.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    /** Taps the shown button labelled text on a page or dialog, as laid out. */
    protected void tap(Object on, String text) {
        View root = (on instanceof Activity ? ((Activity) on).getWindow() : ((Dialog) on).getWindow()).getDecorView();
        View button = find(root, text);
        while (!button.hasOnClickListeners()) button = (View) button.getParent();
        button.performClick();
        // An always-true condition idles the main looper once.
        waitUntil(() -> true);
    }

    private View find(View view, String text) {
        // Only views on screen match; the first in depth-first order wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void assertDialog(String expected) {
        assertEquals(expected, dialogText(latestDialog()));
    }
}
