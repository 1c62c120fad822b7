package net.fenvero.patronlegacy.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class CinemaAdapter extends BaseAdapter {

    private Activity activity;
    private List<Cinema> cinemas;
    private AppSettings settings;

    public CinemaAdapter(Activity activity, List<Cinema> cinemas, AppSettings settings) {
        this.activity = activity;
        this.cinemas = cinemas;
        this.settings = settings;
    }

    @Override
    public int getCount() {
        return this.cinemas.size();
    }

    @Override
    public Object getItem(int position) {
        return this.cinemas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(this.activity).inflate(R.layout.row_cinema, parent, false);
        Cinema cinema = this.cinemas.get(position);

        ((TextView) row.findViewById(R.id.rowCinemaName)).setText(cinema.getName());
        ((TextView) row.findViewById(R.id.rowCinemaAddress)).setText(cinema.getAddress1() + "\n" + cinema.getAddress2());
        Utils.setVisible(row.findViewById(R.id.rowCinemaTick), cinema.getCode().equals(this.settings.getSiteCode()));

        return row;
    }
}
