package net.fenvero.patronlegacy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.fenvero.patronlegacy.pages.MainPage;
import net.fenvero.patronlegacy.stub.TicketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh stub server on 127.0.0.1:8642 and a fresh AppSettings, the way the
 * app starts, and waits for the app's requests by driving the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected TicketServer server;

    @Before
    public void startServer() throws Exception {
        server = TicketServer.start(8642);
        // Set before the first AppSettings is built in the test.
        System.setProperty("patron.api", "http://127.0.0.1:8642/firemonkey.php");
        // Clears the AppSettings singleton, so the next getInstance builds a fresh one instead of
        // keeping an earlier test's state.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a chosen site, as a returning user has it. */
    protected void chooseSite(String code) {
        // commit writes synchronously, so the choice is stored before any activity starts.
        context().getSharedPreferences("Prefs", 0).edit()
                .putBoolean("hasMigrated", true).putString("currentSite", code).commit();
    }

    protected void waitUntil(BooleanSupplier done) {
        // Polls every 20 ms for up to 15 s, idling the main looper each round so posted callbacks
        // run.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the requests the app has sent so far are answered, and runs their callbacks. */
    protected void awaitReplies() {
        AtomicBoolean replied = new AtomicBoolean();
        // The serial executor runs its tasks one after another, so this marker runs only once
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> replied.set(true));
        waitUntil(replied::get);
        // Runs the results those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has asked the stub for the given function n times. */
    protected void waitForRequests(String function, int n) {
        waitUntil(() -> server.requests(function).size() >= n);
    }

    /** Starts the home screen and waits until its data has loaded and the overlay is gone. */
    protected MainPage startHome() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        waitUntil(() -> page.findViewById(R.id.mainLoadingLayout).getVisibility() == View.GONE
                && (AppSettings.getInstance(page).getCacheDate().getTime() != 0 || ShadowDialog.getLatestDialog() != null));
        return page;
    }

    protected <T extends Activity> T start(Class<T> page) {
        ActivityController<T> controller = Robolectric.buildActivity(page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the activity the given one last started, as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> page) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each started page can be followed only
        // once.
        if (next == null || !next.getComponent().getClassName().equals(page.getName())) {
            fail("expected " + page.getSimpleName() + " to open, got " + next);
        }
        // Built from the started intent, so its extras reach the new page.
        ActivityController<T> controller = Robolectric.buildActivity(page, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String dialogText(AlertDialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // A dialog without a message view yields "Title: ".
        return shadowOf(dialog).getTitle() + ": " + (message == null ? "" : message.getText());
    }

    protected String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    protected boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
