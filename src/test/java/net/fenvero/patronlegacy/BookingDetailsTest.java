/*
 * Drives the booking details page under Robolectric against the test server, using the flow
 * helpers inherited from BookingTestBase. Each test reaches the page by opening a performance,
 * adding a ticket and following Book now. It then fills, breaks or leaves out fields and taps
 * Next. Results are read from the next page opened, the dialog text, the requests the server
 * recorded and the "Prefs" shared preferences. The RVR site takes card details on this page, while
 * the HLT site hides them and relies on the phone field and a live seat hold.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;

import net.fenvero.patronlegacy.pages.BookingConfirmation;
import net.fenvero.patronlegacy.pages.BookingDetails;
import net.fenvero.patronlegacy.pages.Extras;
import net.fenvero.patronlegacy.pages.PerformanceDetails;

import org.junit.Test;

public class BookingDetailsTest extends BookingTestBase {

    /**
     * Adds one ticket at position (0, 0), so the basket is not empty when Book now is pressed. It
     * returns whichever details page bookNow reaches, passing through the seat plan when the
     * performance has one.
     */
    private BookingDetails details(String site, String event, String performance) {
        PerformanceDetails page = openTickets(site, event, performance);
        plus(page, 0, 0, 1);
        return bookNow(page);
    }

    /**
     * Saves the number through the loyalty dialog, then waits for the loading overlay to hide, so
     * the lookup started by Save has finished before the caller reads the page.
     */
    private void enterCard(BookingDetails page, String number) {
        page.findViewById(R.id.bookingItemLoyaltyButton).performClick();
        ((EditText) latestDialog().findViewById(R.id.cardLoyaltyEdit)).setText(number);
        tap(latestDialog(), "Save");
        waitUntil(() -> !shown(page, R.id.bookingDetailsLoadingLayout));
    }

    @Test
    public void checkedDetailsAreSavedAndOpenTheConfirmation() {
        BookingDetails page = details("RVR", "M001", "P1003");
        // On a card-paying site all nine field holders are visible.
        for (int holder : new int[] {R.id.bookingItemNameHolder, R.id.bookingItemEmailHolder, R.id.bookingItemPhoneHolder,
                R.id.bookingItemLoyaltyHolder, R.id.bookingItemCardHolder, R.id.bookingItemStartHolder,
                R.id.bookingItemExpiryHolder, R.id.bookingItemIssueHolder, R.id.bookingItemCVVHolder}) {
            assertTrue(shown(page, holder));
        }
        assertEquals("Hear about new films first - sign up to our newsletter.", text(page, R.id.marketingText));
        assertEquals("Add your Riverside Rewards", text(page, R.id.bookingItemLoyaltyNumber));
        assertEquals("Accepted cards: Visa, Mastercard, Maestro.", text(page, R.id.bookingItemCardTypes));
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the check holds whatever
        // variation flags the email field also carries.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) page.findViewById(R.id.bookingItemEmailEdit)).getInputType() & InputType.TYPE_MASK_CLASS);
        // Once the lookup returns, the loyalty row shows the saved number in place of the prompt.
        enterCard(page, "12345678");
        assertEquals("12345678", text(page, R.id.bookingItemLoyaltyNumber));

        fill(page);
        // Ticking marketing here is what the saved "marketing" preference is checked against after
        // the confirmation opens.
        page.findViewById(R.id.bookingMarketingTick).performClick();
        tap(page, "Next");
        await(page, BookingConfirmation.class);
        // The status check carries the hold handle of the chosen performance, as kept in the
        // listener the app set while booking.
        assertEquals(settings.listener.getHandle(), server.requests("checkStatus").get(0).get("hdl"));
        SharedPreferences prefs = context().getSharedPreferences("Prefs", 0);
        assertTrue(prefs.getBoolean("marketing", false));

        // The saved details fill the form next time.
        BookingDetails again = start(BookingDetails.class);
        assertEquals("Ann Reader", text(again, R.id.bookingItemNameEdit));
        assertEquals("ann@example.com", text(again, R.id.bookingItemEmailEdit));
        // Name and email come back from storage, but the card number field starts empty.
        assertEquals("", text(again, R.id.bookingItemCardEdit));
    }

    @Test
    public void eachFieldIsValidatedWithItsErrorText() {
        BookingDetails page = details("RVR", "M001", "P1003");
        fill(page);
        // Each row holds the field to type into, the bad value, the view whose click shows that
        // field's problem, and the string resource of the expected message. All other fields keep
        // the valid values that fill entered.
        Object[][] wrong = {
            {R.id.bookingItemNameEdit, "", R.id.bookingItemNameValid, R.string.nameRequired},
            {R.id.bookingItemEmailEdit, "ann@", R.id.bookingItemEmailValid, R.string.emailAddressIncorrect},
            {R.id.bookingItemPhoneEdit, "01632 960123", R.id.bookingItemPhoneValid, R.string.telephoneNumberMust},
            {R.id.bookingItemCardEdit, "4111 1111", R.id.bookingItemCardValid, R.string.cardNumberIncorrect},
            {R.id.bookingItemStartEdit, "13", R.id.bookingItemStartValid, R.string.startDateIsIncorrect},
            {R.id.bookingItemExpiryEdit, "7", R.id.bookingItemExpiryValid, R.string.expiryDateIsIncorrect},
            {R.id.bookingItemIssueEdit, "123", R.id.bookingItemIssueValid, R.string.issueNumberIsRequired},
            {R.id.bookingItemCVVEdit, "12", R.id.bookingItemCVVValid, R.string.cvvCodeMissing},
        };
        for (Object[] field : wrong) {
            // type fires the focus-loss listener, so the field is checked as it is when the user
            // leaves it.
            type(page, (Integer) field[0], (String) field[1]);
            page.findViewById((Integer) field[2]).performClick();
            assertDialog("Incorrect Information: " + page.getString((Integer) field[3]));
        }
        // With every field still wrong, Next reports the missing name, and no status check is sent
        // while a field fails.
        tap(page, "Next");
        assertDialog("Processing Error: " + page.getString(R.string.nameRequired));
        assertEquals(0, server.requests("checkStatus").size());
    }

    @Test
    public void aRedirectSiteAsksNoCardDetailsNeedsATelephoneAndALiveHold() {
        // HLT pays through a redirect, so fill stops after name and email and the phone stays
        // empty.
        BookingDetails page = details("HLT", "M002", "P2002");
        assertFalse(shown(page, R.id.bookingItemCardHolder) || shown(page, R.id.bookingItemExpiryHolder)
                || shown(page, R.id.bookingMarketingHolder));
        fill(page);
        tap(page, "Next");
        // The empty phone fails the digits-only rule when Next is tapped.
        assertDialog("Processing Error: Telephone number must contain digits only.");
        type(page, R.id.bookingItemPhoneEdit, "0449352200");
        // The hold has run out meanwhile: the status check stops the booking.
        request("f=release", "s=HLT", "hdl=" + settings.listener.getHandle());
        tap(page, "Next");
        // Waiting for the request and then for the overlay keeps the dialog check from running
        // before the reply is handled.
        waitForRequests("checkStatus", 1);
        waitUntil(() -> !shown(page, R.id.bookingDetailsLoadingLayout));
        assertDialog("Processing Error: Unable to check your booking details. Please try again.");
    }

    @Test
    public void memberTicketsNeedEveryFieldAndAValidCard() {
        PerformanceDetails tickets = openTickets("RVR", "M003", "P1020");
        // The card is set from the tickets page, and the test waits for settings.loyaltyResultOk
        // so the lookup has succeeded before the ticket at (0, 1) is added.
        tickets.findViewById(R.id.performanceLoyaltyBar).performClick();
        ((EditText) latestDialog().findViewById(R.id.cardLoyaltyEdit)).setText("12345678");
        tap(latestDialog(), "Save");
        waitUntil(() -> settings.loyaltyResultOk);
        plus(tickets, 0, 1, 1);
        BookingDetails page = bookNow(tickets);
        tap(page, "Next");
        // With nothing filled in, the name is still the first failure reported.
        assertDialog("Processing Error: " + page.getString(R.string.nameRequired));
        fill(page);
        // Saving an empty number from the details page leaves no valid card, and this ticket still
        // needs one even with every other field valid.
        enterCard(page, "");
        tap(page, "Next");
        assertDialog("Processing Error: You must have a valid Riverside Rewards to book this ticket.");
    }

    @Test
    public void extrasNeedTheAgeGateAndTermsTicked() {
        PerformanceDetails tickets = openTickets("RVR", "M003", "P1020");
        plus(tickets, 0, 0, 1);
        // At £8.00 this ticket carries no booking fee.
        assertEquals("£8.00 Booking Fee: £0.00", text(tickets, R.id.performanceSummeryPrice) + " " + text(tickets, R.id.performanceSummeryBookingFee));
        BookingDetails details = bookNow(tickets);
        fill(details);
        tap(details, "Next");
        Extras page = await(details, Extras.class);
        // No optional charge is offered for this performance, so its holder stays hidden.
        assertFalse(shown(page, R.id.extrasChargeHolder));
        assertEquals("This film is rated 18. Nobody under 18 will be admitted and ID may be asked for.", text(page, R.id.extrasAgeGateCopy));
        // Next checks the age gate before the terms, so each tick is needed in turn.
        tap(page, "Next");
        assertDialog("Processing Error: Please confirm that you meet the age requirement to continue.");
        page.findViewById(R.id.extrasAgeGateCheck).performClick();
        tap(page, "Next");
        assertDialog("Processing Error: Please accept the terms and conditions to continue.");

        WebView web = (WebView) page.findViewById(R.id.extrasWebView);
        // Labels and expected URLs alternate, so the loop steps by two.
        String[] links = {"Privacy Policy", "http://127.0.0.1:8642/privacy", "Terms and Conditions", "http://127.0.0.1:8642/terms"};
        for (int i = 0; i < links.length; i += 2) {
            tap(page, links[i]);
            assertEquals(links[i + 1], shadowOf(web).getLastLoadedUrl());
        }
        // Tapping the age-gate title loads its page into the same web view and shows the web area.
        page.findViewById(R.id.extrasAgeGateTitle).performClick();
        assertEquals("http://127.0.0.1:8642/age", shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(page, R.id.extrasWebArea));

        page.findViewById(R.id.extrasTermsTick).performClick();
        tap(page, "Next");
        await(page, BookingConfirmation.class);
        // Counts every status check the server received during this test.
        assertEquals(2, server.requests("checkStatus").size());
    }
}
