/*
 * Reads JSON replies whose root object is "admitOne" and copies their values into an AppSettings
 * instance: app and site configuration, marketing flags, details for the active event, the event
 * listing with its dates grouped into per-day schedules, and an update-required flag. Scalar
 * values are read as strings through the getString, getInt, getDouble and getBoolean helpers,
 * which turn empty values into the caller's default. Lists go through getChildArray, which accepts
 * either an array or a single object under a parent key. Parse failures are caught and printed,
 * and the loaders then return false or simply stop.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.BookingData;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventJsonParser {
    
    /**
     * Reads the value with optString, so a JSON number and a numeric string are handled alike; a
     * missing or empty value returns def, and anything else is passed with def to
     * Utils.parseDouble.
     */
    public static double getDouble(JSONObject node, String term, double def){
        String val = node.optString(term, "");
        if (val.equals("")){
            return def;
        }
        return Utils.parseDouble(val, def );
    }

    /**
     * Same scheme as getDouble, with Utils.parseIntOrDefault doing the conversion.
     */
    public static int getInt(JSONObject node, String term, int def){
        String val = node.optString(term, "");
        if (val.equals("")){
            return def;
        }
        return Utils.parseIntOrDefault(val, def);
    }

    public static Boolean isUpdateRequired(String input){
        if (input.equals("")){
            return false;
        }
        try {
            JSONObject values = new JSONObject(input);
            values = values.getJSONObject("admitOne").getJSONObject("@attributes");
            Integer result =  getInt(values, "result", 0);
            // The reply asks for an app update only when the "result" attribute parses to exactly 5.
            return result.equals(5);
        } catch (JSONException ex) {
            System.out.print(ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Fills global settings from the top-level admitOne values, builds the card prefix rules, then
     * walks every site. Site-specific fields come only from the site whose code equals
     * settings.getSiteCode(). Returns true only after the whole reply is parsed and cached.
     */
    public static Boolean loadConfig(String input, AppSettings settings, Context context){
        if (input.equals(""))
        {
            return false;
        }
        try {
             JSONObject values = new JSONObject(input);
            values = values.getJSONObject("admitOne");
            settings.threeDeeText = getString(values, "threedee", "");
            settings.termsUrl = getString(values, "termsAndCons", "");
            settings.privacyPolicyUrl = getString(values, "privacyPolicy", "");

            settings.bookingTerms =  getString(values, "termsCopy", "");

            settings.loyalty = getBoolean(values, "loyalty", false);
            // Defaults used when the keys are absent or empty: 1 loyalty ticket, a loyalty number
            // length of 14, and -1 for the secondary length.
            settings.loyaltyTickets =  getInt(values, "loyaltyTicketMax", 1);
            settings.loyaltyLength =  getInt(values, "loyaltyNumberLength", 14);
            settings.loyaltySecLength = getInt(values, "loyaltyNumberSecLength", -1);
            
            settings.requireTelephone =  getBoolean(values, "requireTelephone", false);
            settings.giftCards = getBoolean(values, "giftCards", false);
            settings.minsBeforeStart = getDouble(values, "minsBeforeStart", 0);
            settings.movieIds = getString(values, "movieids", "");

            settings.highlightedMovieCode =  getString(values, "eventHighlight", "");
            settings.appAlert =  getString(values, "appAlert", "");

            settings.paymentBackButton =  getBoolean(values, "paymentBackButton", false);
            
            // The card list text is built up by appending. For example, with amexAllowed and
            // maestroAllowed both "1" it becomes "Visa, Mastercard, Amex, Maestro.". Visa and
            // Mastercard prefixes are always read, while the others are read only when their flag
            // is exactly "1".
            CardPrefixes cardPrefixes = new CardPrefixes();
            cardPrefixes.mastercardPrefixes = getStringArray(values, "mcprefix");
            cardPrefixes.visaPrefixes = getStringArray(values,"visaprefix");
            cardPrefixes.acceptedCards = "Visa, Mastercard";
            if (getBoolean(values,"amexAllowed", false)){
                cardPrefixes.amex = true;
                cardPrefixes.acceptedCards += ", Amex";
                cardPrefixes.amexPrefixes = getStringArray(values,"amexprefix");
            }
            if (getBoolean(values,"laserAllowed", false)){
                cardPrefixes.laser = true;
                cardPrefixes.acceptedCards += ", Laser";
                cardPrefixes.laserPrefixes = getStringArray(values,"laserprefix");
            }
            if (getBoolean(values,"maestroAllowed", false)){
                cardPrefixes.maestro = true;
                cardPrefixes.acceptedCards += ", Maestro";
                cardPrefixes.maestroPrefixes = getStringArray(values,"mastroprefix");
            }
            
            cardPrefixes.acceptedCards += ".";
            settings.cardPrefixes = cardPrefixes;
            
            settings.clearSchedule();
            // The site list may arrive as an array or as a lone object under "sites"/"site";
            // getChildArray returns null when "sites" is absent, and the loop is then skipped.
            JSONArray cinemaList = getChildArray(values, "sites", "site");

            if (cinemaList != null){
                for (int i=0; i < cinemaList.length(); i++)
                {
                    JSONObject cinemaInfo = cinemaList.optJSONObject(i);
                    if (cinemaInfo!=null){
                        Cinema cinema = new Cinema(cinemaInfo);
                        // Only the matching site sets the fields below, but every parsed site,
                        // matching or not, is passed to addCinema further down.
                        if (cinema.getCode().equals(settings.getSiteCode()))
                        {
                            settings.showPromos =  cinema.getShowPromos();

                            settings.useDarkTheme =  cinema.getUseDarkTheme();
                            settings.siteMessage = cinema.getSiteMessage();

                            String bookingTermsOverride =  getString(cinemaInfo, "termsOverride", "");
                            // A non-empty site "termsOverride" replaces the global "termsCopy"
                            // text read earlier; an empty one leaves it unchanged.
                            if (!bookingTermsOverride.equals(""))
                            {
                                settings.bookingTerms = bookingTermsOverride;
                            }
                            settings.countryCode =  getString(cinemaInfo, "countryCode","").toLowerCase(Locale.getDefault());

                            settings.setCurrency(  getString(cinemaInfo, "currencyCode","")   );

                            String schemeList =  getString(cinemaInfo, "accesibleHalls","");
                            schemeList = schemeList.replace("%2C", ",").replace("+", " ");
                            // A value such as "Screen 1,Screen 3" gives two entries. An absent
                            // value gives a one-element array holding "", because splitting an
                            // empty string yields that.
                            settings.accessibleHalls = schemeList.split(",");

                            settings.useBarcodes =  getBoolean(cinemaInfo, "useBarcodes", false);
                            settings.preferQR =  getBoolean(cinemaInfo, "preferQR", false);
                            settings.showEventCinema =  getBoolean(cinemaInfo,"eventCinema",false);

                            settings.loyaltyName =  getString(cinemaInfo,"loyaltyName","Loyalty Card");
                            settings.useAltRef =  getBoolean(cinemaInfo,"useAltRef",false);
                            settings.sortShowcase =  getBoolean(cinemaInfo,"sortShowcase",false);

                            settings.useRedirect = getBoolean(cinemaInfo,"useRedirect",false);
                            settings.allowLeavePayment = getBoolean(cinemaInfo,"allowPaymentLeave",false);

                            settings.paymentMessage =  getString(cinemaInfo,"appPaymentMessage","");

                            JSONArray specials = getChildArray(cinemaInfo, "specials", "special");
                            if (specials != null){
                                for (int j=0; j < specials.length(); j++) {
                                    JSONObject special = specials.optJSONObject(j);
                                    if (special!=null){
                                        // Specials whose filter names this site are skipped
                                        String filterList =  getString(special,"filter","");
                                        // The test is a plain substring search on the filter text,
                                        // so the site code only needs to appear somewhere inside
                                        // it.
                                        if (!filterList.contains(settings.getSiteCode())){
                                            settings.addPerformance(new HomeLink(special, settings));
                                        }
                                    }
                                }
                            }
                            // When no site name is stored yet, the matching cinema becomes the
                            // selected one and applySite runs with the context.
                            if (settings.getSiteName().equals("")){
                                settings.selectedCinema = cinema;
                                settings.applySite(context);
                            }
                        }     
                        settings.addCinema(cinema);
                    }
                }
            }
            
            // The raw reply is cached only when parsing reached this point without a
            // JSONException.
            settings.saveCinemaCache(input, context);
            return true;

        } catch (JSONException ex) {
            // Fields assigned before the failing key keep their new values; only the cache save
            // and the true result are skipped.
            ex.printStackTrace();
        }
        return false;
    }
    
    // A missing value counts as "0" (false); only an empty value yields the default
    public static Boolean getBoolean(JSONObject node, String term, Boolean def){
        String val = node.optString(term, "0");
        if (val.equals("")){
            return def;
        }
        // Only the exact text "1" counts as true, so "true" or "yes" gives false.
        return val.equals("1");
    }
    
    /**
     * A missing or empty value returns def as given, without decoding; any other value goes
     * through decodeText.
     */
    public static String getString(JSONObject node, String term, String def){
        String result = node.optString(term, def);
        if (result.equals("")){
            return def;
        }
        return decodeText(result);
    }


    // A single child element arrives as an object rather than an array, so wrap it
    private static JSONArray getJsonArray(JSONObject node, String name){
        // optJSONObject gives null when the value is not an object, and then the value is tried as
        // an array. That call returns null when the key is absent or holds some other type.
        JSONObject check = node.optJSONObject(name);
        if( check == null){
            return node.optJSONArray(name);
        }
        JSONArray elements = new JSONArray();
        elements.put(check);
        return elements;
    }
    
    /**
     * There is no empty-input check here; an empty or malformed reply ends in the caught
     * JSONException, and the settings are left as they were.
     */
    public static void loadMarketing(String input, AppSettings settings){
        JSONObject values;
        try {
            values = new JSONObject(input);
            values = values.getJSONObject("admitOne");
            // "showMarketing" is read as an integer (0 when absent) and converted with
            // Utils.toBoolean.
            settings.showMarketing = net.fenvero.patronlegacy.Utils.toBoolean(  getInt(values, "showMarketing", 0)  );
            settings.marketingText =  getString(values, "marketingText", "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the reply has an "event" object and settings.activeMovie is already
     * set; otherwise nothing is loaded.
     */
    public static Boolean loadEventInfo(String input, AppSettings settings) {
        if (input.equals("")){
            return false;
        }
        try {
            JSONObject values = new JSONObject(input);
            values = values.getJSONObject("admitOne");
            JSONObject info = values.optJSONObject("event");
            if (info != null && settings.activeMovie != null) {
                settings.activeMovie.loadDetails(info, settings);
                return true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the listing in stages: it collects the events and their dates, sorts the dates and
     * groups them into per-day schedules, adds the coming-soon events, sorts the movies, then
     * applies any customer loyalty data and caches the raw reply.
     */
    public static Boolean loadEvents(String input, AppSettings settings, Context context){

        if (input.equals("")){
            return false;
        }
        try {
            JSONObject values = new JSONObject(input);
            values = values.getJSONObject("admitOne");

            // The movie lists are emptied before parsing, so the new reply replaces the listing
            // rather than adding to it.
            settings.clearMovieLists();
            List<EventDate> dateList = new ArrayList<>();

            JSONArray events = getChildArray( values, "events", "event");
            if (events!=null){
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event!=null){
                        EventInfo info = new EventInfo(event, settings);
                        // An event of type BookingData.Custom is kept apart in customEventInfo
                        // instead of the movie list, but its dates are still collected below.
                        if (info.getType() == BookingData.Custom)
                        {
                            settings.customEventInfo = info;
                        }
                        else
                        {
                            settings.addMovie(info);
                        }
                        JSONArray dates = getChildArray(event, "dates", "date");
                        if (dates!=null){
                            for (int j = 0; j < dates.length(); j++) {
                                JSONObject dateInfo = dates.optJSONObject(j);
                                if (dateInfo != null){
                                    dateList.add(new EventDate(info, dateInfo,settings));
                                } 
                            }
                        }
                    }
                }
            }

            // Events are cleared even when no dates were found, so a reply without dates leaves no
            // schedules.
            settings.clearEvents();
            if (dateList.size() > 0) {
                Collections.sort(dateList, new Comparator<EventDate>() {
                    public int compare(EventDate first, EventDate second) {
                        return first.getDate().compareTo(second.getDate());
                    }
                });
                // Group the sorted dates into one schedule per day
                CinemaSchedule slots = new CinemaSchedule(dateList.get(0).getDate());
                for (EventDate item : dateList) {
                    // A new schedule starts whenever the date changes. Each finished group is
                    // closed with finish() before it is added, the last one after the loop.
                    if (!slots.getDate().equals(item.getDate())) {
                        slots.finish();
                        settings.addEvent(slots);
                        slots = new CinemaSchedule(item.getDate());
                    }
                    slots.addDate(item);
                }
                slots.finish();
                settings.addEvent(slots);
                // Called only when at least one schedule was built.
                settings.updateEventWindows();
            }
            // Coming-soon events are flagged with setComingSoon and added as movies, and their
            // dates are not read.
            JSONArray events2 = getChildArray(values, "comingSoon", "event");
            if (events2!=null){
                for (int i = 0; i < events2.length(); i++) {
                    JSONObject event = events2.optJSONObject(i);
                    if (event!=null){
                        EventInfo info = new EventInfo(event, settings);
                        info.setComingSoon();
                        settings.addMovie(info);
                    }
                }
            }
            // Sorting runs after both lists are added, so coming-soon and current events are
            // ordered together.
            settings.sortMovies();
            JSONObject customerObject  = values.optJSONObject("customer");
            if (customerObject!=null){
                // The loyalty data is saved only when the reply includes a "customer" object.
                settings.parseLoyaltyResponse(customerObject);
                settings.saveLoyalty(context);
            }
            settings.saveScheduleCache(input, context);
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
        
    }
    
    
    
    /**
     * The steps run in order: "&amp;" becomes "&", a double "<br/>" becomes a newline, the
     * remaining tags are removed non-greedily, the text is URL-decoded, and finally HTML entities
     * are unescaped. For example, "Tom &amp; Jerry<br/><br/><b>New</b>" becomes "Tom & Jerry" then
     * a newline then "New". URL decoding also turns "+" into a space.
     */
    private static String decodeText(String input){
        input = input.replace("&amp;", "&");
        input = input.replace("<br/><br/>", "\n");
        input = input.replaceAll("\\<.*?\\>", "");
        try {
            // A "%" not followed by two hex digits, such as "50% off", can't be decoded; the text
            // is then kept as it is.
            input = URLDecoder.decode(input, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(input);
    }

    public static String getAttribute(JSONObject node, String term, String def){
        // Attribute values are nested under an "@attributes" object; when it is missing, def is
        // returned.
        JSONObject attrs = node.optJSONObject("@attributes");
        if (attrs == null) {
            return def;
        }
        return getString(attrs, term, def);
    }
    
    /**
     * A missing key makes getString throw, and the exception is caught and printed, giving an
     * empty array. An empty value also gives an empty array, and encoded commas "%2C" are turned
     * into separators before splitting.
     */
    private static String[] getStringArray(JSONObject node, String term){
        try {
            String items = node.getString(term);
            if (items.equals(""))
            {
                return new String[0];
            }
            items = items.replace("%2C", ",");
            return items.split(",");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return new String[0];
        }
    }

    /**
     * Returns null when the parent object is missing, which is why every caller checks for null
     * before looping.
     */
    public static JSONArray getChildArray(JSONObject node, String parentTerm, String childTerm){
        JSONObject parentNode = node.optJSONObject(parentTerm);
        if (null == parentNode) {
            return null;
        }
        return getJsonArray(parentNode, childTerm);
    }
    
}
