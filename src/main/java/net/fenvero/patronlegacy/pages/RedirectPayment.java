/*
 * Loads the site's payment page in a WebView, with the query string from session.listener
 * appended, and watches each navigation through shouldOverrideUrlLoading. When a url carries
 * authcode, handleReturn either shows the failure dialog for an empty code or posts the order
 * through ApiRequest. The reply is parsed, the booking is recorded and BookingList opens. The
 * navigating flag is set before every deliberate exit, so that onPause can tell these apart from
 * the user leaving the app, which triggers session.refresh.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.EventJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secure payment for sites that take card details on their own page: the page is shown in a web
 * view, and when it returns with an authorisation code the order is posted and stored as
 * BookingConfirmation does.
 */
public class RedirectPayment extends Activity {

    /**
     * Assigned in onCreate, and every other method relies on it.
     */
    private AppSettings session;
    private WebView webView;
    /**
     * Holds the latest failure dialog so that CloseDialog can dismiss it; each new failure
     * replaces the reference.
     */
    AlertDialog dialog = null;
    private Boolean navigating = false;

    private ApiRequest.ErrorCallback errorCallback = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String message, Boolean updateRequired) {
            System.out.print(message);
            showProcessingFailed();
        }
    };

    private ApiRequest.SuccessCallback jsonCallback = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            if (result != null) handleBookingResponse(result.toString());
            else showProcessingFailed();
        }
    };

    /**
     * The payment page ends on a url carrying "authcode"; an empty code means it was not paid.
     */
    private boolean handleReturn(String url) {
        Uri uri = Uri.parse(url);
        String authcode = uri.getQueryParameter("authcode");
        // A url without authcode is not the return page; returning false lets the web view load it
        // normally.
        if (authcode == null) {
            return false;
        }
        if (authcode.equals("")) {
            showProcessingFailed();
        } else {
            // payref and vouchers may be absent; submitOrder turns null into "".
            submitOrder(authcode, uri.getQueryParameter("payref"), uri.getQueryParameter("vouchers"));
        }
        // Returning true stops the web view from loading the return url.
        return true;
    }

    private void submitOrder(String authcode, String payref, String vouchers) {
        // When offline, nothing is sent and the failure dialog shows at once.
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            ApiRequest req = new ApiRequest(session.getFiremonkeyUrl(), 10000, session);
            req.addParam("f", "postOrder");
            req.addParam("nocache", Utils.getNoCacheValue());
            session.listener.addPaymentParams(authcode, payref == null ? "" : payref, vouchers == null ? "" : vouchers, req, session);
            // Asks for JSON, so the reply reaches jsonCallback as a JSONObject.
            req.addParam("returnType", "json");
            req.setErrorCallback(errorCallback);
            req.setSuccessCallback(jsonCallback);
            req.execute();
        } else {
            showProcessingFailed();
        }
    }

    private void handleBookingResponse(String result) {
        try {
            // The reply is expected to look like {"admitOne": {"audit": ..., "altRef": ...,
            // "pointsEarned": ...}}. A missing admitOne throws JSONException, which falls through
            // to the failure dialog.
            JSONObject order = new JSONObject(result).getJSONObject("admitOne");
            String audit = EventJsonParser.getString(order, "audit", "");
            // An empty audit means the order was not booked.
            if (!audit.equals("")) {
                Utils.trackBooking("", session.listener, session);
                // pointsEarned becomes -1 when the reply lacks it.
                session.addBooking(audit, EventJsonParser.getString(order, "altRef", ""), EventJsonParser.getInt(order, "pointsEarned", -1), this);
                Utils.trackEvent("booking_complete", audit, session);
                // Set before startActivity, so the pause caused by the new activity does not
                // refresh the session.
                navigating = true;
                startActivity(new Intent(this, BookingList.class));
                return;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Reached when the audit is empty or the reply fails to parse.
        showProcessingFailed();
    }

    private void showProcessingFailed() {
        dialog = Utils.createDialog(getResources().getString(R.string.processingFailed),
                getResources().getString(R.string.weWereUnableToProcess), R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * After a failed payment the customer goes back to the confirmation, still holding the seats.
     */
    public void CloseDialog(View view) {
        if (dialog != null) dialog.dismiss();
        navigating = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving the payment page is allowed only where the site says so.
        if (session.allowLeavePayment) {
            // When leaving is not allowed, the back press is ignored and the page stays.
            navigating = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_redirectpayment);
        session = AppSettings.getInstance(this);

        webView = (WebView) findViewById(R.id.redirectWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleReturn(url);
            }
        });
        String url = session.getRedirectUrl();
        // Adds "?" when the url has no query yet and "&" otherwise; ".../pay" becomes ".../pay?q"
        // and ".../pay?x=1" becomes ".../pay?x=1&q".
        webView.loadUrl(url + (url.contains("?") ? "&" : "?") + session.listener.buildQueryString(session));
    }

    @Override
    public void onPause() {
        // Leaving the app during payment releases the held seats, as on the confirmation page.
        if (!navigating) session.refresh();
        super.onPause();
    }
}
