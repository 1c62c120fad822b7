package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.BookingData;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.EventInfo;

/**
 * The rows of the movies, coming-soon and event-cinema lists: poster, title, certificate,
 * running time, and the release date for coming-soon titles.
 * The rows have no clickable parts, because EventList handles taps with an item listener.
 */
public class EventListAdapter extends RowsAdapter<EventInfo> {

    private AppSettings settings;

    public EventListAdapter(Activity activity, List<EventInfo> events, AppSettings settings) {
        super(activity, events);
        this.settings = settings;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_event, convertView, parent);
        EventInfo event = this.items.get(position);

        ImageView poster = (ImageView) row.findViewById(R.id.rowEventPoster);
        if (event.hasPoster()) {
            // The poster URL is the base URL, then the event id, then ".jpg": id 123 gives the
            // base followed by "123.jpg".
            ImageLoader.getInstance().displayImage(this.settings.getEventImageUrl() + event.getEventId() + ".jpg", poster);
        } else {
            // A reused row may still be loading another event's poster.
            ImageLoader.getInstance().cancelDisplayTask(poster);
            poster.setImageResource(R.drawable.downloadholder);
        }

        ((TextView) row.findViewById(R.id.rowEventTitle)).setText(event.getTitle());

        // With no drawable for the rating the id is 0 and the image is cleared.
        String certName = "cert_" + this.settings.countryCode + "_" + event.getRatingCode().toLowerCase(Locale.getDefault());
        // Example: country "uk" and rating "PG" give "cert_uk_pg". The lowercasing matches
        // resource names, which are lowercase.
        int certId = this.activity.getResources().getIdentifier(certName, "drawable", this.activity.getPackageName());
        ((ImageView) row.findViewById(R.id.rowEventCert)).setImageResource(certId);

        TextView runningTime = (TextView) row.findViewById(R.id.rowEventRunningTime);
        runningTime.setText(event.getRunningTime() + " " + this.activity.getResources().getString(R.string.mins));
        // The text is set before the visibility check, and an empty running time hides the whole
        // label, "mins" included.
        Utils.setVisible(runningTime, !event.getRunningTime().equals(""));

        TextView releaseDate = (TextView) row.findViewById(R.id.rowEventReleaseDate);
        releaseDate.setText(event.releaseDate);
        // This is shown only for coming-soon events that have a release date. It is hidden
        // otherwise, so reused rows are reset.
        Utils.setVisible(releaseDate, event.getType() == BookingData.ComingSoon && !event.releaseDate.equals(""));

        return row;
    }
}
