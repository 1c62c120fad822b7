/*
 * Plain data holder whose fields Gson fills by reflection, using the JSON keys named in each
 * @SerializedName; the getters only read those values back. Because the stored keys are the
 * capitalised names in the annotations, a Java field can be renamed freely, but changing an
 * annotation string stops the old stored data from being read. A key missing from the data leaves
 * its String field null and its int field 0.
 */
package net.fenvero.patronlegacy.booking;

import com.google.gson.annotations.SerializedName;

/**
 * A booking as older versions of the app stored it under "savedbookings"; read once by Gson and
 * turned into a Booking.
 */
public class MovieStatus {

    @SerializedName("Audit")
    private String audit;

    @SerializedName("ImgUrl")
    private String imgUrl;

    @SerializedName("Title")
    private String title;

    @SerializedName("Seats")
    private String seats;

    @SerializedName("SiteName")
    private String siteName;

    @SerializedName("ShowDateTime")
    private String showDateTime;

    /**
     * A number in the stored data, held as an int, unlike the other text fields.
     */
    @SerializedName("RunningTime")
    private int runningTime;

    @SerializedName("BookingDateTime")
    private String bookingDateTime;

    /**
     * Stays 0 when the stored booking has no PointsEarned.
     */
    @SerializedName("PointsEarned")
    private int pointsEarned;

    @SerializedName("BookingInfo")
    private String bookingInfo;

    public String getAudit() { return this.audit; }
    public String getImgUrl() { return this.imgUrl; }
    public String getTitle() { return this.title; }
    public String getSeats() { return this.seats; }
    public String getSiteName() { return this.siteName; }
    public String getShowDateTime() { return this.showDateTime; }
    public int getRunningTime() { return this.runningTime; }
    public String getBookingDateTime() { return this.bookingDateTime; }
    public int getPointsEarned() { return this.pointsEarned; }
    public String getBookingInfo() { return this.bookingInfo; }
}
