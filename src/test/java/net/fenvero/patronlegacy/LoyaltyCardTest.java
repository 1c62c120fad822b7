/*
 * Robolectric tests of the loyalty card page. A number saved through the edit dialog is checked
 * locally for length, then with the server. Only an accepted number is stored in the "Prefs"
 * preferences and shown with its balance, value and barcode. Making a booking sets the card to be
 * checked again on its next opening. The save helper and the BookingsTest helpers are shared with
 * other tests.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.fenvero.patronlegacy.pages.LoyaltyCard;
import net.fenvero.patronlegacy.pages.MainPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoyaltyCardTest extends AppTestBase {

    static void save(LoyaltyCard card, String number) {
        ((View) card.findViewById(R.id.loyaltyButtonText).getParent()).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cardLoyaltyEdit)).setText(number);
        // The dialog's save button is found through its string resource.
        BookingsTest.tap(ShadowDialog.getLatestDialog(), R.string.save);
    }

    private String stored() {
        // Empty string when no card is stored.
        return context().getSharedPreferences("Prefs", 0).getString("settingLoyalty", "");
    }

    @Test
    public void aCardIsCheckedWithTheServerAndShown() throws Exception {
        chooseSite("RVR");
        MainPage home = startHome();
        home.findViewById(R.id.mainButtonLoyalty).performClick();
        LoyaltyCard card = follow(home, LoyaltyCard.class);
        assertEquals("Tap here to add your Riverside Rewards", text(card, R.id.loyaltyButtonText));

        save(card, "12345678");
        waitUntil(() -> shown(card, R.id.loyaltyBalance));
        assertEquals("12345678", server.requests("getLoyaltyInfo").get(0).get("loy"));
        assertEquals("120", text(card, R.id.loyaltyBalanceValue));
        assertEquals("£6.50", text(card, R.id.loyaltyValueValue));
        assertEquals(Utils.formatDate(AppSettings.getInstance(card).loyaltyUpdated, true, AppSettings.getInstance(card)), text(card, R.id.loyaltyUpdatedValue));
        assertEquals("12345678", text(card, R.id.loyaltyNumberText));
        assertEquals(R.drawable.editcard_pri, shadowOf(((ImageView) card.findViewById(R.id.loyaltyButtonGlyph)).getDrawable()).getCreatedFromResId());
        // The barcode image is decoded back into its content, which differs from the card number.
        assertEquals("9L90123456780000", BookingsTest.decode((ImageView) card.findViewById(R.id.loyaltyBarcodeImage)).getText());
        // A code too long for a QR code draws nothing, so the card's barcode stays.
        Utils.drawBarcode("9".repeat(8000), (ImageView) card.findViewById(R.id.loyaltyBarcodeImage), true, 200);
        assertEquals("9L90123456780000", BookingsTest.decode((ImageView) card.findViewById(R.id.loyaltyBarcodeImage)).getText());
        assertEquals("12345678", stored());
    }

    @Test
    public void wrongLengthsAndRefusedCardsAreNotKept() {
        chooseSite("RVR");
        startHome();
        LoyaltyCard card = start(LoyaltyCard.class);
        save(card, "1234567");
        // Seven digits fail the 8 or 10 length rule before any request is made.
        assertEquals("Save Error: Riverside Rewards number is invalid. It must be 8/10 digits long.", dialogText(latestDialog()));
        assertEquals(0, server.requests("getLoyaltyInfo").size());

        BookingsTest.tap(latestDialog(), R.string.ok);
        save(card, "87654321");
        // Waits for a dialog that has a context and shows the server's validation error, which
        // comes only after the reply.
        waitUntil(() -> latestDialog().getContext() != null && dialogText(latestDialog()).startsWith("Validation Error"));
        assertEquals("Validation Error: This card has been cancelled. Please ask at the box office.", dialogText(latestDialog()));
        // A refused number is not stored and the number view stays hidden.
        assertEquals("", stored());
        assertFalse(shown(card, R.id.loyaltyNumberText));
    }

    @Test
    public void aNewBookingRechecksTheCardWhichCanBeEditedAndCleared() {
        context().getSharedPreferences("Prefs", 0).edit().putString("settingLoyalty", "12345678").commit();
        // The booking helper makes a booking for P1002 and returns the settings.
        AppSettings s = BookingsTest.book(this, "P1002");
        assertEquals("12345678", server.requests("schedule").get(0).get("loy"));
        LoyaltyCard card = start(LoyaltyCard.class);
        waitForRequests("getLoyaltyInfo", 1);
        // Opening the card after the booking checks it once and clears bookingAdded, so opening it
        // again below adds no request.
        assertFalse(s.bookingAdded);
        start(LoyaltyCard.class);
        assertEquals(1, server.requests("getLoyaltyInfo").size());

        ((View) card.findViewById(R.id.loyaltyButtonText).getParent()).performClick();
        // Editing a stored card prefills its number in the dialog.
        assertEquals("Edit your Riverside Rewards: ", dialogText(latestDialog()));
        assertEquals("12345678", ((EditText) latestDialog().findViewById(R.id.cardLoyaltyEdit)).getText().toString());
        latestDialog().dismiss();
        // Saving an empty number clears the stored card and hides its balance, number and barcode.
        save(card, "");
        assertEquals("", stored());
        assertEquals("Tap here to add your Riverside Rewards", text(card, R.id.loyaltyButtonText));
        assertFalse(shown(card, R.id.loyaltyBalance));
        assertFalse(shown(card, R.id.loyaltyNumberText));
        assertFalse(shown(card, R.id.loyaltyBarcodeImage));
    }
}
