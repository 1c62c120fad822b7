/*
 * The start command (not a test; its name is outside Surefire's test patterns, so only -Dtest=ShowFirstScreen runs it):
 * starts the ticketing stand-in on 127.0.0.1:8642, points the app's API setting (-Dpatron.api) at it, launches the home
 * screen (MainPage) under Robolectric, the app's host, on a phone-sized screen, lets it load, prints the texts the screen
 * shows and saves it as target/first-screen.png. The site (-Dsite, default RVR) is stored as a returning user has it;
 * -Dsite= starts as a fresh install does (the no-cinemas dialog, printed too).
 */
package net.fenvero.patronlegacy.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.pages.MainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowFirstScreen {

    @Test
    public void show() throws Exception {
        TicketServer server = TicketServer.start(8642);
        try {
            System.setProperty("patron.api", "http://127.0.0.1:8642/firemonkey.php");
            RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().putBoolean("hasMigrated", true)
                    .putString("currentSite", System.getProperty("site", "RVR")).commit();
            MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
            long deadline = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < deadline && (page.findViewById(R.id.mainLoadingLayout).getVisibility() != View.GONE
                    || AppSettings.getInstance(page).getCacheDate().getTime() == 0 && ShadowDialog.getLatestDialog() == null)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Thread.sleep(500); // lets the image loader answer (the stand-in has no posters) before drawing
            shadowOf(Looper.getMainLooper()).idle();

            View screen = page.getWindow().getDecorView();
            System.out.println("\n---- " + page.getClass().getSimpleName() + " shows:");
            print(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("---- over it, a dialog:");
                print(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- saved target/first-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
