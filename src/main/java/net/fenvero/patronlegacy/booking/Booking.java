/*
 * Holds one ticket booking, built in one of three ways: copied from a MovieStatus, assembled from
 * a just-completed basket with its event info, or rebuilt from stored JSON. The basket constructor
 * writes a multi-line booking info text with bookingText. The JSON constructor reads title, site,
 * performance date, hall and seats back from that text by position in parseInfo, so the two
 * layouts must stay in step. A built booking then drives outside actions: a calendar insert
 * intent, a plain-text share intent, a padded reference string and an API request that emails the
 * booking details.
 */
package net.fenvero.patronlegacy.booking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Booking {

    /**
     * Gson reads and writes each field under the key named in its SerializedName annotation, so
     * renaming a Java field does not change the key.
     */
    @SerializedName("Audit")
    private String audit;

    @SerializedName("AltRef")
    private String altRef;

    @SerializedName("ImgUrl")
    private String imgUrl;

    @SerializedName("Title")
    private String title;

    @SerializedName("Seats")
    private String seats;

    @SerializedName("SiteName")
    private String siteName;

    @SerializedName("HallName")
    private String hallName;

    @SerializedName("ShowDateTime")
    private String showDateTime;

    @SerializedName("RunningTime")
    private int runningTime;

    @SerializedName("BookingDateTime")
    private String bookingDateTime;

    @SerializedName("PointsEarned")
    private int pointsEarned;

    @SerializedName("BookingInfo")
    private String bookingInfo;

    @SerializedName("EmailAddress")
    private String emailAddress;

    @SerializedName("Name")
    private String name;

    /**
     * Set to the current time by the basket constructor and parsed from the booking info text by
     * parseInfo; the MovieStatus constructor leaves it null.
     */
    @SerializedName("PerformanceDate")
    private Date performanceDate;

    /**
     * The email request reports errors here; the message is only printed to standard output and
     * updateRequired is ignored.
     */
    private ApiRequest.ErrorCallback ordinaryListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(final String message, Boolean updateRequired) {
            System.out.print(message);
        }
    };

    /**
     * The email request's response is received here and discarded.
     */
    private ApiRequest.SuccessCallback responseListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
        }
    };


    /**
     * Hall name, email address and name are set to empty strings, so sendEmail sends nothing for a
     * booking built this way, and performanceDate stays null.
     */
    public Booking(MovieStatus status) {
        this.audit = status.getAudit();
        this.altRef = status.getAudit();
        this.imgUrl = status.getImgUrl();
        this.title = status.getTitle();
        this.seats = status.getSeats();
        this.hallName = "";
        this.siteName = status.getSiteName();
        this.showDateTime = status.getShowDateTime();
        this.runningTime = status.getRunningTime();
        this.bookingDateTime = status.getBookingDateTime();
        this.pointsEarned = status.getPointsEarned();
        this.bookingInfo = status.getBookingInfo();
        this.emailAddress = "";
        this.name = "";
    }

    //if we get one of these, it is a new booking made in the app
    public Booking (String audit, String altRef, int pointsEarned, EventInfo eventinfo, BookingBasket basket, AppSettings settings, Context context) {
        this.audit = audit;
        this.altRef = altRef;
        // The image URL is the settings base with the event id and ".jpg" appended, so event id 42
        // gives the base followed by "42.jpg".
        this.imgUrl = settings.getEventImageUrl() + eventinfo.getEventId() + ".jpg";

        this.title = eventinfo.getTitle();
        this.seats = seatsLabel(basket, context);
        this.siteName = settings.getSiteName();
        this.hallName = basket.getHall();
        this.showDateTime = basket.getTime();
        // Running time is in minutes, because SaveBooking adds it as minutes to the start time; an
        // empty value keeps 120, and a non-empty value passes 120 as the fallback to
        // parseIntOrDefault.
        this.runningTime = 120;
        if(!eventinfo.getRunningTime().equals("")) {
            this.runningTime = Utils.parseIntOrDefault(eventinfo.getRunningTime(), 120);
        }
        this.bookingDateTime = Utils.formatDate(new Date(), true, settings);
        this.pointsEarned = pointsEarned;
        this.bookingInfo = bookingText(basket, eventinfo.getTitle(), pointsEarned, settings , context);
        this.emailAddress = basket.getEmail();
        this.name = basket.getName();
        // Here performanceDate holds the moment the booking is built; the show time itself is kept
        // in showDateTime.
        this.performanceDate = new Date();
    }

    /**
     * Rebuilds a booking from stored JSON by guessing each value's role from its content rather
     * than its key, so key names are ignored and a later match overwrites an earlier one, except
     * that the alternate reference is the first non-numeric alphanumeric value (AltRef is stored
     * before the running time, points and name).
     */
    public Booking(JSONObject bookingAsJSONObject, AppSettings settings){
        try{
            // Lists the values in the order of names() and drops the keys; an empty object gives a
            // null array, whose length() throws into the catch below and leaves every field null.
            JSONArray jsonArray = bookingAsJSONObject.toJSONArray(bookingAsJSONObject.names());

            for (int i = 0; i < jsonArray.length(); i++) {

                // Values that are not strings, such as stored points or running time, come back as
                // their text and go through the same tests as strings.
                String info = jsonArray.optString(i,"");

                //booking info
                if (info.contains("\n")) {
                    this.bookingInfo = info;
                }
                //booking time OR email
                else if ( info.contains("@") && !info.contains("\n") ) {

                    if(Utils.isValidEmail(info)) {
                        this.emailAddress = info;
                    }
                    else{
                        this.bookingDateTime = info;
                    }
                }
                else if ( info.contains("http")) {
                    this.imgUrl = info;
                }
                else{
                    // Text that is not a number leaves longer at 0, so it fails both digit-length
                    // tests and can only become the alternate reference.
                    long longer = 0;
                    try {
                        longer = Long.parseLong(info);
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // A positive number of exactly 14 digits is the show time; one of 6 to 13
                    // digits is the audit. Leading zeros are lost through the long, so
                    // "0012345678" is stored as audit "12345678". Shorter numbers, such as a
                    // running time of 120, fall through to the alternate-reference test.
                    if(longer > 0 && String.valueOf(longer).length() == 14){
                        this.showDateTime = String.valueOf(longer);
                    }
                    else if(longer > 0 && String.valueOf(longer).length() >= 6 && String.valueOf(longer).length() < 14) {
                        this.audit = String.valueOf(longer);
                    }
                    else if(this.altRef == null && !Utils.isValidCode(info) && isAlphanumeric(info)) {
                        this.altRef = info;
                    }
                }
            }

            // Runs after the loop because it needs bookingInfo; if no value held a newline,
            // bookingInfo is null and the split in parseInfo throws into the catch below.
            parseInfo(settings);

        }
        catch(Exception e){
            // Any failure is only logged, leaving whatever fields were already set.
            Log.e("BOOKING ERROR", e.getLocalizedMessage());
        }
    }

    /**
     * Builds "<count> <seat word> - <summary>"; for example, a count of 3 with summary "A1, A2,
     * A3" gives "3 " plus the plural seat string, then " - A1, A2, A3". An empty summary gives the
     * unallocated-seating string instead.
     */
    private static String seatsLabel(BookingBasket basket, Context context) {
        String label = "";
        // A seat count of 0 or 1 both read as "1 seat".
        if(basket.seatCount < 2) {
            label = label + "1 ";
            label = label + context.getResources().getString(R.string.seat);
        }
        else{
            label = label + Integer.toString(basket.seatCount) + " ";
            label = label + context.getResources().getString(R.string.seats);
        }
        label = label + " - ";
        if(basket.seatSummary.equals("")) {
            label = label + context.getResources().getString(R.string.unallocatedSeating);
        }
        else{
            label = label + basket.seatSummary;
        }
        return label;
    }

    /**
     * The first lines are fixed: title, site, formatted show time, hall and a blank line, then
     * optional special text with a blank line, then the seats line. parseInfo reads these back by
     * index, so their order must not change.
     */
    private static String bookingText(BookingBasket basket, String eventTitle, int pointsEarned, AppSettings settings, Context context)
    {
        String text = "";

        text = text + eventTitle + "\n";
        text = text + settings.getSiteName() + "\n";
        text = text + Utils.formatDate(Utils.parseDate(basket.getTime()), true, settings) + "\n";
        text = text + basket.getHall() + "\n\n";
        // The special text is added only when the basket has a performance index of 0 or more.
        if(basket.getPerformanceIndex() > -1){
            text = text + basket.getSpecialText() + "\n\n";
        }
        if(settings.listener.seatSummary.equals("")) {
            text = text + context.getResources().getString(R.string.unallocatedSeating) + "\n\n";
        }
        else{
            text = text + context.getResources().getString(R.string.yourSeats) + ": " + basket.seatSummary + "\n\n";
        }

        // Ticket entries are appended one after another with no separator, so "Adult x 2" and
        // "Child x 1" become "Adult x 2Child x 1".
        for(Ticket ticket : basket.getSelectedTickets()) {
            text = text + ticket.getName() + " x " + Integer.toString(ticket.getQuantity());
        }
        text = text + "\n";
        text = text + context.getResources().getString(R.string.totalTickets) + " " + Integer.toString(basket.selectedCount) + "\n";
        text = text + context.getResources().getString(R.string.totalSeats) + " " + Integer.toString(basket.seatCount) + "\n";
        text = text + context.getResources().getString(R.string.ticketCost) + " " + Utils.formatPrice(basket.baseTotal, settings) + "\n";
        // Only the first charge from the basket is described, and only when it is active.
        Charge charge = basket.getFirstCharge();
        if(charge != null && charge.isActive()) {
            text = text + charge.describe(settings, basket.selectedCount) + "\n";
        }
        text = text + context.getResources().getString(R.string.bookingFee) + " " + Utils.formatPrice(basket.bookingFeeTotal, settings) + "\n";
        text = text + context.getResources().getString(R.string.totalCost) + " " + Utils.formatPrice(basket.total, settings);
        // A points value of -1 or lower leaves out the points line.
        if(pointsEarned > -1) {
            text = text + "\n\n" + context.getResources().getString(R.string.pointsEarned) + " " + Integer.toString(pointsEarned);
        }
        text = text + "\n\n- - - - -";

        return text;
    }

    /**
     * Returns true for an empty string because the loop never runs; any space or punctuation makes
     * it false, while letters and digits outside ASCII pass.
     */
    private static boolean isAlphanumeric(String value)
    {
        char[] chars = value.toCharArray();

        for (char c : chars) {
            if (!Character.isLetterOrDigit(c))
                return false;
        }

        return true;
    }

    private void parseInfo(AppSettings settings){
        String[] lines = bookingInfo.split("\n");
        int i = 0;
        this.title = lines[i];
        i++;
        this.siteName = lines[i];
        i++;
        // The performance date is parsed back from the formatted show-time line that bookingText
        // wrote.
        this.performanceDate = Utils.parseDateTime(lines[i], true, settings);
        i++;
        this.hallName = lines[i];
        i++;
        i++;
        // A performance's special text, when there is one, comes before the seats with its own
        // blank line; without it the line three below the seats is "Total Tickets".
        if (lines.length > i + 3 && lines[i + 3].equals("")) {
            i += 2;
        }
        this.seats = lines[i];
    }

    public void SaveBooking(AppSettings settings, Activity activity)
    {
        // The permission request is asynchronous, so the calendar intent below is built and
        // started without waiting for the user's answer.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //need to request permission
            if(Utils.needsCalendarPermission(activity)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 789);
            }
        }

        // track save booking event
        Utils.trackEvent("booking_list", "save_" + this.audit, settings);

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, siteName);

        // With hall "Screen 2", seats "2 seats - A1, A2" and audit "123456", the description is
        // "Screen 2 - 2 seats - A1, A2 - 123456"; an empty hall is left out, and
        // settings.useAltRef switches the last part to the alternate reference.
        String desc = "";
        if(!this.hallName.equals("")) {desc = desc + this.hallName + " - ";}
        desc = desc + this.seats + " - ";
        if(settings.useAltRef) {desc = desc + this.altRef;} else{desc = desc + this.audit;}
        intent.putExtra(CalendarContract.Events.DESCRIPTION, desc);
        intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);

        java.util.Calendar c = java.util.Calendar.getInstance();
        // The event starts at the parsed show time and ends runningTime minutes later, so a 19:30
        // start with 120 minutes ends at 21:30.
        c.setTime(Utils.parseDate(showDateTime));

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, c.getTimeInMillis());
        c.add(java.util.Calendar.MINUTE, runningTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, c.getTimeInMillis());
        // Make sure the app doesn't crash if it can't find an app to handle the intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Shares one line of text: the booked-tickets phrase, the title, "@", the site name and the
     * site web value from settings.
     */
    public void ShareBooking(AppSettings settings, Context context){

        // track share booking event
        Utils.trackEvent("booking_list", "share_" + this.audit, settings);


        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.shareBooking));
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.iveBookedTicketsFor)+" "+ title + " @ " + siteName + " " + settings.getSiteWeb());
        context.startActivity(Intent.createChooser(intent,context.getResources().getString(R.string.shareBooking)));
    }

    /**
     * Prefixes "9O" and left-pads the audit with zeros to a total of 12 characters. For example,
     * audit "12345" gives 7 characters, so 5 zeros are inserted to make "9O0000012345". A result
     * already 12 or more characters long is returned unchanged.
     */
    public String getBookingReference(){
        StringBuilder Barcode = new StringBuilder();
        Barcode.append("9O")
                .append(this.audit);
        String barcodeString = Barcode.toString();

        if (barcodeString.length() < 12)
        {
            int extraZeros = 12 - barcodeString.length();
            Barcode = new StringBuilder();
            Barcode.append("9O");
            for(int i=0;i<extraZeros;i++)
            {
                Barcode.append("0");
            }

            Barcode.append(this.audit);
            barcodeString = Barcode.toString();
        }
        return barcodeString;
    }

    /**
     * Sends a request only when an email address is present, passing every booking field as a
     * parameter. Both callbacks are set before execute so that any response reaches them.
     */
    public void sendEmail(AppSettings settings){
        if(emailAddress != null && !emailAddress.equals("")) {
            ApiRequest request = new ApiRequest(settings.getFiremonkeyUrl(), 10000, settings);
            request.addParam("f", "sendBookingEmail");
            request.addParam("s", settings.getSiteCode());

            request.addParam("email", emailAddress);
            request.addParam("name", name);
            request.addParam("aud", audit);
            request.addParam("alt", altRef);
            request.addParam("img", imgUrl);
            request.addParam("seats", seats);
            request.addParam("tit", title);
            request.addParam("info", bookingInfo);
            request.addParam("hall", hallName);
            request.addParam("sitename", siteName);
            request.addParam("pts", Integer.toString(pointsEarned));
            request.addParam("show", showDateTime);
            request.addParam("run", Integer.toString(runningTime));

            request.addParam("nocache", Utils.getNoCacheValue());
            request.addParam("returnType", "json");
            request.setErrorCallback(ordinaryListener);
            request.setSuccessCallback(responseListener);
            request.execute();
        }
    }

    /**
     * Site, then " - hall" if there is a hall, then the seats on a new line if there are seats;
     * for example, "Central - Screen 1" followed by the seats line.
     */
    public String displayName(){
        String s = this.siteName;
        if(hallName != null && !hallName.equals("")){s = s + " - " + hallName;}
        if(seats != null && !seats.equals("")){s = s + "\n" + seats;}
        return s;
    }

    public String getAudit(){ return this.audit;}
    public String getAltRef(){ return this.altRef;}
    public String getImgUrl(){ return this.imgUrl;}
    public String getSeats(){ return this.seats;}
    public String getTitle(){ return this.title;}
    public String getBookingInfo(){ return this.bookingInfo;}
    public String getHallName(){ return this.hallName;}
    public int getPointsEarned(){ return this.pointsEarned;}
    public String getShowDateTime(){ return this.showDateTime;}
    public String getBookingDateTime(){ return this.bookingDateTime;}

}
