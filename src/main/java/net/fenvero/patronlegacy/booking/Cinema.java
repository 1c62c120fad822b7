/*
 * Reads one site from a JSON object into fields, once, in the constructor, and exposes them only
 * through getters, with no setters. A missing key falls back to a default: empty text for the
 * strings, true for showPromos and false for darkTheme.
 */
package net.fenvero.patronlegacy.booking;

import org.json.JSONObject;

/**
 * One site of the circuit, as listed by circuitInfo.
 */
public class Cinema {

    /**
     * CinemaAdapter compares this code with settings.getSiteCode() to tick the current site.
     */
    private String code;
    private String name;
    private String shortName;
    private String website;
    private String address1;
    private String address2;
    private String phone;
    /**
     * Latitude and longitude stay as the text the server sent, empty when absent, so a caller must
     * parse them and handle the empty case.
     */
    private String latitude;
    private String longitude;
    private Boolean showPromos;
    private Boolean useDarkTheme;
    private String siteMessage;

    public Cinema(JSONObject site) {
        this.code = EventJsonParser.getString(site, "code", "");
        this.name = EventJsonParser.getString(site, "name", "");
        this.shortName = EventJsonParser.getString(site, "shortName", "");
        this.website = EventJsonParser.getString(site, "website", "");
        this.address1 = EventJsonParser.getString(site, "address1", "");
        this.address2 = EventJsonParser.getString(site, "address2", "");
        this.phone = EventJsonParser.getString(site, "phone", "");
        this.latitude = EventJsonParser.getString(site, "latitude", "");
        this.longitude = EventJsonParser.getString(site, "longitude", "");
        // showPromos says whether tickets for this site can be booked in the app.
        this.showPromos = EventJsonParser.getBoolean(site, "showPromos", true);
        // The JSON key is darkTheme, not the field name.
        this.useDarkTheme = EventJsonParser.getBoolean(site, "darkTheme", false);
        // The site's message is shown in a dialog on the home screen.
        this.siteMessage = EventJsonParser.getString(site, "siteMessage", "");
    }

    public String getCode() { return this.code; }
    public String getName() { return this.name; }
    public String getShortName() { return this.shortName; }
    public String getWebsite() { return this.website; }
    public String getAddress1() { return this.address1; }
    public String getAddress2() { return this.address2; }
    public String getPhone() { return this.phone; }
    public String getLatitude() { return this.latitude; }
    public String getLongitude() { return this.longitude; }
    public Boolean getShowPromos() { return this.showPromos; }
    public Boolean getUseDarkTheme() { return this.useDarkTheme; }
    public String getSiteMessage() { return this.siteMessage; }
}
