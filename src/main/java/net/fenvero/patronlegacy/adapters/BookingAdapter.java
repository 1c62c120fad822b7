package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.Booking;

/**
 * The rows of the saved bookings list: image, title, show time, site and seats, and the booking
 * reference. The rows have no clickable parts, because BookingList handles taps with an item
 * listener.
 */
public class BookingAdapter extends RowsAdapter<Booking> {

    private AppSettings settings;

    public BookingAdapter(Activity activity, List<Booking> bookings, AppSettings settings) {
        super(activity, bookings);
        this.settings = settings;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every view here is set again on each bind.
        View row = inflate(R.layout.row_booking, convertView, parent);
        Booking booking = this.items.get(position);

        ImageView image = (ImageView) row.findViewById(R.id.rowBookingImage);
        // A null or empty image URL shows the placeholder instead.
        if (booking.getImgUrl() != null && !booking.getImgUrl().equals("")) {
            ImageLoader.getInstance().displayImage(booking.getImgUrl(), image);
        } else {
            // A reused row may still be loading another booking's image.
            ImageLoader.getInstance().cancelDisplayTask(image);
            image.setImageResource(R.drawable.downloadholder);
        }

        ((TextView) row.findViewById(R.id.rowBookingTitle)).setText(booking.getTitle());
        ((TextView) row.findViewById(R.id.rowBookingDate)).setText(Utils.formatDate(Utils.parseDate(booking.getShowDateTime()), true, this.settings));
        ((TextView) row.findViewById(R.id.rowBookingName)).setText(booking.displayName());

        // The settings flag picks which field is shown as the reference. The label is the same
        // either way.
        String reference = this.settings.useAltRef ? booking.getAltRef() : booking.getAudit();
        ((TextView) row.findViewById(R.id.rowBookingReference)).setText(this.activity.getResources().getString(R.string.bookingReference) + ": " + reference);

        return row;
    }
}
