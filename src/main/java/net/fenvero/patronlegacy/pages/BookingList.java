/*
 * Shows the bookings in the shared AppSettings session as a list, latest show first, and opens
 * BookingsDetail for a tapped row by storing that row in session.selectedBooking. onCreate fetches
 * the session and, when session.currentBooking is set, shows a completion dialog whose Close, Save
 * and Share buttons act on that booking. onResume looks up the ListView and rebuilds the list,
 * adding the header only once but setting a new adapter and click listener each time. Back goes to
 * MainPage through an intent rather than finishing this page.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.BookingAdapter;
import net.fenvero.patronlegacy.booking.Booking;

public class BookingList extends Activity {

    private AppSettings session;
    /**
     * Holds the completion dialog so CloseDialog and onDestroy can dismiss it; it stays null until
     * showBookingComplete runs, which is why dismissDialog checks it.
     */
    AlertDialog dialog = null;
    /**
     * Assigned in onResume, not onCreate, so populateList only works once onResume has looked it
     * up.
     */
    ListView bookingsList;

    private void loadNavBar() {
        TextView navText = (TextView) findViewById(R.id.bookingListNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.bookingListNavBarImage);
        Utils.setupNavBar(navImage, navText, session, BookingList.this);
    }

    /**
     * BookingsDetail reads the booking from session.selectedBooking, not from an intent extra, so
     * it has to be set before the page starts.
     */
    private void openBookingDetail(Booking _booking) {
        session.selectedBooking = _booking;
        startActivity(new Intent(this, BookingsDetail.class));
    }

    private void showBookingComplete(Booking _currentBooking, boolean sendMail) {
        String orderInfo;
        // The same useAltRef choice decides which reference BookingsDetail shows.
        if (session.useAltRef) {
            orderInfo = _currentBooking.getAltRef();
        } else {
            orderInfo = _currentBooking.getAudit();
        }
        String bookingInfo = getResources().getString(R.string.yourBookingWasA) + "\n\n";
        bookingInfo += getResources().getString(R.string.bookingReference) + ": " + orderInfo + ".\n";
        // A value of -1 or lower leaves out the points line; 0 still prints as "0".
        if (_currentBooking.getPointsEarned() > -1) {
            bookingInfo += getResources().getString(R.string.pointsEarned) + ": " + Integer.toString(_currentBooking.getPointsEarned()) + ".";
        }
        // The payment message is added only when it is non-empty; paymentMessage must not be null
        // here.
        if (!session.paymentMessage.equals("")) {
            bookingInfo += "\n";
            bookingInfo += session.paymentMessage;
        }
        // Not cancelable: only its Close button (CloseDialog) clears currentBooking.
        dialog = Utils.showDialog(getResources().getString(R.string.bookingComplete), bookingInfo, R.layout.dialog_newbooking, BookingList.this, false);
        dialog.show();
        // The email is sent after the dialog is shown, and only when the caller asks for it
        // (onCreate does, unless the page is being recreated).
        if (sendMail) {
            _currentBooking.sendEmail(session);
        }
    }

    private void refreshList() {
        populateList();
    }

    private void populateList() {
        // The header is added only on the first build, so repeated onResume calls don't stack
        // headers. Its text is therefore fixed at that time, and a later refresh that empties or
        // fills the list doesn't change it.
        if (bookingsList.getHeaderViewsCount() < 1) {
            View headerView = View.inflate(this, R.layout.header_bookings, null);
            if (session.bookings.size() < 1) {
                ((TextView) headerView.findViewById(R.id.bookingHeaderTitle)).setText(getResources().getString(R.string.noBookingsFound));
            }
            TextView bookingHeaderInfo = (TextView) headerView.findViewById(R.id.bookingHeaderInfo);
            String headerInfo;
            if (session.useBarcodes) {
                if (session.preferQR) {
                    headerInfo = getResources().getString(R.string.selectBookingQR);
                } else {
                    headerInfo = getResources().getString(R.string.selectBookingBarcode);
                }
            } else {
                headerInfo = getResources().getString(R.string.selectBooking);
            }
            bookingHeaderInfo.setText(headerInfo);
            // The header is added as not selectable, but it still takes list position 0, which
            // shifts every booking row down by one.
            bookingsList.addHeaderView(headerView, null, false);
        }
        // Sorts the session list itself, so other pages that read it see the same order. Comparing
        // right to left puts the later show first: a show on the 12th comes before one on the
        // 10th.
        Collections.sort(session.bookings, new Comparator<Booking>() {
            @Override
            public int compare(Booking bookingLeft, Booking bookingRight) {
                return Utils.parseDate(bookingRight.getShowDateTime()).compareTo(Utils.parseDate(bookingLeft.getShowDateTime()));
            }
        });
        BookingAdapter bookingsAdapter = new BookingAdapter(this, session.bookings, session);
        bookingsList.setAdapter(bookingsAdapter);
        bookingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int _positionTapped, long id) {
                int position = _positionTapped;
                // Undoes the header offset: tapped position 1 becomes booking index 0. A position
                // of 0 is left as 0.
                if (position > 0) {
                    position--;
                }
                // Skips taps past the end of the bookings, for example on rows after the last
                // booking.
                if (position >= session.bookings.size()) {
                    return;
                }
                Booking tappedBooking = session.bookings.get(position);
                if (tappedBooking != null) {
                    openBookingDetail(tappedBooking);
                }
            }
        });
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
        // Clearing currentBooking first means a later onCreate won't show the dialog again.
        session.currentBooking = null;
        dismissDialog();
    }

    public void SaveBooking(View view) {
        // Needs session.currentBooking to be non-null; the dialog's buttons can only be reached
        // while it is set.
        session.currentBooking.SaveBooking(session, BookingList.this);
    }

    public void ShareBooking(View view) {
        session.currentBooking.ShareBooking(session, BookingList.this);
    }

    /*
     * onClick events for the top bar
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickRefresh(View view) {

    }

    @Override
    public void onBackPressed() {
        Intent outIntent = new Intent(BookingList.this, MainPage.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainPage in the task,
        // including this page, instead of stacking another copy on top.
        outIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(outIntent);
    }

    /*
     * The onCreate and onResume lifecycle override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookinglist);
        session = AppSettings.getInstance(BookingList.this);
        if (session.currentBooking != null) {
            // savedInstanceState is null only on first creation, so a recreated page (after
            // rotation, for example) shows the dialog again without sending the email again.
            showBookingComplete(session.currentBooking, savedInstanceState == null);
        }
        loadNavBar();
    }

    @Override
    protected void onDestroy() {
        // A recreated page shows the completion dialog again while currentBooking is set.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is fetched again on every resume before the list is rebuilt from
        // session.bookings.
        session = AppSettings.getInstance(BookingList.this);
        bookingsList = (ListView) findViewById(R.id.bookingsList);
        refreshList();
    }
}
