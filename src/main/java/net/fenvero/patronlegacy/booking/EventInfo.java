/*
 * Holds one event read from a JSON listing object, together with the dates that each EventDate
 * adds to it through addDate. The constructor reads the listing fields and settles the type:
 * Custom, EventCinema or the default Movie. setComingSoon can override that type later. prepare
 * sorts the dates by day before they are listed. loadDetails fills the public detail fields from a
 * second JSON object and sets detailsLoaded, and bindView draws the event into a home-screen row.
 * The Context constructor builds an entry with nothing but a sort name, so its event id stays "",
 * which CinemaSchedule.getPerformances reads as every event.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.BookingData;
import net.fenvero.patronlegacy.R;

import org.json.JSONObject;

/**
 * One event (a movie, an event-cinema show, a coming-soon title or the custom event) with its dates.
 * The longer details arrive later from eventInfo, through loadDetails.
 */
public class EventInfo {

    private String code = "";
    private String title = "";
    private String sortName = "";
    private String ratingCode = "";
    private String runningTime = "";
    private String cinemaCode = "";
    private Boolean poster = false;
    private Boolean threeDee = false;
    private Boolean promoted = false;
    private Boolean featured = false;
    private Boolean showcase = false;
    private BookingData type = BookingData.Movie;
    private List<EventDate> performances = new ArrayList<>();

    public String youtubeId = "";
    public String genre = "";
    public String releaseDate = "";
    public String ratingAdvice = "";
    public String cast = "";
    public String director = "";
    public String producer = "";
    public String writer = "";
    public String distributor = "";
    public String synopsis = "";
    public String ratingBody = "";
    public String ratingUrl = "";
    public boolean detailsLoaded = false;

    public EventInfo(JSONObject event, AppSettings settings) {
        this.code = EventJsonParser.getString(event, "code", "");
        this.title = EventJsonParser.getString(event, "title", "");
        this.sortName = EventJsonParser.getString(event, "sortName", this.title);
        this.ratingCode = EventJsonParser.getString(event, "rating", "");
        this.runningTime = EventJsonParser.getString(event, "runningTime", "");
        this.cinemaCode = EventJsonParser.getString(event, "cinemaCode", "");
        // Read here so that loadDetails can keep this value when the details lack a releaseDate.
        this.releaseDate = EventJsonParser.getString(event, "releaseDate", "");
        this.poster = EventJsonParser.getBoolean(event, "poster", false);
        this.threeDee = EventJsonParser.getBoolean(event, "threeDee", false);
        this.promoted = EventJsonParser.getBoolean(event, "promoted", false);
        this.featured = EventJsonParser.getBoolean(event, "featured", false);
        this.showcase = EventJsonParser.getBoolean(event, "showcase", false);
        // The circuit's custom event is told apart by its code; event cinema by its own flag.
        if (!settings.getCustomEvent().equals("") && this.code.equals(settings.getCustomEvent())) {
            this.type = BookingData.Custom;
        } else if (EventJsonParser.getBoolean(event, "eventCinema", false)) {
            this.type = BookingData.EventCinema;
        }
    }

    /**
     * The "all events" entry at the top of the schedule filter.
     */
    public EventInfo(Context context) {
        // The leading "-" sorts ahead of any name that starts with a letter or digit under
        // String.compareTo, so this entry heads the list after CinemaSchedule.finish sorts it.
        this.sortName = "- - " + context.getResources().getString(R.string.all) + " - -";
    }

    public BookingData getType() { return this.type; }
    public String getEventId() { return this.code; }
    public String getTitle() { return this.title; }
    public String getSortName() { return this.sortName; }
    public String getRatingCode() { return this.ratingCode; }
    public String getRunningTime() { return this.runningTime; }
    public String getCinemaCode() { return this.cinemaCode; }
    public boolean hasPoster() { return this.poster; }
    public Boolean isThreeDee() { return this.threeDee; }
    public boolean isPromoted() { return this.promoted; }
    public Boolean isFeatured() { return this.featured; }
    public Boolean isShowcase() { return this.showcase; }
    /**
     * Returns the live list, the same one that addDate appends to and prepare sorts.
     */
    public List<EventDate> getPerformances() { return this.performances; }

    /**
     * Replaces whatever type the constructor chose, including Custom.
     */
    public void setComingSoon() {
        this.type = BookingData.ComingSoon;
    }

    public void addDate(EventDate date) {
        this.performances.add(date);
    }

    /**
     * Puts the dates in order before they are listed.
     */
    public void prepare(AppSettings settings) {
        // Sorts the shared list in place by each date's parsed Date, earliest first.
        Collections.sort(this.performances, new Comparator<EventDate>() {
            public int compare(EventDate first, EventDate second) {
                return first.getDate().compareTo(second.getDate());
            }
        });
    }

    public void loadDetails(JSONObject info, AppSettings settings) {
        this.youtubeId = EventJsonParser.getString(info, "youtubeId", "");
        this.genre = EventJsonParser.getString(info, "genre", "");
        // Keeps the listing's releaseDate when the details omit it. Every other field drops back
        // to "" when its key is missing, so a repeated call overwrites earlier values.
        this.releaseDate = EventJsonParser.getString(info, "releaseDate", this.releaseDate);
        this.ratingAdvice = EventJsonParser.getString(info, "ratingAdvice", "");
        this.cast = EventJsonParser.getString(info, "cast", "");
        this.director = EventJsonParser.getString(info, "director", "");
        this.producer = EventJsonParser.getString(info, "producer", "");
        this.writer = EventJsonParser.getString(info, "writer", "");
        this.distributor = EventJsonParser.getString(info, "distributor", "");
        this.synopsis = EventJsonParser.getString(info, "synopsis", "");
        this.ratingBody = EventJsonParser.getString(info, "ratingBody", "");
        this.ratingUrl = EventJsonParser.getString(info, "ratingUrl", "");
        // Set only after every field is filled, so true means all the details are present.
        this.detailsLoaded = true;
    }

    /**
     * Fills a featured-event row of the home screen with the event's banner and title.
     */
    public void bindView(View row, AppSettings settings) {
        ImageView banner = (ImageView) row.findViewById(R.id.showcaseImage);
        // The banner address is the banner base followed by the code and ".jpg"; a code of ABC,
        // for example, gives base + "ABC.jpg".
        if (this.poster) {
            ImageLoader.getInstance().displayImage(settings.getEventBannerUrl() + this.code + ".jpg", banner);
        } else {
            // Events without a poster show the local placeholder instead of loading an image.
            banner.setImageResource(R.drawable.downloadholder);
        }
        ((TextView) row.findViewById(R.id.showcaseTitle)).setText(this.title);
    }
}
