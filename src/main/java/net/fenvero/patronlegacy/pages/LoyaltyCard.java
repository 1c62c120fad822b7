/*
 * Shows the user's loyalty card details and lets them add, change or clear the card number.
 * onResume binds the views and draws the card through refreshHeader and refreshCard, which shows
 * or hides each detail row from values kept on the shared session. Saving a number from the
 * overlay dialog either resets the stored card when it is empty or sends a getLoyaltyInfo request.
 * The success callback parses the customer object into the session and, when the session reports
 * the result as ok, stores the number, saves it and redraws. refreshCard also requests the details
 * again once after a booking has been added.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCard extends Activity {

    LinearLayout loadingLayout;
    ImageView loadingImage;
    Animation rotateAnimation;
    private AppSettings session;
    private ScrollView mainContent;
    private TextView header;
    private TextView buttonText;
    private ImageView buttonGlyph;
    private TextView balanceError;
    private RelativeLayout balanceLayout;
    private TextView balanceValue;
    private RelativeLayout valueLayout;
    private TextView valueText;
    private RelativeLayout updatedLayout;
    private TextView updatedValue;
    private TextView numberText;
    private ImageView barcodeImage;
    private EditText barcodeEdit;
    private AlertDialog dialog = null;
    /**
     * The number being checked; set from the dialog by SaveBarcode or from the stored card by
     * refreshCard, and sent as the loy parameter.
     */
    private String barcode = "";
    /**
     * A network or request failure ends in the data-error dialog, which also hides the loader.
     */
    private ApiRequest.ErrorCallback errorListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String msg, Boolean updateRequired) {
            System.out.print(msg);
            showDataError();
        }
    };
    private ApiRequest.SuccessCallback successListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            if (response != null) {
                handleResponse(response.toString());
            } else {
                showDataError();
            }
        }
    };

    private void initNavBar() {
        ImageView mImageView = (ImageView) findViewById(R.id.loyaltyListNavBarImage);
        TextView mTextView = (TextView) findViewById(R.id.loyaltyListNavBarText);

        Utils.setupNavBar(mImageView, mTextView, session, LoyaltyCard.this);
    }

    /**
     * Expects admitOne.customer in the reply. An empty string counts as a data error, while a
     * missing customer or text that fails to parse shows the validation-failure dialog. A parsed
     * customer whose result is not ok shows the session's result text as the message.
     */
    private void handleResponse(String result) {
        if (result.equals("")) {
            showDataError();
        } else {
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONObject jsonObj = jsonRootObject.getJSONObject("admitOne");

                if (jsonObj != null) {

                    JSONObject jsonCustomer = jsonObj.optJSONObject("customer");

                    if (jsonCustomer != null) {

                        session.parseLoyaltyResponse(jsonCustomer);

                        if (session.loyaltyResultOk) {
                            // The entered number is copied into the session only after the parsed
                            // result is ok, and is then persisted with saveLoyalty.
                            session.loyaltySetting = barcode;
                            session.saveLoyalty(LoyaltyCard.this);
                            showContent();
                            refreshCard();
                        } else {
                            loyaltyError(getResources().getString(R.string.validationError), session.loyaltyResultText);
                        }

                    } else {
                        showValidationFailure();
                    }
                } else {
                    showValidationFailure();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showValidationFailure();
            }
        }
    }

    private void refreshHeader() {
        // The header text is set on each resume; the rest of the card is redrawn by refreshCard.
        header.setText(session.loyaltyName);
        refreshCard();
    }

    private void refreshCard() {
        // An empty stored number means there is no card, so the button offers to add one and every
        // detail row is hidden.
        if (session.loyaltySetting.equals("")) {
            buttonText.setText(getResources().getString(R.string.clickHereToAdd) + " " + session.loyaltyName);
            buttonGlyph.setImageResource(R.drawable.cardadd_pri);
            balanceError.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);
            valueLayout.setVisibility(View.GONE);
            updatedLayout.setVisibility(View.GONE);
            numberText.setVisibility(View.GONE);
            barcodeImage.setVisibility(View.GONE);
        } else {
            numberText.setText(session.loyaltySetting);

            buttonText.setText(getResources().getString(R.string.editYour) + " " + session.loyaltyName);
            buttonGlyph.setImageResource(R.drawable.editcard_pri);

            // -1 marks an absent value, so a balance of 0 is still shown; the money value below
            // follows the same rule and is formatted with formatPrice.
            if (session.loyaltyBalance > -1) {
                balanceLayout.setVisibility(View.VISIBLE);
                balanceValue.setText(Integer.toString(session.loyaltyBalance));
            } else {
                balanceLayout.setVisibility(View.GONE);
            }

            if (session.loyaltyValue > -1) {
                valueLayout.setVisibility(View.VISIBLE);
                valueText.setText(Utils.formatPrice(session.loyaltyValue, session));
            } else {
                valueLayout.setVisibility(View.GONE);
            }

            updatedLayout.setVisibility(View.VISIBLE);
            updatedValue.setText(Utils.formatDate(session.loyaltyUpdated, true, session));

            numberText.setVisibility(View.VISIBLE);
            numberText.setText(session.loyaltySetting);

            // The barcode view is shown and drawn only when the session enables barcodes.
            if (session.useBarcodes) {
                barcodeImage.setVisibility(View.VISIBLE);
                renderBarcode();
            }
        }

        // The error line shows whenever the session holds result text, whether or not a card is
        // stored.
        Utils.setVisible(balanceError, !session.loyaltyResultText.equals(""));

        if (balanceError.getVisibility() == View.VISIBLE) {
            balanceError.setText(session.loyaltyResultText);
        }

        // bookingAdded is cleared before the request, so the redraw after its reply does not start
        // another one. This path sends the request directly, without the loader or the network
        // check that fetchLoyaltyInfo uses.
        if (session.bookingAdded && session.loyaltyResultOk) {
            session.bookingAdded = false;
            barcode = session.loyaltySetting;
            requestLoyaltyInfo();
        }
    }

    private void renderBarcode() {

        // Nothing is drawn when the session has no barcode value.
        if (!session.loyaltyBarcode.equals("")) {
            int width;


            // A QR code gets a fixed width of 200 dp (400 px at density 2), and the view is
            // resized to match. A linear barcode spans the screen width less 40 dp, for example
            // 1080 - 80 = 1000 px at density 2.
            if (session.preferQR) {
                width = Math.round(200 * session.displayDensity);
                barcodeImage.getLayoutParams().width = width;
                barcodeImage.requestLayout();
            } else {
                width = getResources().getDisplayMetrics().widthPixels - Math.round(40 * session.displayDensity);
            }


            // Card number wrapped in a fixed prefix and suffix for the barcode payload
            String generation = "9L" + session.loyaltyBarcode + "0000";

            Utils.drawBarcode(generation, barcodeImage, session.preferQR, width);
        }
    }

    private void showInvalidNumber() {
        // Builds the allowed-length text that replaces #LOYALTYLENGTH# in the message. With a
        // primary length of 16 and a secondary of 19 it reads 16/19, and a secondary of -1 leaves
        // just 16.
        String length = Integer.toString(session.loyaltyLength);

        if (session.loyaltySecLength > -1) {
            length += "/" + Integer.toString(session.loyaltySecLength);
        }

        dialog = Utils.createDialog(getResources().getString(R.string.saveError), session.loyaltyName + " " + getResources().getString(R.string.numberInvalid).replace("#LOYALTYLENGTH#", length), R.layout.dialog_close, this);
        dialog.show();
    }

    private void clearLoyaltyCard() {

        // Wipes the stored card through the session, then hides any loader and redraws the
        // empty-card state.
        session.resetLoyalty(LoyaltyCard.this);
        showContent();
        refreshCard();

    }

    private void fetchLoyaltyInfo() {
        // The loader is shown before the network check, so when offline it goes straight from the
        // loader to the data-error dialog, which hides it again.
        showLoading();

        session.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            requestLoyaltyInfo();
        } else {
            showDataError();
        }
    }

    private void requestLoyaltyInfo() {
        ApiRequest apiRequest = new ApiRequest(session.getFiremonkeyUrl(), 10000, session);

        // Sends the function name, the site code and the number under loy, plus a no-cache value
        // and a request for a JSON reply.
        apiRequest.addParam("f", "getLoyaltyInfo");
        apiRequest.addParam("s", session.getSiteCode());
        apiRequest.addParam("loy", barcode);
        apiRequest.addParam("nocache", Utils.getNoCacheValue());
        apiRequest.addParam("returnType", "json");
        apiRequest.setErrorCallback(errorListener);
        apiRequest.setSuccessCallback(successListener);
        apiRequest.execute();
    }

    private void showValidationFailure() {
        // The site short name is appended, and the #LOYALTYCARD# placeholder is replaced with the
        // loyalty name.
        String message = getResources().getString(R.string.unableToValidate) + " " + session.getSiteShortName();

        message = message.replace("#LOYALTYCARD#", session.loyaltyName);

        loyaltyError(getResources().getString(R.string.validationError), message);
    }

    private void showDataError() {
        showContent();
        dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData), getResources().getString(R.string.youRequireAnInternet), R.layout.dialog_close, this);
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showLoading() {
        // The GONE check stops a repeat call from restarting the spinner while loading is already
        // shown.
        if (loadingLayout.getVisibility() == View.GONE) {
            mainContent.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void loyaltyError(String title, String msg) {
        showContent();
        dialog = Utils.createDialog(title, msg, R.layout.dialog_close, this);
        dialog.show();
    }

    private void showContent() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    public void clickRefresh(View view) {
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void CloseDialog(View view) {
        // After a dialog closes the card is redrawn, which may also start the post-booking request
        // in refreshCard.
        dismissDialog();
        refreshCard();
    }

    public void SaveBarcode(View view) {
        // Reads the edit box created by loyaltyOverlayOpen, so the overlay must have been opened
        // first. Input that is only whitespace counts as empty and clears the card. A non-empty
        // number must pass isValidLoyaltyCode before any request is made; otherwise the
        // length-hint dialog replaces the overlay.
        barcode = this.barcodeEdit.getText().toString().trim();


        if (barcode.equals("") || session.isValidLoyaltyCode(barcode)) {
            dismissDialog();

            if (barcode.equals("")) {
                clearLoyaltyCard();
            } else {
                fetchLoyaltyInfo();
            }
        } else {
            dismissDialog();
            showInvalidNumber();
        }
    }

    public void loyaltyOverlayOpen(View view) {
        String title;
        int buttonGlyph;

        // The title and glyph depend on whether a card is stored; the edit box is filled with the
        // current number, so saving it unchanged checks the same card again.
        if (session.loyaltySetting.equals("")) {
            title = getResources().getString(R.string.addYour) + " " + session.loyaltyName;
            buttonGlyph = R.drawable.cardadd_pri;
        } else {
            title = getResources().getString(R.string.editYour) + " " + session.loyaltyName;
            buttonGlyph = R.drawable.editcard_pri;
        }

        View layout = View.inflate(this, R.layout.dialog_loyalty, null);

        ImageView button = (ImageView) layout.findViewById(R.id.cardButtonGlyph);
        button.setImageResource(buttonGlyph);

        barcodeEdit = (EditText) layout.findViewById(R.id.cardLoyaltyEdit);
        barcodeEdit.setText(session.loyaltySetting);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setView(layout);

        dialog = alert.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loyaltycard);
        session = AppSettings.getInstance(LoyaltyCard.this);
        initNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are looked up again on every resume and the card is redrawn, so changes made
        // to the session elsewhere appear when the page returns.
        session = AppSettings.getInstance(LoyaltyCard.this);

        loadingLayout = (LinearLayout) findViewById(R.id.loyaltyLoadingLayout);
        loadingImage = (ImageView) findViewById(R.id.loyaltyLoadingImage);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        mainContent = (ScrollView) findViewById(R.id.loyaltyMainContent);
        header = (TextView) findViewById(R.id.loyaltyHeader);
        buttonText = (TextView) findViewById(R.id.loyaltyButtonText);
        buttonGlyph = (ImageView) findViewById(R.id.loyaltyButtonGlyph);
        balanceError = (TextView) findViewById(R.id.loyaltyBalanceError);
        balanceLayout = (RelativeLayout) findViewById(R.id.loyaltyBalance);
        balanceValue = (TextView) findViewById(R.id.loyaltyBalanceValue);
        valueLayout = (RelativeLayout) findViewById(R.id.loyaltyValue);
        valueText = (TextView) findViewById(R.id.loyaltyValueValue);
        updatedLayout = (RelativeLayout) findViewById(R.id.loyaltyUpdated);
        updatedValue = (TextView) findViewById(R.id.loyaltyUpdatedValue);
        numberText = (TextView) findViewById(R.id.loyaltyNumberText);
        barcodeImage = (ImageView) findViewById(R.id.loyaltyBarcodeImage);


        refreshHeader();
    }

}
