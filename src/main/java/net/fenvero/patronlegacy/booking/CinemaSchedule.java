package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Everything showing on one day.
 */
public class CinemaSchedule {

    private Date date;
    private List<EventDate> dates = new ArrayList<>();

    public CinemaSchedule(Date date) {
        this.date = date;
    }

    public Date getDate() { return this.date; }

    public void addDate(EventDate eventDate) {
        this.dates.add(eventDate);
    }

    /**
     * Closes the day once all its events are in: they are put in sort-name order.
     */
    public void finish() {
        // Collections.sort is stable, so events with equal sort names keep the order they were
        // added in. Dates added after finish are left out of order.
        Collections.sort(this.dates, new Comparator<EventDate>() {
            public int compare(EventDate first, EventDate second) {
                return first.getEvent().getSortName().compareTo(second.getEvent().getSortName());
            }
        });
    }

    /**
     * The day's entries for one event, or all of them for an empty id.
     */
    public List<EventDate> getPerformances(String eventId) {
        List<EventDate> result = new ArrayList<>();
        for (EventDate eventDate : this.dates) {
            // The "all events" entry has an empty code, so choosing it matches every entry.
            if (eventId.equals("") || eventDate.getEvent().getEventId().equals(eventId)) {
                result.add(eventDate);
            }
        }
        return result;
    }
}
