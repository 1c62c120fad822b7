/*
 * Checks the bookings list and booking detail pages using bookings stored straight into
 * AppSettings rather than paid through the flow. book() finds each performance in the loaded RVR
 * data, adds two of its first ticket on a PerformanceDetails page and stores a booking with a
 * generated reference. The tests then open the list, read the completion dialog, follow its
 * calendar and share actions, decode the booking's barcode with ZXing, and delete or clear
 * bookings. The sendBookingEmail requests are checked on the test server, and stored bookings in
 * the "Prefs" shared preferences.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import net.fenvero.patronlegacy.booking.BookingBasket;
import net.fenvero.patronlegacy.booking.EventDate;
import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.pages.BookingList;
import net.fenvero.patronlegacy.pages.BookingsDetail;
import net.fenvero.patronlegacy.pages.PerformanceDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BookingsTest extends AppTestBase {

    /** Loads RVR and books two adults for each performance, as the confirmation page stores an order. */
    static AppSettings book(AppTestBase t, String... performances) {
        // The email is saved before startHome; the first test checks it arrives as the email
        // parameter of the completion mail.
        t.chooseSite("RVR");
        t.context().getSharedPreferences("Prefs", 0).edit().putString("settingEmail", "ann@example.com").commit();
        AppSettings s = AppSettings.getInstance(t.startHome());
        int n = 0;
        for (String code : performances) {
            // Scans every event, date and basket and sets both activeMovie and listener on a
            // match, so the tickets page started next shows that performance. If ids repeat, the
            // last match wins.
            for (EventInfo e : s.movies)
                for (EventDate d : e.getPerformances())
                    for (BookingBasket b : d.getPerformances())
                        if (b.getPerformanceId().equals(code)) { s.activeMovie = e; s.listener = b; }
            PerformanceDetails tickets = t.start(PerformanceDetails.class);
            // Ticket types load after the page starts, and the tag set below needs the first of
            // them.
            t.waitUntil(() -> !s.listener.getTicketTypes().isEmpty());
            // PlusClick reads the ticket from the view's tag, so a bare view tagged with the first
            // ticket of the first type is enough to add it twice.
            View adult = new View(tickets);
            adult.setTag(s.listener.getTicketTypes().get(0).getTickets().get(0));
            tickets.PlusClick(adult);
            tickets.PlusClick(adult);
            s.listener.prepareFields(s, tickets);
            // The pre-increment numbers references 100001, 100002 and so on in call order, and
            // each booking earns 25 points.
            s.addBooking("10000" + ++n, "K7QX" + n, 25, tickets);
        }
        return s;
    }

    /**
     * Unlike the base class helper, this walks the whole tree, ignores visibility, and clicks the
     * nearest clickable ancestor of every TextView with exactly that text.
     */
    static void tap(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            while (!root.hasOnClickListeners()) root = (View) root.getParent();
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Resolves the string resource through the dialog's context and taps the match inside the
     * dialog's window.
     */
    static void tap(Dialog dialog, int text) {
        tap(dialog.getWindow().getDecorView(), dialog.getContext().getString(text));
    }

    @Test
    public void aNewBookingIsListedWithItsCompletionDialogAndEmail() {
        AppSettings s = book(this, "P1002");
        BookingList list = start(BookingList.class);

        Dialog done = latestDialog();
        // (?s) lets .* cross the newlines that come before the reference and points lines.
        assertTrue(dialogText(latestDialog()).matches("Booking Complete: (?s).*Reference: 100001\\.\nPoints Earned: 25\\."));
        waitForRequests("sendBookingEmail", 1);
        assertEquals("ann@example.com", server.requests("sendBookingEmail").get(0).get("email"));
        assertEquals("100001", server.requests("sendBookingEmail").get(0).get("aud"));
        ListView rows = (ListView) list.findViewById(R.id.bookingsList);
        assertEquals("Tap a booking to view its QR code.", text(list, R.id.bookingHeaderInfo));
        assertEquals("The Long Voyage", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.rowBookingTitle)).getText().toString());

        // Registering an activity for the calendar insert intent lets that intent resolve through
        // Robolectric's package manager.
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "calendar";
        calendar.activityInfo.name = "Insert";
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), calendar);
        tap(done, R.string.addToCalendar);
        Intent insert = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("The Long Voyage", insert.getStringExtra(CalendarContract.Events.TITLE));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The begin time is the stored show time parsed by Utils.parseDate, in milliseconds.
        assertEquals(Utils.parseDate(s.bookings.get(0).getShowDateTime()).getTime(), begin);
        // End minus begin is 128 × 60000 ms, which is 128 minutes.
        assertEquals(128 * 60000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
        tap(done, R.string.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());

        tap(done, R.string.close);
        // Closing the dialog also clears the current booking.
        assertNull(s.currentBooking);
        assertFalse(done.isShowing());
    }

    /**
     * Copies the bitmap's pixels into an int array for ZXing. The drawable must be a
     * BitmapDrawable, or the cast fails.
     */
    static Result decode(ImageView image) throws Exception {
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
    }

    @Test
    public void bookingDetailShowsItsCodeAndDetailsAndDeletes() throws Exception {
        AppSettings s = book(this, "P1002");
        BookingList list = start(BookingList.class);
        tap(latestDialog(), R.string.close);
        // The completion dialog is closed before list item 1 is clicked.
        shadowOf((ListView) list.findViewById(R.id.bookingsList)).performItemClick(1);
        BookingsDetail detail = follow(list, BookingsDetail.class);

        assertEquals("100001", text(detail, R.id.bookingsDetailbookingAudit));
        Result qr = decode((ImageView) detail.findViewById(R.id.bookingsDetailBarcodeImage));
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
        assertEquals("9O0000100001", qr.getText());
        // With preferQR off, the barcode button redraws the code as Code 39 holding the same text.
        s.preferQR = false;
        detail.findViewById(R.id.bookingsDetailBarcodeButton).performClick();
        Result bars = decode((ImageView) detail.findViewById(R.id.bookingsDetailBarcodeImage));
        assertEquals(BarcodeFormat.CODE_39, bars.getBarcodeFormat());
        assertEquals("9O0000100001", bars.getText());

        detail.findViewById(R.id.bookingsDetailDetailsButton).performClick();
        assertTrue(shown(detail, R.id.bookingsDetailDetailsLayout));
        assertTrue(text(detail, R.id.bookingsDetailBookingDetails).startsWith("The Long Voyage\nRiverside Cinema\n"));
        // Delete first asks for confirmation naming the reference, and the booking stays until the
        // dialog's Delete is tapped.
        tap(detail.getWindow().getDecorView(), detail.getString(R.string.delete));
        assertTrue(dialogText(latestDialog()).contains("100001"));
        assertEquals(1, s.bookings.size());
        tap(latestDialog(), R.string.delete);
        assertEquals(0, s.bookings.size());
        // After the deletion the stored bookings value is "[]" and the detail page is finishing.
        assertEquals("[]", context().getSharedPreferences("Prefs", 0).getString("bookings", ""));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void listRules() throws Exception {
        AppSettings s = book(this, "P1002", "P1010");
        // Building through ActivityController allows the recreate() call below.
        ActivityController<BookingList> page = Robolectric.buildActivity(BookingList.class).setup();
        waitForRequests("sendBookingEmail", 1);
        // The completion dialog stays until it is closed, also when the page is recreated, and mails once.
        latestDialog().onBackPressed();
        assertTrue(latestDialog().isShowing());
        page.recreate();
        // After recreation the dialog shows again for the latest booking, 100002.
        assertTrue(dialogText(latestDialog()).contains("100002"));
        // The sleep leaves time for a second email request to arrive if recreation sent one, so
        // the count of one shows only a single mail went out.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(1, server.requests("sendBookingEmail").size());
        // Newest show first.
        ListView rows = (ListView) page.get().findViewById(R.id.bookingsList);
        // Starfall 3D, booked from P1010, is listed before The Long Voyage from P1002.
        assertEquals("Starfall 3D", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.rowBookingTitle)).getText().toString());
        assertEquals("The Long Voyage", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.rowBookingTitle)).getText().toString());

        tap(latestDialog(), R.string.close);
        // With barcodes off and every booking cleared, the empty list's header tells the user to
        // tap for details instead of a QR code.
        s.useBarcodes = false;
        s.clearBookings(context());
        BookingList empty = start(BookingList.class);
        assertEquals("No Bookings Found", text(empty, R.id.bookingHeaderTitle));
        assertEquals("Tap a booking to view its details.", text(empty, R.id.bookingHeaderInfo));
    }
}
