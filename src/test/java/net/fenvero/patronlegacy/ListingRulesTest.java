/*
 * Unit tests of AppSettings' listing rules, run on events built directly in the singleton rather
 * than loaded from the server. The rules covered are how featured events are picked, the order of
 * the movie and event cinema lists, and which schedule indexes bound the today and next-seven-days
 * windows.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fenvero.patronlegacy.booking.CinemaSchedule;
import net.fenvero.patronlegacy.booking.EventInfo;

import org.json.JSONObject;
import org.junit.Test;

public class ListingRulesTest extends AppTestBase {

    /** Adds an event given as its code and flags: p promoted, f featured, s showcase, e event cinema. */
    private static void add(AppSettings settings, String code, String flags) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("title", code);
        String[] keys = {"promoted", "featured", "showcase", "eventCinema"};
        // Each flag key is turned on when its first letter is in flags: "pf" gives promoted "1",
        // featured "1", showcase "0" and eventCinema "0".
        for (String key : keys) json.put(key, flags.indexOf(key.charAt(0)) >= 0 ? "1" : "0");
        settings.addMovie(new EventInfo(json, settings));
    }

    private static List<String> codes(List<EventInfo> events) {
        List<String> out = new ArrayList<>();
        for (EventInfo event : events) out.add(event.getEventId());
        return out;
    }

    private static Date day(int offset) {
        // Midnight of today plus offset days, in the system time zone.
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void featuredPutsTheHighlightFirstThenDistinctRandomCandidates() throws Exception {
        AppSettings settings = AppSettings.getInstance(context());
        settings.highlightedMovieCode = "H";
        // Four promoted and featured candidates; H is promoted but not featured, yet is pinned as
        // the highlight.
        for (String code : new String[] {"A", "B", "C", "D"}) add(settings, code, "pf");
        add(settings, "H", "p");
        add(settings, "N", "f"); // not promoted
        add(settings, "P", "p"); // not featured
        Set<String> seen = new HashSet<>();
        for (int round = 0; round < 30; round++) {
            settings.pickFeaturedMovies();
            List<String> featured = codes(settings.featured);
            assertEquals("H", featured.get(0));
            // Each round holds three distinct codes: H and two of A to D; N and P never qualify.
            assertEquals(3, new HashSet<>(featured).size());
            seen.addAll(featured);
        }
        // Over thirty random rounds every candidate is drawn at least once.
        assertEquals(Set.of("H", "A", "B", "C", "D"), seen);

        // No more candidates than places: all of them, in order.
        settings.clearMovieLists();
        // An empty highlight code pins nothing first.
        settings.highlightedMovieCode = "";
        add(settings, "A", "pf");
        add(settings, "B", "pf");
        settings.pickFeaturedMovies();
        assertEquals(List.of("A", "B"), codes(settings.featured));
    }

    @Test
    public void showcaseEntriesLeadAndEventCinemaSortsByName() throws Exception {
        AppSettings settings = AppSettings.getInstance(context());
        add(settings, "A", "");
        add(settings, "B", "f");
        add(settings, "C", "s");
        add(settings, "D", "fs");
        add(settings, "Z", "e");
        add(settings, "Y", "e");
        settings.sortShowcase = false;
        settings.sortMovies();
        // Showcase entries C and D lead, then A and B in the order added; the e entries are kept
        // out of movies and stay in their added order, Z then Y.
        assertEquals(List.of("C", "D", "A", "B"), codes(settings.movies));
        assertEquals(List.of("Z", "Y"), codes(settings.eventCinema));

        settings.sortShowcase = true;
        settings.sortEventCinema = true;
        settings.sortMovies();
        // With sortShowcase on, the movies come out as D, C, B, A.
        assertEquals(List.of("D", "C", "B", "A"), codes(settings.movies));
        // With sortEventCinema on, the event cinema list is sorted by title, so Y comes before Z.
        assertEquals(List.of("Y", "Z"), codes(settings.eventCinema));
    }

    @Test
    public void eventWindowsEndTodayAndSixDaysOn() {
        AppSettings settings = AppSettings.getInstance(context());
        for (int offset : new int[] {0, 1, 5, 6, 7}) settings.addEvent(new CinemaSchedule(day(offset)));
        settings.updateEventWindows();
        assertEquals(0, settings.eventIndexNow);
        // With offsets 0, 1, 5, 6 and 7, index 0 is the last event today and index 3 (offset 6)
        // the last within six days; offset 7 falls outside both windows.
        assertEquals(3, settings.eventIndexSoon);

        // Nothing showing today leaves the today window empty.
        settings.clearEvents();
        for (int offset : new int[] {1, 7}) settings.addEvent(new CinemaSchedule(day(offset)));
        settings.updateEventWindows();
        assertEquals(-1, settings.eventIndexNow);
        // With offsets 1 and 7 nothing is today, so the now index is -1, while the event at offset
        // 1 (index 0) ends the soon window.
        assertEquals(0, settings.eventIndexSoon);
    }
}
