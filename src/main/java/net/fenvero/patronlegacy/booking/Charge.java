package net.fenvero.patronlegacy.booking;

import android.widget.TextView;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONObject;

/**
 * An optional extra charge, such as a donation, that the customer can add to a booking.
 */
public class Charge {

    private String title;
    private String text;
    private String url;
    private int value;
    private Boolean perTicket;
    private Boolean active;

    public Charge(JSONObject data) {
        this.title = EventJsonParser.getString(data, "title", "");
        this.text = EventJsonParser.getString(data, "text", "");
        this.url = EventJsonParser.getString(data, "url", "");
        this.value = EventJsonParser.getInt(data, "value", 0);
        this.perTicket = EventJsonParser.getBoolean(data, "perTicket", false);
        // The JSON names the on state "selected"; toggle flips it from there.
        this.active = EventJsonParser.getBoolean(data, "selected", false);
    }

    public Boolean isActive() { return this.active; }
    public Boolean isPerTicket() { return this.perTicket; }
    public int getValue() { return this.value; }

    public void toggle() {
        this.active = !this.active;
    }

    /**
     * The amount in pence: the value once, or once per ticket.
     */
    public String calculate(int count) {
        // With value 150 and 3 tickets this gives "450" per ticket, or "150" once. The product is
        // not checked for overflow.
        return Integer.toString(this.perTicket ? this.value * count : this.value);
    }

    public String describe(AppSettings settings, int count) {
        // calculate gives a string, so it is parsed back to an int for formatPrice.
        return this.title + " " + Utils.formatPrice(Integer.parseInt(calculate(count)), settings);
    }

    /**
     * The link's address goes in its tag, where the more-info handler reads it.
     */
    public void bindViews(TextView titleView, TextView copyView, TextView urlView) {
        titleView.setText(this.title);
        copyView.setText(this.text);
        urlView.setTag(this.url);
        Utils.setVisible(urlView, !this.url.equals(""));
    }
}
