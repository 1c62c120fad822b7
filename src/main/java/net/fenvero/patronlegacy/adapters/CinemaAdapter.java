package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.Cinema;

/**
 * The rows of the cinema list: name and address, with a tick on the current site.
 * The rows have no clickable parts, because CinemasList handles taps with an item listener.
 */
public class CinemaAdapter extends RowsAdapter<Cinema> {

    private AppSettings settings;

    public CinemaAdapter(Activity activity, List<Cinema> cinemas, AppSettings settings) {
        super(activity, cinemas);
        this.settings = settings;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_cinema, convertView, parent);
        // The two address lines are joined by a newline, so an empty second line still leaves a
        // blank line.
        Cinema cinema = this.items.get(position);

        ((TextView) row.findViewById(R.id.rowCinemaName)).setText(cinema.getName());
        ((TextView) row.findViewById(R.id.rowCinemaAddress)).setText(cinema.getAddress1() + "\n" + cinema.getAddress2());
        // The tick is set both ways, so a reused row drops it. getCode() must not return null.
        Utils.setVisible(row.findViewById(R.id.rowCinemaTick), cinema.getCode().equals(this.settings.getSiteCode()));

        return row;
    }
}
