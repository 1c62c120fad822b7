/*
 * Exercises the settings page. It covers contact fields saved into the "Prefs" preferences, the
 * activities its buttons start, the analytics opt-out toggle, validation glyphs and dialogs, the
 * loyalty card row, and the clear actions with their confirm dialogs. Helpers tap a button by its
 * string resource anywhere in the window, type into a field with a focus-then-clear cycle, and
 * read the drawable resource a status glyph was created from through Robolectric's shadow.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.fenvero.patronlegacy.pages.CinemasList;
import net.fenvero.patronlegacy.pages.LoyaltyCard;
import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.pages.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

    /**
     * Resolves the string resource first, so the tap finds the view showing that text in the decor
     * view.
     */
    private void tap(Activity page, int text) {
        BookingsTest.tap(page.getWindow().getDecorView(), page.getString(text));
    }

    /**
     * Focusing, setting the text and clearing focus mimics a user leaving the field, and the
     * assertions read the preferences right after. A later case covers text kept with no focus
     * change.
     */
    private void type(Settings page, int field, String value) {
        EditText edit = (EditText) page.findViewById(field);
        edit.requestFocus();
        edit.setText(value);
        edit.clearFocus();
    }

    /**
     * getCreatedFromResId gives the resource the drawable was loaded from, so glyphs are compared
     * with R.drawable constants rather than pixels.
     */
    private int glyph(Settings page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsSaveDetailsAndOfferTheirActions() {
        chooseSite("RVR");
        MainPage home = startHome();
        tap(home, R.string.settings);
        Settings page = follow(home, Settings.class);
        // Mode 0 is MODE_PRIVATE, the same "Prefs" file the page writes.
        SharedPreferences prefs = context().getSharedPreferences("Prefs", 0);

        type(page, R.id.settingsNameEdit, "Ann Lee");
        type(page, R.id.settingsEmailEdit, "ann@example.com");
        type(page, R.id.settingsPhoneEdit, "01632960123");
        assertEquals("Ann Lee", prefs.getString("settingName", ""));
        assertEquals("ann@example.com", prefs.getString("settingEmail", ""));
        assertEquals("01632960123", prefs.getString("settingTelephone", ""));
        assertEquals("Riverside Cinema", text(page, R.id.settingCinemaName));
        assertEquals("Add your Riverside Rewards", text(page, R.id.settingsLoyaltyNumber));
        assertEquals("Version 1.0", text(page, R.id.versionNumber));

        // getNextStartedActivity removes the intent it returns, so each check consumes exactly the
        // intent its tap started.
        tap(page, R.string.changeCinema);
        assertEquals(CinemasList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        tap(page, R.string.privacy);
        assertEquals("http://127.0.0.1:8642/privacy", shadowOf(page).getNextStartedActivity().getDataString());
        tap(page, R.string.poweredBy);
        assertEquals("http://www.vendor-site.example", shadowOf(page).getNextStartedActivity().getDataString());

        // Opting out turns off Firebase collection and stores false under analyticsEnabled, and
        // the button then offers opt-in. Each getBoolean default is the opposite of the expected
        // value, so a missing key fails the assertion.
        tap(page, R.string.optOut);
        assertFalse(FirebaseAnalytics.getInstance(page).isCollectionEnabled());
        assertFalse(prefs.getBoolean("analyticsEnabled", true));
        assertEquals("Opt In to Analytics", text(page, R.id.settingOptOutButton));
        tap(page, R.string.optIn);
        assertTrue(FirebaseAnalytics.getInstance(page).isCollectionEnabled());
        assertTrue(prefs.getBoolean("analyticsEnabled", false));

        // The "x" default shows the name was stored as an empty string, not removed. Marketing is
        // stored false, and the email field is emptied on screen.
        tap(page, R.string.clearContact);
        assertEquals("Clear your contact details?: Tap below to clear this data. This cannot be undone.", dialogText(latestDialog()));
        BookingsTest.tap(latestDialog(), R.string.yes);
        assertEquals("", prefs.getString("settingName", "x"));
        assertFalse(prefs.getBoolean("marketing", true));
        assertEquals("", text(page, R.id.settingsEmailEdit));

        // A name typed and left with the field still focused is kept too.
        ActivityController<Settings> again = Robolectric.buildActivity(Settings.class).setup();
        ((EditText) again.get().findViewById(R.id.settingsNameEdit)).setText("Ann Reader");
        again.pause();
        assertEquals("Ann Reader", prefs.getString("settingName", ""));
    }

    @Test
    public void invalidDetailsAreMarkedNotSavedAndClearsNeedConfirming() {
        // commit() writes synchronously, so the page opens with this card number already stored;
        // the server later refuses it.
        context().getSharedPreferences("Prefs", 0).edit().putString("settingLoyalty", "87654321").commit();
        chooseSite("RVR");
        startHome();
        Settings page = start(Settings.class);
        SharedPreferences prefs = context().getSharedPreferences("Prefs", 0);

        // Neither invalid value is saved, so both keys stay empty. The email glyph switches to
        // info_sold, and each glyph tap opens that field's own error dialog.
        type(page, R.id.settingsEmailEdit, "ann@example");
        type(page, R.id.settingsPhoneEdit, "01632 960123");
        assertEquals("", prefs.getString("settingEmail", ""));
        assertEquals("", prefs.getString("settingTelephone", ""));
        assertEquals(R.drawable.info_sold, glyph(page, R.id.settingsEmailGlyph));
        page.findViewById(R.id.settingsEmailGlyph).performClick();
        assertEquals("Email Address: Please enter a valid email address.", dialogText(latestDialog()));
        page.findViewById(R.id.settingsPhoneGlyph).performClick();
        assertEquals("Telephone: Telephone number must contain digits only.", dialogText(latestDialog()));

        // A refused card asks to be edited; a good one shows its number.
        assertEquals("Edit your Riverside Rewards", text(page, R.id.settingsLoyaltyNumber));
        page.findViewById(R.id.settingsLoyaltyGlyph).performClick();
        assertEquals("Riverside Rewards: This card has been cancelled. Please ask at the box office.", dialogText(latestDialog()));
        // The holder opens the loyalty card page. Saving a good number calls getLoyaltyInfo, and
        // once the balance shows, a newly started settings page shows the number with the tick
        // glyph.
        page.findViewById(R.id.settingsLoyaltyHolder).performClick();
        LoyaltyCard card = follow(page, LoyaltyCard.class);
        LoyaltyCardTest.save(card, "12345678");
        waitForRequests("getLoyaltyInfo", 1);
        waitUntil(() -> shown(card, R.id.loyaltyBalance));
        page = start(Settings.class);
        assertEquals("12345678", text(page, R.id.settingsLoyaltyNumber));
        assertEquals(R.drawable.tick_pri, glyph(page, R.id.settingsLoyaltyGlyph));

        // No leaves currentSite intact. Yes clears it, writes 0 to cacheDate (the default of 1
        // proves the write) and blanks the cinema name.
        tap(page, R.string.clearCinema);
        BookingsTest.tap(latestDialog(), R.string.no);
        assertEquals("RVR", prefs.getString("currentSite", ""));
        tap(page, R.string.clearCinema);
        BookingsTest.tap(latestDialog(), R.string.yes);
        assertEquals("", prefs.getString("currentSite", "RVR"));
        assertEquals(0, prefs.getLong("cacheDate", 1));
        assertEquals("", text(page, R.id.settingCinemaName));
        tap(page, R.string.clearBookings);
        assertEquals("Clear saved bookings?", shadowOf(latestDialog()).getTitle());
        BookingsTest.tap(latestDialog(), R.string.yes);
        // Clearing bookings stores an empty JSON array instead of removing the key. Clearing
        // contact details also resets the loyalty row to its add prompt.
        assertEquals("[]", prefs.getString("bookings", ""));
        tap(page, R.string.clearContact);
        BookingsTest.tap(latestDialog(), R.string.yes);
        assertEquals("Add your Riverside Rewards", text(page, R.id.settingsLoyaltyNumber));
    }
}
