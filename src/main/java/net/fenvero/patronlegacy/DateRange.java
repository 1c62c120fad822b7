package net.fenvero.patronlegacy;

/**
 * The schedule window NowShowing shows.
 */
public enum DateRange {
    /**
     * Constant names are what name() returns and valueOf() parses.
     */
    Today, SevenDays, All
}
