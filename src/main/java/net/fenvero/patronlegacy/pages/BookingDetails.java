/*
 * Runs the booking-details screen: it shows the current booking's payment and contact fields from
 * the shared AppSettings session, lets the user edit them and manage a loyalty card, then asks the
 * server for the booking status before moving on. Each onResume re-finds the views and calls
 * loadBookingDetails, which leaves the screen unless the session has cached data, a listener and a
 * handle; otherwise it has the listener prepare its fields and binds each one to a fixed row.
 * Edits are written back to the BookingField when its edit loses focus. NextClick validates
 * through the listener and sends a checkStatus request, and a reply with a non-empty handle opens
 * Extras or BookingConfirmation. The loyalty path runs LoyaltyAddClick, then SaveBarcode, then a
 * getLoyaltyInfo request, then handleValidationResponse.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.FieldType;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.BookingField;
import net.fenvero.patronlegacy.booking.EventJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods taking a View have the signature that Android's android:onClick attribute
 * expects; of these, only clickBack is also called from inside the class.
 */
public class BookingDetails extends Activity {

    /**
     * View references are looked up in every onResume rather than in onCreate, so they are null
     * until the first onResume; hideLoading, updateSaveTick and updateMarketingTick depend on
     * them.
     */
    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    Animation loadingAnimation;
    ScrollView detailsList;
    LinearLayout buttonsBox;
    RelativeLayout detailsHolder;
    ImageView saveTick;
    RelativeLayout marketingHolder;
    TextView marketingText;
    ImageView marketingTick;

    private AppSettings session;
    private SharedPreferences prefs;
    /**
     * Holds only the most recently created dialog, so dismissAlert closes that one; an earlier
     * dialog replaced here can no longer be dismissed through this field.
     */
    AlertDialog dialog = null;
    /**
     * Trimmed number from SaveBarcode, kept across the asynchronous loyalty request and read by
     * requestLoyaltyInfo, handleValidationResponse and saveLoyaltyCard.
     */
    private String loyaltyNumber;
    /**
     * Starts ticked in every new instance and is not persisted; SaveButtonClick flips it and
     * NextClick passes it to validateDetails.
     */
    private Boolean saveTicked = true;
    /**
     * Rebuilt each time the loyalty dialog is created; SaveBarcode reads it, so that handler
     * depends on LoyaltyAddClick having run first.
     */
    private EditText loyaltyEdit;
    /**
     * True when the screen is being left by back navigation or by moving on after a good status
     * reply; while it is true, onPause skips session.refresh.
     */
    private Boolean navigatingAway = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookingdetails);
        session = AppSettings.getInstance(BookingDetails.this);

        prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The marketing opt-in starts from the saved "marketing" pref (default false), flips in
        // MarketingButtonClick and is saved back in NextClick.
        session.marketingOptIn=prefs.getBoolean("marketing", false);

        // The nav bar is set up once here, unlike the other views, which are looked up again in
        // onResume.
        setupNavBar();
    }

    @Override
    public void onBackPressed() {
        // Marks back navigation so that the onPause which follows does not refresh the session.
        navigatingAway = true;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Any pause other than back navigation or moving on to the next screen, for example
        // switching to another app, refreshes the session.
        if (!navigatingAway){
            session.refresh();
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-reads the singleton and clears navigatingAway, so every return to this screen starts
        // with refresh-on-pause enabled again.
        session = AppSettings.getInstance(BookingDetails.this);
        navigatingAway=false;

        loadingLayout=(LinearLayout)findViewById(R.id.bookingDetailsLoadingLayout);
        loadingImage=(ImageView)findViewById(R.id.bookingDetailsLoadingImage);
        loadingTitle=(TextView)findViewById(R.id.bookingDetailsLoadingTitle);
        loadingAnimation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        buttonsBox=(LinearLayout)findViewById(R.id.bookingDetailsButtonsBox);
        detailsList=(ScrollView)findViewById(R.id.mainDetailsList);
        saveTick=(ImageView)findViewById(R.id.bookingDetailsSaveTick);
        detailsHolder=(RelativeLayout)findViewById(R.id.bookingDetailsHolder);
        marketingHolder=(RelativeLayout)findViewById(R.id.bookingMarketingHolder);
        marketingText=(TextView)findViewById(R.id.marketingText);
        marketingTick=(ImageView)findViewById(R.id.bookingMarketingTick);

        // Fields are rebound from the BookingField values on every resume, so what the rows show
        // comes from the listener's fields and not from leftover edit text.
        loadBookingDetails();
    }

    private void setupNavBar() {
        TextView title=(TextView)findViewById(R.id.bookingDetailsNavBarText);
        Utils.setupNavBar((ImageView)findViewById(R.id.bookingDetailsNavBarImage), title, session, BookingDetails.this);
    }

    private void loadBookingDetails() {
        // A cache date of zero milliseconds is taken to mean no cached data. Each guard leaves
        // through clickBack, which goes through onBackPressed and sets navigatingAway, so the
        // pause that follows does not refresh the session.
        if (session.getCacheDate().getTime() == 0) {
            clickBack(null); // no data to show - go back
            return;
        }

        if (session.listener == null) {
            clickBack(null); // no booking item - go back
            return;
        }

        if (session.listener.getHandle().equals("")) {
            clickBack(null); // no booking handle - go back
            return;
        }

        Utils.setupTitleBar(R.id.bookingDetailsTitleBarType, R.id.bookingDetailsTitleBarGlyph, session.activeMovie.getType(), BookingDetails.this);

        // Must run before bindBookingItems, which iterates listener.fields.
        session.listener.prepareFields(session, BookingDetails.this);

        Utils.setVisible(marketingHolder, session.showMarketing);
        marketingText.setText(session.marketingText);

        bindBookingItems();
    }

    /**
     * The tag is the BookingField that bindBookingField attached to the info icon; a view without
     * a tag does nothing.
     */
    public void InfoClick(android.view.View caller) {
        BookingField item = (BookingField) caller.getTag();
        if (item != null) {
            showMessageDialog(item.getLabel(), item.getHint());
        }
    }

    /**
     * Only shows a dialog for an invalid field; updateValidIcon makes the icon clickable only in
     * that state, so a valid field's icon never reaches here by a click.
     */
    public void ValidateClick(android.view.View caller) {
        BookingField item = (BookingField) caller.getTag();
        if (item != null) {
            if (!item.isValid()) {
                showMessageDialog(getResources().getString(R.string.incorrectInfo), item.getErrorText());
            }
        }
    }

    public void CloseDialog(View caller) {
        dismissAlert();
    }

    /**
     * The title and glyph depend on whether a card is already stored; for example, with an empty
     * loyaltySetting and loyaltyName "Club" the title is the addYour string followed by " Club".
     * The edit is pre-filled with the stored number, and the dialog is kept in dialog so that
     * SaveBarcode can dismiss it.
     */
    public void LoyaltyAddClick(View view) {
        String title;
        int icon;
        if (session.loyaltySetting.equals("")) {
            title = getResources().getString(R.string.addYour) + " " + session.loyaltyName;
            icon=R.drawable.cardadd_pri;
        }
        else {
            title = getResources().getString(R.string.editYour) + " " + session.loyaltyName;
            icon=R.drawable.editcard_pri;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View loyaltyView = inflater.inflate(R.layout.dialog_loyalty, null);
        ImageView glyph=(ImageView)loyaltyView.findViewById(R.id.cardButtonGlyph);
        glyph.setImageResource(icon);
        loyaltyEdit=(EditText)loyaltyView.findViewById(R.id.cardLoyaltyEdit);
        loyaltyEdit.setText(session.loyaltySetting);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(loyaltyView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * There are three outcomes: an empty entry (including one made only of spaces, because of
     * trim) clears the card, an entry that passes isValidLoyaltyCode is checked with the server,
     * and anything else closes the dialog and shows the expected lengths.
     */
    public void SaveBarcode(View view) {
        loyaltyNumber = loyaltyEdit.getText().toString().trim();
        if (loyaltyNumber.equals("") || session.isValidLoyaltyCode(loyaltyNumber)){
            dismissAlert();
            if (loyaltyNumber.equals("")) clearLoyaltyCard();
            else checkCardNumber();
        }
        else {
            dismissAlert();
            showInvalidNumberError();
        }
    }

    public void clickRefresh(View caller) {
    }

    /**
     * The new value lives only in the session until NextClick saves it to preferences.
     */
    public void MarketingButtonClick(android.view.View v) {
        session.marketingOptIn=!session.marketingOptIn;
        updateMarketingTick();
    }

    public void SaveButtonClick(android.view.View v) {
        saveTicked=!saveTicked;
        updateSaveTick();
    }

    /**
     * Only asks for confirmation; CancelTickets does the cancelling.
     */
    public void CancelClick(View caller) {
        dialog = Utils.createDialog(getResources().getString(R.string.cancelTickets),
                getResources().getString(R.string.wouldYouLikeToCancel), R.layout.dialog_canceltickets, this);
        dialog.show();
    }

    /**
     * Refreshes once, then leaves through clickBack; because that sets navigatingAway, the
     * following onPause does not refresh a second time.
     */
    public void CancelTickets(View caller) {
        session.refresh();
        clickBack(caller);
    }

    public void NextClick(View caller) {

        // The loading view hides the list and buttons, so a second tap on Next cannot be made
        // while the check runs.
        showLoading(getResources().getString(R.string.checkingDetails));

        // The marketing choice is saved before validation, so it persists even when validation
        // reports a clash.
        Utils.savePreference(session.marketingOptIn, "marketing", BookingDetails.this);

        // An empty string means the details passed; any other string is the message shown to the
        // user.
        String clash = session.listener.validateDetails(saveTicked, this.session, BookingDetails.this);
        if (clash.equals("")) requestBookingStatus();
        else {
            hideLoading();
            showMessageDialog(getResources().getString(R.string.processingError), clash);
        }
    }

    /**
     * Goes through onBackPressed rather than finish so that navigatingAway is set.
     */
    public void clickBack(View caller) {
        this.onBackPressed();
    }


    /**
     * Network state is stored on the session before the check; offline, the loading view is
     * replaced by the processing-error dialog.
     */
    private void requestBookingStatus() {
        // The request is sent only when online.
        session.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
        if (session.networkAvailable) {
            // Each request carries the site code, the booking handle and a nocache value, and asks
            // for JSON; the reply goes to statusResponseListener or statusErrorListener.
            ApiRequest request = new ApiRequest(session.getFiremonkeyUrl(),10000, session);
            request.addParam("s", session.getSiteCode());
            request.addParam("hdl", session.listener.getHandle());
            request.addParam("f", "checkStatus");
            request.addParam("nocache", Utils.getNoCacheValue());
            request.addParam("returnType", "json");
            request.setErrorCallback(statusErrorListener);
            request.setSuccessCallback(statusResponseListener);
            request.execute();
        }
        else{
            showProcessingError();
        }
    }

    /**
     * Shared by the offline case and by every status reply that does not yield a handle.
     */
    private void showProcessingError(){
        hideLoading();
        showMessageDialog(getResources().getString(R.string.processingError), getResources().getString(R.string.unableToCheckTicket));
    }

    private void showMessageDialog(String title, String message) {
        dialog = Utils.createDialog(title, message, R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * Transport failures print the response and show the connection dialog, which uses the
     * dialog_back layout rather than dialog_close.
     */
    private ApiRequest.ErrorCallback statusErrorListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String response, Boolean updateRequired) {
            System.out.print(response);
            showConnectionError();
        }
    };

    private ApiRequest.SuccessCallback statusResponseListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            // A null body is treated the same as a transport error.
            if (response!=null) handleStatusResponse(response.toString());
            else showConnectionError();
        }
    };

    private void dismissAlert() {
        if (dialog!=null) dialog.dismiss();
    }

    /**
     * Used by both the status and the loyalty flows; it hides the loading view first so that the
     * dialog is not shown over the spinner.
     */
    private void showConnectionError() {
        hideLoading();
        dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData),
                getResources().getString(R.string.youRequireInternetEvent), R.layout.dialog_back, this);
        dialog.show();
    }

    /**
     * The reply is serialised by the success callback and parsed again here. For example,
     * {"admitOne":{"handle":"x"}} moves on, while an empty handle, an unparsable body or a missing
     * admitOne (getJSONObject throws JSONException) all end in showProcessingError.
     */
    private void handleStatusResponse(String string) {
        if (!string.equals("")) {
            try {
                JSONObject object = new JSONObject(string);
                object=object.getJSONObject("admitOne");
                if (object!=null){
                    String status = EventJsonParser.getString(object, "handle", "");
                    if (!status.equals("")) {
                        hideLoading();
                        // Set before startActivity so that the pause caused by the new screen does
                        // not refresh the session.
                        navigatingAway = true;
                        Intent i;
                        // Bookings with extras go to the Extras screen first; others go straight
                        // to confirmation.
                        if (session.listener.hasExtras())
                            i = new Intent(BookingDetails.this, Extras.class);
                        else
                            i = new Intent(BookingDetails.this, BookingConfirmation.class);
                        startActivity(i);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showProcessingError();
    }

    /**
     * An id of -1 means the row has no such view. Every case sets all seven ids, so nothing
     * carries over from the previous field. Because the ids are fixed per type, two fields of the
     * same type would bind the same row, and the later field would win.
     */
    private void bindBookingItems() {
        int holderId=-1;
        int captionId=-1;
        int editId=-1;
        int aux_editId=-1;
        int infoId=-1;
        int validId=-1;
        int cardNumberId=-1;
        for (BookingField b : session.listener.fields) {
            switch (b.getType()) {

                // Only ExpDate and StartDate have a second edit, only CardNumber has a card-types
                // label, and CardNumber, ExpDate and Name have no info icon.
                case CVV:
                    holderId=R.id.bookingItemCVVHolder;
                    captionId=R.id.bookingItemCVVCaption;
                    editId=R.id.bookingItemCVVEdit;
                    aux_editId=-1;
                    infoId=R.id.bookingItemCVVInfo;
                    validId=R.id.bookingItemCVVValid;
                    cardNumberId=-1;
                    break;

                case CardNumber:
                    holderId=R.id.bookingItemCardHolder;
                    captionId=R.id.bookingItemCardCaption;
                    editId=R.id.bookingItemCardEdit;
                    aux_editId=-1;
                    infoId=-1;
                    validId=R.id.bookingItemCardValid;
                    cardNumberId=R.id.bookingItemCardTypes;
                    break;

                case Email:
                    holderId=R.id.bookingItemEmailHolder;
                    captionId=R.id.bookingItemEmailCaption;
                    editId=R.id.bookingItemEmailEdit;
                    aux_editId=-1;
                    infoId=R.id.bookingItemEmailInfo;
                    validId=R.id.bookingItemEmailValid;
                    cardNumberId=-1;
                    break;

                case ExpDate:
                    holderId=R.id.bookingItemExpiryHolder;
                    captionId=R.id.bookingItemExpiryCaption;
                    editId=R.id.bookingItemExpiryEdit;
                    aux_editId=R.id.bookingItemExpiryEdit2;
                    infoId=-1;
                    validId=R.id.bookingItemExpiryValid;
                    cardNumberId=-1;
                    break;

                case IssueNo:
                    holderId=R.id.bookingItemIssueHolder;
                    captionId=R.id.bookingItemIssueCaption;
                    editId=R.id.bookingItemIssueEdit;
                    aux_editId=-1;
                    infoId=R.id.bookingItemIssueInfo;
                    validId=R.id.bookingItemIssueValid;
                    cardNumberId=-1;
                    break;

                case Name:
                    holderId=R.id.bookingItemNameHolder;
                    captionId=R.id.bookingItemNameCaption;
                    editId=R.id.bookingItemNameEdit;
                    aux_editId=-1;
                    infoId=-1;
                    validId=R.id.bookingItemNameValid;
                    cardNumberId=-1;
                    break;

                case StartDate:
                    holderId=R.id.bookingItemStartHolder;
                    captionId=R.id.bookingItemStartCaption;
                    editId=R.id.bookingItemStartEdit;
                    aux_editId=R.id.bookingItemStartEdit2;
                    infoId=R.id.bookingItemStartInfo;
                    validId=R.id.bookingItemStartValid;
                    cardNumberId=-1;
                    break;

                case Telephone:
                    holderId=R.id.bookingItemPhoneHolder;
                    captionId=R.id.bookingItemPhoneCaption;
                    editId=R.id.bookingItemPhoneEdit;
                    aux_editId=-1;
                    infoId=R.id.bookingItemPhoneInfo;
                    validId=R.id.bookingItemPhoneValid;
                    cardNumberId=-1;
                    break;

                case Loyalty:
                    showLoyaltyField(b);
                    break;

                // Types without a row are skipped entirely, so bindBookingField is never reached
                // with -1 ids.
                default:
                    continue;

            }

            // Loyalty was already shown by showLoyaltyField and has no edit to bind.
            if (b.getType()!=FieldType.Loyalty){
                bindBookingField(b, holderId, captionId, editId, aux_editId, infoId, validId, cardNumberId);
            }
        }
        // The ticks are refreshed once, after every field is bound.
        updateSaveTick();
        updateMarketingTick();
    }

    /**
     * The holder for each bound field is made visible; rows for fields not in the list keep the
     * visibility the layout gives them. The field is set as the tag on each edit so that the focus
     * handlers and applyFieldValue can find it.
     */
    private void bindBookingField(final BookingField b, int holderId, int captionId, int editId, int aux_editId, int infoId, int validId, int cardNumberId){
        findViewById(holderId).setVisibility(View.VISIBLE);
        TextView caption=(TextView)findViewById(captionId);
        caption.setText(b.getLabel());
        final EditText edit = (EditText)findViewById(editId);
        edit.setTag(b);
        edit.setText(b.getValue());
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus while the buttons show brings up the keyboard and hides the
                // buttons to make room; losing focus writes the text into the field, refreshes its
                // icon and, through hideKeyboard, brings the buttons back.
                if (buttonsBox.getVisibility() == View.VISIBLE) {
                    if (hasFocus) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 0);
                        buttonsBox.setVisibility(View.GONE);
                    }
                }
                if (!hasFocus) {
                    applyFieldValue((EditText)v, false);
                    hideKeyboard();
                }
            }
        });
        edit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the CVV edit, and the phone edit when session.useRedirect is set, close the
                // keyboard here. Returning false keeps the default action running.
                if ((v.getId()==R.id.bookingItemCVVEdit || (v.getId()==R.id.bookingItemPhoneEdit && session.useRedirect)) && (actionId == EditorInfo.IME_ACTION_NEXT || actionId==EditorInfo.IME_ACTION_DONE || actionId==KeyEvent.KEYCODE_ENTER || actionId==16)) {
                    hideKeyboard();
                }
                return false;
            }
        });
        // The input type comes from inputTypeFor, so phone, email and card-related fields get
        // matching keyboards.
        edit.setInputType(inputTypeFor(b));

        // The second edit writes with auxValue true, and unlike the main edit its editor action
        // handler consumes the action after hiding the keyboard.
        if (aux_editId!=-1){
            final EditText auxedit = (EditText)findViewById(aux_editId);
            auxedit.setTag(b);
            auxedit.setText(b.getAuxValue());
            auxedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (buttonsBox.getVisibility() == View.VISIBLE) {
                        if (hasFocus) {
                            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 0);
                            buttonsBox.setVisibility(View.GONE);
                        }
                    }
                    if (!hasFocus) {
                        applyFieldValue((EditText)v, true);
                        hideKeyboard();
                    }
                }
            });
            auxedit.setInputType(inputTypeFor(b));
            auxedit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == 16 || actionId == KeyEvent.KEYCODE_ENTER) {
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
        }

        // The info icon appears only when the field has a non-empty hint for InfoClick to show.
        if (infoId!=-1){
            ImageView info=(ImageView)findViewById(infoId);
            Utils.setVisible(info, !b.getHint().equals(""));
            info.setTag(b);
        }

        // Tags the validity icon so that ValidateClick can reach the field's error text.
        findViewById(validId).setTag(b);

        updateValidIcon(b);

        if (cardNumberId!=-1){
            TextView cardNo=(TextView)findViewById(cardNumberId);
            cardNo.setText(b.getCardNumber());
        }

    }

    /**
     * Email combines the text class with the web-email variation; Name and any unlisted type get
     * plain text.
     */
    private int inputTypeFor(BookingField b) {
        switch (b.getType()){

            case Telephone:
                return InputType.TYPE_CLASS_PHONE;

            case Email:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;

            case ExpDate:
            case CVV:
            case IssueNo:
            case CardNumber:
            case StartDate:
            case Loyalty:
                return InputType.TYPE_CLASS_NUMBER;

            case Name:
            default:
                return InputType.TYPE_CLASS_TEXT;

        }
    }

    /**
     * The loyalty row has no inline edit: the number is entered through the loyalty dialog, and
     * the row's text and clickability come from updateLoyaltyRow.
     */
    private void showLoyaltyField(BookingField b) {
        findViewById(R.id.bookingItemLoyaltyHolder).setVisibility(View.VISIBLE);
        TextView caption=(TextView)findViewById(R.id.bookingItemLoyaltyCaption);
        caption.setText(b.getLabel());
        ImageView valid=(ImageView)findViewById(R.id.bookingItemLoyaltyValid);
        valid.setTag(b);
        updateValidIcon(b);
        updateLoyaltyRow();
    }

    /**
     * Copies the session's stored number into every Loyalty field, passing whether the server
     * accepted it, and then refreshes the row.
     */
    private void applyLoyaltyValue() {
        for (BookingField b: session.listener.fields) {
            if (b.getType()==FieldType.Loyalty){
                b.setValue(session.loyaltySetting, false, session.loyaltyResultOk);
                updateValidIcon(b);
            }
        }
        updateLoyaltyRow();
    }


    /**
     * Follows the validId values in bindBookingItems and adds Loyalty; -1 makes updateValidIcon do
     * nothing.
     */
    private int validIconId(BookingField b) {
        switch (b.getType()) {
            case CVV:
                return R.id.bookingItemCVVValid;

            case CardNumber:
                return R.id.bookingItemCardValid;

            case Email:
                return R.id.bookingItemEmailValid;

            case ExpDate:
                return R.id.bookingItemExpiryValid;

            case IssueNo:
                return R.id.bookingItemIssueValid;

            case Name:
                return R.id.bookingItemNameValid;

            case StartDate:
                return R.id.bookingItemStartValid;

            case Telephone:
                return R.id.bookingItemPhoneValid;

            case Loyalty:
                return R.id.bookingItemLoyaltyValid;

            default:
                return -1;
        }
    }

    /**
     * A valid field shows a tick that cannot be clicked; an invalid one shows a clickable info
     * icon, which leads to ValidateClick.
     */
    private void updateValidIcon(BookingField b) {
        int iconId=validIconId(b);
        if (iconId!=-1) {
            final ImageView img = (ImageView) findViewById(iconId);
            if (b.isValid())
            {
                img.setImageResource(R.drawable.tick_pri);
                img.setClickable(false);
                img.setBackgroundColor(ContextCompat.getColor(BookingDetails.this, R.color.seccolor));
            }
            else
            {
                img.setImageResource(R.drawable.info_sold);
                img.setClickable(true);
                img.setBackgroundResource(R.drawable.buttonback_onsec);
            }
        }
    }

    /**
     * For example, with loyaltyName "Club": no number gives addYour + " Club" and a clickable row;
     * a verified number shows the number itself and locks the row; a stored but unverified number
     * gives editYour + " Club" and stays clickable.
     */
    private void updateLoyaltyRow() {
        boolean canClick=false;
        String card="";
        if (session.loyaltySetting.equals("")){
            card=getResources().getString(R.string.addYour)+" "+session.loyaltyName;
            canClick=true;
        }
        else if (session.loyaltyResultOk)
        {
            card=session.loyaltySetting;
            canClick=false;
        }
        else {
            card=getResources().getString(R.string.editYour)+" "+session.loyaltyName;
            canClick=true;
        }
        findViewById(R.id.bookingItemLoyaltyButton).setClickable(canClick);
        TextView text=(TextView)findViewById(R.id.bookingItemLoyaltyNumber);
        text.setText(card);
    }

    /**
     * With loyaltyLength 10 and loyaltySecLength 12 the placeholder #LOYALTYLENGTH# becomes
     * "10/12"; with a second length of -1 it becomes "10".
     */
    private void showInvalidNumberError(){
        String low=Integer.toString(session.loyaltyLength);
        String card=low;
        if (session.loyaltySecLength>-1){
            String hi=Integer.toString(session.loyaltySecLength);
            card=low+"/"+hi;
        }
        dialog = Utils.createDialog(getResources().getString(R.string.saveError),
                session.loyaltyName + " " + getResources().getString(R.string.numberInvalid).replace("#LOYALTYLENGTH#", card), R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * Fields without a tag are ignored; every field gets loyaltyResultOk, so a field's validity
     * can depend on whether a loyalty card was accepted.
     */
    private void applyFieldValue(EditText edit, Boolean auxValue) {
        BookingField b=(BookingField)edit.getTag();
        if (b!=null) {
            b.setValue(edit.getText().toString(), auxValue, session.loyaltyResultOk);
            updateValidIcon(b);
        }
    }

    /**
     * Fees are recalculated from the verification state after the new number has been copied into
     * the loyalty fields.
     */
    private void saveLoyaltyCard() {
        session.loyaltySetting=loyaltyNumber;
        applyLoyaltyValue();
        session.listener.recalculateFees(session.loyaltyResultOk);
        hideLoading();
    }

    /**
     * The session is reset before applyLoyaltyValue, so the fields and row take up the cleared
     * number.
     */
    private void clearLoyaltyCard() {
        session.resetLoyalty(this);
        hideLoading();
        applyLoyaltyValue();
    }

    /**
     * The loading view is shown before the network check; when offline, showConnectionError hides
     * it again.
     */
    private void checkCardNumber() {
        showLoading(getResources().getString(R.string.checkingCardNumber));
        session.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
        if (session.networkAvailable) { // if we have internet connection, continue
            requestLoyaltyInfo();
        } else {
            showConnectionError();
        }
    }

    private ApiRequest.ErrorCallback loyaltyErrorListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String response, Boolean updateRequired) {
            System.out.print(response);
            showConnectionError();
        }
    };

    private ApiRequest.SuccessCallback loyaltyResponseListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            if (response != null) handleValidationResponse(response.toString());
            else {
                showConnectionError();
            }
        }
    };

    /**
     * Sends the trimmed entry as loy along with the site code, a nocache value and a JSON return
     * type.
     */
    private void requestLoyaltyInfo() {
        ApiRequest request = new ApiRequest(session.getFiremonkeyUrl(), 10000, session);
        request.addParam("f", "getLoyaltyInfo");
        request.addParam("s", session.getSiteCode());
        request.addParam("loy", loyaltyNumber);
        request.addParam("nocache", Utils.getNoCacheValue());
        request.addParam("returnType", "json");
        request.setErrorCallback(loyaltyErrorListener);
        request.setSuccessCallback(loyaltyResponseListener);
        request.execute();

    }

    /**
     * Expects the reply to have admitOne.customer. parseLoyaltyResponse fills loyaltyResultOk and
     * loyaltyResultText; an accepted number is stored, saved and applied, a rejected one shows the
     * server's text, and a missing customer or a JSON error shows the generic validation message.
     */
    private void handleValidationResponse(String payload) {
        if (payload.equals("")) {
            showConnectionError();

        } else {
            try {
                JSONObject response = new JSONObject(payload);
                response=response.getJSONObject("admitOne");
                if (response != null) {
                    JSONObject customer = response.optJSONObject("customer");
                    if (customer != null) {
                        session.parseLoyaltyResponse(customer);
                        if (session.loyaltyResultOk){
                            session.loyaltySetting=loyaltyNumber;
                            session.saveLoyalty(this);
                            hideLoading();
                            saveLoyaltyCard();
                        }
                        else {
                            loyaltyError(getResources().getString(R.string.validationError), session.loyaltyResultText);
                        }
                    }
                    else
                        showUnableToValidate();
                } else
                    showUnableToValidate();
            } catch (JSONException e) {
                e.printStackTrace();
                showUnableToValidate();
            }
        }
    }

    /**
     * The site short name is appended first, then #LOYALTYCARD# is replaced with the card name.
     */
    private void showUnableToValidate(){
        String message=getResources().getString(R.string.unableToValidate)+" "+session.getSiteShortName();
        message=message.replace("#LOYALTYCARD#", session.loyaltyName);
        loyaltyError(getResources().getString(R.string.validationError), message);
    }

    /**
     * Any view in the window carries the same window token, so using the name edit hides the
     * keyboard whichever field had focus; the buttons hidden on focus are then restored.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.bookingItemNameEdit).getWindowToken(), 0);
        if (buttonsBox.getVisibility()==View.GONE) buttonsBox.setVisibility(View.VISIBLE);
    }

    private void loyaltyError(String title, String message) {
        hideLoading();
        dialog = Utils.createDialog(title, message, R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * When the booking has extras, the whole save-details holder is hidden and the tick is left
     * unchanged, though saveTicked is still passed to validateDetails.
     */
    private void updateSaveTick() {
        if (session.listener.hasExtras())
            detailsHolder.setVisibility(View.GONE);
        else {
            if (saveTicked) saveTick.setImageResource(R.drawable.checkblue);
            else saveTick.setImageResource(R.drawable.checkgrey);
        }
    }

    private void updateMarketingTick() {
        if (session.marketingOptIn) marketingTick.setImageResource(R.drawable.checkblue);
        else marketingTick.setImageResource(R.drawable.checkgrey);
    }

    /**
     * Stops the spinner and always shows the list and buttons again, even if they were hidden only
     * by a focused edit.
     */
    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        detailsList.setVisibility(View.VISIBLE);
    }

    /**
     * Only acts when the loading view is hidden, so a second call keeps the first title and does
     * not restart the animation.
     */
    private void showLoading(String message) {
        if (loadingLayout.getVisibility()==View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            detailsList.setVisibility(View.GONE);
            loadingTitle.setText(message);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }

}
