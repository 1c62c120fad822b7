/*
 * Shows the details screen for the event held in appState.activeMovie: poster, rating certificate,
 * detail rows and a list of performances, split across an info tab and a performances tab.
 * onResume binds the views and calls populateEvent, which goes back when the cache date is zero or
 * no event is active. Otherwise it fills the details at once, or fetches them with an ApiRequest
 * whose callbacks parse the JSON into appState and then fill the views. While a request runs,
 * showLoading and hideLoading swap the tab area for a spinning image, and hideLoading reselects
 * the tab that suits the event type. A tap on a performance row goes through PerfItemClick, which
 * shows a message dialog, offers an external booking link, reports a locked or sold-out show, or
 * opens PerformanceDetails.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.BookingData;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.PerformanceAdapter;
import net.fenvero.patronlegacy.booking.BookingBasket;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.HomeLink;

import org.json.JSONObject;

public class EventDetails extends Activity {

    /**
     * View fields are assigned in onResume, not onCreate, so every method that touches them relies
     * on onResume having run first.
     */
    LinearLayout loadingLayout;
    ImageView loadingImage;
    Animation loadingAnimation;
    LinearLayout tabsLayout;
    ScrollView infoScroller;
    TextView performancesButton;
    TextView infoButton;
    TextView listAllButton;
    ExpandableListView performancesList;
	
	/**
	 * Shared app state, fetched in onCreate and again in onResume; it carries the active event,
	 * the selected session, the booking settings and the cached lists.
	 */
	private AppSettings appState;
    /**
     * Redirect URL of the last tapped external-booking performance; PerfItemClick resets it to
     * empty on every tap, and GoToBooking opens it only when it is non-empty.
     */
    private String bookingCode = "";

    /**
     * Holds the most recently created dialog so CloseDialog can dismiss it; each new dialog
     * overwrites the reference.
     */
    AlertDialog dialog = null;

    // Booking closes minsBeforeStart minutes before the performance starts
    private Boolean isBookingClosed(BookingBasket p) {
        Boolean closed = false;
        // With minsBeforeStart zero or negative, booking never locks and false is returned.
        if (appState.minsBeforeStart > 0) {
            long startTime = Utils.parseDate(p.getTime()).getTime();
            // Lock point is the start minus minsBeforeStart minutes, e.g. 15 gives start
            // minus 900000 ms. The cast keeps the product in long arithmetic before the
            // subtraction.
            long lockTime = startTime + (long)(0 - (60000 * appState.minsBeforeStart));
            Date now = new Date();

            // Example: a 19:30 start with minsBeforeStart 15 locks from 19:15:00 on; at exactly
            // 19:15:00.000 it is still open, because the test is strictly greater.
            if (now.getTime() > lockTime) closed = true;
        }

        return closed;
    }

    private void setupNavBar() {
        TextView title = (TextView)findViewById(net.fenvero.patronlegacy.R.id.detailsListNavBarText);
        ImageView background = (ImageView)findViewById(net.fenvero.patronlegacy.R.id.detailsListNavBarImage);
        Utils.setupNavBar(background, title, appState, this);
    }

    /**
     * An empty value leaves the row at its layout default; only a non-empty value makes the row
     * visible and sets its text. value must not be null, since equals is called on it.
     */
    private void showDetailRow(int rowId, int textId, String value) {
        if (!value.equals("")) {
            findViewById(rowId).setVisibility(View.VISIBLE);
            TextView tv = (TextView)findViewById(textId);
            tv.setText(value);
        }
    }

    /**
     * Sets the tab's background drawable, its text colour resolved from a colour resource, and
     * whether it takes clicks, so a disabled tab still shows in the given style.
     */
    private void styleTab(TextView button, Boolean enabled, int bckId, int colourId) {
        button.setBackgroundResource(bckId);
        button.setTextColor(ContextCompat.getColor(this, colourId));
        button.setClickable(enabled);
    }

    /**
     * Error callback for the event-info request: prints the error to standard output and shows the
     * error dialog, which also hides the loading view; updateRequired is not used.
     */
    private ApiRequest.ErrorCallback textListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String error, Boolean updateRequired) {
            System.out.print(error);
            showErrorDialog();
        }
    };

    /**
     * Parses the JSON into appState through EventJsonParser. On success it fills the detail views
     * and only then hides the loading view; on failure it logs the raw JSON at debug level and
     * shows the error dialog.
     */
    private void handleJson(String json) {
        Boolean result = EventJsonParser.loadEventInfo(json, appState);

        if (result) {
            populateDetails();
            hideLoading();
        } else {
            Log.d("A1 JSON DUMP", json);
            showErrorDialog();
        }
    }

    /**
     * Success callback: a null result goes straight to the error dialog; otherwise the object is
     * turned back into a string and passed to handleJson.
     */
    private ApiRequest.SuccessCallback jsonListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            if (result != null) {
                handleJson(result.toString());
            } else {
                showErrorDialog();
            }
        }
    };

    /**
     * Builds the dialog with the close layout through Utils.createDialog and stores it in dialog
     * before showing it.
     */
    private void showDialog(String title, String body) {
        dialog = Utils.createDialog(title, body, R.layout.dialog_close, this);
        dialog.show();
    }

    /**
     * Uses the link's name as the dialog title and its message as the body.
     */
    private void showSpecialInfo(HomeLink inf) {
        showDialog(inf.getName(), inf.getMessage());
    }

    /**
     * Goes back when the cache date is the epoch or no event is active, before any code reads
     * activeMovie.
     */
    private void populateEvent() {
        Date cd = appState.getCacheDate();
        if (cd.getTime() == 0) { clickBack(null); return; }
        if (appState.activeMovie == null) { clickBack(null); return; }

        Utils.setupTitleBar(R.id.detailsTitleBarType, R.id.detailsTitleBarGlyph, appState.activeMovie.getType(), this);

        populateEventViews();
    }

    private void populateEventViews() {

        // Coming-soon events open on the info tab, with the performances tab styled as disabled;
        // every other type opens on the performances tab.
        if (appState.activeMovie.getType() == BookingData.ComingSoon) {
            clickEventInfoTab(null);
        } else {
            clickPerformancesTab(null);
        }

        // prepare runs on the active event before any of its fields are read below.
        appState.activeMovie.prepare(appState);

        ImageView poster = (ImageView)findViewById(net.fenvero.patronlegacy.R.id.eventPosterImage);

        if (appState.activeMovie.hasPoster()) {
            // Poster URL is the event image base URL, then the event id, then ".jpg"; for an id of
            // 123 it ends in "123.jpg".
            String posterUrl = appState.getEventImageUrl() + appState.activeMovie.getEventId() + ".jpg";
            ImageLoader.getInstance().displayImage(posterUrl, poster);
        } else {
            poster.setImageResource(R.drawable.downloadholder);
        }

        // Drawable name is built from countryCode and the lower-cased rating code. If no such
        // drawable exists, getIdentifier returns 0 and the image is cleared.
        String certName = "cert_" + appState.countryCode + "_"+appState.activeMovie.getRatingCode().toLowerCase(Locale.getDefault());
        int certId = getResources().getIdentifier(certName, "drawable", getPackageName());
        ImageView cert = (ImageView)findViewById(net.fenvero.patronlegacy.R.id.eventRatingButton);
        cert.setImageResource(certId);

        TextView title = (TextView) findViewById(net.fenvero.patronlegacy.R.id.eventTitle);
        title.setText(appState.activeMovie.getTitle());

        // Cached details fill the views at once; otherwise the server request fills them later
        // through handleJson.
        if (appState.activeMovie.detailsLoaded) {
            populateDetails();
        } else {
            fetchEventInfo();
        }

    }

    private void populateDetails() {

        // The trailer blanker and the video box are shown only when the event has a non-empty
        // youtubeId.
        Utils.setVisible(findViewById(net.fenvero.patronlegacy.R.id.eventTrailerBlanker), !appState.activeMovie.youtubeId.equals(""));
        Utils.setVisible(findViewById(net.fenvero.patronlegacy.R.id.eventYouTubeBox), !appState.activeMovie.youtubeId.equals(""));
        showDetailRow(net.fenvero.patronlegacy.R.id.eventGenreHolder, net.fenvero.patronlegacy.R.id.eventGenreText, appState.activeMovie.genre);
        // The running time always yields a non-empty value here, as it is joined with a space and
        // the "mins" string, so this row is always made visible.
        showDetailRow(net.fenvero.patronlegacy.R.id.eventRunningTimeHolder, net.fenvero.patronlegacy.R.id.eventRunningTimeText, appState.activeMovie.getRunningTime() + " " +getResources().getString(net.fenvero.patronlegacy.R.string.mins));
        showDetailRow(net.fenvero.patronlegacy.R.id.eventReleaseDateHolder, net.fenvero.patronlegacy.R.id.eventReleaseDateText, appState.activeMovie.releaseDate);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventRatingAdviceHolder, net.fenvero.patronlegacy.R.id.eventRatingAdviceText, appState.activeMovie.ratingAdvice);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventCastHolder, net.fenvero.patronlegacy.R.id.eventCastText, appState.activeMovie.cast);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventDirectorHolder, net.fenvero.patronlegacy.R.id.eventDirectorText, appState.activeMovie.director);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventProducerHolder, net.fenvero.patronlegacy.R.id.eventProducerText, appState.activeMovie.producer);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventWriterHolder, net.fenvero.patronlegacy.R.id.eventWriterText, appState.activeMovie.writer);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventDistributorHolder, net.fenvero.patronlegacy.R.id.eventDistributorText, appState.activeMovie.distributor);
        showDetailRow(net.fenvero.patronlegacy.R.id.eventSynoposisHolder, net.fenvero.patronlegacy.R.id.eventSynoposisText, appState.activeMovie.synopsis);

        // The rating box appears only when there is a rating code. Its glyph uses the same cert
        // drawable name as the header badge, and the more-info link shows only when ratingUrl is
        // non-empty.
        if (!appState.activeMovie.getRatingCode().equals("")) {
            findViewById(net.fenvero.patronlegacy.R.id.eventRatingBox).setVisibility(View.VISIBLE);

            String certName = "cert_" + appState.countryCode + "_" +appState.activeMovie.getRatingCode().toLowerCase(Locale.getDefault());
            int certId = getResources().getIdentifier(certName, "drawable", getPackageName());

            ImageView ratingImg = (ImageView)findViewById(net.fenvero.patronlegacy.R.id.eventRatingBoxGlyph);
            ratingImg.setImageResource(certId);

            TextView ratingTxt = (TextView) findViewById(net.fenvero.patronlegacy.R.id.eventRatingBoxBody);
            ratingTxt.setText(appState.activeMovie.ratingBody);

            Utils.setVisible(findViewById(net.fenvero.patronlegacy.R.id.eventRatingMoreInfo),!appState.activeMovie.ratingUrl.equals(""));
        } else {
            findViewById(net.fenvero.patronlegacy.R.id.eventRatingBox).setVisibility(View.GONE);
        }

        // The performance list is rebuilt every time the details are filled.
        populatePerformances();
    }

    /**
     * Builds a new PerformanceAdapter on every call. The list-all button is shown only while a
     * session is selected, so after ListAllDates clears selectedSession it is passed false.
     */
    private void populatePerformances() {
        PerformanceAdapter performancesAdapter = new PerformanceAdapter(this, appState.activeMovie.getPerformances(), appState);
        performancesList.setAdapter(performancesAdapter);
        Utils.setVisible(listAllButton, !appState.selectedSession.equals(""));
    }

    /**
     * Hides the loading view first, then shows the external-booking layout, from which GoToBooking
     * opens bookingCode.
     */
    private void showExternalBookingDialog() {
        hideLoading();
        dialog = Utils.createDialog(getResources().getString(net.fenvero.patronlegacy.R.string.bespokeExternalBooking), getResources().getString(net.fenvero.patronlegacy.R.string.bespokePerformanceIsExternal), R.layout.dialog_externalbooking, this);
        dialog.show();
    }

    private void fetchEventInfo() {
        // With no network at fetch time the error
        // dialog appears at once.
        appState.networkAvailable = Utils.isNetworkAvailable(this.getApplicationContext());

        if (appState.networkAvailable) {
            showLoading();

            // Request timeout in milliseconds, that is 10 seconds.
            int timeout = 10000;
            ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), timeout, appState);
            // The query carries the site code, the event id, the cinema code, the function name
            // eventInfo, a no-cache value and the json return type.
            request.addParam("s",  appState.getSiteCode());

            request.addParam("e", appState.activeMovie.getEventId());
            request.addParam("cs",appState.activeMovie.getCinemaCode());

            request.addParam("f", "eventInfo");
            request.addParam("nocache", Utils.getNoCacheValue());
            request.addParam("returnType", "json");

            // Both callbacks are set before execute: success goes through jsonListener to
            // handleJson, and errors go to textListener.
            request.setErrorCallback(textListener);
            request.setSuccessCallback(jsonListener);

            request.execute();
        } else {
            showErrorDialog();
        }
    }

    private void showErrorDialog() {
        hideLoading();
        // Uses the back layout, so this dialog is distinct from the plain close dialog used for
        // messages.
        dialog = Utils.createDialog(getResources().getString(net.fenvero.patronlegacy.R.string.errorGettingData), getResources().getString(net.fenvero.patronlegacy.R.string.youRequireInternetEvent), R.layout.dialog_back, this);
        dialog.show();
    }

    private void showLoading() {
        // Acts only when the loading layout is GONE, so a second call while loading does not
        // restart the animation or hide views again.
        if (loadingLayout.getVisibility() == View.GONE) {
            tabsLayout.setVisibility(View.GONE);
            infoScroller.setVisibility(View.GONE);
            performancesList.setVisibility(View.GONE);
            listAllButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        tabsLayout.setVisibility(View.VISIBLE);
        // Reselecting the tab resets the visibility of the scroller, the list and the list-all
        // button, all of which showLoading hid.
        if (appState.activeMovie.getType() == BookingData.ComingSoon) {
            clickEventInfoTab(null);
        } else {
            clickPerformancesTab(null);
        }
    }


    private void dismissDialog() {
        // Does nothing when no dialog has been created yet.
        if (dialog != null) dialog.dismiss();
    }

    public void CloseDialog(View view) {
        dismissDialog();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickRefresh(View view) {

    }

    public void clickEventInfoTab(View view) {

        if (appState.activeMovie.getType() == BookingData.ComingSoon) {
            styleTab(performancesButton, false, R.drawable.buttonback_soldfill, R.color.textonsold);
        } else {
            styleTab(performancesButton, true, R.drawable.buttonback_secfill, R.color.pricolor);
        }

        // The info tab is always clickable; only the performances tab is disabled, and only for
        // coming-soon events.
        styleTab(infoButton, true, R.drawable.buttonback_prifill, R.color.seccolor);

        infoScroller.setVisibility(View.VISIBLE);
        performancesList.setVisibility(View.GONE);
        listAllButton.setVisibility(View.GONE);
    }

    public void clickPerformancesTab(View view) {
        // Both tabs are clickable in this state; only the info and performance styles swap.
        styleTab(performancesButton, true, R.drawable.buttonback_prifill, R.color.seccolor);
        styleTab(infoButton, true, R.drawable.buttonback_secfill, R.color.pricolor);

        infoScroller.setVisibility(View.GONE);
        performancesList.setVisibility(View.VISIBLE);
        Utils.setVisible(listAllButton, !appState.selectedSession.equals(""));
    }

    //Redirects to YouTube mobile version
    public void clickPoster(View view) {
        if (!appState.activeMovie.youtubeId.equals("")) {
            // The watch URL passes through Utils.buildUrl with the site web address; an empty
            // result launches nothing.
            String trailerUrl = Utils.buildUrl("http://m.youtube.com/watch?v=" + appState.activeMovie.youtubeId,appState.getSiteWeb(),false);

            if (!trailerUrl.equals("")){
                Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl));
                startActivity(launch);
            }
        }
    }

    public void clickRating(View view) {

        if (!appState.activeMovie.ratingUrl.equals("")){
            // Same pattern as the trailer: an empty rating URL, or an empty built URL, means no
            // browser is opened.
            String ratingUrl = Utils.buildUrl(appState.activeMovie.ratingUrl,appState.getSiteWeb(),false);

            if (!ratingUrl.equals("")) {
                Intent web = new Intent(Intent.ACTION_VIEW,Uri.parse(ratingUrl));
                startActivity(web);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void clickShare(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(net.fenvero.patronlegacy.R.string.share));
        // Share text is the event title, the "showing at" string, the site name and the site web
        // address built by Utils.buildUrl with its flag set to true.
        share.putExtra(Intent.EXTRA_TEXT,appState.activeMovie.getTitle() + " "+  getResources().getString(net.fenvero.patronlegacy.R.string.showingAt) +" "+appState.getSiteName()+ " " + Utils.buildUrl(appState.getSiteWeb(), getResources().getString(net.fenvero.patronlegacy.R.string.bespokeWebsite),true)
        );

        startActivity(Intent.createChooser(share, getResources().getString(net.fenvero.patronlegacy.R.string.share)));

    }

    public void ListAllDates(View view) {
        // Clearing the selected session before rebuilding makes the adapter receive an empty
        // session and hides the list-all button.
        appState.selectedSession = "";
        populatePerformances();
    }

    public void PerfItemClick(View view) {
        String title = "";
        String body = "";
        bookingCode = "";

        // When booking is disabled, a tap on a performance does nothing at all.
        if (!appState.bookingDisabled) {
            // The tapped row's tag must hold the BookingBasket for that performance.
            BookingBasket p = (BookingBasket) view.getTag();

            if (p != null) {
                // With showPromos false, every tap only shows the site booking message, with
                // siteMessage appended when it is set.
                if (!appState.showPromos) {
                    body = getResources().getString(net.fenvero.patronlegacy.R.string.bookingForThisSite);
                    if (!appState.siteMessage.equals("")) {
                        body = body + " " + getResources().getString(net.fenvero.patronlegacy.R.string.siteMessage) + " " + appState.siteMessage;
                    }
                    title =  getResources().getString(net.fenvero.patronlegacy.R.string.siteMessage);
                    showDialog(title, body);
                } else {
                    // A non-empty redirect URL wins over the availability and lock-time checks.
                    if (!p.getRedirectUrl().equals("")) {
                        bookingCode = p.getRedirectUrl();
                        showExternalBookingDialog();
                    } else {
                        if (p.getAvailable()) {
                            if (!isBookingClosed(p)) {
                                Utils.trackEvent("load_performance", p.getPerformanceId(), appState);
                                // The chosen performance is passed to PerformanceDetails through
                                // appState.listener, not through the intent.
                                appState.listener = p;
                                Intent intent = new Intent(this, PerformanceDetails.class);
                                startActivity(intent);
                            } else {
                                title = getResources().getString(net.fenvero.patronlegacy.R.string.bookingLocked);
                                body = getResources().getString(net.fenvero.patronlegacy.R.string.youCanOnlyBookStart);
                                // Shows the lock window in whole minutes, dropping any fraction of
                                // minsBeforeStart.
                                body += " " + Integer.toString((int) appState.minsBeforeStart) + " " + getResources().getString(net.fenvero.patronlegacy.R.string.youCanOnlyBookEnd);
                                showDialog(title,body);
                            }
                        } else {
                            title = getResources().getString(net.fenvero.patronlegacy.R.string.showSoldOut);
                            body = getResources().getString(net.fenvero.patronlegacy.R.string.sorryButThisShow);
                            showDialog(title, body);
                        }
                    }
                }
            } else {
                showDialog("Error", "Unknown Error");
            }
        }
    }

    public void GoToBooking(View view) {
        if (!bookingCode.equals("")) {
            String newUrl = Utils.buildUrl(bookingCode,appState.getSiteWeb(),false);
            
            if (!newUrl.equals("")) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(web);
            }
        }
    }

    public void SpecialInfo(View view) {
        // The view's tag must be an Integer; a value of -1 or below means there is no link,
        // otherwise it indexes standardPerformances.
        int i = (Integer) view.getTag();

        if (i > -1) {
            HomeLink tgt = appState.standardPerformances.get(i);
            if (tgt != null) showSpecialInfo(tgt);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because Android requires window
        // features to be set before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(net.fenvero.patronlegacy.R.layout.activity_eventdetails);	
		appState = AppSettings.getInstance(this);
        setupNavBar();
	}

	@Override
	public void onResume() {
		super.onResume();

        loadingLayout = (LinearLayout)findViewById(net.fenvero.patronlegacy.R.id.eventLoadingLayout);
        loadingImage = (ImageView)findViewById(net.fenvero.patronlegacy.R.id.eventLoadingImage);
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), net.fenvero.patronlegacy.R.anim.rotate);

        tabsLayout = (LinearLayout)findViewById(net.fenvero.patronlegacy.R.id.eventTabsLayout);

        appState = AppSettings.getInstance(this);
        infoScroller = (ScrollView)findViewById(net.fenvero.patronlegacy.R.id.eventInfoScroller);
        performancesList = (ExpandableListView)findViewById(net.fenvero.patronlegacy.R.id.eventPerformancesList);
        performancesButton = (TextView)findViewById(net.fenvero.patronlegacy.R.id.eventPerformancesButton);
        infoButton = (TextView)findViewById(net.fenvero.patronlegacy.R.id.eventInfoButton);
        listAllButton = (TextView)findViewById(net.fenvero.patronlegacy.R.id.eventListAllButton);

        populateEvent();
	}
}
