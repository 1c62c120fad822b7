/*
 * Shows session.selectedBooking on two tabs: one draws its booking reference as a QR code or a
 * barcode, the other shows the booking's date and info text. onResume looks up every view and then
 * calls populate. populate goes back when no booking is selected; otherwise it fills in the
 * reference and opens the barcode tab if session.useBarcodes is set, or the details tab if not.
 * Because the views are bound in onResume, the tab handlers only work after it has run. Deleting
 * goes through removeBooking's confirmation dialog, whose DeleteBooking button removes the
 * selected booking through the session and leaves the page.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

public class BookingsDetail extends Activity {

    private AppSettings session;
    /**
     * Only the delete confirmation from removeBooking is stored here; it stays null until that
     * runs, so dismissDialog checks it.
     */
    private AlertDialog dialog = null;
    TextView bookingAudit;
    LinearLayout barcodeButtonHolder;
    TextView barcodeButton;
    TextView detailsButton;
    TextView barcodeInfo;
    ScrollView barcodeScroller;
    RelativeLayout detailsLayout;
    ImageView barcodeImage;
    TextView bookingCompleted;
    TextView bookingDetails;

    private void loadNavBar() {
        TextView navText = (TextView) findViewById(R.id.bookingsDetailNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.bookingsDetailNavBarImage);
        Utils.setupNavBar(navImage, navText, session, BookingsDetail.this);
    }

    /**
     * The active tab gets the prifill background with seccolor text, and the other tab gets the
     * reverse. The colour is a resource id, resolved through ContextCompat.
     */
    private void styleTab(TextView _theTab, int _backgroundDrawable, int _textColour) {
        _theTab.setBackgroundResource(_backgroundDrawable);
        _theTab.setTextColor(ContextCompat.getColor(this, _textColour));
    }

    private void populate() {
        // With no booking selected the page leaves straight away. The else branch keeps the
        // selectedBooking reads below from running.
        if (session.selectedBooking == null) {
            clickBack(null);
        } else {
            String bookingAuditNo;
            if (session.useAltRef) {
                bookingAuditNo = session.selectedBooking.getAltRef();
            } else {
                bookingAuditNo = session.selectedBooking.getAudit();
            }
            bookingAudit.setText(bookingAuditNo);
            if (session.useBarcodes) {
                String barcodeString;
                if (session.preferQR) {
                    barcodeString = getResources().getString(R.string.showQRCode);
                } else {
                    barcodeString = getResources().getString(R.string.showBarcode);
                }
                barcodeButton.setText(barcodeString);
                // Calls the tab handler directly so the first view gets the same styling as a tap;
                // the View argument isn't used.
                clickBarcodeTab(barcodeButton);
            } else {
                clickDetailsTab(detailsButton);
            }
        }
    }

    private void showBarcodeView() {
        barcodeScroller.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(View.GONE);
        fillBarcode();
    }

    private void fillBarcode() {
        int displayWidth;
        // A QR code is a fixed 200 dp converted to pixels: a density of 2.0 gives 400 px, and the
        // image view is resized to match. A barcode uses the screen width less 40 dp: 1080 px at a
        // density of 3.0 gives 1080 - 120 = 960 px.
        if (session.preferQR) {
            displayWidth = Math.round(200 * session.displayDensity);
            barcodeImage.getLayoutParams().width = displayWidth;
            barcodeImage.requestLayout();
        } else {
            displayWidth = this.getResources().getDisplayMetrics().widthPixels;
            displayWidth -= Math.round(40 * session.displayDensity);
        }
        // Encodes getBookingReference, which isn't the audit or alt reference shown in the header.
        Utils.drawBarcode(session.selectedBooking.getBookingReference(), barcodeImage, session.preferQR, displayWidth);
        barcodeInfo.setText(session.selectedBooking.displayName());
    }

    private void showDetailsView() {
        detailsLayout.setVisibility(View.VISIBLE);
        barcodeScroller.setVisibility(View.GONE);
        // When barcodes are off, the tab row is hidden, so only the details can be reached.
        Utils.setVisible(barcodeButtonHolder, session.useBarcodes);
        bookingCompleted.setText(session.selectedBooking.getBookingDateTime());
        bookingDetails.setText(session.selectedBooking.getBookingInfo());
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /*
     * Click events for dialog click boxes
     */
    public void CloseDialog(View view) {
        dismissDialog();
    }

    public void DeleteBooking(View view) {
        // Order matters: the booking is removed through the session, then the confirmation dialog
        // is closed, and only then is the page left.
        session.removeSelectedBooking(BookingsDetail.this);
        dismissDialog();
        clickBack(null);
    }

    public void SaveBooking(View view) {
        session.selectedBooking.SaveBooking(session, BookingsDetail.this);
    }

    public void ShareBooking(View view) {
        session.selectedBooking.ShareBooking(session, BookingsDetail.this);
    }

    /*
     * onClick events for the top bar
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickRefresh(View view) {
    }

    public void clickBarcodeTab(View view) {
        styleTab(barcodeButton, R.drawable.buttonback_prifill, R.color.seccolor);
        styleTab(detailsButton, R.drawable.buttonback_secfill, R.color.pricolor);
        showBarcodeView();
    }

    public void clickDetailsTab(View view) {
        styleTab(detailsButton, R.drawable.buttonback_prifill, R.color.seccolor);
        styleTab(barcodeButton, R.drawable.buttonback_secfill, R.color.pricolor);
        showDetailsView();
    }

    @Override
    public void onBackPressed() {
        // Runs the default behaviour, which finishes this page and returns to the one beneath it,
        // for example BookingList, whose onResume rebuilds its list.
        super.onBackPressed();
    }

    /*
     * The onCreate and onResume lifecycle override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookingsdetail);
        session = AppSettings.getInstance(BookingsDetail.this);
        loadNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every view is looked up again on each resume, before populate uses them.
        session = AppSettings.getInstance(BookingsDetail.this);
        bookingAudit = (TextView) findViewById(R.id.bookingsDetailbookingAudit);
        barcodeButtonHolder = (LinearLayout) findViewById(R.id.bookingsDetailBarcodeButtonHolder);
        barcodeButton = (TextView) findViewById(R.id.bookingsDetailBarcodeButton);
        detailsButton = (TextView) findViewById(R.id.bookingsDetailDetailsButton);
        barcodeInfo = (TextView) findViewById(R.id.bookingsDetailBarcodeInfo);
        barcodeScroller = (ScrollView) findViewById(R.id.bookingsDetailBarcodeLayout);
        detailsLayout = (RelativeLayout) findViewById(R.id.bookingsDetailDetailsLayout);
        barcodeImage = (ImageView) findViewById(R.id.bookingsDetailBarcodeImage);
        bookingCompleted = (TextView) findViewById(R.id.bookingsDetailBookingCompleted);
        bookingDetails = (TextView) findViewById(R.id.bookingsDetailBookingDetails);
        populate();
    }

    /**
     * Builds the message as the start string, a space, the shown reference and the end string. The
     * dialog's layout supplies the buttons that call DeleteBooking or CloseDialog.
     */
    public void removeBooking(View view) {
        String orderInfo;
        if (session.useAltRef) {
            orderInfo = session.selectedBooking.getAltRef();
        } else {
            orderInfo = session.selectedBooking.getAudit();
        }
        String delInfo = getResources().getString(R.string.areYouSureYouStart) + " ";
        delInfo += orderInfo;
        delInfo += getResources().getString(R.string.areYouSureYouEnd);
        dialog = Utils.createDialog(getResources().getString(R.string.confirmDelete), delInfo, R.layout.dialog_deletebooking, BookingsDetail.this);
        dialog.show();
    }
}
