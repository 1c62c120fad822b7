/*
 * Static helpers with no fields of their own, covering several areas. They format prices, dates
 * and URLs, parse numbers and dates with fallback values, build dialogs and set up title and
 * navigation views, render barcodes into an ImageView, log analytics events, and check runtime
 * permissions. parseJson, repairJsonSeparators, escapeSpecialChars and encrypt prepare and read
 * ApiRequest payloads. encrypt is the only helper that writes to AppSettings.
 */
package net.fenvero.patronlegacy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import net.fenvero.patronlegacy.booking.BookingBasket;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static int toYesNo(boolean pBool) {
        // Maps true to 1 and false to 0, the inverse of toBoolean.
        return pBool ? 1 : 0;
    }

    public static AlertDialog createDialog(String pTitle,
                                         String pMessage,
                                         int pLayoutId,
                                         Context pContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pTitle);

        // An empty message skips setMessage, so only the inflated layout appears under the title;
        // neither dialog helper calls show, so the caller must.
        if (!pMessage.equals(""))
            builder.setMessage(pMessage);

        // Inflate the dialog's custom layout
        View layout = View.inflate(pContext, pLayoutId, null);
        builder.setView(layout);

        return builder.create();

    }

    public static AlertDialog showDialog(String pTitle,
                                         String pMessage,
                                         int pLayoutId,
                                         Context pContext,
                                         Boolean isCancelable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pTitle);

        if (!pMessage.equals("")) {
            builder.setMessage(pMessage);
        }
        // This is the only step that differs from createDialog, which leaves cancelability at the
        // builder default.
        builder.setCancelable(isCancelable);

        // Inflate the dialog's custom layout
        View layout = View.inflate(pContext, pLayoutId, null);
        builder.setView(layout);

        return builder.create();

    }
    public static Boolean toBoolean(int pInt) {
        // Only exactly 1 maps to true, so values such as 2 or -1 give false.
        return pInt == 1;
    }

    public static Boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static Double parseDouble(String pNum, Double pDefault) {
        Double num;

        try {
            // Text that is not a number returns pDefault; a null pNum is not caught here, because
            // Double.parseDouble reports null with a NullPointerException.
            num = Double.parseDouble(pNum);
        } catch (NumberFormatException e) {
            num = pDefault;
        }

        return num;
    }

    public static Integer parseIntOrDefault(String pNum, Integer pDefault) {
        Integer num;

        try {
            // Integer.parseInt reports null and out-of-range text as NumberFormatException, so
            // both return pDefault.
            num = Integer.parseInt(pNum);
        } catch (NumberFormatException e) {
            num = pDefault;
        }

        return num;
}

    public static String getNoCacheValue() {
        // Produces 14 digits of local time, year down to second, so the value changes at most once
        // per second.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return stamp.format(new Date());
    }

    public static String formatPrice(int pPence, AppSettings pSettings) {

        String currency;
        String pounds;
        String pennies;

        // Zero or a negative amount prints as a zero price, e.g. currency symbol, 0, delimiter,
        // 00.
        if (pPence <= 0) {
            currency = pSettings.getCurrency() + "0" + pSettings.getCurrencyDelimiter() + "00";
        } else {
            String values = Integer.toString(pPence);
            int length = values.length();

            // The last two digits are always the pennies: 5 gives 0 and 05, 42 gives 0 and 42,
            // 1234 gives 12 and 34.
            switch (length) {
                case 1:
                    pounds = "0";
                    pennies = "0" + values;
                    break;
                case 2:
                    pounds = "0";
                    pennies = values;
                    break;
                default:
                    pounds = values.substring(0, values.length() - 2);
                    pennies = values.substring(values.length() - 2);
                    break;
            }

            currency = pSettings.getCurrency() + pounds + pSettings.getCurrencyDelimiter() + pennies;

        }
        return currency;
    }

    public static String buildUrl(String pURL, String pWebHome, Boolean lowerCase) {
        // An empty URL is returned unchanged. The startsWith("http") test also matches https, and
        // lowercasing applies to the whole URL, path included.
        if (!pURL.equals("")) {
            if (pURL.contains("#WEBHOME#")) {
                pURL = pURL.replace("#WEBHOME#", pWebHome);
            }
            if (!pURL.startsWith("http")) {
                pURL = "http://" + pURL;
            }
            if (lowerCase) {
                pURL = pURL.toLowerCase(Locale.getDefault());
            }
        }

        return pURL;
    }

    public static String encrypt(String pArgs, AppSettings pSettings) {
        try {
            Show encryptor = new Show();

            // The key is a random UUID, then the timestamp, then the circuit code. Header and
            // footer are stored in settings so ApiRequest can send the same values as request
            // headers.
            pSettings.setHeaderText(UUID.randomUUID().toString());
            pSettings.setFooterText(Utils.getNoCacheValue());

            return encryptor.encrypt(pArgs, pSettings.getHeaderText() + pSettings.getFooterText() + pSettings.getCircuitCode());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure yields an empty string, which ApiRequest still escapes and posts.
        return "";
    }

    public static String formatTime(Date pDate) {
        // Formats a 24-hour time with no leading zero on the hour, e.g. 9:05 or 21:30.
        SimpleDateFormat date = new SimpleDateFormat("H:mm", Locale.getDefault());
        return date.format(pDate.getTime());
    }

    public static String formatDate(Date pDate, Boolean pIsTime, AppSettings pSettings) {
        String dateFormat = pIsTime ? pSettings.getUnitDateTimeFormat() : pSettings.getUnitDateFormat();

        SimpleDateFormat date = new SimpleDateFormat(dateFormat, Locale.getDefault());

        return date.format(pDate);
    }

    public static Date parseDateCompact(String pText) {
        Date result;
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        try {
            // Text that cannot be parsed falls back to the current time rather than null.
            result = date.parse(pText);
        } catch (ParseException e) {
            System.out.println("StrToDate error: " + e.getMessage());
            result = new Date();
        }

        return result;
    }

    public static Date parseDateTime(String pText, Boolean pIsTime, AppSettings pSettings) {
        String dateFormat = pIsTime ? pSettings.getUnitDateTimeFormat() : pSettings.getUnitDateFormat();
        Date result;

        SimpleDateFormat date = new SimpleDateFormat(dateFormat, Locale.getDefault());
        try {
            result = date.parse(pText);
        } catch (ParseException e) {
            e.printStackTrace();
            result = new Date();
        }

        return result;
    }

    public static void setupTitleBar(int pEventTextLabelId,
                                     int pEventImageId,
                                     BookingData pEvent,
                                     Activity pActivity) {
        TextView eventLabel = (TextView) pActivity.findViewById(pEventTextLabelId);
        ImageView eventImage = (ImageView) pActivity.findViewById(pEventImageId);

        int imageId;

        // For any other event type the method returns early, leaving both the label and the image
        // untouched.
        switch (pEvent) {
            case Movie:
                eventLabel.setText(pActivity.getResources().getString(R.string.bespokeMoviesButton));
                imageId = R.drawable.film_pri;
                break;
            case EventCinema:
                eventLabel.setText(pActivity.getResources().getString(R.string.bespokeEventCinemaButton));
                imageId = R.drawable.live_pri;
                break;
            case ComingSoon:
                eventLabel.setText(pActivity.getResources().getString(R.string.comingSoon));
                imageId = R.drawable.comingsoon_pri;
                break;
            case Custom:
                eventLabel.setText(pActivity.getResources().getString(R.string.bespokeCustomEvent));
                imageId = R.drawable.custom_pri;
                break;
            default:
                return;
        }

        eventImage.setImageResource(imageId);

    }

    public static void setVisible(View pView, boolean pIsVisible) {
        if (pView != null) {
            pView.setVisibility(pIsVisible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setupNavBar(ImageView pImage, TextView pText, AppSettings pSettings, Context pContext) {
        // With no short name or a single site, the default logo is shown. Otherwise a drawable
        // named after the lowercased site code is looked up; getIdentifier returns 0 when there is
        // none, and the short name is shown as text instead.
        if (pSettings.getSiteShortName().equals("") || pSettings.isSingleSite()) {
            pText.setVisibility(View.GONE);
            pImage.setVisibility(View.VISIBLE);
            pImage.setImageResource(R.drawable.name);
        } else {
            String logoName = pSettings.getSiteCode().toLowerCase(Locale.getDefault());
            int logo = pContext.getResources().getIdentifier(logoName, "drawable", pContext.getPackageName());
            if (logo != 0) {
                pText.setVisibility(View.GONE);
                pImage.setVisibility(View.VISIBLE);
                pImage.setImageResource(logo);
            } else {
                pImage.setVisibility(View.GONE);
                pText.setVisibility(View.VISIBLE);
                pText.setText(pSettings.getSiteShortName());
            }
        }
    }

    public static void drawBarcode(String pCode, ImageView pImageView, Boolean pUseQrCode, int pWidth) {

        // Percent-encodes the code, leaving letters, digits, unreserved marks and the characters
        // of the second argument as they are.
        pCode = Uri.encode(pCode, "utf-8");

        MultiFormatWriter encoder = new MultiFormatWriter();
        BarcodeFormat format = pUseQrCode ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_39;

        BitMatrix matrix = null;

        try {
            // The requested size is square. Encoding failures and illegal arguments, such as empty
            // contents, leave the view unchanged.
            matrix = encoder.encode(pCode, format, pWidth, pWidth);
        } catch (WriterException | IllegalArgumentException e) {
            // A code the format can't encode, e.g. an empty one, draws nothing.
            e.printStackTrace();
            return;
        }

        // The size is read back from the matrix because the writer may return dimensions other
        // than the requested ones.
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are stored row-major, matching the stride of width passed to setPixels.
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        pImageView.setImageBitmap(bitmap);

    }

    public static void trackEvent(String pAction, String pLabel, AppSettings pSettings) {
        // Events are logged only when a site code is set and analytics is enabled; the category
        // joins the platform prefix and the site code.
        if (!pSettings.getSiteCode().equals("")) {
            if (pSettings.isAnalyticsEnabled()) {
                Bundle params = new Bundle();
                params.putString("category", PlatformUtils.getPlatform(pSettings.isAmazonBuild()) + pSettings.getSiteCode());
                params.putString("label", pLabel);
                pSettings.getAnalytics().logEvent(pAction, params);
            }
        }

    }

    public static void trackBooking(String pItemName, BookingBasket pBasket, AppSettings pSettings) {

        if (!pSettings.getSiteCode().equals("")) {
            if (pSettings.isAnalyticsEnabled()) {
                double price = pBasket.total;
                Bundle params = new Bundle();
                params.putString("currency", pSettings.getCurrencyCode());
                // The basket total is divided by 100 as a double, so 1250 is logged as 12.5.
                params.putDouble("value", price / 100);

                pSettings.getAnalytics().logEvent(pItemName, params);
            }
        }

    }

    public static void savePreference(boolean pSetting, String pWhichFlag, Context pContext) {
        SharedPreferences sharedPref = pContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(pWhichFlag, pSetting);
        // apply writes to the "Prefs" file in the background without blocking the caller.
        editor.apply();
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Returns true whenever a default network exists, without checking that it is connected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public static String getTodayDate() {

        SimpleDateFormat day = new SimpleDateFormat("d", Locale.getDefault());
        SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.getDefault());

        Date date = new Date();

        // Gives the day without padding and the short month name on two lines.
        return day.format(date) + "\n" + month.format(date);

    }

    public static String getAppVersion(Context pContext) {

        String appVersion = "";
        try {
            // If the package lookup fails, the version stays empty.
            appVersion = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;

    }

    static JSONObject parseJson(final String pStringToParse) {
        JSONObject json = null;

        try {
            json = new JSONObject(pStringToParse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    static String repairJsonSeparators(String pText) {
        // Inserts a comma between adjacent quoted strings where the second begins with @.
        return pText.replace("\"\"@", "\",\"@");
    }

    static String escapeSpecialChars(String pText) {
        // The tokens contain none of the replaced characters, so the order of the replacements
        // does not change the result; braces already in the text are not escaped.
        return pText.replace("/", "{S}")
                .replace("&", "{A}")
                .replace("+", "{P}")
                .replace("?", "{Q}")
                .replace("=", "{E}")
                .replace("\n", "{N}");
    }

    public static Date parseDate(String pText) {
        Date result;
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            // Catching Exception means null and malformed text both return the current time.
            result = date.parse(pText);
        } catch (Exception e) {
            System.out.println("Performance StrToDate error: " + e.getMessage());
            result = new Date();
        }

        return result;
    }

    public static Boolean isValidCode(String pString) {
        // Requires the whole string to be one or more digits, so an empty string is false.
        return pString.matches("[0-9]+");
    }

    public static boolean needsCalendarPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED;
    }

    public static String formatAddressList(String pAddress) {

        String result;
        if (!pAddress.equals("")) {
            // Trims, turns semicolons into commas, drops one space on either side of each comma,
            // then splits at commas: "a; b ;c" becomes "a", "b" and "c" on separate lines.
            pAddress = pAddress.trim();
            pAddress = pAddress.replace(';', ',');
            pAddress = pAddress.replace(" ,", ",");
            pAddress = pAddress.replace(", ", ",");
            result = pAddress.replace(",", "\n");
        } else {
            result = pAddress;
        }
        return result;
    }

    public static boolean needsContactsPermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED;
    }

    public static String maskCardNumber(String pString) {
        String result = "";

        for (int i = 0; i < pString.length(); i++) {
            // Keeps the first six and last four characters and stars the rest, so strings of ten
            // or fewer stay unchanged and 16 digits keep 6, show 6 stars, then 4.
            if (i < 6 || i >= pString.length() - 4) {
                result += pString.charAt(i);
            } else {
                result += "*";
            }
        }
        return result;
    }

    public static boolean needsLocationPermission(Context context) {
        // Returns true when fine location access has not been granted; the calendar and contacts
        // checks above work the same way.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

}
