package net.fenvero.patronlegacy;

/**
 * Which list EventList shows.
 */
public enum EventType {
    /**
     * Renaming a constant changes the strings that valueOf() will accept.
     */
    Movies, ComingSoon, EventCinema
}
