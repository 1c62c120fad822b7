/*
 * Tests ticket selection on the performance page: the running summary as tickets change, the
 * dialogs raised by ticket rules, the loyalty card check, and the info dialogs. summary() joins
 * the count, total and fee texts with spaces so one string checks all three. Prices are worked out
 * from the totals the page shows, which include the fee.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.PerformanceDetails;

import org.junit.Test;

public class TicketsTest extends BookingTestBase {

    private String summary(PerformanceDetails page) {
        return text(page, R.id.performanceSummeryTicketCount) + " " + text(page, R.id.performanceSummeryPrice) + " "
                + text(page, R.id.performanceSummeryBookingFee);
    }

    @Test
    public void unreservedTicketsAreReservedAndOpenTheDetails() {
        PerformanceDetails page = openTickets("RVR", "M001", "P1003");
        // A "%" that is not an escape is shown as it is.
        assertEquals("Unreserved seating. Students save 10% on Tuesdays.", text(page, R.id.performanceTicketMessage));
        assertEquals("Subtitled", text(page, R.id.performanceSpecialText));
        page.findViewById(R.id.performanceSpecialBar).performClick();
        assertDialog("Subtitled: Screenings with on-screen subtitles.");
        page.findViewById(R.id.performanceSummeryButton).performClick();
        assertDialog("No Tickets Selected: You have not selected any tickets.");

        // A percentage fee: 10% of the tickets, capped at 300.
        plus(page, 0, 0, 1);
        plus(page, 0, 1, 1);
        assertEquals("2 £14.85 Booking Fee: £1.35", summary(page));
        plus(page, 0, 0, 3);
        assertEquals("5 £40.50 Booking Fee: £3.00", summary(page));

        // Leaving for the details reserves all five tickets of type STD for P1003 in one request.
        page.findViewById(R.id.performanceSummeryButton).performClick();
        await(page, BookingDetails.class);
        Map<String, String> reserve = server.requests("reserveSeats").get(0);
        assertEquals("P1003 STD 5", reserve.get("p") + " " + reserve.get("st") + " " + reserve.get("q"));
    }

    @Test
    public void flatFeeIsPerSeatUpToTheCapAndTicketRulesGiveTheirDialogs() {
        PerformanceDetails page = openTickets("RVR", "M001", "P1002");
        // One ticket totals 10.25 with a fee of 0.75, a ticket price of 9.50. Two more of the
        // second type make 22.50 plus a fee capped at 1.50, so that type costs 6.50. Removing one
        // gives 16.00 + 1.50.
        plus(page, 0, 0, 1);
        assertEquals("1 £10.25 Booking Fee: £0.75", summary(page));
        plus(page, 0, 1, 2);
        assertEquals("3 £24.00 Booking Fee: £1.50", summary(page));
        plus(page, 0, 1, -1);
        assertEquals("2 £17.50 Booking Fee: £1.50", summary(page));

        plus(page, 0, 2, 1);
        assertDialog("Validation Error: You must have a valid Riverside Rewards to book this ticket.");
        plus(page, 1, 0, 1);
        assertDialog("Mixed Seating: You cannot mix different seat types in the same booking.");
        // From 2 tickets, adding 7 would reach 9, so the limit dialog shows and the count stops at
        // 8.
        plus(page, 0, 0, 7);
        assertDialog("Ticket Limit: You are only able to book 8  tickets per booking.");
        assertEquals("8", text(page, R.id.performanceSummeryTicketCount));
    }

    @Test
    public void flatFeeWithNoCapIsChargedInFull() {
        // Two tickets at 12.00 each plus 1.00 per seat with no cap give 26.00.
        PerformanceDetails page = openTickets("HLT", "M001", "P2001");
        plus(page, 0, 0, 2);
        assertEquals("2 €26.00 Booking Fee: €2.00", summary(page));
    }

    @Test
    public void aReplyAfterThePageIsLeftShowsNoDialog() {
        // With replies broken and the page finished before the answer, latestDialog must still be
        // the same object as before, so no error dialog opened for a page that is gone.
        PerformanceDetails page = openTickets("RVR", "M001", "P1003");
        plus(page, 0, 0, 1);
        AlertDialog before = latestDialog();
        server.breakReplies(true);
        page.findViewById(R.id.performanceSummeryButton).performClick();
        page.finish();
        awaitReplies();
        assertEquals(1, server.requests("reserveSeats").size());
        assertSame(before, latestDialog());
    }

    /**
     * Opens the card dialog from the loyalty bar, types the number into its edit field and saves.
     */
    private void enterCard(PerformanceDetails page, String number) {
        page.findViewById(R.id.performanceLoyaltyBar).performClick();
        ((EditText) latestDialog().findViewById(R.id.cardLoyaltyEdit)).setText(number);
        tap(latestDialog(), "Save");
    }

    @Test
    public void loyaltyCardIsCheckedWithTheServerAndUnlocksItsTickets() {
        PerformanceDetails page = openTickets("RVR", "M001", "P1002");
        assertEquals("Add your Riverside Rewards", text(page, R.id.performanceLoyaltyText));
        // "123" fails the length rule. 87654321 reaches the server and is refused. 12345678 is
        // accepted, shown as valid and stored under settingLoyalty.
        enterCard(page, "123");
        assertDialog("Save Error: Riverside Rewards number is invalid. It must be 8/10 digits long.");
        enterCard(page, "87654321");
        waitUntil(() -> !shown(page, R.id.performanceLoadingLayout));
        assertDialog("Validation Error: This card has been cancelled. Please ask at the box office.");
        enterCard(page, "12345678");
        waitUntil(() -> !shown(page, R.id.performanceLoadingLayout));
        assertEquals("Riverside Rewards valid", text(page, R.id.performanceLoyaltyText));
        assertEquals("12345678", context().getSharedPreferences("Prefs", 0).getString("settingLoyalty", ""));

        // Members pay no booking fee here, and may add up to loyaltyTicketMax member tickets.
        plus(page, 0, 0, 1);
        plus(page, 0, 2, 2);
        assertEquals("3 £19.50 Booking Fee: £0.00", summary(page));
        plus(page, 0, 2, 1);
        assertDialog("Riverside Rewards: You can only add 2 Riverside Rewards ticket(s) per booking.");
    }

    @Test
    public void ticketInfoThreeDeeAndSpecialInfoDialogs() {
        // P1010 shows the 3D bar but hides the special bar. Ticket Information states the fee and
        // the ticket maximum, and More Terms starts an ACTION_VIEW intent for the terms page.
        PerformanceDetails page = openTickets("RVR", "M002", "P1010");
        page.findViewById(R.id.performanceThreeDeeBar).performClick();
        assertDialog("3D Feature: 3D screenings need 3D glasses. Bring your own or buy a pair at the box office.");
        assertFalse(shown(page, R.id.performanceSpecialBar));
        tap(page, "Ticket Information");
        assertDialog("Ticket Information: Tickets cannot be exchanged or refunded. A booking fee of £0.75 applies to online bookings."
                + "\n\nYou can book a maximum of 8 tickets per booking.");
        tap(latestDialog(), "More Terms");
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8642/terms", web.getAction() + " " + web.getDataString());
    }
}
