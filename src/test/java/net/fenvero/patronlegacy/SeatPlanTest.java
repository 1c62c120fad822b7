/*
 * Drives the seat plan page against the test server. Each test opens a performance's ticket page,
 * adds tickets, presses the summary button and waits for the plan to load. It then taps seats,
 * zoom, help and cancel, and checks the seat text, dialogs, layout widths and the seats the server
 * holds. The private helpers build on the base class's page, wait and server utilities.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.PerformanceDetails;
import net.fenvero.patronlegacy.pages.SeatPlan;

import org.junit.Test;

public class SeatPlanTest extends BookingTestBase {

    /**
     * Adds the tickets with plus(page, 0, 0, tickets), then moves on to the plan. Waiting until
     * the loading layout hides matters: the assertions that follow read the allocated seats, and
     * reading them earlier would race the server's reply.
     */
    private SeatPlan seatPlan(String site, String performance, int tickets) {
        PerformanceDetails page = openTickets(site, "M001", performance);
        plus(page, 0, 0, tickets);
        page.findViewById(R.id.performanceSummeryButton).performClick();
        SeatPlan plan = await(page, SeatPlan.class);
        waitUntil(() -> !shown(plan, R.id.seatPlanLoadingLayout));
        return plan;
    }

    /**
     * findViewWithTag matches with equals, so the autoboxed Integer index finds the seat whose tag
     * is that Integer.
     */
    private View seat(SeatPlan plan, int index) {
        return plan.findViewById(R.id.seatPlanSeatPlan).findViewWithTag(index);
    }

    /**
     * A swap either succeeds, and loading hides, or is refused with a dialog, so the wait accepts
     * both outcomes. && binds tighter than ||, so the null check guards isShowing().
     */
    private String tapSeat(SeatPlan plan, int index) {
        seat(plan, index).performClick();
        waitUntil(() -> !shown(plan, R.id.seatPlanLoadingLayout) || latestDialog() != null && latestDialog().isShowing());
        return text(plan, R.id.seatPlanYourSeats);
    }

    @Test
    public void tappedSeatsAreSwappedWithoutLeavingASingleSeat() {
        // With two tickets on P1002 the server starts the group on A5 and A6. Seat 4 carries the
        // check mark of a chosen seat, and seat 2 cannot be clicked.
        SeatPlan plan = seatPlan("RVR", "P1002", 2);
        assertEquals("Your Seats: A5, A6", text(plan, R.id.seatPlanYourSeats));
        assertEquals("\u2714", ((TextView) seat(plan, 4)).getText().toString());
        assertFalse(seat(plan, 2).isClickable());

        // B4 would strand B3 next to the taken B2, so the pair moves left; B6 would strand B8.
        assertEquals("Your Seats: B3, B4", tapSeat(plan, 11));
        // The first swapSeats request sends the chosen positions joined by a slash.
        assertEquals("10/11", server.requests("swapSeats").get(0).get("seats"));
        assertEquals("Your Seats: B7, B8", tapSeat(plan, 13));

        // Someone else takes A5 and A6 meanwhile: the server's refusal is shown.
        request("f=reserveSeats", "s=RVR", "p=P1002", "st=STD", "q=2");
        waitForRequests("reserveSeats", 2);
        tapSeat(plan, 4);
        assertDialog("Not Available: Seat A5 is no longer available");
        tap(latestDialog(), "OK");
        // After the refusal the earlier selection is still the one shown.
        assertEquals("Your Seats: B7, B8", text(plan, R.id.seatPlanYourSeats));
    }

    @Test
    public void aGroupMayNotSplitASofa() {
        // Tapping seat 13 would split a linked sofa pair, so it is clicked directly and answered
        // by a dialog. Seat 14 gives a valid pair, and Next leads on to the booking details page.
        SeatPlan plan = seatPlan("HLT", "P2001", 2);
        assertEquals("Your Seats: A2, A3", text(plan, R.id.seatPlanYourSeats));
        seat(plan, 13).performClick();
        assertDialog("Not Available: You cannot split seats across linked seats. Please select different seats.");
        assertEquals("Your Seats: C3, C4", tapSeat(plan, 14));
        tap(plan, "Next");
        follow(plan, BookingDetails.class);
    }

    @Test
    public void zoomHelpAndCancel() {
        // The plan's width is ten times a seat size. Four zoom-ins take 300 to 700, which is 10
        // per step, and then the zoom-in button hides. Five zoom-outs take 700 to 200, and
        // zoom-out hides at that floor.
        SeatPlan plan = seatPlan("RVR", "P1002", 2);
        View drawn = plan.findViewById(R.id.seatPlanSeatPlan);
        assertEquals(10 * 30, drawn.getLayoutParams().width);
        for (int i = 0; i < 4; i++) plan.findViewById(R.id.seatPlanZoomInButton).performClick();
        assertEquals(10 * 70, drawn.getLayoutParams().width);
        assertFalse(shown(plan, R.id.seatPlanZoomInButton));
        for (int i = 0; i < 5; i++) plan.findViewById(R.id.seatPlanZoomOutButton).performClick();
        assertEquals(10 * 20, drawn.getLayoutParams().width);
        assertFalse(shown(plan, R.id.seatPlanZoomOutButton));
        assertEquals("Your Seats: A5, A6", text(plan, R.id.seatPlanYourSeats));

        tap(plan, "Help");
        assertTrue(shown(plan, R.id.seatPlanHelpLayout) && shown(plan, R.id.seatPlanSofaSeat)
                && shown(plan, R.id.seatPlanRestrictedSeat) && shown(plan, R.id.seatPlanWheelchairSeat));

        // The listener's handle keys the hold on the server. Two seats are held before cancelling;
        // after confirming and the release request there are none, and the page is finishing.
        String handle = settings.listener.getHandle();
        assertEquals(2, server.heldSeats(handle));
        tap(plan, "Cancel");
        tap(latestDialog(), "Yes");
        waitForRequests("release", 1);
        assertEquals(0, server.heldSeats(handle));
        assertTrue(plan.isFinishing());
    }
}
