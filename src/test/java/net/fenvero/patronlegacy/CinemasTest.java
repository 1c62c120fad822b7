/*
 * Robolectric tests of the cinema list page. The first test starts with no site chosen, picks one
 * from the list and checks that home reloads its schedule for that site. The second checks that a
 * chosen site's dialog opens maps, contacts and its website through intents. The third checks that
 * a single-site circuit shows one cinema's details in place of the list. Each test drives the
 * screens by clicking views, then checks the started intents, the dialogs, the AppSettings
 * singleton and the requests the stub server recorded.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.fenvero.patronlegacy.pages.CinemasList;
import net.fenvero.patronlegacy.pages.MainPage;

import org.junit.Test;

public class CinemasTest extends AppTestBase {

    /** The view under root showing the given text (for dialog buttons that have no id). */
    private static View withText(View root, String text) {
        // Depth-first search: a TextView whose text equals the given text exactly, case included,
        // is returned as the match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        // The ViewGroup test sits in the loop condition, so leaf views skip the loop; children are
        // searched in order and the first match wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        // Null when nothing in the subtree shows the text; callers call performClick on the result
        // directly, so a label that is not found fails the test with a NullPointerException.
        return null;
    }

    private AlertDialog tapCinema(CinemasList page, int row) {
        // Row positions count the header, so row 1 is the first site and row 2 the second; the
        // first test asserts three rows in all.
        shadowOf((ListView) page.findViewById(R.id.cinemasList)).performItemClick(row);
        // The page answers the tap with a dialog, read back as the one shown most recently.
        return latestDialog();
    }

    @Test
    public void choosingACinemaReloadsHomeForIt() {
        MainPage home = startHome();
        // A first start has no site: the no-cinemas dialog leads to the list of the circuit's sites.
        withText(latestDialog().getWindow().getDecorView(), context().getString(R.string.chooseCinema)).performClick();
        CinemasList cinemas = follow(home, CinemasList.class);
        ListView list = (ListView) cinemas.findViewById(R.id.cinemasList);
        assertEquals(3, list.getCount()); // the header and both sites
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Hilltop Picture House", ((TextView) row.findViewById(R.id.rowCinemaName)).getText().toString());

        AlertDialog dialog = tapCinema(cinemas, 2);
        assertEquals("Hilltop Picture House", shadowOf(dialog).getTitle().toString());
        withText(dialog.getWindow().getDecorView(), context().getString(R.string.chooseThisCinema)).performClick();
        MainPage reloaded = follow(cinemas, MainPage.class);
        // The cache date is 0 until the reload stores data, so waiting for a nonzero value makes
        // sure the background load has finished before its requests are checked.
        waitUntil(() -> AppSettings.getInstance(reloaded).getCacheDate().getTime() != 0);

        // The first schedule request carries the chosen site's code in its s parameter.
        assertEquals("HLT", server.requests("schedule").get(0).get("s"));
        assertEquals("Hilltop", text(reloaded, R.id.mainNavBarText));
        assertEquals(1, AppSettings.getInstance(reloaded).comingSoon.size()); // only The Frozen Coast comes to HLT
        // The list now ticks the chosen site.
        list = (ListView) start(CinemasList.class).findViewById(R.id.cinemasList);
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.rowCinemaTick).getVisibility());
    }

    @Test
    public void chosenCinemaOffersMapContactAndWebsite() {
        chooseSite("RVR");
        startHome();
        CinemasList page = start(CinemasList.class);

        // Robolectric has a GPS provider but no last location: the settings alert shows instead of a map.
        tapCinema(page, 1).findViewById(R.id.chooseCinemaMapButton).performClick();
        AlertDialog alert = latestDialog();
        assertEquals("Location", shadowOf(alert).getTitle().toString());
        Intent next = shadowOf(page).getNextStartedActivity();
        // Nothing may have started at all, so a null intent is read as a null action; the
        // assertion passes both for no intent and for one that is not a view.
        assertNotEquals(Intent.ACTION_VIEW, next == null ? null : next.getAction());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // With a known position the map gives directions from there to the cinema.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tapCinema(page, 1).findViewById(R.id.chooseCinemaMapButton).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // f=d asks for directions; saddr is the last known location set above and daddr the
        // cinema's coordinates, with its percent-encoded name in brackets.
        assertEquals("https://maps.google.com/maps?f=d&saddr=51.5,-0.1&daddr=51.5072,-0.1276(Riverside%20Cinema)",
                map.getData().toString());

        // Telephone adds the cinema as a contact, its number without spaces or brackets.
        tapCinema(page, 1).findViewById(R.id.chooseCinemaPhoneButton).performClick();
        Intent contact = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
        assertEquals("Riverside Cinema", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The number is shown as "Tel: 01632 960123" in the single-site test; the contact gets it
        // with the space removed.
        assertEquals("01632960123", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        AlertDialog dialog = tapCinema(page, 1);
        dialog.findViewById(R.id.chooseCinemaWebButton).performClick();
        assertEquals("http://www.riverside-cinema.example", shadowOf(page).getNextStartedActivity().getDataString());
        // Tapping the web button closes the dialog as well as starting the browser intent.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleSiteShowsItsOwnCinema() throws Exception {
        chooseSite("RVR");
        MainPage home = startHome();
        // singleSite is private, so it is set on the loaded singleton by reflection; the
        // CinemasList started next then sees a single-site circuit without different server data.
        Field singleSite = AppSettings.class.getDeclaredField("singleSite");
        singleSite.setAccessible(true);
        singleSite.set(AppSettings.getInstance(home), true);

        CinemasList page = start(CinemasList.class);
        // In single-site mode the list is hidden and a scroller with the one cinema's details is
        // shown.
        assertFalse(shown(page, R.id.cinemasList));
        assertTrue(shown(page, R.id.cinemasSingleSiteScroller));
        assertEquals("Riverside Cinema", text(page, R.id.singleCinemaName));
        assertEquals("Kingsbridge, KB1 2RS", text(page, R.id.singleCinemaAddress2));
        assertEquals("Tel: 01632 960123", text(page, R.id.singleCinemaPhone));
        assertTrue(shown(page, R.id.singleCinemaMapButton));
    }
}
