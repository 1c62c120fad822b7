/*
 * Lets the user choose a cinema from session.cinemas or, in single-site mode, shows the one cinema
 * whose code matches the site code. Buttons open the cinema on a map, add its phone number as a
 * contact, or open its website. onResume binds the list and the single-site scroller, then calls
 * refreshView. refreshView returns to MainPage when nothing has been loaded and otherwise shows
 * one of the two views. Tapping a row stores it in selectedCinema and opens a dialog whose buttons
 * call chooseTask, mapTask, telephoneTask or webTask. Only chooseTask copies the choice into
 * session.selectedCinema. The map, phone and web tasks each end by dismissing the dialog.
 */
package net.fenvero.patronlegacy.pages;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.LocationHelper;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.CinemaAdapter;
import net.fenvero.patronlegacy.booking.Cinema;

public class CinemasList extends Activity {

    private AppSettings session;
    AlertDialog dialog = null;
    ListView cinemasList;
    ScrollView singleSiteScroller;
    /**
     * The page's own choice: set by a row tap or by the single-site lookup, and copied into the
     * session only by chooseTask.
     */
    private Cinema selectedCinema = null;
    /**
     * Created in mapTask only when a GPS provider exists; it then supplies the starting
     * coordinates for directions.
     */
    LocationHelper locationHelper;

    private void loadNavBar() {
        TextView navText = (TextView) findViewById(R.id.cinemaNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.cinemaNavBarImage);
        Utils.setupNavBar(navImage, navText, session, CinemasList.this);
    }

    private void refreshView() {
        // A cache time of 0 together with an empty cinema list means nothing has been loaded. The
        // return is needed because clickBack only starts MainPage, so without it this method would
        // go on running.
        if (session.getCacheDate().getTime() == 0 && session.cinemas.size() < 1) {
            clickBack(null);
            return;
        }
        String currCode = session.getSiteCode();
        if (!currCode.equals("")) {
            // see if there is a site specified
        }
        if (session.isSingleSite()) {
            // The loop doesn't stop at the first match, so if several cinemas share the site code,
            // the last one wins.
            for (Cinema thisCinema : session.cinemas) {
                if (thisCinema.getCode().equals(session.getSiteCode())) {
                    selectedCinema = thisCinema;
                }
            }
            if (selectedCinema == null) {
                // In spite of the site being set, no record was found in the cinemas table
                clickBack(null);
            } else {
                cinemasList.setVisibility(View.GONE);
                singleSiteScroller.setVisibility(View.VISIBLE);
                showSingleCinema();
            }
        } else {
            cinemasList.setVisibility(View.VISIBLE);
            singleSiteScroller.setVisibility(View.GONE);
            populateList();
        }
    }

    private void populateList() {
        // Added once across resumes, like BookingList's header, so list positions are shifted by
        // one.
        if (cinemasList.getHeaderViewsCount() < 1) {
            View headerView = View.inflate(this, R.layout.header_cinemas, null);
            cinemasList.addHeaderView(headerView, null, false);
        }
        CinemaAdapter cinemaAdapter = new CinemaAdapter(this, session.cinemas, session);
        cinemasList.setAdapter(cinemaAdapter);
        cinemasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int _positionTapped, long id) {
                // Maps tapped position 1 to cinema index 0; the size check that follows skips taps
                // past the last cinema.
                int position = _positionTapped;
                if (position > 0) {
                    position--;
                }
                if (position >= session.cinemas.size()) {
                    return;
                }
                selectedCinema = session.cinemas.get(position);
                if (selectedCinema != null) {
                    showCinemaDialog();
                }
            }
        });
    }

    private void showSingleCinema() {
        ((TextView) findViewById(R.id.singleCinemaName)).setText(selectedCinema.getName());
        ((TextView) findViewById(R.id.singleCinemaAddress1)).setText(selectedCinema.getAddress1());
        ((TextView) findViewById(R.id.singleCinemaAddress2)).setText(selectedCinema.getAddress2());
        // The prefix is added even when the phone number is empty; in that case only the call
        // button is hidden below.
        String phoneString = getResources().getString(R.string.bespokePhonePrefix) + " " + selectedCinema.getPhone();
        ((TextView) findViewById(R.id.singleCinemaPhone)).setText(phoneString);
        ((TextView) findViewById(R.id.singleCinemaWebsite)).setText(selectedCinema.getWebsite());
        if (selectedCinema.getPhone().equals("")) {
            findViewById(R.id.singleCinemaPhoneButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getWebsite().equals("")) {
            findViewById(R.id.singleCinemaWebButton).setVisibility(View.GONE);
        }
        // The map button needs both coordinates; if either is empty, it is hidden.
        if (selectedCinema.getLatitude().equals("") || selectedCinema.getLongitude().equals("")) {
            findViewById(R.id.singleCinemaMapButton).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on every tap and hides the buttons for missing data. It is kept in the
     * dialog field so each task can dismiss it.
     */
    private void showCinemaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(selectedCinema.getName());
        View dialogView = View.inflate(this, R.layout.dialog_chosencinema, null);
        if (selectedCinema.getLatitude().equals("") || selectedCinema.getLongitude().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaMapButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getPhone().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaPhoneButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getWebsite().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaWebButton).setVisibility(View.GONE);
        }
        builder.setView(dialogView);
        CinemasList.this.dialog = builder.create();
        CinemasList.this.dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /*
     * Click events for dialog click boxes and the single cinema view
     */
    public void chooseTask(View view) {
        // Does nothing without a selection. Otherwise it stores the cinema for other pages and
        // returns to MainPage.
        if (selectedCinema != null) {
            session.selectedCinema = selectedCinema;
            clickBack(view);
        }
    }

    public void mapTask(View view) {
        if (selectedCinema != null) {
            // The permission request doesn't wait for an answer: the steps below run straight
            // away, whatever the user decides.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Utils.needsLocationPermission(CinemasList.this)) {
                    ActivityCompat.requestPermissions(CinemasList.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 18);
                }
            }
            if (!selectedCinema.getLatitude().equals("") && !selectedCinema.getLongitude().equals("")) {
                Utils.trackEvent("cinema_list", "map_event", session);
                // An unparsable coordinate becomes 0.0.
                double theLon = Utils.parseDouble(selectedCinema.getLongitude(), 0.0);
                double theLat = Utils.parseDouble(selectedCinema.getLatitude(), 0.0);
                boolean getCurrent = false;
                LocationManager locationManager
                        = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getAllProviders();
                // Three outcomes. A GPS provider with a usable location gives directions from the
                // current position. A GPS provider without one shows the settings alert and opens
                // no map. No GPS provider shows only the cinema's own position.
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationHelper = new LocationHelper(this);
                    if (locationHelper.canGetLocation()) {
                        getCurrent = true;
                    } else {
                        locationHelper.showSettingsAlert();
                    }
                }
                Uri mapURI;
                Intent mapIntent;
                if (getCurrent) {
                    String fromLat = Double.toString(locationHelper.getLatitude());
                    String fromLon = Double.toString(locationHelper.getLongitude());
                    // Gives a starting point (saddr) and a destination (daddr) with the cinema
                    // name in brackets; the name is URI-encoded so spaces and symbols stay inside
                    // the query.
                    mapURI = Uri.parse(String.format("https://maps.google.com/maps?f=d&saddr=%s,%s&daddr=%s,%s(%s)", fromLat, fromLon, theLat, theLon, Uri.encode(selectedCinema.getName())));
                    mapIntent = new Intent(android.content.Intent.ACTION_VIEW, mapURI);
                    startActivity(mapIntent);
                } else if (!providers.contains(LocationManager.GPS_PROVIDER)) {
                    // Without GPS only the cinema's own position is shown
                    mapURI = Uri.parse(String.format("https://maps.google.com?q=%s,%s", theLat, theLon));
                    mapIntent = new Intent(android.content.Intent.ACTION_VIEW, mapURI);
                    startActivity(mapIntent);
                }
            }
        }
        dismissDialog();
    }

    public void telephoneTask(View view) {
        if (selectedCinema != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Utils.needsContactsPermission(CinemasList.this)) {
                    ActivityCompat.requestPermissions(CinemasList.this, new String[]{Manifest.permission.WRITE_CONTACTS}, 456);
                }
            }
            if (!selectedCinema.getPhone().equals("")) {
                Utils.trackEvent("cinema_list", "phone_event", session);
                // Normalises the number before it goes to the contact: "(01) 234 5678" becomes
                // "012345678".
                String Phone = selectedCinema.getPhone().trim();
                Phone = Phone.replace(" ", "");
                Phone = Phone.replace("(", "");
                Phone = Phone.replace(")", "");
                // Opens the contacts app's insert screen, pre-filled with the cinema's name and
                // number; it doesn't place a call.
                Intent contactIntent = new Intent(Intent.ACTION_INSERT);
                contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, selectedCinema.getName());
                contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, Phone);
                startActivity(contactIntent);
            }
        }
        dismissDialog();
    }

    public void webTask(View view) {
        if (selectedCinema != null) {
            if (!selectedCinema.getWebsite().equals("")) {
                Utils.trackEvent("open_web", "from_cinemas", session);
                String webAddressNoProtocol = selectedCinema.getWebsite();
                // Passes the cinema's website to Utils.buildUrl along with session.getSiteWeb() to
                // get the address that opens in the browser.
                String addressToUse = Utils.buildUrl(webAddressNoProtocol, session.getSiteWeb(), true);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressToUse));
                startActivity(browserIntent);
            }
        }
        dismissDialog();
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
        // The dialog is closed before leaving so it isn't still showing over this page.
        dismissDialog();
        Intent outIntent = new Intent(CinemasList.this, MainPage.class);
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
        setContentView(R.layout.activity_cinemaslist);
        session = AppSettings.getInstance(CinemasList.this);
        loadNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both views are looked up before refreshView, which switches their visibility and fills
        // the list.
        cinemasList = (ListView) findViewById(R.id.cinemasList);
        singleSiteScroller = (ScrollView) findViewById(R.id.cinemasSingleSiteScroller);
        session = AppSettings.getInstance(CinemasList.this);
        refreshView();
    }
}
