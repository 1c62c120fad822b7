package net.fenvero.patronlegacy;

/**
 * The kind of event a booking is for; it picks the title-bar label and glyph.
 */
public enum BookingData {
    /**
     * Renaming a constant changes its name() and what valueOf() accepts.
     */
    Movie, EventCinema, ComingSoon, Custom
}
