package net.fenvero.patronlegacy.booking;

/**
 * An event and one of its dates, held as the tag of a showing row.
 */
public class EventTag {

    private EventInfo movie;
    /**
     * The date's session key, as built by SpecialsAdapter.
     */
    private String session;

    public EventTag(EventInfo movie, String session) {
        this.movie = movie;
        this.session = session;
    }

    public EventInfo getMovie() { return this.movie; }
    public String getSession() { return this.session; }
}
