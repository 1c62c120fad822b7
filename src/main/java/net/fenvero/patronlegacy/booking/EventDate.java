/*
 * Builds one event's entry for a single day from a JSON date object. It reads the compact day key,
 * parses it into a Date and wraps each performance object in a BookingBasket. Because the
 * constructor ends by calling event.addDate, creating an EventDate is all it takes to link it into
 * its event's date list, which EventInfo.prepare later sorts by the parsed date.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One event on one day, with that day's performances.
 */
public class EventDate {

    private EventInfo event;
    private String sessionKey;
    private Date date;
    private List<BookingBasket> performances = new ArrayList<>();

    public EventDate(EventInfo event, JSONObject dateInfo, AppSettings settings) {
        this.event = event;
        // The day as yyyyMMdd; it also names this date when one session is picked.
        this.sessionKey = EventJsonParser.getString(dateInfo, "date", "");
        this.date = Utils.parseDateCompact(this.sessionKey);
        JSONArray list = EventJsonParser.getChildArray(dateInfo, "performances", "performance");
        // A null array leaves the performance list empty rather than failing.
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject performance = list.optJSONObject(i);
                // optJSONObject gives null for entries that are not objects, and those are
                // skipped.
                if (performance != null) {
                    this.performances.add(new BookingBasket(performance, event, settings));
                }
            }
        }
        // Registration comes last, so the event only ever receives a fully built date.
        event.addDate(this);
    }

    public EventInfo getEvent() { return this.event; }
    public String getSessionKey() { return this.sessionKey; }
    public Date getDate() { return this.date; }
    /**
     * Hands out the live list, so changes made by callers show up here.
     */
    public List<BookingBasket> getPerformances() { return this.performances; }
}
