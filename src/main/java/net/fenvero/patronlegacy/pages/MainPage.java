/*
 * Drives the app's home screen. It checks whether the data in the shared AppSettings is fresh
 * enough; if not, it fetches a circuit configuration, then a site's marketing info and schedule,
 * from the web API, and redraws the home buttons from the result. Control runs onResume →
 * checkDataFreshness → loadData → requestCircuitInfo → handleCircuitResponse →
 * requestMarketingInfo and requestSchedule together → handleScheduleResponse → updateHomeScreen.
 * Request and parse failures end in showErrorDialog, except a circuit error flagged as update
 * required; CloseDialog then falls back to the copy kept in preferences. Every dialog is tracked
 * through the single dialog field, and the site message's follow-up is chained through
 * showNoCinemas.
 */
package net.fenvero.patronlegacy.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.ApiRequest.ErrorCallback;
import net.fenvero.patronlegacy.ApiRequest.SuccessCallback;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.DateRange;
import net.fenvero.patronlegacy.EventType;
import net.fenvero.patronlegacy.PlatformUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.EventInfo;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.HomeLink;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainPage extends Activity {

    /**
     * The one dialog this page is tracking. Each show replaces the reference, so dismissDialog can
     * only close the latest one. It is null until the first dialog.
     */
    AlertDialog dialog = null;
    ScrollView scrollView;

    RelativeLayout loadingLayout;
    TextView loadingTitle;
    ImageView loadingImage;
    Animation spinAnimation;
    RelativeLayout loadingBookingButton;
    RelativeLayout loadingLoyaltyButton;
    TextView loadingLoyaltyText;

    TextView nowShowingText;
    TextView todayDateText;

    TextView featuredTitle;
    LinearLayout featuredLayout;
    LinearLayout linksLayout;

    RelativeLayout liveButton;
    RelativeLayout customButton;
    RelativeLayout comingSoonButton;
    RelativeLayout specialsButton;
    RelativeLayout loyaltyButton;
    RelativeLayout bookingsButton;
    TextView loyaltyText;
    TextView websiteButton;

    private AppSettings appState;
    /**
     * Set by showSiteMessage before the site message appears and read by CloseMessage to pick the
     * follow-up. True gives the no-cinemas dialog; false gives the loyalty error check.
     */
    private Boolean showNoCinemas = false;


    /**
     * Of the three error listeners, only this one looks at updateRequired. An update-required
     * answer to the circuit request therefore shows the update dialog instead of the data error
     * dialog.
     */
    private ErrorCallback circuitErrorListener = new ErrorCallback() {
        @Override
        public void onError(String errorText, Boolean updateRequired) {
            System.out.print(errorText);
            if (updateRequired) {
                showUpdateRequired();
            } else {
                showErrorDialog();
            }
        }
    };

    /**
     * A null JSON body counts as a failure and opens the error dialog instead of reaching the
     * parser.
     */
    private SuccessCallback circuitSuccessListener = new SuccessCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            if (json != null) {
                handleCircuitResponse(json.toString());
            } else {
                showErrorDialog();
            }
        }
    };

    private ErrorCallback marketingErrorListener = new ErrorCallback() {
        @Override
        public void onError(String errorText, Boolean updateRequired) {
            System.out.print(errorText);
            showErrorDialog();
        }
    };

    /**
     * Marketing data is only parsed into appState here and nothing on this page is redrawn. It
     * reaches the screen through a later updateHomeScreen, such as the one after the schedule
     * arrives.
     */
    private SuccessCallback marketingSuccessListener = new SuccessCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            if (json != null) {
                EventJsonParser.loadMarketing(json.toString(), appState);
            } else {
                showErrorDialog();
            }
        }
    };

    private ErrorCallback scheduleErrorListener = new ErrorCallback() {
        @Override
        public void onError(String errorText, Boolean updateRequired) {
            System.out.print(errorText);
            showErrorDialog();
        }
    };

    /**
     * A successful schedule reply goes to handleScheduleResponse, which finishes the load chain.
     */
    private SuccessCallback scheduleSuccessListener = new SuccessCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            if (json != null) {
                handleScheduleResponse(json.toString());
            } else {
                showErrorDialog();
            }
        }
    };

    /**
     * The nav bar views are looked up on each call, so this works from onCreate before onResume
     * binds the other fields.
     */
    private void updateNavBar() {
        TextView navTitle = (TextView) findViewById(R.id.mainNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.mainNavBarImage);
        Utils.setupNavBar(navImage, navTitle, appState, this);
    }

    /**
     * clearSite is true when there is no site code, which makes the follow-up the no-cinemas
     * dialog instead of the loyalty error check. With a non-empty site message the follow-up waits
     * for CloseMessage; with none it runs at once.
     */
    private void showSiteMessage(Boolean clearSite) {
        // The marketing request runs beside the schedule, so its error dialog may still be up.
        dismissDialog();
        if (!appState.getSiteMessage().equals("")) {
            showNoCinemas = clearSite;

            hideLoading();
            // The title drops every colon from the siteMessage string resource, so a resource
            // ending in ":" becomes a plain heading.
            this.dialog = Utils.createDialog(getResources().getString(R.string.siteMessage).replace(":", ""), appState.getSiteMessage(),
                    R.layout.dialog_closemessage, this);
            this.dialog.show();
        } else {
            if (clearSite) {
                showNoCinemasDialog();
            } else {
                showLoyaltyError();
            }
        }
    }

    /**
     * Runs after the circuit request succeeds. When the user has picked a cinema, applySite runs
     * before loadConfig parses the reply. A parse failure shows the error dialog.
     */
    private void handleCircuitResponse(String resultJson) {
        if (appState.selectedCinema != null) {
            appState.applySite(this);
        }
        if (EventJsonParser.loadConfig(resultJson,appState, this)) {
            // An empty site code after parsing leaves no site to load a schedule for, so the chain
            // stops at the site message or the no-cinemas dialog.
            if (appState.getSiteCode().equals("")) {
                hideLoading();
                showSiteMessage(true);
            } else {
                // Both requests start without waiting for each other. Marketing sets no loading
                // text, so the overlay shows the schedule message while both are in flight.
                requestMarketingInfo();
                requestSchedule();
            }
        } else {
            showErrorDialog();
        }
    }

    /**
     * Chooses between a network load and the data already in appState. A cache time of 0 means
     * nothing is stored. A non-null selectedCinema is a pending choice, cleared by
     * handleScheduleResponse and loadCachedData. Either case forces loadData.
     */
    private void checkDataFreshness() {
        if ((appState.getCacheDate().getTime() == 0) || (appState.selectedCinema != null)) {
            loadData();
        } else {
            if (appState.getSiteCode().equals("")) {
                showNoCinemasDialog();
            } else {
                // cached data is reused for 30 minutes
                long diff = appState.getCacheDate().getTime() + 1800000L;
                // Example: with a cache time of 1,000,000 ms the limit is 2,800,000 ms. At
                // 2,800,001 ms a reload starts; at 2,800,000 ms or earlier the stored lists are
                // reused.
                long now = (new Date()).getTime();
                if (now > diff) {
                    loadData();
                } else {
                    // Reusing stored data still re-picks the featured events before the redraw.
                    appState.pickFeaturedMovies();
                    updateHomeScreen();
                }
            }
        }
    }

    /**
     * The last step of the chain. The reply is cached first. Then selectedCinema is cleared so the
     * next onResume does not force another network load, and the settings are saved with that
     * cleared value.
     */
    private void handleScheduleResponse(String resultJson) {
        if (EventJsonParser.loadEvents(resultJson, appState, this)) {
            appState.saveCachedData(this);
            hideLoading();
            updateNavBar();
            appState.selectedCinema = null;
            appState.pickFeaturedMovies();
            appState.saveSettings(this);
            updateHomeScreen();
            // Called with false, so once any site message is closed, the loyalty check runs.
            showSiteMessage(false);
        } else {
            showErrorDialog();
        }
    }

    /**
     * Redraws the home screen from appState alone, so it can run before any load, as onResume
     * does. Each button is shown only when its list has entries or its flag is set.
     */
    private void updateHomeScreen() {
        // Headers use the secondary colour unless the settings ask for the primary one.
        int backColor = R.color.seccolor;
        if (appState.isUsePriForHomeHeaders()) {
            backColor = R.color.pricolor;
        }
        nowShowingText.setTextColor(ContextCompat.getColor(this, backColor));
        todayDateText.setText(Utils.getTodayDate());


        if (appState.featured.size() > 0) {
            featuredTitle.setTextColor(ContextCompat.getColor(this, backColor));
            featuredTitle.setVisibility(View.VISIBLE);
            featuredLayout.setVisibility(View.VISIBLE);
            populateFeaturedEvents();
        } else {
            featuredLayout.setVisibility(View.GONE);
            featuredTitle.setVisibility(View.GONE);
        }
        populateLinks();

        Utils.setVisible(liveButton, appState.showEventCinema && appState.eventCinema.size() > 0);
        Utils.setVisible(customButton, !appState.getCustomEvent().equals(""));
        Utils.setVisible(comingSoonButton, appState.comingSoon.size() > 0);

        Utils.setVisible(specialsButton, appState.standardPerformances.size() > 0);
        Utils.setVisible(bookingsButton, appState.bookings.size() > 0);
        Utils.setVisible(loyaltyButton, appState.loyalty);
        // The loyalty label is filled in only when the button ended up visible.
        if (loyaltyButton.getVisibility() == View.VISIBLE) {
            loyaltyText.setText(appState.loyaltyName);
        }
        websiteButton.setText(appState.getSiteWeb());
    }

    /**
     * Only the first call while the overlay is hidden sets up the quick buttons and starts the
     * spinner. Later calls, such as requestSchedule after requestCircuitInfo, only change the
     * title. hideLoading resets this state.
     */
    private void showLoadingMessage(String message) {
        loadingTitle.setText(message);
        if (loadingLayout.getVisibility() == View.GONE) {
            Utils.setVisible(loadingBookingButton, appState.bookings.size() > 0);
            // The loading loyalty shortcut needs both loyalty and barcode use, while the home
            // loyalty button needs only loyalty.
            Utils.setVisible(loadingLoyaltyButton, (appState.loyalty && appState.useBarcodes));
            if (loadingLoyaltyButton.getVisibility() == View.VISIBLE) {
                loadingLoyaltyText.setText(appState.loyaltyName);
            }
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(spinAnimation);
        }
    }

    /**
     * Old rows are cleared first so repeated redraws do not stack duplicates. Each row's tag holds
     * its EventInfo, which clickShowcase reads back.
     */
    private void populateFeaturedEvents() {
        featuredLayout.removeAllViews();
        for (EventInfo event : appState.featured) {
            View rowView = View.inflate(MainPage.this, R.layout.cell_showcase, null);
            event.bindView(rowView, appState);
            rowView.setTag(event);
            featuredLayout.addView(rowView);
            featuredLayout.invalidate();
        }
    }

    /**
     * Links come from specialPerformances. The layout is hidden when that list is empty, and a
     * link whose createView returns null is skipped.
     */
    private void populateLinks() {
        linksLayout.removeAllViews();
        Utils.setVisible(linksLayout, appState.specialPerformances.size() > 0);
        for (HomeLink hLink : appState.specialPerformances) {
            View linkView = hLink.createView(this, appState);
            if (linkView != null) {
                linksLayout.addView(linkView);
            }
        }
    }

    //region require json data
    private void loadData() {
        // Scrolls back to the top before the load starts.
        scrollView.smoothScrollTo(0, 0);
        // The network is checked before anything is requested; with no
        // connection the error dialog offers the cached data.
        appState.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
        if (appState.networkAvailable) {
            requestCircuitInfo();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Shows the loading overlay and starts the load chain.
     */
    private void requestCircuitInfo() {
        showLoadingMessage(getResources().getString(R.string.bespokeLoadingCinemaData));

        // All three requests use the same URL from appState. This one names the circuit by its
        // code; the other two name the site.
        ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), 10000, appState);
        request.addParam("c", appState.getCircuitCode());
        request.addParam("f", "circuitInfo");
        request.addParam("v", "6");
        request.addParam("platform", PlatformUtils.getPlatform(appState.isAmazonBuild()));
        request.addParam("nocache", Utils.getNoCacheValue());
        request.addParam("returnType", "json");
        request.setErrorCallback(circuitErrorListener);
        request.setSuccessCallback(circuitSuccessListener);
        request.execute();
    }

    private void requestMarketingInfo() {
        ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), 10000, appState);
        request.addParam("s", appState.getSiteCode());
        request.addParam("f", "getMarketingInfo");
        request.addParam("v", "6");
        request.addParam("platform", PlatformUtils.getPlatform(appState.isAmazonBuild()));
        request.addParam("nocache", Utils.getNoCacheValue());
        request.addParam("returnType", "json");
        request.setErrorCallback(marketingErrorListener);
        request.setSuccessCallback(marketingSuccessListener);
        request.execute();
    }

    private void requestSchedule() {
        showLoadingMessage(getResources().getString(R.string.loadingScheduleData));

        ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), 10000, appState);
        request.addParam("s", appState.getSiteCode());
        // The loyalty value is sent only when one is set.
        if (!appState.loyaltySetting.equals("")) {
            request.addParam("loy", appState.loyaltySetting);
        }
        request.addParam("f", "schedule");
        request.addParam("v", "6");
        request.addParam("platform", PlatformUtils.getPlatform(appState.isAmazonBuild()));
        request.addParam("nocache", Utils.getNoCacheValue());
        request.addParam("returnType", "json");
        request.setErrorCallback(scheduleErrorListener);
        request.setSuccessCallback(scheduleSuccessListener);
        request.execute();
    }
    //endregion

    private void showLoyaltyError() {
        // A dialog appears only when loyaltySetting is non-empty, loyaltyResultOk is false and
        // loyalty is enabled. It shows loyaltyResultText and puts loyaltyName into the layout.
        if (!(appState.loyaltySetting.equals("") || appState.loyaltyResultOk)) {
            if (appState.loyalty) {
                hideLoading();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.validationError));
                dialogBuilder.setMessage(appState.loyaltyResultText);

                View dView = View.inflate(this, R.layout.dialog_loyaltyerror, null);
                TextView cardTitle = (TextView) dView.findViewById(R.id.loyaltyErrorText);
                cardTitle.setText(appState.loyaltyName);
                dialogBuilder.setView(dView);
                this.dialog = dialogBuilder.create();
                this.dialog.show();
            }
        }
    }

    private void showNoCinemasDialog() {
        hideLoading();
        this.dialog = Utils.createDialog(getResources().getString(R.string.noLocalCinema), getResources().getString(R.string.bespokeNoCinemas),
                R.layout.dialog_nocinemas, this);
        this.dialog.show();
    }

    /**
     * Re-reads the cache date from storage, so the message matches what loadCachedData could
     * restore. A time of 0 gives the no-stored-data text; otherwise the stored site name and
     * formatted cache date are shown.
     */
    private void showErrorDialog() {
        // Both parallel requests may fail; the dialog held is closed first so none is left behind.
        dismissDialog();
        hideLoading();
        appState.loadCacheDate(this);
        String cacheMessage = "";
        if (appState.getCacheDate().getTime() == 0) {
            cacheMessage = getResources().getString(R.string.noStoredData);
        } else {
            cacheMessage = getResources().getString(R.string.lastStoredData) + " " + appState.getSiteName() + " "
                    + getResources().getString(R.string.onDate) + " "
                    + Utils.formatDate(appState.getCacheDate(), true, appState);
        }
        this.dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData), getResources().getString(R.string.thisAppReliesOn)
                + " " + cacheMessage, R.layout.dialog_close, this);
        this.dialog.show();
    }

    /**
     * Shown for a circuit error flagged as update required.
     */
    private void showUpdateRequired() {
        hideLoading();
        this.dialog = Utils.createDialog(getResources().getString(R.string.updateRequired), getResources().getString(R.string.forceUpdateText),
                R.layout.dialog_close, this);
        this.dialog.show();
    }

    // region internal data
    private void loadCachedData() {
        if (appState.getCacheDate().getTime() != 0) {
            showLoadingMessage(getResources().getString(R.string.loadingCachedData));
            // selectedCinema is cleared so the restored config is not treated as a pending cinema
            // choice.
            appState.selectedCinema = null;
            SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
            String cinemaData = prefs.getString("cinemaCache", "");
            if (!cinemaData.equals("")) {
                if (EventJsonParser.loadConfig(cinemaData, appState, this)) {
                    String scheduleData = prefs.getString("scheduleCache", "");
                    if (!scheduleData.equals("")) {
                        if (EventJsonParser.loadEvents(scheduleData, appState, this)) {
                            hideLoading();
                            updateNavBar();
                            appState.pickFeaturedMovies();
                            updateHomeScreen();
                            showSiteMessage(false);
                        }
                    }
                }
            }
        }
    }
    //endregion

    private void dismissDialog() {
        // Does nothing when no dialog has been tracked yet.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Stops the spinner and hides the overlay. showLoadingMessage relies on this GONE state to set
     * the overlay up again.
     */
    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Closing the error dialog tries the stored data, so an offline start can still show the last
     * saved schedule.
     */
    public void CloseDialog(View v) {
        dismissDialog();
        loadCachedData();
    }

    // region button actions
    public void CloseLoyalty(View v) {
        dismissDialog();
    }

    /**
     * Runs the follow-up that showSiteMessage recorded in showNoCinemas.
     */
    public void CloseMessage(View v) {
        dismissDialog();
        if (showNoCinemas) {
            showNoCinemasDialog();
        } else {
            showLoyaltyError();
        }
    }

    /**
     * clickAll, clickSevenDays and clickToday differ only in the date range they leave in
     * AppSettings for NowShowing.
     */
    public void clickAll(View v) {
        appState.dateRange = DateRange.All;
        // Resetting filterIndex selects the first entry of the sorted filter list in NowShowing.
        appState.filterIndex = 0;
        startActivity(new Intent(this, NowShowing.class));
    }

    public void clickBack(View v) {

    }

    public void clickBooking(View v) {
        startActivity(new Intent(this, BookingList.class));
    }

    public void clickCinemas(View v) {
        dismissDialog();
        startActivity(new Intent(this, CinemasList.class));
    }

    public void clickComingSoon(View v) {
        // The listing type is left in the shared AppSettings for the EventList page.
        appState.listingType = EventType.ComingSoon;
        startActivity(new Intent(this, EventList.class));
    }

    public void clickCustom(View v) {
        // Clears any session chosen earlier before the custom event becomes the active one.
        appState.selectedSession = "";
        appState.activeMovie = appState.customEventInfo;
        startActivity(new Intent(this, EventDetails.class));
    }

    public void clickEventCinema(View v) {
        appState.listingType = EventType.EventCinema;
        startActivity(new Intent(this, EventList.class));
    }

    public void clickLoyalty(View v) {
        startActivity(new Intent(this, LoyaltyCard.class));
    }

    public void clickMovies(View v) {
        appState.listingType = EventType.Movies;
        startActivity(new Intent(this, EventList.class));
    }

    public void clickRefresh(View v) {
        loadData();
    }

    public void clickSettings(View v) {
        startActivity(new Intent(this, Settings.class));
    }

    public void clickSevenDays(View v) {
        appState.dateRange = DateRange.SevenDays;
        appState.filterIndex = 0;
        startActivity(new Intent(this, NowShowing.class));
    }

    public void clickShowcase(View v) {
        appState.selectedSession = "";
        // The tag is set in populateFeaturedEvents. A view without one opens nothing.
        EventInfo showcaseEvent = (EventInfo) v.getTag();
        if (showcaseEvent != null) {
            appState.selectedSession = "";
            appState.activeMovie = showcaseEvent;
            startActivity(new Intent(this, EventDetails.class));
        }
    }

    public void clickSpecials(View v) {
        startActivity(new Intent(this, SpecialsList.class));
    }

    public void clickToday(View v) {
        appState.dateRange = DateRange.Today;
        appState.filterIndex = 0;
        startActivity(new Intent(this, NowShowing.class));
    }

    public void clickWebsite(View v) {
        Utils.trackEvent("open_web", "from_main", appState);
        // buildUrl gets the site address and the bespokeWebsite resource. An empty result opens no
        // browser.
        String webUrl = Utils.buildUrl(appState.getSiteWeb(),
                getResources().getString(R.string.bespokeWebsite), true);
        if (!webUrl.equals("")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            startActivity(browserIntent);
        }
    }
    // endregion

    @Override
    public void onBackPressed() {
        // Back on the home page ends the whole app process, not only this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mainpage);
        // getInstance supplies the AppSettings state shared with the other pages.
        appState = AppSettings.getInstance(this);

        updateNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // need to rebind control view.
        scrollView = (ScrollView) findViewById(R.id.mainScrollView);
        loadingLayout = (RelativeLayout) findViewById(R.id.mainLoadingLayout);
        loadingTitle = (TextView) findViewById(R.id.mainLoadingTitle);
        loadingImage = (ImageView) findViewById(R.id.mainLoadingImage);
        spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        loadingBookingButton = (RelativeLayout) findViewById(R.id.mainLoadingBookingButton);
        loadingLoyaltyButton = (RelativeLayout) findViewById(R.id.mainLoadingLoyaltyButton);
        loadingLoyaltyText = (TextView) findViewById(R.id.mainLoadingLoyaltyButtonText);

        nowShowingText = (TextView) findViewById(R.id.mainNowShowingText);
        todayDateText = (TextView) findViewById(R.id.mainButtonShowingTodayDate);
        featuredTitle = (TextView) findViewById(R.id.mainNowFeaturedEventsTitle);
        featuredLayout = (LinearLayout) findViewById(R.id.mainNowFeaturedEventsLayout);
        linksLayout = (LinearLayout) findViewById(R.id.mainHomeScreenLinksLayout);

        liveButton = (RelativeLayout) findViewById(R.id.mainButtonLive);
        customButton = (RelativeLayout) findViewById(R.id.mainButtonCustom);
        comingSoonButton = (RelativeLayout) findViewById(R.id.mainButtonComingSoon);

        loyaltyButton = (RelativeLayout) findViewById(R.id.mainButtonLoyalty);
        bookingsButton = (RelativeLayout) findViewById(R.id.mainButtonBookings);
        loyaltyText = (TextView) findViewById(R.id.mainButtonLoyaltyText);

        specialsButton = (RelativeLayout) findViewById(R.id.mainButtonSpecials);
        websiteButton = (TextView) findViewById(R.id.mainWebsiteButton);


        // The home screen is drawn from the current appState before the freshness check, so the
        // existing content stays on screen while any reload runs.
        updateHomeScreen();

        appState = AppSettings.getInstance(this);
        checkDataFreshness();
    }
}
