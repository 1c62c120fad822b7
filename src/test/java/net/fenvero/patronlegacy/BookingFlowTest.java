/*
 * Runs complete bookings end to end under Robolectric, from the home or tickets page to the
 * bookings list, and checks what reaches the test server. The flows are driven through the helpers
 * of BookingTestBase. The confirmation helper here also types a phone number, so the same steps
 * serve both card sites and redirect sites. Two tests see an order refused before they call
 * setPaymentsAccepted(true). Orders are checked through the recorded postOrder parameters, the
 * server's held and sold seat counts, and the bookings kept in AppSettings and shared preferences.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.pages.BookingConfirmation;
import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.BookingList;
import net.fenvero.patronlegacy.pages.EventDetails;
import net.fenvero.patronlegacy.pages.Extras;
import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.pages.PerformanceDetails;
import net.fenvero.patronlegacy.pages.RedirectPayment;
import net.fenvero.patronlegacy.pages.SeatPlan;

import org.junit.Test;

public class BookingFlowTest extends BookingTestBase {

    @Test
    public void oneBookingGoesFromHomeToTheBookingsList() {
        // Featured events on the home page are tagged with their EventInfo, so the one for M001 is
        // found by its id and clicked.
        chooseSite("RVR");
        MainPage home = startHome();
        LinearLayout featured = (LinearLayout) home.findViewById(R.id.mainNowFeaturedEventsLayout);
        for (int i = 0; i < featured.getChildCount(); i++) {
            if (((EventInfo) featured.getChildAt(i).getTag()).getEventId().equals("M001")) featured.getChildAt(i).performClick();
        }
        EventDetails event = follow(home, EventDetails.class);
        // The list's adapter is set only once the performances have loaded, so picking a
        // performance earlier would find no rows.
        waitUntil(() -> ((ExpandableListView) event.findViewById(R.id.eventPerformancesList)).getExpandableListAdapter() != null);

        PerformanceDetails tickets = pickPerformance(event, "P1002");
        plus(tickets, 0, 0, 2);
        assertEquals("2", text(tickets, R.id.performanceSummeryTicketCount));
        tickets.findViewById(R.id.performanceSummeryButton).performClick();
        SeatPlan plan = await(tickets, SeatPlan.class);
        // The plan first shows seats A5 and A6 for the two tickets; tapping the seat view tagged
        // 12 moves the selection to B5 and B6.
        waitUntil(() -> text(plan, R.id.seatPlanYourSeats).equals("Your Seats: A5, A6"));
        ((FrameLayout) plan.findViewById(R.id.seatPlanSeatPlan)).findViewWithTag(Integer.valueOf(12)).performClick();
        waitUntil(() -> text(plan, R.id.seatPlanYourSeats).equals("Your Seats: B5, B6"));
        tap(plan, "Next");

        BookingDetails details = follow(plan, BookingDetails.class);
        // Only openTickets sets the settings field, and this test does not call it. Because fill
        // reads settings.useRedirect, the field must be set here first.
        settings = AppSettings.getInstance(details);
        fill(details);
        tap(details, "Next");
        Extras extras = await(details, Extras.class);
        // Ticking the charge adds the £0.50 donation that later shows on the confirmation.
        extras.findViewById(R.id.extrasChargeCheck).performClick();
        extras.findViewById(R.id.extrasChargeUrl).performClick();
        assertEquals("http://127.0.0.1:8642/filmtrust", shadowOf((WebView) extras.findViewById(R.id.extrasWebView)).getLastLoadedUrl());
        tap(extras, "Next");
        BookingConfirmation confirmation = await(extras, BookingConfirmation.class);
        assertEquals("Your Seats: B5, B6 Donation £0.50 Total Cost: £21.00", text(confirmation, R.id.confirmationSummerySeats) + " "
                + text(confirmation, R.id.confirmationSummeryChargeFee) + " " + text(confirmation, R.id.confirmationSummeryTotal));
        // Payments are accepted before the first Place Order tap, so this order goes through first
        // time.
        server.setPaymentsAccepted(true);
        confirmation.findViewById(R.id.confirmationNextButton).performClick();
        BookingList list = await(confirmation, BookingList.class);

        Map<String, String> order = server.requests("postOrder").get(0);
        // Amounts go to the server in pence: 2100 is the £21.00 total, 50 is the £0.50 donation,
        // and the fee is 150.
        assertEquals("2100 150 50 T1,STD,2", order.get("pay") + " " + order.get("fee") + " " + order.get("charges") + " " + order.get("tix"));
        assertEquals(1, settings.bookings.size());
        // Two sold seats match the two tickets that were added.
        assertEquals(2, server.soldSeats("P1002"));
        assertTrue(dialogText(latestDialog()).startsWith("Booking Complete"));
    }

    /**
     * Builds a confirmation for one ticket. The phone is typed after fill because fill leaves it
     * empty on redirect sites, which reject an empty phone; card sites accept it as well.
     */
    private BookingConfirmation confirmation(String site, String event, String performance) {
        PerformanceDetails tickets = openTickets(site, event, performance);
        plus(tickets, 0, 0, 1);
        BookingDetails details = bookNow(tickets);
        fill(details);
        type(details, R.id.bookingItemPhoneEdit, "0449352200");
        tap(details, "Next");
        return await(details, BookingConfirmation.class);
    }

    @Test
    public void placeOrderIsDeclinedUntilPaidThenBookingsAreKeptByShowTime() {
        BookingConfirmation page = confirmation("RVR", "M004", "P1030");
        // Expected texts and view ids are laid out in matching rows and walked together below.
        String[][] shown = {
            {"1 ticket (1 seat)", "Ticket Cost: £8.00", "Booking Fee: £0.80", "Total Cost: £8.80", "Place Order"},
            {"Ann Reader", "ann@example.com", "0449352200", "411111******1111", "12/30", "N/A", "N/A", "123"}};
        int[][] ids = {
            {R.id.confirmationSummeryTickets, R.id.confirmationSummeryCost, R.id.confirmationSummeryBookingFee,
                R.id.confirmationSummeryTotal, R.id.confirmationNextButton},
            {R.id.confirmationNameValue, R.id.confirmationEmailValue, R.id.confirmationPhoneValue, R.id.confirmationCardValue,
                R.id.confirmationExpiryValue, R.id.confirmationStartValue, R.id.confirmationIssueValue, R.id.confirmationCVVValue}};
        for (int r = 0; r < ids.length; r++) for (int i = 0; i < ids[r].length; i++) assertEquals(shown[r][i], text(page, ids[r][i]));
        // This booking has no donation, so the charge fee line is hidden.
        assertFalse(shown(page, R.id.confirmationSummeryChargeFee));

        page.findViewById(R.id.confirmationNextButton).performClick();
        waitForRequests("postOrder", 1);
        // Waiting for the overlay after the order is sent keeps the dialog check from running
        // before the reply is handled.
        waitUntil(() -> !shown(page, R.id.confirmationLoadingLayout));
        assertDialog("Processing Failed: We were unable to process your order. Please try again.");
        Map<String, String> order = server.requests("postOrder").get(0);
        // 880 pence is the £8.80 total and 80 the £0.80 fee. ct reads VISA for the card that fill
        // typed, and ex joins the typed month 12 and year 30.
        assertEquals("880 80 VISA 1230", order.get("pay") + " " + order.get("fee") + " " + order.get("ct") + " " + order.get("ex"));
        // A declined order stores no booking.
        assertEquals(0, settings.bookings.size());

        String handle = settings.listener.getHandle();
        // Cancelling and confirming releases the hold, after which the server holds no seats under
        // the old handle.
        tap(page, "Cancel");
        tap(latestDialog(), "Yes");
        waitForRequests("release", 1);
        assertEquals(0, server.heldSeats(handle));

        server.setPaymentsAccepted(true);
        // P1003 is booked first and P1030 second, each on a fresh confirmation with payments now
        // accepted.
        for (String show : new String[] {"P1003", "P1030"}) {
            BookingConfirmation next = confirmation("RVR", show.equals("P1003") ? "M001" : "M004", show);
            next.findViewById(R.id.confirmationNextButton).performClick();
            await(next, BookingList.class);
        }
        assertEquals(2, settings.bookings.size());
        // Stored sorted by show time: the 10:30 show booked last comes before the 19:30 one.
        String stored = context().getSharedPreferences("Prefs", 0).getString("bookings", "");
        // indexOf > 0 requires the 10:30 time to be present, and the 19:30 time must appear after
        // it in the stored string.
        assertTrue(stored.indexOf("103000\"") > 0 && stored.indexOf("193000\"") > stored.indexOf("103000\""));
    }

    /** Asks the billing stand-in as the web view would, without following its 302. */
    private String billing(String url) throws Exception {
        HttpURLConnection billing = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, the 302 itself is returned, so its Location can be handed to the
        // page's WebViewClient by hand.
        billing.setInstanceFollowRedirects(false);
        assertEquals(302, billing.getResponseCode());
        return billing.getHeaderField("Location");
    }

    @Test
    public void securePaymentPostsTheOrderWhenTheRedirectPageReturnsPaid() throws Exception {
        BookingConfirmation confirmation = confirmation("HLT", "M001", "P2001");
        assertEquals("Secure Payment", text(confirmation, R.id.confirmationNextButton));
        confirmation.findViewById(R.id.confirmationNextButton).performClick();
        RedirectPayment page = follow(confirmation, RedirectPayment.class);
        WebView web = (WebView) page.findViewById(R.id.redirectWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // tot and fee are in pence, £13.00 and £1.00, and the name and email are percent-encoded.
        assertEquals("http://127.0.0.1:8642/redirect/?s=HLT&hdl=" + settings.listener.getHandle()
                + "&tot=1300&fee=100&name=Ann%20Reader&email=ann%40example.com&telephone=0449352200", url);

        // A true result means the app's client handles the URL instead of letting the web view
        // load it; with payments still declined, the order fails.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, billing(url)));
        assertDialog("Processing Failed: We were unable to process your order. Please try again.");
        server.setPaymentsAccepted(true);
        // The second billing call, made with payments accepted, gives a Location that leads the
        // client to post the order and open the bookings list.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, billing(url));
        await(page, BookingList.class);
        assertTrue(server.requests("postOrder").get(0).get("authcode").startsWith("AC"));
        assertEquals(1, settings.bookings.size());
        assertEquals(1, server.soldSeats("P2001"));
        assertTrue(dialogText(latestDialog()).startsWith("Booking Complete"));
    }
}
