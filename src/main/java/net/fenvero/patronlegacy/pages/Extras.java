/*
 * Shows the optional add-ons step for the active booking: a charge the user can toggle, an age
 * confirmation and a terms agreement, each shown only when the booking's listener offers it.
 * onResume binds every view and calls validateTicket, which either backs out when no booking is
 * active or fills the sections. NextClick validates the ticks, then submitCheck sends a
 * checkStatus request whose success callback parses the reply and opens BookingConfirmation once a
 * handle comes back. The leaving flag is set before each intended exit so that onPause does not
 * refresh the shared session.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.Charge;
import net.fenvero.patronlegacy.booking.EventJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class Extras extends Activity {

    ImageView saveTick;
    RelativeLayout webArea;
    WebView webView;
    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    Animation rotateAnimation;
    RelativeLayout chargeHolder;
    TextView chargeTitle;
    TextView chargeCopy;
    TextView chargeUrl;
    ImageView chargeCheck;
    View ageGateDivider;
    RelativeLayout ageGateHolder;
    TextView ageGateTitle;
    TextView ageGateCopy;
    ImageView ageGateCheck;
    View termsDivider;
    RelativeLayout termsHolder;
    ImageView termsTick;
    LinearLayout buttonsBox;
    ScrollView mainContent;
    private AppSettings session;
    AlertDialog dialog = null;
    /**
     * The save-details tick starts on, so validateForm calls saveDetails unless the user turns it
     * off; the age and terms ticks start off and must be set before NextClick can submit.
     */
    private Boolean saveTicked = true;
    private Boolean ageGateTicked = false;
    private Boolean termsTicked = false;
    /**
     * True once the page is exited on purpose, by going back or by opening the confirmation page;
     * onPause reads it to decide whether to refresh the session, and onResume clears it.
     */
    private Boolean leaving = false;
    /**
     * A network or request failure from submitCheck ends in the data-error dialog, which also
     * hides the loading view.
     */
    private ApiRequest.ErrorCallback errorListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String msg, Boolean updateRequired) {
            System.out.print(msg);
            showDataError();
        }
    };
    /**
     * A null body is treated like a network failure; otherwise the JSON is turned back into text
     * and parsed again by handleTicketResponse.
     */
    private ApiRequest.SuccessCallback successListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            if (response != null) {
                handleTicketResponse(response.toString());
            } else {
                showDataError();
            }
        }
    };

    private void loadWebPage(String url) {
        webArea.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private void showDialog(String title, String msg) {
        dialog = Utils.createDialog(title, msg, R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * Blue image for ticked, grey for unticked; used for the save, age and terms checks.
     */
    private void setCheckImage(boolean ticked, ImageView logo) {
        int src;

        if (ticked) {
            src = R.drawable.checkblue;
        } else {
            src = R.drawable.checkgrey;
        }

        logo.setImageResource(src);

    }

    private void initNavBar() {
        ImageView mImageView = (ImageView) findViewById(R.id.extrasNavBarImage);
        TextView mTextView = (TextView) findViewById(R.id.extrasNavBarText);

        Utils.setupNavBar(mImageView, mTextView, session, Extras.this);
    }

    /**
     * Success needs a non-empty string, an admitOne object and a non-empty handle inside it; any
     * missing piece or a parse failure shows the processing-error dialog. Example:
     * {"admitOne":{"handle":""}} fails, while a non-empty handle hides the loader, marks leaving
     * and opens the confirmation page.
     */
    private void handleTicketResponse(String result) {
        if (!result.equals("")) {
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONObject jsonObj = jsonRootObject.getJSONObject("admitOne");
                if (jsonObj != null) {
                    String handle = EventJsonParser.getString(jsonObj, "handle", "");

                    if (handle.equals("")) {
                        showProcessingError();
                    } else {
                        hideLoading();
                        leaving = true;
                        Intent intent = new Intent(Extras.this, BookingConfirmation.class);
                        startActivity(intent);
                    }

                } else {
                    showProcessingError();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showProcessingError();
            }
        } else {
            showProcessingError();
        }
    }

    private void validateTicket() {
        // Leave the page when there is no active booking to show extras for
        Boolean clear = false;

        // Any one of three conditions clears the page: a cache date of epoch zero, no listener, or
        // a listener with an empty handle. Later steps dereference session.listener, so this check
        // must come first.
        if (session.getCacheDate().getTime() == 0) {
            clear = true;
        } else if (session.listener == null) {
            clear = true;
        } else if (session.listener.getHandle().equals("")) {
            clear = true;
        }

        if (clear) {
            // Goes through onBackPressed, so leaving is set and onPause will not refresh the
            // session.
            clickBack(null);
        } else {
            Utils.setupTitleBar(R.id.extrasTitleBarType, R.id.extrasTitleBarGlyph, session.activeMovie.getType(), Extras.this);
            populateDetails();
        }
    }

    private void showLoading(String msg) {
        // The GONE check keeps a second call from restarting the spinner or replacing the message
        // while loading is already shown.
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            mainContent.setVisibility(View.GONE);
            loadingTitle.setText(msg);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void populateDetails() {
        populateCharge();
        populateAgeGate();
        populateTerms();
    }

    private void populateCharge() {

        // Only the first charge is shown; its Charge object is stored as the check view's tag so
        // ChargeClick toggles that same instance.
        Charge charge = session.listener.getFirstCharge();

        if (charge != null) {
            chargeHolder.setVisibility(View.VISIBLE);
            charge.bindViews(chargeTitle, chargeCopy, chargeUrl);
            chargeCheck.setTag(charge);
            setChargeCheck(charge.isActive());
        } else {
            chargeHolder.setVisibility(View.GONE);
        }
    }

    private void populateAgeGate() {
        // The divider and the holder follow the same flag, so no stray divider stays behind when
        // the age gate is hidden.
        Utils.setVisible(ageGateDivider, session.listener.hasAgeGate());
        Utils.setVisible(ageGateHolder, session.listener.hasAgeGate());

        if (session.listener.hasAgeGate()) {
            setCheckImage(ageGateTicked, ageGateCheck);
            ageGateCopy.setText(session.listener.getAgeGateText());
        }
    }

    private void populateTerms() {
        Utils.setVisible(termsHolder, session.listener.hasTerms());
        Utils.setVisible(termsDivider, session.listener.hasTerms());
        // The tick image is redrawn from termsTicked, so a tick given before a pause survives
        // onResume filling the sections again.
        if (session.listener.hasTerms()) {
            setCheckImage(termsTicked, termsTick);
        }

    }

    private void showProcessingError() {
        hideLoading();
        showDialog(getResources().getString(R.string.processingError), getResources().getString(R.string.unableToCheckTicket));
    }

    /**
     * When offline no request is sent and the processing
     * error is shown instead.
     */
    private void submitCheck() {
        // The network state is stored back into the shared session as well as used here.
        session.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            ApiRequest apiRequest;

            apiRequest = new ApiRequest(session.getFiremonkeyUrl(), 10000, session);
            apiRequest.addParam("s", session.getSiteCode());
            // The booking handle picks which booking's status is checked; validateTicket has
            // already required it to be non-empty.
            apiRequest.addParam("hdl", session.listener.getHandle());
            apiRequest.addParam("f", "checkStatus");
            apiRequest.addParam("nocache", Utils.getNoCacheValue());
            apiRequest.addParam("returnType", "json");
            // Both callbacks are attached before execute, so whichever way the request ends there
            // is a handler.
            apiRequest.setErrorCallback(errorListener);
            apiRequest.setSuccessCallback(successListener);
            apiRequest.execute();
        } else {
            showProcessingError();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Closing a dialog also leaves the loading view, so the form and buttons are usable again
        // after an error.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            hideLoading();
        }
    }

    private void showDataError() {
        hideLoading();
        dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData), getResources().getString(R.string.youRequireInternetEvent), R.layout.dialog_back, this);
        dialog.show();
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.VISIBLE);
    }

    /**
     * Each toggle flips its flag and redraws its image at once; validateForm reads the flags only
     * when NextClick runs.
     */
    public void AgeGateClick(View view) {
        ageGateTicked = !ageGateTicked;
        setCheckImage(ageGateTicked, ageGateCheck);
    }

    public void AgeGateMoreInfo(View view) {
        // An empty URL means there is no more-info page, so the tap is ignored.
        if (!session.listener.getAgeGateUrl().equals("")) {
            loadWebPage(session.listener.getAgeGateUrl());
        }
    }

    public void AgreeTermsClick(View view) {
        termsTicked = !termsTicked;
        setCheckImage(termsTicked, termsTick);
    }

    public void CancelClick(View view) {
        dialog = Utils.createDialog(getResources().getString(R.string.cancelTickets), getResources().getString(R.string.wouldYouLikeToCancel), R.layout.dialog_canceltickets, this);
        dialog.show();
    }

    /**
     * Refreshes the session before going back; because clickBack sets leaving, onPause does not
     * refresh it a second time.
     */
    public void CancelTickets(View view) {
        session.refresh();
        clickBack(view);
    }

    public void clickRefresh(View view) {
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void ChargeClick(View view) {
        // The tag was set by populateCharge; a view without a Charge tag does nothing.
        Charge charge = (Charge) view.getTag();

        if (charge != null) {
            charge.toggle();
            setChargeCheck(charge.isActive());
        }
    }

    public void ChargeMoreInfo(View view) {

        // Expects the tag to hold a URL string, which buildUrl combines with the site web address;
        // a null tag or an empty result loads nothing.
        String url = (String) view.getTag();

        if (url != null) {
            String reals = Utils.buildUrl(url, session.getSiteWeb(), false);

            if (!reals.equals("")) {
                loadWebPage(reals);
            }
        }
    }

    public void CloseDialog(View view) {
        dismissDialog();
    }

    public void CloseWebView(View view) {
        // Stops any page still loading so that the hidden view does not keep fetching.
        webView.stopLoading();
        webArea.setVisibility(View.GONE);
    }

    public void NextClick(View view) {
        // Loading is shown before validation so the form is hidden while the checks run; a
        // validation message hides it again before its dialog appears.
        showLoading(getResources().getString(R.string.checkingDetails));

        String errorString = validateForm();

        if (errorString.equals("")) {
            submitCheck();
        } else {
            hideLoading();
            showDialog(getResources().getString(R.string.processingError), errorString);
        }
    }

    public void SaveButtonClick(View view) {
        saveTicked = !saveTicked;
        setCheckImage(saveTicked, saveTick);
    }

    public void ShowPrivacy(View view) {

        if (!session.privacyPolicyUrl.equals("")) {
            loadWebPage(session.privacyPolicyUrl);
        }

    }

    public void ShowTerms(View view) {
        if (!session.listener.getTermsUrl().equals("")) {
            loadWebPage(session.listener.getTermsUrl());
        }

    }

    /**
     * Returns an empty string when the form may be submitted, otherwise the message to show.
     * Details are saved first whenever the save tick is on, before any check runs. The age gate is
     * checked before terms, so with both unticked only the age message appears. The marketing
     * preference is stored only when both checks pass.
     */
    public String validateForm() {

        if (saveTicked) {
            session.listener.saveDetails(this);
        }

        if (session.listener.hasAgeGate() && !ageGateTicked) {
            return getResources().getString(R.string.pleaseConfirmAge);
        } else if (session.listener.hasTerms() && !termsTicked) {
            return getResources().getString(R.string.pleaseAccept);
        } else {
            Utils.savePreference(session.marketingOptIn, "marketing", this);
            return "";
        }


    }


    public void setChargeCheck(boolean ticked) {
        if (ticked) {
            chargeCheck.setImageResource(R.drawable.checkblue);
        } else {
            chargeCheck.setImageResource(R.drawable.checkgrey);
        }

    }

    @Override
    public void onBackPressed() {
        // Set before the superclass call so that the pause that follows already sees it.
        leaving = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_extras);
        session = AppSettings.getInstance(Extras.this);
        initNavBar();
    }

    @Override
    public void onPause() {

        // Only a pause with no intended exit refreshes the session, such as a pause while this
        // page is still meant to stay open.
        if (!leaving) {
            session.refresh();
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The session and every view are fetched again on each resume and validateTicket runs
        // again, so the sections match the current booking whenever the page returns.
        session = AppSettings.getInstance(Extras.this);
        leaving = false;

        saveTick = (ImageView) findViewById(R.id.extrasDetailsSaveTick);
        webArea = (RelativeLayout) findViewById(R.id.extrasWebArea);
        webView = (WebView) findViewById(R.id.extrasWebView);
        loadingLayout = (LinearLayout) findViewById(R.id.extrasLoadingLayout);
        loadingImage = (ImageView) findViewById(R.id.extrasLoadingImage);
        loadingTitle = (TextView) findViewById(R.id.extrasLoadingTitle);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        chargeHolder = (RelativeLayout) findViewById(R.id.extrasChargeHolder);
        chargeTitle = (TextView) findViewById(R.id.extrasChargeTitle);
        chargeCopy = (TextView) findViewById(R.id.extrasChargeCopy);
        chargeUrl = (TextView) findViewById(R.id.extrasChargeUrl);
        chargeCheck = (ImageView) findViewById(R.id.extrasChargeCheck);
        ageGateDivider = findViewById(R.id.extrasAgeGateDivider);
        ageGateHolder = (RelativeLayout) findViewById(R.id.extrasAgeGateHolder);
        ageGateTitle = (TextView) findViewById(R.id.extrasAgeGateTitle);
        ageGateCopy = (TextView) findViewById(R.id.extrasAgeGateCopy);
        ageGateCheck = (ImageView) findViewById(R.id.extrasAgeGateCheck);
        termsDivider = findViewById(R.id.extrasTermsDivider);
        termsHolder = (RelativeLayout) findViewById(R.id.extrasTermsHolder);
        termsTick = (ImageView) findViewById(R.id.extrasTermsTick);
        buttonsBox = (LinearLayout) findViewById(R.id.extrasButtonsBox);
        mainContent = (ScrollView) findViewById(R.id.extrasMainContent);

        validateTicket();
    }

}
