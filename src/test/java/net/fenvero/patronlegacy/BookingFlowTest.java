package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.pages.BookingConfirmation;
import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.BookingList;
import net.fenvero.patronlegacy.pages.EventDetails;
import net.fenvero.patronlegacy.pages.Extras;
import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.pages.PerformanceDetails;
import net.fenvero.patronlegacy.pages.SeatPlan;

import org.junit.Test;

public class BookingFlowTest extends BookingTestBase {

    @Test
    public void oneBookingGoesFromHomeToTheBookingsList() {
        chooseSite("RVR");
        MainPage home = startHome();
        LinearLayout featured = (LinearLayout) home.findViewById(R.id.mainNowFeaturedEventsLayout);
        for (int i = 0; i < featured.getChildCount(); i++) {
            if (((EventInfo) featured.getChildAt(i).getTag()).getEventId().equals("M001")) featured.getChildAt(i).performClick();
        }
        EventDetails event = follow(home, EventDetails.class);
        waitUntil(() -> ((ExpandableListView) event.findViewById(R.id.eventPerformancesList)).getExpandableListAdapter() != null);

        PerformanceDetails tickets = pickPerformance(event, "P1002");
        plus(tickets, 0, 0, 2);
        assertEquals("2", text(tickets, R.id.performanceSummeryTicketCount));
        tickets.findViewById(R.id.performanceSummeryButton).performClick();
        SeatPlan plan = await(tickets, SeatPlan.class);
        waitUntil(() -> text(plan, R.id.seatPlanYourSeats).equals("Your Seats: A5, A6"));
        ((FrameLayout) plan.findViewById(R.id.seatPlanSeatPlan)).findViewWithTag(Integer.valueOf(12)).performClick();
        waitUntil(() -> text(plan, R.id.seatPlanYourSeats).equals("Your Seats: B5, B6"));
        tap(plan, "Next");

        BookingDetails details = follow(plan, BookingDetails.class);
        type(details, R.id.bookingItemNameEdit, "Ann Reader");
        type(details, R.id.bookingItemEmailEdit, "ann@example.com");
        type(details, R.id.bookingItemCardEdit, "4111111111111111");
        type(details, R.id.bookingItemExpiryEdit, "12");
        type(details, R.id.bookingItemExpiryEdit2, "30");
        type(details, R.id.bookingItemCVVEdit, "123");
        tap(details, "Next");
        Extras extras = await(details, Extras.class);
        extras.findViewById(R.id.extrasChargeCheck).performClick();
        tap(extras, "Next");
        BookingConfirmation confirmation = await(extras, BookingConfirmation.class);
        server.setPaymentsAccepted(true);
        confirmation.findViewById(R.id.confirmationNextButton).performClick();
        BookingList list = await(confirmation, BookingList.class);

        assertEquals(1, AppSettings.getInstance(list).bookings.size());
        assertEquals(2, server.soldSeats("P1002"));
        assertTrue(dialogText(latestDialog()).startsWith("Booking Complete"));
    }
}
