/*
 * Holds one ticket type read from a JSON object, plus a quantity that the buyer changes. The
 * constructor fixes every field except quantity. The buyer's choice then moves through increment,
 * decrement and reset, and quantity never drops below zero.
 */
package net.fenvero.patronlegacy.booking;

import org.json.JSONObject;

/**
 * One ticket type of a performance and how many of it are chosen.
 */
public class Ticket {

    private String id;
    private String name;
    private int price;
    private int seatsPerTicket;
    private String groupKey;
    private String sortKey;
    private String[] restrictions;
    private Boolean feeExempt;
    private int quantity = 0;

    public Ticket(JSONObject data) {
        this.id = EventJsonParser.getString(data, "id", "");
        this.name = EventJsonParser.getString(data, "name", "");
        this.price = EventJsonParser.getInt(data, "price", 0);
        // Defaults to 1, so a ticket without "seats" takes one seat.
        this.seatsPerTicket = EventJsonParser.getInt(data, "seats", 1);
        this.groupKey = EventJsonParser.getString(data, "seatType", "");
        this.sortKey = EventJsonParser.getString(data, "sortOrder", "");
        this.feeExempt = EventJsonParser.getBoolean(data, "noBookingFee", false);
        // The loyalty schemes that may buy this ticket; an empty list means anyone may.
        String schemes = EventJsonParser.getString(data, "loyaltySchemes", "").replace("%2C", ",");
        // The empty check is needed because "".split(",") gives [""], which would read as a
        // restriction to a scheme named "".
        this.restrictions = schemes.equals("") ? new String[0] : schemes.split(",");
    }

    public String getId() { return this.id; }
    public String getName() { return this.name; }
    public int getPrice() { return this.price; }
    public int getSeatsPerTicket() { return this.seatsPerTicket; }
    public String getGroupKey() { return this.groupKey; }
    public String getSortKey() { return this.sortKey; }
    /**
     * Returns the array itself, not a copy.
     */
    public String[] getRestrictions() { return this.restrictions; }
    public Boolean isFeeExempt() { return this.feeExempt; }
    public int getQuantity() { return this.quantity; }

    public void reset() {
        this.quantity = 0;
    }

    public void increment() {
        this.quantity++;
    }

    public void decrement() {
        // The floor is zero, while increment has no upper limit.
        if (this.quantity > 0) {
            this.quantity--;
        }
    }
}
