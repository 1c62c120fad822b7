/*
 * Robolectric tests of the home page against the stub ticket server. They cover loading the chosen
 * site, reusing loaded data for thirty minutes, falling back to stored data when the server is
 * down, and showing a single dialog when several requests fail. They also cover the
 * update-required reply, a fresh install with no cinema and a refused loyalty card. Tests share
 * the AppSettings singleton with the page, and where a check depends on background work they wait
 * for the cache date or for the server's recorded requests. Dialog buttons are pressed through the
 * dialog's own layout.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.fenvero.patronlegacy.pages.CinemasList;
import net.fenvero.patronlegacy.pages.MainPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void homeLoadsTheChosenSiteFromTheServer() {
        chooseSite("RVR");
        MainPage page = startHome();

        AppSettings settings = AppSettings.getInstance(page);
        assertEquals("Riverside Cinema", settings.getSiteName());
        // The highlighted event is pinned first.
        assertEquals("Starfall 3D", firstFeatured(page));
        assertTrue(shown(page, R.id.mainButtonLive));
        assertTrue(shown(page, R.id.mainButtonComingSoon));
        assertTrue(shown(page, R.id.mainButtonSpecials));
        assertTrue(shown(page, R.id.mainButtonLoyalty));
        // The bookings button is the only one of the five checked that stays hidden for this site.
        assertFalse(shown(page, R.id.mainButtonBookings));
        assertEquals("RVR", server.requests("schedule").get(0).get("s"));
    }

    @Test
    public void loadedDataIsReusedForThirtyMinutes() {
        chooseSite("RVR");
        ActivityController<MainPage> home = Robolectric.buildActivity(MainPage.class).setup();
        AppSettings settings = AppSettings.getInstance(home.get());
        // Loading is finished once the cache date is set and the loading layout is hidden.
        waitUntil(() -> settings.getCacheDate().getTime() != 0 && !shown(home.get(), R.id.mainLoadingLayout));

        // Moving the cache date to 29 minutes ago keeps it within the reuse window, so the resume
        // does not fetch again and circuitInfo stays at one request.
        settings.getCacheDate().setTime(System.currentTimeMillis() - 29 * 60000L);
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests("circuitInfo").size());
        assertEquals("Starfall 3D", firstFeatured(home.get()));

        // At 31 minutes the data has expired and the resume fetches again; a cache date less than
        // a minute old shows the new load has finished.
        settings.getCacheDate().setTime(System.currentTimeMillis() - 31 * 60000L);
        home.pause().resume();
        waitUntil(() -> settings.getCacheDate().getTime() > System.currentTimeMillis() - 60000L);
        assertEquals(2, server.requests("circuitInfo").size());
        assertEquals(2, server.requests("schedule").size());
    }

    @Test
    public void serverDownShowsTheErrorThenTheCachedData() throws Exception {
        chooseSite("RVR");
        startHome();
        // The app starts again later, with the server gone.
        server.stop();
        // The private static instance field is cleared, so the next getInstance builds a new
        // singleton as a restarted app would, and the page cannot reuse the data held in memory.
        java.lang.reflect.Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainPage page = startHome();

        AlertDialog error = latestDialog();
        assertTrue(dialogText(error), dialogText(error).startsWith("Error Getting Data: This app relies on"));
        assertTrue(dialogText(error), dialogText(error).contains("The last stored data is for Riverside Cinema on"));
        // Nothing is drawn while the error dialog is showing.
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.mainNowFeaturedEventsLayout)).getChildCount());

        // Pressing the dialog's first button closes it and shows the stored data.
        press(error, 0);
        assertFalse(error.isShowing());
        assertFalse(shown(page, R.id.mainLoadingLayout));
        assertEquals("Starfall 3D", firstFeatured(page));
        assertTrue(shown(page, R.id.mainButtonComingSoon));
    }

    @Test
    public void failingMarketingAndScheduleRequestsLeaveOneErrorDialog() {
        chooseSite("RVR");
        // The circuit info is answered; the replies after it are broken.
        CountDownLatch held = new CountDownLatch(1);
        // A task waiting on the latch blocks AsyncTask's serial executor, so the page's background
        // tasks queue up behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        Robolectric.buildActivity(MainPage.class).setup();
        // This task is queued behind the one the page started, so the circuit info request is
        // answered before the replies break; counting down the latch then releases the queue.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> server.breakReplies(true));
        held.countDown();
        waitUntil(() -> server.requests("schedule").size() == 1);
        // awaitReplies waits for outstanding replies, so the dialog count is read only after both
        // failing requests have been answered.
        awaitReplies();

        assertEquals(1, server.requests("getMarketingInfo").size());
        // Two failed requests still leave a single error dialog showing.
        assertEquals(1, showing().size());
        press((AlertDialog) showing().get(0), 0);
        assertEquals(0, showing().size());
    }

    @Test
    public void updateRequiredReplyShowsTheUpdateDialog() {
        chooseSite("RVR");
        server.requireUpdate(true);
        startHome();
        assertEquals("Update Required: A new version of this app is required. Please update it to continue.",
                dialogText(latestDialog()));
        // The update reply stops loading before any schedule request is made.
        assertEquals(0, server.requests("schedule").size());
    }

    @Test
    public void freshInstallAsksForACinema() {
        MainPage page = startHome();
        AlertDialog dialog = latestDialog();
        assertEquals("Choose Your Cinema: Please choose your local cinema to see what's on.", dialogText(dialog));
        // With no site chosen, no schedule is requested.
        assertEquals(0, server.requests("schedule").size());

        press(dialog, 0);
        assertFalse(dialog.isShowing());
        follow(page, CinemasList.class);
    }

    @Test
    public void refusedLoyaltyCardShowsTheLoyaltyError() {
        chooseSite("RVR");
        // The card number is stored in the "Prefs" preferences under settingLoyalty; the schedule
        // request then sends it as its loy parameter.
        context().getSharedPreferences("Prefs", 0).edit().putString("settingLoyalty", "87654321").commit();
        startHome();

        assertEquals("87654321", server.requests("schedule").get(0).get("loy"));
        AlertDialog dialog = latestDialog();
        assertEquals("Validation Error: This card has been cancelled. Please ask at the box office.", dialogText(dialog));
        assertEquals("Riverside Rewards", ((TextView) dialog.findViewById(R.id.loyaltyErrorText)).getText().toString());
    }

    private List<Dialog> showing() {
        List<Dialog> open = new ArrayList<>();
        // getShownDialogs also returns dialogs that have been dismissed, so only those still
        // showing are kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) open.add(d);
        return open;
    }

    private String firstFeatured(MainPage page) {
        LinearLayout featured = (LinearLayout) page.findViewById(R.id.mainNowFeaturedEventsLayout);
        return ((TextView) featured.getChildAt(0).findViewById(R.id.showcaseTitle)).getText().toString();
    }

    /** Clicks a button of a dialog's own layout, as a user does. */
    private void press(AlertDialog dialog, int index) {
        // android.R.id.custom is the frame that holds an AlertDialog's custom view; its first
        // child is the layout whose children are the buttons, counted by index.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.R.id.custom);
        ((ViewGroup) custom.getChildAt(0)).getChildAt(index).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
