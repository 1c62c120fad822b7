package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvero.patronlegacy.pages.MainPage;

import org.junit.Test;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void homeLoadsTheChosenSiteFromTheServer() {
        chooseSite("RVR");
        MainPage page = startHome();

        AppSettings settings = AppSettings.getInstance(page);
        assertEquals("Riverside Cinema", settings.getSiteName());
        LinearLayout featured = (LinearLayout) page.findViewById(R.id.mainNowFeaturedEventsLayout);
        assertTrue(featured.getChildCount() > 0);
        // The highlighted event is pinned first.
        assertEquals("Starfall 3D", ((TextView) featured.getChildAt(0).findViewById(R.id.showcaseTitle)).getText().toString());
        assertTrue(shown(page, R.id.mainButtonLive));
        assertTrue(shown(page, R.id.mainButtonComingSoon));
        assertTrue(shown(page, R.id.mainButtonSpecials));
        assertTrue(shown(page, R.id.mainButtonLoyalty));
        assertFalse(shown(page, R.id.mainButtonBookings));
        assertEquals("RVR", server.requests("schedule").get(0).get("s"));
    }
}
