/*
 * Holds the booking state for one performance, from its schedule entry to the payment request. The
 * constructor reads the schedule entry and picks a special-performance label. parsePerformanceInfo
 * then loads the fee rules, terms, charges and tickets, sorting the tickets into TicketGroups. The
 * UI sets selectedGroup and ticket quantities. calculateTotals sums the chosen group, and
 * recalculateFees adds the booking fee and charges into total. parseReservation stores the
 * server's hold handle and seat data, and validateDetails copies the form fields into the basket.
 * populateRequest and addPaymentParams put all of this onto API requests, and releaseHandle or
 * clearAll drop the hold and zero the totals.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.FieldType;
import net.fenvero.patronlegacy.PlatformUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingBasket {

    private String code;
    private String time;
    /**
     * Holds the inverse of the schedule entry's soldOut flag, so it is false only when soldOut is
     * true.
     */
    private Boolean available;
    private String performanceName = "";
    /**
     * A value of -1 means no special performance matched. The constructor sets it together with
     * performanceName, as an index into settings.standardPerformances.
     */
    private int performanceIndex = -1;
    private String hall;
    private Boolean threeDee;
    private String redirectUrl;
    /**
     * Set to true only at the end of parsePerformanceInfo. resetTotals returns its negation.
     */
    private Boolean loaded = false;
    private Boolean reserved = false;
    /**
     * Set by parsePerformanceInfo. It is a flat amount per seat, or a whole percentage of
     * baseTotal when bookingFeeAsPercent is true.
     */
    private int bookingFee = 0;
    private int bookingFeeCap = 0;
    private Boolean bookingFeeAsPercent = false;
    private Boolean neverApplyBookingFee = false;
    private Boolean omitBookingFeeForLoyalty = false;
    private Boolean accessible;
    private Boolean hasRestrictedTickets = false;
    /**
     * Keeps the default of 10 unless the performance info supplies maxTickets. Here it is only
     * shown in getTermsText.
     */
    private int maxTickets = 10;
    private String ticketMessage = "";
    private String agreeTerms = "";
    private List<Charge> charges = new ArrayList<>();
    private String ratingTerms = "";
    private String ratingWarning = "";
    /**
     * Filled only by parsePerformanceInfo: one group for each run of tickets with an equal group
     * key, after sorting by sort key.
     */
    private List<TicketGroup> groups;
    /**
     * Compared with TicketGroup.getGroupCode by calculateTotals and getSelectedTickets. If it
     * matches no group, no tickets count as selected.
     */
    public String selectedGroup = "";
    public int selectedCount = 0;
    public int seatCount = 0;
    public int baseTotal = 0;
    public int total = 0;
    public int bookingFeeTotal = 0;
    /**
     * Starts empty and is replaced by prepareFields. validateDetails, saveDetails and
     * buildQueryString all walk it in insertion order.
     */
    public List<BookingField> fields;

    private String seatMap = "";
    private String planCode = "";
    /**
     * Seat identifiers held for this user, as given by the server. getSelectedIndex parses only
     * the first one.
     */
    private String[] mySeats = new String[0];
    public String seatSummary = "";
    /**
     * The server's identifier for the current hold, set by parseReservation. An empty value means
     * nothing is held, and releaseHandle checks for that.
     */
    private String handle = "";
    private String email = "";
    private String name = "";
    private String loyalty = "";
    private String telephone = "";
    private String cardNumber = "";
    private String cardType = "";
    private String cvv = "";
    private String expiryDate = "";
    private String startDate = "";
    private String issueNumber = "";

    /**
     * Error callback for the release request. It only prints the error text to standard output.
     */
    private ApiRequest.ErrorCallback textListener = new ApiRequest.ErrorCallback() {

        @Override
        public void onError(String errorString, Boolean updateRequired) {
            System.out.print(errorString);
        }
    };

    /**
     * Success callback for the release request. The response is ignored.
     */
    private ApiRequest.SuccessCallback responseListener = new ApiRequest.SuccessCallback() {

        @Override
        public void onSuccess(JSONObject response) {

        }
    };

    /**
     * Resolves performanceName and performanceIndex in a fixed order, and the first hit wins. A
     * subtitled entry uses settings.performanceIndex when it is above -1. Otherwise
     * performanceType is looked up in timeCounts, then priceCard in dateCounts, then the event's
     * cinema code in cinemaCounts. If nothing matches, the name stays "" and the index stays -1.
     */
    public BookingBasket(JSONObject data, EventInfo info, AppSettings settings) {
        this.code = EventJsonParser.getString(data, "code", "");
        this.time = EventJsonParser.getString(data, "time", "");
        this.available = !EventJsonParser.getBoolean(data, "soldOut", false);
        this.hall = EventJsonParser.getString(data, "hall", "");
        // Lowercases both sides with the default locale, so a hall "Screen 1" matches a configured
        // "SCREEN 1".
        this.accessible = containsCaseInsensitive(settings.accessibleHalls, this.hall.toLowerCase(Locale.getDefault()));
        this.threeDee = info.isThreeDee();
        this.redirectUrl = EventJsonParser.getString(data, "redirect", "");
        String room;
        String dateCard;
        if (EventJsonParser.getBoolean(data, "subtitled", false)) {
            if (settings.performanceIndex > -1) {
                this.performanceName = settings.standardPerformances.get(settings.performanceIndex).getName();
                this.performanceIndex = settings.performanceIndex;
            }
        } else {
            // The '+' signs are turned into spaces before the lookup, so "A+B" is looked up as "A
            // B". The same happens to priceCard below.
            room = EventJsonParser.getString(data, "performanceType", "").replace("+", " ");
            if (settings.timeCounts.containsKey(room)) {
                this.performanceName = settings.standardPerformances.get(settings.timeCounts.get(room)).getName();
                this.performanceIndex = settings.timeCounts.get(room);
            } else {
                dateCard = EventJsonParser.getString(data, "priceCard", "").replace("+", " ");
                if (settings.dateCounts.containsKey(dateCard)) {
                    this.performanceName = settings.standardPerformances.get(settings.dateCounts.get(dateCard)).getName();
                    this.performanceIndex = settings.dateCounts.get(dateCard);
                } else if (settings.cinemaCounts.containsKey(info.getCinemaCode())) {
                    this.performanceName = settings.standardPerformances.get(settings.cinemaCounts.get(info.getCinemaCode())).getName();
                    this.performanceIndex = settings.cinemaCounts.get(info.getCinemaCode());
                }
            }
        }
        // Both lists start empty. parsePerformanceInfo appends groups, and prepareFields replaces
        // fields.
        this.groups = new ArrayList<>();
        this.fields = new ArrayList<>();
    }

    /**
     * Adds every active charge to total. Per-ticket charges add value times selectedCount, and
     * other charges add value once. Only call this after total has been set, as recalculateFees
     * does.
     */
    private void addCharges() {
        if (this.charges.size() > 0) {
            for (Charge charge : this.charges) {
                if (charge.isActive()) {
                    if (charge.isPerTicket()) {
                        this.total += charge.getValue() * this.selectedCount;
                    } else {
                        this.total += charge.getValue();
                    }
                }
            }
        }
    }

    /**
     * Resets every ticket in every group, not only the selected group. resetTotals relies on this
     * so that no quantities survive.
     */
    private void resetTickets() {
        for (TicketGroup group : groups) {
            for (Ticket ticket : group.getTickets()) {
                ticket.reset();
            }
        }
    }

    /**
     * Drops the hold handle and seat data but leaves the totals alone. clearAll and releaseHandle
     * pair it with resetTotals.
     */
    private void clearSelection() {
        this.handle = "";
        this.seatMap = "";
        this.mySeats = new String[0];
        this.planCode = "";
    }

    private boolean hasCharges() {
        return this.charges.size() > 0;
    }

    /**
     * Only the list entries are lowercased here, so the caller must pass thisOne already
     * lowercased with the same locale.
     */
    private static Boolean containsCaseInsensitive(String[] list, String thisOne) {
        for (String s : list) {
            if (s.toLowerCase(Locale.getDefault()).equals(thisOne)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the prefixes in a fixed order: laser, maestro and amex each only when enabled, then
     * mastercard and visa always. The first match wins, so a number matching both an enabled
     * maestro prefix and a mastercard prefix is reported as MAESTRO. It returns "" when no prefix
     * matches.
     */
    private String detectCardType(String cardNumber, CardPrefixes prefixes) {
        if (prefixes.laser) {
            for (String x : prefixes.laserPrefixes) {
                if (cardNumber.startsWith(x)) {
                    return "LASER";
                }
            }
        }
        if (prefixes.maestro) {
            for (String x : prefixes.maestroPrefixes) {
                if (cardNumber.startsWith(x)) {
                    return "MAESTRO";
                }
            }
        }
        if (prefixes.amex) {
            for (String x : prefixes.amexPrefixes) {
                if (cardNumber.startsWith(x)) {
                    return "AMEX";
                }
            }
        }
        for (String x : prefixes.mastercardPrefixes) {
            if (cardNumber.startsWith(x)) {
                return "MASTERCARD";
            }
        }
        for (String x : prefixes.visaPrefixes) {
            if (cardNumber.startsWith(x)) {
                return "VISA";
            }
        }
        return "";
    }

    /**
     * Returns the value of the first field of the given type. It returns "" when fields is null or
     * empty, or has no field of that type.
     */
    private String fieldValue(FieldType type) {
        if (this.fields != null && this.fields.size() > 0) {
            for (BookingField f : this.fields) {
                if (f.getType() == type) {
                    return f.getValue();
                }
            }
        }
        return "";
    }

    private void addGroup(String groupKey, String sortKey) {
        this.groups.add(new TicketGroup(groupKey, sortKey));
    }

    /**
     * Writes one string into the "Prefs" shared preferences. apply() commits the write
     * asynchronously.
     */
    private void savePreference(String value, String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Copies one field into the matching basket value. Only the four contact fields are also
     * persisted, and only when saveTicked; card details are kept in memory only. The date fields
     * join value and aux value, so "07" and "26" become "0726".
     */
    private void applyField(BookingField field, Boolean saveTicked, CardPrefixes prefixes, Context context) {
        switch (field.getType()) {
            case Name:
                this.name = field.getValue();
                if (saveTicked) {
                    savePreference(field.getValue(), "settingName", context);
                }
                break;
            case Email:
                this.email = field.getValue();
                if (saveTicked) {
                    savePreference(field.getValue(), "settingEmail", context);
                }
                break;
            case Loyalty:
                this.loyalty = field.getValue();
                if (saveTicked) {
                    savePreference(field.getValue(), "settingLoyalty", context);
                }
                break;
            case Telephone:
                this.telephone = field.getValue();
                if (saveTicked) {
                    savePreference(field.getValue(), "settingTelephone", context);
                }
                break;
            case ExpDate:
                this.expiryDate = field.getValue() + field.getAuxValue();
                break;
            case StartDate:
                this.startDate = field.getValue() + field.getAuxValue();
                break;
            case IssueNo:
                this.issueNumber = field.getValue();
                break;
            case CardNumber:
                this.cardNumber = field.getValue();
                this.cardType = detectCardType(field.getValue(), prefixes);
                break;
            case CVV:
                this.cvv = field.getValue();
                break;

        }
    }

    /**
     * True when there is at least one charge, a terms URL, or any age-gate text.
     */
    public Boolean hasExtras() {
        return hasCharges() || hasTerms() || hasAgeGate();
    }

    /**
     * Returns null when there are no charges, so the callers here check the size first.
     */
    public Charge getFirstCharge() {
        return this.charges.size() > 0 ? this.charges.get(0) : null;
    }

    /**
     * An age gate is present when either the rating terms or the rating warning is non-empty.
     */
    public boolean hasAgeGate() {
        return !this.ratingTerms.equals("") || !this.ratingWarning.equals("");
    }

    public String getAgeGateUrl() {
        return this.ratingTerms;
    }

    public String getAgeGateText() {
        return this.ratingWarning;
    }

    public boolean hasTerms() {
        return !this.agreeTerms.equals("");
    }

    public String getTermsUrl() {
        return this.agreeTerms;
    }

    /**
     * Clears the selection, all totals and every ticket quantity. It returns true while
     * parsePerformanceInfo has not yet completed.
     */
    public Boolean resetTotals() {
        this.selectedGroup = "";
        this.selectedCount = 0;
        this.seatCount = 0;
        this.baseTotal = 0;
        this.total = 0;
        this.bookingFeeTotal = 0;
        resetTickets();
        return !this.loaded;
    }

    /**
     * Returns an empty string when everything passes, otherwise the first field's error or the
     * loyalty-card error.
     */
    public String validateDetails(Boolean saveTicked, AppSettings settings, Context context) {
        String error = "";
        // Stops at the first invalid field and returns its error text. Valid fields with non-empty
        // values are copied into the basket, and when saveTicked they are saved to preferences too.
        for (BookingField field : this.fields) {
            // Valid but empty fields are skipped, so they leave any earlier basket value in place.
            if (field.isValid()) {
                if (!field.getValue().equals("")) {
                    this.applyField(field, saveTicked, settings.cardPrefixes, context);
                }
            } else {
                return field.getErrorText();
            }
        }
        // Checks restrictions on the tickets chosen in the selected group. For a restriction
        // matching the loyalty code with loyalty confirmed, the error is cleared and the remaining
        // restrictions on that ticket are skipped. Any other restriction sets the loyalty-card
        // error.
        for (Ticket ticket : this.getSelectedTickets()) {
            if (ticket.getRestrictions().length > 0) {
                for (String r : ticket.getRestrictions()) {
                    if (r.equals(settings.loyaltyCode)) {
                        if (settings.loyaltyResultOk) {
                            error = "";
                            break;
                        }
                    }
                    error = context.getResources().getString(R.string.youMustHaveAValid)
                            .replace("#LOYALTYCARD#", settings.loyaltyName);
                }
            }
        }
        return error;
    }

    /**
     * Puts the formatted booking fee into the #BOOKINGFEESTR# placeholder, then appends the ticket
     * limit sentence. With maxTickets 6 the tail reads "<bookMaxOfStart> 6 <bookMaxOfEnd>".
     */
    public String getTermsText(AppSettings settings, Context context) {
        return settings.bookingTerms.replace("#BOOKINGFEESTR#", Utils.formatPrice(this.bookingFee, settings))
                + "\n\n" + context.getResources().getString(R.string.bookMaxOfStart) + " "
                + Integer.toString(this.maxTickets) + " "
                + context.getResources().getString(R.string.bookMaxOfEnd);
    }

    /**
     * Persists the four contact fields whatever their validity or emptiness, unlike
     * validateDetails, which saves only valid non-empty values. Card fields are not saved.
     */
    public void saveDetails(Context context) {
        for (BookingField field : fields) {
            switch (field.getType()) {
                case Email:
                    savePreference(field.getValue(), "settingEmail", context);
                    break;
                case Loyalty:
                    savePreference(field.getValue(), "settingLoyalty", context);
                    break;
                case Name:
                    savePreference(field.getValue(), "settingName", context);
                    break;
                case Telephone:
                    savePreference(field.getValue(), "settingTelephone", context);
                    break;
            }
        }
    }

    /**
     * Needs baseTotal to be set first, which calculateTotals does. No fee is charged when
     * neverApplyBookingFee is set, or when loyaltyMatch and omitBookingFeeForLoyalty are both
     * true. The flat-fee loop walks every group, not just selectedGroup, so any ticket with a
     * nonzero quantity counts.
     */
    public void recalculateFees(Boolean loyaltyMatch) {
        int fees = 0;
        if (!this.neverApplyBookingFee && !(loyaltyMatch && this.omitBookingFeeForLoyalty)) {
            if (this.bookingFeeAsPercent) {
                // Example: baseTotal 999 and bookingFee 10 give 9.99 × 10 = 99.9, which floors to
                // 99. Rounding after the floor leaves the value unchanged.
                double percent = ((double) this.baseTotal / 100f) * this.bookingFee;
                percent = Math.floor(percent);
                fees = (int) Math.round(percent);
            } else {
                // For a flat fee, each non-exempt ticket adds bookingFee times its quantity times
                // its seats. Example: bookingFee 50, quantity 2, 1 seat each adds 100.
                for (TicketGroup group : this.groups) {
                    for (Ticket ticket : group.getTickets()) {
                        if (!ticket.isFeeExempt()) {
                            fees = fees + (this.bookingFee * (ticket.getQuantity() * ticket.getSeatsPerTicket()));
                        }
                    }
                }
            }
        }
        // The fee is clamped to bookingFeeCap. A cap of 0, the default when the event gives none,
        // means no cap.
        this.bookingFeeTotal = this.bookingFeeCap > 0 && fees > this.bookingFeeCap ? this.bookingFeeCap : fees;
        // total is rebuilt from scratch before the charges are added. Example: base 1000, fee 100
        // and a per-ticket charge of 25 for 2 tickets give 1150.
        this.total = this.bookingFeeTotal + this.baseTotal;

        this.addCharges();
    }

    /**
     * Used once payment is authorised: the auth response and payment reference are sent with the
     * totals. The vouchers string goes to settings.listener.addFieldParams, where a basket puts a
     * non-empty value in "cc" in place of the card number. Otherwise it matches populateRequest.
     */
    public void addPaymentParams(String response, String reference, String vouchers, ApiRequest request, AppSettings settings) {
        request.addParam("s", settings.getSiteCode());
        request.addParam("p", code);
        request.addParam("hdl", handle);
        request.addParam("authcode", response);
        request.addParam("payref", reference);
        request.addParam("pay", Integer.toString(this.total));
        request.addParam("fee", Integer.toString(this.bookingFeeTotal));
        request.addParam("subscribe", Utils.toYesNo(settings.marketingOptIn));
        settings.listener.addFieldParams(request, vouchers);
        // Only the first charge is sent, and only when it is active, even when more charges exist.
        if (this.charges.size() > 0 && this.getFirstCharge().isActive()) {
            request.addParam("charges", this.getFirstCharge().calculate(this.selectedCount));
        }
        String tix = "";
        Boolean first = true;
        for (Ticket x : this.getSelectedTickets()) {
            if (!first) {
                tix += "/";
            }
            first = false;
            // Each ticket is sent as id,groupKey,seats times quantity, with tickets separated by
            // '/'.
            tix += (x.getId() + "," + x.getGroupKey() + "," + Integer.toString(x.getSeatsPerTicket() * x.getQuantity()));
        }
        request.addParam("tix", tix);
        // Sends "yes" whenever either fee flag is set, whether or not the loyalty number matched.
        request.addParam("nofee", Utils.toYesNo(this.neverApplyBookingFee || this.omitBookingFeeForLoyalty));
        request.addParam("platform", PlatformUtils.getPlatform(settings.isAmazonBuild()));
    }

    /**
     * Does nothing when there is no handle. The handle is copied into settings.releasedHandle
     * before clearSelection empties it, because the release request reads it from there.
     */
    public void releaseHandle(AppSettings settings) {
        if (!this.handle.equals("")) {
            settings.releasedHandle = this.handle;
            // The totals and selection are cleared before the request is sent, so local state does
            // not depend on whether the release succeeds.
            this.resetTotals();
            this.clearSelection();
            // Tell the server to release the held seats
            ApiRequest request = new ApiRequest(settings.getFiremonkeyUrl(), 10000, settings);
            request.addParam("s", settings.getSiteCode());
            request.addParam("hdl", settings.releasedHandle);
            request.addParam("f", "release");
            request.addParam("returnType", "json");
            request.setErrorCallback(this.textListener);
            request.setSuccessCallback(this.responseListener);
            request.execute();
        }
    }

    /**
     * Sends the values copied in by applyField, so validateDetails must run first or these stay
     * "". A non-empty vouchers string is sent as "cc" instead of the card number.
     */
    public void addFieldParams(ApiRequest request, String vouchers) {
        request.addParam("email", this.email);
        request.addParam("name", this.name);
        request.addParam("loy", this.loyalty);
        request.addParam("tel", this.telephone);
        if (vouchers.isEmpty()) {
            request.addParam("cc", this.cardNumber);
        } else {
            request.addParam("cc", vouchers);
        }
        request.addParam("ct", this.cardType);
        request.addParam("cvv", this.cvv);
        request.addParam("ex", this.expiryDate);
        request.addParam("st", this.startDate);
        request.addParam("iss", this.issueNumber);
    }

    /**
     * Builds the same parameters as addPaymentParams minus the auth code and payment reference,
     * with an empty vouchers string. Example tix: ticket A in group G1 with 2 seats × quantity 2,
     * plus ticket B in G1 with 1 seat × 1, gives "A,G1,4/B,G1,1".
     */
    public void populateRequest(ApiRequest request, AppSettings settings) {
        request.addParam("s", settings.getSiteCode());
        request.addParam("p", code);
        request.addParam("hdl", handle);
        request.addParam("pay", Integer.toString(total));
        request.addParam("fee", Integer.toString(bookingFeeTotal));
        request.addParam("subscribe", Utils.toYesNo(settings.marketingOptIn));
        settings.listener.addFieldParams(request, "");
        if (this.charges.size() > 0 && this.getFirstCharge().isActive()) {
            request.addParam("charges", this.getFirstCharge().calculate(this.selectedCount));
        }
        String tix = "";
        Boolean first = true;
        for (Ticket x : this.getSelectedTickets()) {
            if (!first) {
                tix += "/";
            }
            first = false;
            tix += (x.getId() + "," + x.getGroupKey() + "," + Integer.toString(x.getSeatsPerTicket() * x.getQuantity()));
        }
        request.addParam("tix", tix);
        request.addParam("nofee", Utils.toYesNo(this.neverApplyBookingFee || this.omitBookingFeeForLoyalty));
        request.addParam("platform", PlatformUtils.getPlatform(settings.isAmazonBuild()));
    }

    /**
     * Loads the fee rules, terms and limits, using the defaults for missing keys. It replaces
     * charges, then builds ticket groups from the tickets array. Objects that are not JSON objects
     * are skipped in both arrays.
     */
    public void parsePerformanceInfo(JSONObject root) {
        this.reserved = EventJsonParser.getBoolean(root, "reserved", false);
        this.bookingFee = EventJsonParser.getInt(root, "bookingFee", 0);
        this.bookingFeeCap = EventJsonParser.getInt(root, "bookingFeeCap", 0);
        this.bookingFeeAsPercent = EventJsonParser.getBoolean(root, "bookingFeeAsPerc", false);
        this.neverApplyBookingFee = EventJsonParser.getBoolean(root, "neverApplyBookingFee", false);
        this.omitBookingFeeForLoyalty = EventJsonParser.getBoolean(root, "omitBookingFeeForLoyalty", false);
        this.maxTickets = EventJsonParser.getInt(root, "maxTickets", 10);
        this.ticketMessage = EventJsonParser.getString(root, "ticketMessage", "");
        this.agreeTerms = EventJsonParser.getString(root, "agreeTerms", "");
        this.ratingTerms = EventJsonParser.getString(root, "ratingTerms", "");
        this.ratingWarning = EventJsonParser.getString(root, "ratingWarning", "");
        this.charges = new ArrayList<>();
        JSONArray chargesRoot = EventJsonParser.getChildArray(root, "charges", "charge");
        if (chargesRoot != null) {
            for (int p = 0; p < chargesRoot.length(); p++) {
                JSONObject x = chargesRoot.optJSONObject(p);
                if (x != null) {
                    this.charges.add(new Charge(x));
                }
            }
        }


        List<Ticket> tickets = new ArrayList<>();
        JSONArray ticketsRoot = EventJsonParser.getChildArray(root, "tickets", "ticket");
        if (ticketsRoot != null) {
            for (int p = 0; p < ticketsRoot.length(); p++) {
                JSONObject x = ticketsRoot.optJSONObject(p);
                if (x != null) {
                    Ticket m = new Ticket(x);
                    if (m.getRestrictions().length > 0) {
                        // Once set, this flag stays true for the life of the basket.
                        this.hasRestrictedTickets = true;
                    }
                    tickets.add(m);
                }
            }
        }
        // Sorts by plain string comparison of the sort keys, so "10" comes before "9".
        Collections.sort(tickets, new Comparator() {
            @Override
            public int compare(Object a0, Object a1) {
                return compareTickets((Ticket) a0, (Ticket) a1);
            }

            public int compareTickets(Ticket a0, Ticket a1) {
                return a0.getSortKey().compareTo(a1.getSortKey());
            }
        });
        // Groups are cut at every change of group key in sorted order. Group keys X, Y, X on
        // consecutive tickets give three groups, X, Y and X. Each group takes the sort key of its
        // first ticket.
        String appriseTickets = "";
        // Index of the group most recently added, so each ticket goes into the group just created
        // for its run.
        int groupIdx = -1;
        for (Ticket theTicket : tickets) {
            if (!theTicket.getGroupKey().equals(appriseTickets)) {
                addGroup(theTicket.getGroupKey(), theTicket.getSortKey());
                groupIdx++;
                appriseTickets = theTicket.getGroupKey();
            }
            this.groups.get(groupIdx).addTicket(theTicket);
        }
        this.loaded = true;
    }

    /**
     * Updates only the seat map and this user's seats after a swap. The handle and plan code keep
     * their values.
     */
    public void applySwapResponse(JSONObject root, String mySeats) {
        this.seatMap = EventJsonParser.getString(root, "seatMap", "");
        // Here seats are split on '/', while parseReservation splits on ','.
        this.mySeats = mySeats.split("/");
    }

    /**
     * Builds a query string in which only the name, telephone and email values are URL-encoded
     * with Uri.encode, and empty ones are left out. Example:
     * "s=X&hdl=H&tot=1150&fee=100&name=Jo%20Smith".
     */
    public String buildQueryString(AppSettings settings) {
        String query = "s=" + settings.getSiteCode();
        query += ("&hdl=" + this.handle);
        query += ("&tot=" + Integer.toString(this.total));
        query += ("&fee=" + Integer.toString(this.bookingFeeTotal));
        for (BookingField field : this.fields) {
            if (!field.getValue().isEmpty()) {
                switch (field.getType()) {
                    case Name:
                        query += ("&name=" + Uri.encode(field.getValue()));
                        break;
                    case Telephone:
                        query += ("&telephone=" + Uri.encode(field.getValue()));
                        break;
                    case Email:
                        query += ("&email=" + Uri.encode(field.getValue()));
                        break;
                }
            }
        }
        return query;
    }

    /**
     * Totals come only from the group matching selectedGroup. If no group matches, every total
     * keeps its previous value. seatCount adds up quantity times seats, while baseTotal adds up
     * quantity times price.
     */
    public void calculateTotals() {
        // Stops at the first group whose code matches selectedGroup.
        for (TicketGroup group : this.groups) {
            if (this.selectedGroup.equals(group.getGroupCode())) {
                this.selectedCount = 0;
                this.baseTotal = 0;
                this.total = 0;
                this.seatCount = 0;
                for (Ticket x : group.getTickets()) {
                    this.selectedCount += x.getQuantity();
                    this.seatCount += (x.getQuantity() * x.getSeatsPerTicket());
                    this.baseTotal += (x.getQuantity() * x.getPrice());
                }
                break;
            }
        }
    }

    /**
     * Builds the form in display order: name, email, telephone, optional loyalty, then the card
     * fields. Card fields are added only without a redirect. The start date is added for the uk
     * and ie country codes, and the issue number only when maestro is enabled. Telephone becomes
     * required when requireTelephone or useRedirect is set.
     */
    public void prepareFields(AppSettings settings, Context context) {
        this.fields = new ArrayList<>();
        this.fields.add(new BookingField(FieldType.Name, settings, "", context));
        this.fields.add(new BookingField(FieldType.Email, settings, "", context));
        BookingField telephoneField = new BookingField(FieldType.Telephone, settings, "", context);
        if (settings.requireTelephone || settings.useRedirect) {
            telephoneField.setRequired();
        }
        this.fields.add(telephoneField);
        if (settings.loyalty) {
            this.fields.add(new BookingField(FieldType.Loyalty, settings, "", context));
        }
        if (!settings.useRedirect) {
            this.fields.add(new BookingField(FieldType.CardNumber, settings,
                    context.getResources().getString(R.string.acceptedCards) + " "
                            + settings.cardPrefixes.acceptedCards,
                    context));
            if (settings.countryCode.equals("uk") || settings.countryCode.equals("ie")) {
                this.fields.add(new BookingField(FieldType.StartDate, settings, "", context));
            }
            this.fields.add(new BookingField(FieldType.ExpDate, settings, "", context));
            if (settings.cardPrefixes != null && settings.cardPrefixes.maestro) {
                this.fields.add(new BookingField(FieldType.IssueNo, settings, "", context));
            }
            this.fields.add(new BookingField(FieldType.CVV, settings, "", context));
        }
    }

    /**
     * Replaces the handle, seat map, plan code and this user's seats from the hold response.
     * Missing keys become "".
     */
    public void parseReservation(JSONObject data) {
        this.handle = EventJsonParser.getString(data, "handle", "");
        this.seatMap = EventJsonParser.getString(data, "seatMap", "");
        this.planCode = EventJsonParser.getString(data, "planCode", "");
        // Splitting an empty string gives one empty element, so getSelectedIndex then falls back to
        // -1.
        this.mySeats = EventJsonParser.getString(data, "mySeats", "").split(",");
    }

    public int getSelectedIndex() {
        // Returns -1 when there are no seats, as after clearSelection, or when the first seat is
        // not an integer.
        return this.mySeats.length > 0 ? Utils.parseIntOrDefault(this.mySeats[0], -1) : -1;
    }

    /**
     * Resets the totals and ticket quantities and drops the hold locally, without telling the
     * server.
     */
    public void clearAll() {
        this.resetTotals();
        this.clearSelection();
    }

    /**
     * Reads the live field rather than the value copied by validateDetails, so it reflects the
     * current form contents.
     */
    public String getEmail() {
        return this.fieldValue(FieldType.Email);
    }

    public String getName() {
        return this.fieldValue(FieldType.Name);
    }

    /**
     * Returns a new list of the tickets with a positive quantity in the selected group. The list
     * is empty when no group matches.
     */
    public List<Ticket> getSelectedTickets() {
        for (TicketGroup group : this.groups) {
            if (this.selectedGroup.equals(group.getGroupCode())) {
                List<Ticket> tickets = new ArrayList<>();
                for (Ticket x : group.getTickets()) {
                    if (x.getQuantity() > 0) {
                        tickets.add(x);
                    }
                }
                return tickets;
            }
        }
        return new ArrayList<>();
    }

    public String getPerformanceId() {
        return this.code;
    }

    public String getTime() {
        return this.time;
    }

    public Boolean getAvailable() {
        return this.available;
    }

    /**
     * Returns the matched special-performance name, or "" when the constructor found none.
     */
    public String getSpecialText() {
        return this.performanceName;
    }

    public int getPerformanceIndex() {
        return this.performanceIndex;
    }

    public String getHall() {
        return this.hall;
    }

    public Boolean isAccessible() {
        return this.accessible;
    }

    public Boolean isThreeDee() {
        return this.threeDee;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    /**
     * Returns the reserved flag from parsePerformanceInfo, which is false before it runs.
     */
    public Boolean hasSeatPlan() {
        return this.reserved;
    }

    /**
     * Reflects only omitBookingFeeForLoyalty, not neverApplyBookingFee.
     */
    public Boolean getOmitBookingFee() {
        return this.omitBookingFeeForLoyalty;
    }

    public Boolean getHasRestrictedTickets() {
        return this.hasRestrictedTickets;
    }

    public int getMaxTickets() {
        return this.maxTickets;
    }

    public String getTicketMessage() {
        return this.ticketMessage;
    }

    public String getSeatStates() {
        return this.seatMap;
    }

    public String getSeatPlanId() {
        return this.planCode;
    }

    public String[] getMySeats() {
        return this.mySeats;
    }

    public String getHandle() {
        return this.handle;
    }

    /**
     * Returns the basket's own list, so changes to it or to its tickets change the basket's state.
     */
    public List<TicketGroup> getTicketTypes() {
        return this.groups;
    }
}
