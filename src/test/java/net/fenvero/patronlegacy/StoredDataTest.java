/*
 * Checks that AppSettings rebuilds its state from the "Prefs" preferences after the singleton is
 * dropped, and that keys in an older storage layout are migrated into the current ones. restart()
 * clears the static instance field, so the next getInstance builds a new object from storage, as a
 * new process would. old() builds a booking JSON in the older shape for the migration test.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;

import net.fenvero.patronlegacy.booking.Booking;

import org.json.JSONObject;
import org.junit.Test;

public class StoredDataTest extends AppTestBase {

    private AppSettings restart() throws Exception {
        // Passing null as the target sets the static field. getInstance then finds no instance and
        // builds one.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppSettings.getInstance(context());
    }

    /**
     * Only the audit, title and show time vary. The last line of BookingInfo holds the seats,
     * which the migration test expects to become the booking's seats.
     */
    private static String old(String audit, String title, String show) throws Exception {
        return new JSONObject().put("Audit", audit).put("Title", title).put("SiteName", "Riverside Cinema").put("ShowDateTime", show)
                .put("RunningTime", 90).put("BookingInfo", title + "\nRiverside Cinema\nMon 01 Jan 2024 @ 19:00\nScreen 2\n\nYour Seats: C5").toString();
    }

    @Test
    public void settingsLoyaltyAndBookingsSurviveARestart() throws Exception {
        context().getSharedPreferences("Prefs", 0).edit().putString("settingLoyalty", "12345678").commit();
        // BookingsTest.book completes a booking of P1030 on the test server. Analytics is switched
        // off before the restart so that choice is checked after reloading too.
        AppSettings before = BookingsTest.book(this, "P1030");
        before.setAnalyticsEnabled(false, context());
        Booking made = before.bookings.get(0);

        // Every value read from the new instance must match what the first one held. That includes
        // analytics staying off, which must also be applied to Firebase again.
        AppSettings after = restart();
        assertEquals("RVR", after.getSiteCode());
        assertEquals("Riverside Rewards", after.loyaltyName);
        assertEquals(8, after.loyaltyLength);
        assertEquals("12345678", after.loyaltySetting);
        assertEquals(120, after.loyaltyBalance);
        assertEquals(650, after.loyaltyValue);
        assertEquals(true, after.preferQR);
        assertFalse(after.isAnalyticsEnabled());
        assertFalse(FirebaseAnalytics.getInstance(context()).isCollectionEnabled());
        Booking back = after.bookings.get(0);
        assertEquals(made.getTitle(), back.getTitle());
        assertEquals("Little Paws", back.getTitle());
        // Only the first line of displayName has to match between the two bookings.
        assertEquals(made.displayName().split("\n")[0], back.displayName().split("\n")[0]);
        assertEquals(made.getHallName(), back.getHallName());
        assertEquals(made.getShowDateTime(), back.getShowDateTime());
        assertEquals("Unallocated Seating", back.getSeats());
        assertEquals("100001", back.getAudit());
        assertEquals("K7QX1", back.getAltRef());
    }

    @Test
    public void oldBookingsAndPreferencesAreMigratedOnce() throws Exception {
        SharedPreferences prefs = context().getSharedPreferences("Prefs", 0);
        // Seeds two bookings under the legacy "savedbookings" key and one, with an AltRef, under
        // the current "bookings" key. It also sets lowercase legacy keys for contact, loyalty,
        // site and flags.
        prefs.edit().putString("savedbookings", "[" + old("300003", "Old March", "20240301190000") + "," + old("100001", "Old January", "20240101190000") + "]")
                .putString("bookings", "[" + new JSONObject(old("200002", "Newer February", "20240201190000")).put("AltRef", "K7QX2") + "]")
                .putString("settingname", "Ann Lee").putString("settingemail", "ann@example.com").putString("settingloyalty", "12345678")
                .putString("chosencinemacode", "RVR").putString("chosencinemaname", "Riverside Cinema")
                .putBoolean("googleOptOut", true).putBoolean("useloyalty", true).putBoolean("usebarcodes", true).commit();

        AppSettings s = AppSettings.getInstance(context());
        // The three bookings merge into one list ordered by show time, not by key or seeded order.
        // The migrated legacy booking keeps its audit and takes its seats from the last line of
        // BookingInfo.
        assertEquals(3, s.bookings.size());
        assertEquals("Old January", s.bookings.get(0).getTitle());
        assertEquals("Newer February", s.bookings.get(1).getTitle());
        assertEquals("K7QX2", s.bookings.get(1).getAltRef());
        assertEquals("Old March", s.bookings.get(2).getTitle());
        assertEquals("300003", s.bookings.get(2).getAudit());
        assertEquals("Your Seats: C5", s.bookings.get(2).getSeats());
        // Legacy lowercase keys now read back under their camel-case names. googleOptOut true
        // becomes analytics disabled, including Firebase collection.
        assertEquals("Ann Lee", prefs.getString("settingName", ""));
        assertEquals("ann@example.com", prefs.getString("settingEmail", ""));
        assertEquals("12345678", s.loyaltySetting);
        assertEquals("RVR", s.getSiteCode());
        assertEquals("Riverside Cinema", s.getSiteName());
        assertEquals(true, s.loyalty && s.useBarcodes);
        assertFalse(s.isAnalyticsEnabled());
        assertFalse(FirebaseAnalytics.getInstance(context()).isCollectionEnabled());

        // Two more restarts still give three bookings and analytics off, so migration does not add
        // the legacy entries a second time.
        assertEquals(3, restart().bookings.size());
        assertFalse(restart().isAnalyticsEnabled());
    }
}
