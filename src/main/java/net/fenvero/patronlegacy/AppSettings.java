/*
 * Holds the app's process-wide settings and loaded data as a lazily created singleton, built on
 * the first getInstance call from string resources and the "Prefs" SharedPreferences file.
 * Construction sets up the shared image loader and Firebase Analytics, migrates old preference
 * keys once, and then loads site, unit, analytics, loyalty and booking state in that order.
 * Callers fill the cinema, movie, event and performance lists through the add methods. sortMovies,
 * pickFeaturedMovies and updateEventWindows then derive the ordering, the featured picks and the
 * event-window indices from those lists. The save methods write chosen fields back to the same
 * preferences file with apply(), and the load paths read the same keys.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fenvero.patronlegacy.booking.Booking;
import net.fenvero.patronlegacy.booking.CinemaSchedule;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.HomeLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
	/**
	 * Screen density factor, read from the display metrics in the constructor; it holds 1.0 only
	 * until then.
	 */
	public float displayDensity = 1.0f;

	private FirebaseAnalytics analytics;

	/**
	 * Static, yet written by the constructor from the CON_ALLOWABITARYLOADS resource, so it
	 * reflects that resource only after getInstance has run once.
	 */
	public static boolean allowArbitraryLoads = false;

	public DateRange dateRange      = DateRange.Today;
	public EventType listingType    = EventType.Movies;
    public boolean networkAvailable = false;

    public String threeDeeText     = "";
    public String termsUrl         = "";
	public String privacyPolicyUrl = "";

    public String bookingTerms      = "";
    public boolean requireTelephone = false;
    public double minsBeforeStart   = 0;
    public String paymentMessage    = "";

	public boolean loyalty            = false;
    public int loyaltyTickets         = 1;
    /**
     * Expected loyalty code length, checked by isValidLoyaltyCode; loyaltySecLength is an optional
     * second accepted length, where -1 means there is none.
     */
    public int loyaltyLength          = 14;
    public int loyaltySecLength       = -1;
	public String loyaltyName         = "";
	/**
	 * -1 marks a balance never received; loadLoyalty and parseLoyaltyResponse set it, and
	 * resetLoyalty sets it to 0.
	 */
	public int loyaltyBalance         = -1;
	public int loyaltyValue           = -1;
	/**
	 * Null only until loadLoyalty runs in the constructor; saveLoyalty calls getTime() on it, so
	 * it must stay non-null after that.
	 */
	public Date loyaltyUpdated        = null;
	public String loyaltySetting      = "";
	public String loyaltyBarcode      = "";
	public String loyaltyCode         = "";
	/**
	 * True only when the last parseLoyaltyResponse saw an empty resultText; otherwise
	 * loyaltyResultText carries the returned text.
	 */
	public boolean loyaltyResultOk    = false;
	public String loyaltyResultText   = "";

    /**
     * Set by addBooking when the booking carries points (mvPoints of 0 or more); nothing in this
     * class clears it again.
     */
    public boolean bookingAdded = false;
    public boolean giftCards = false;

	public net.fenvero.patronlegacy.booking.CardPrefixes cardPrefixes = null;

	public String countryCode = "";
    public String movieIds = "";
	public String[] accessibleHalls = new String[0];

	public boolean useBarcodes = false;
	public boolean preferQR = false;

	public boolean showEventCinema = false;
	public boolean showPromos = true;

	public boolean useDarkTheme = false;

	public boolean useAltRef = false;
	public boolean sortShowcase = false;
	public boolean sortEventCinema = false;
	public boolean useRedirect = false;
    public boolean suppressRefresh = false;
	public boolean allowLeavePayment = false;

	public String siteMessage          = "";
	public String highlightedMovieCode = "";
	public String appAlert             = "";
	public int filterIndex             = 0;

	public boolean paymentBackButton = false;
	public boolean bookingDisabled = false;

	private String siteCode      = "";
	private String siteName      = "";
	private String siteShortName = "";
	private String siteWeb       = "";
	private String currency      = "";
	private String currencyDelimiter = "";
	private String timeSeparator     = "";
	private String currencyCode      = "";

	private boolean usePriForTints = false;
	private boolean usePriForHomeHeaders = false;

    private boolean amazonBuild = false;

	public List<net.fenvero.patronlegacy.booking.Cinema> cinemas             = new ArrayList<net.fenvero.patronlegacy.booking.Cinema>();
    public List<net.fenvero.patronlegacy.booking.EventInfo> eventCinema      = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
	public List<net.fenvero.patronlegacy.booking.EventInfo> movies           = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
	/**
	 * Promoted, featured movies other than the highlighted one, gathered by addMovie as the pool
	 * that pickFeaturedMovies samples from.
	 */
	private List<net.fenvero.patronlegacy.booking.EventInfo> featuredCandidates = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
	public List<net.fenvero.patronlegacy.booking.EventInfo> comingSoon       = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
	public List<net.fenvero.patronlegacy.booking.EventInfo> featured         = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();

	public List<HomeLink> standardPerformances	= new ArrayList<HomeLink>();
	public List<HomeLink> specialPerformances   	= new ArrayList<HomeLink>();

	public List<CinemaSchedule> events = new ArrayList<>();

    public List<Booking> bookings = new ArrayList<Booking>();
	/**
	 * Index of the last event dated before now, and of the last dated before six days ahead, as
	 * set by updateEventWindows; -1 means no such event, and clearEvents restores -1.
	 */
	public int eventIndexNow = -1;
	public int eventIndexSoon = -1;

    public int performanceIndex = -1;
	public Map<String, Integer> timeCounts = new HashMap<String, Integer>();
	public Map<String, Integer> dateCounts = new HashMap<String, Integer>();
	public Map<String, Integer> cinemaCounts = new HashMap<String, Integer>();

	public net.fenvero.patronlegacy.booking.EventInfo customEventInfo = null;
	public net.fenvero.patronlegacy.booking.EventInfo activeMovie = null;
	/**
	 * Promoted movie whose event id equals highlightedMovieCode; pickFeaturedMovies always places
	 * it first in featured.
	 */
	private net.fenvero.patronlegacy.booking.EventInfo highlightedMovie = null;

	public String selectedSession = "";

	/**
	 * Basket callback used by addBooking and refresh; addBooking calls clearAll() on it without a
	 * null check, so it must be set before a booking is added.
	 */
	public net.fenvero.patronlegacy.booking.BookingBasket listener = null;
	public net.fenvero.patronlegacy.booking.Cinema selectedCinema = null;
	public String releasedHandle = "";
	public Booking currentBooking = null;
	public Booking selectedBooking = null;

	/**
	 * Single shared instance, created by getInstance under its class lock.
	 */
	private static AppSettings instance = null;

	/**
	 * Epoch 0 means no cached data; saveCachedData stamps the current time and loadCacheDate
	 * restores the stored stamp.
	 */
	private Date cacheDate = new Date(0);
	private boolean analyticsEnabled = true;

	private String headerText    = "";
	private String footerText    = "";
	public Boolean showMarketing  = true;
	public String marketingText   = "";
	public Boolean marketingOptIn = false;

    private String circuitCode;
    private boolean singleSite;
    private String customEvent;

    private String unitDateFormat;
    private String unitDateTimeFormat;

    private String eventImageUrl;
    private String eventBannerUrl;
    private String specialImageUrl;

    private String firemonkeyUrl;
    private String redirectUrl;
    private String encryptionKey;
    private String customFiremonkey;

	/**
	 * Order matters here: the image loader is configured first, analytics must exist before
	 * loadSettings because that may call setAnalyticsEnabled, and migration runs before the loads
	 * so they read the rewritten keys.
	 */
	private AppSettings(Context context) {
		super();

		initNetworking(context);

		displayDensity = context.getResources().getDisplayMetrics().density;

        circuitCode      = context.getResources().getString(R.string.CON_CIRCUITCODE);
        singleSite       = context.getResources().getString(R.string.CON_SINGLESITE).equals("true");
        customEvent      = context.getResources().getString(R.string.CON_CUSTOMEVENT);

        unitDateFormat     = context.getResources().getString(R.string.CON_UNITDATEFORMAT);
        unitDateTimeFormat = context.getResources().getString(R.string.CON_UNITDATETIMEFORMAT);

        eventImageUrl   = context.getResources().getString(R.string.CON_EVENTIMAGEURL);
        eventBannerUrl  = context.getResources().getString(R.string.CON_EVENTBANNERURL);
        specialImageUrl = context.getResources().getString(R.string.CON_SPECIALIMAGEURL);

        // When the patron.api system property is set, it replaces the built-in API base URL;
        // getFiremonkeyUrl later appends customFiremonkey to whichever base is used.
        firemonkeyUrl     = System.getProperty("patron.api", "https://mobileapi.ticketing.example/firemonkey.php");
        redirectUrl       = context.getResources().getString(R.string.CON_REDIRECTURL);
        encryptionKey     = context.getResources().getString(R.string.CON_DESKEY);
        customFiremonkey  = context.getResources().getString(R.string.CON_CUSTOMFIREMONKEY);

        usePriForHomeHeaders = context.getResources().getString(R.string.CON_USEPRIFORHOMEHEADERS).equals("true");
        usePriForTints       = context.getResources().getString(R.string.CON_USEPRIFORTINTS).equals("true");

        amazonBuild = context.getResources().getString(R.string.CON_AMAZONBUILD).equals("true");
        allowArbitraryLoads = context.getResources().getString(R.string.CON_ALLOWABITARYLOADS).equals("true");

		// Must come before loadSettings, which can call setAnalyticsEnabled and so uses this
		// field.
		analytics = FirebaseAnalytics.getInstance(context);

		cinemas           = new ArrayList<net.fenvero.patronlegacy.booking.Cinema >();
        eventCinema       = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo >();
        movies            = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo >();
        featuredCandidates = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo >();
		comingSoon        = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo >();
		featured          = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo >();
        standardPerformances    = new ArrayList<HomeLink>();
		events            = new ArrayList<>();

        // Every source list is still empty at this point, so this leaves featured as an empty
        // list.
        pickFeaturedMovies();

        SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		// SharedPreferences apply() updates the in-memory copy at once, so the keys written during
		// migration are visible to the loads that follow even before the disk write finishes.
		migrateLegacyPrefs(settings, context);
		loadSettings(settings, context);
		loadLoyalty(settings);

		// Runs after migration, so bookings merged in from the old key are included.
		bookings = loadBookings(settings);
		// Pushes the loaded or converted analytics flag to Firebase before any other use of this
		// instance.
		initAnalytics(context);
	}

	// One-time move of the old preference keys to the current ones
	private void migrateLegacyPrefs(SharedPreferences settings, Context context) {
		// The hasMigrated flag, written at the end of this block, makes the whole block run at
		// most once per install; the old keys stay stored but are not read again by this class.
		boolean hasMigrated = settings.getBoolean("hasMigrated", false);

		if (!hasMigrated) {
			String oldSaved = settings.getString("savedbookings", "");

			if (!oldSaved.isEmpty()) {
				// Old entries are appended to whatever is already stored under the new bookings
				// key rather than replacing it.
				List<Booking> savedBookings = loadBookings(settings);

				Gson gson = new Gson();

				List<net.fenvero.patronlegacy.booking.MovieStatus> old = gson.fromJson(oldSaved, new TypeToken<List<net.fenvero.patronlegacy.booking.MovieStatus>>(){}.getType());

				for (net.fenvero.patronlegacy.booking.MovieStatus movieStatus : old) {
					savedBookings.add(new Booking(movieStatus));
				}

				// Orders the merged list by parsed show date-time, earliest first, the same order
				// addBooking keeps.
				Collections.sort(savedBookings, new Comparator<Booking>() {
					@Override
					public int compare(Booking bk1, Booking bk2) {
						Date order1 = Utils.parseDate(bk1.getShowDateTime());
						Date order2 = Utils.parseDate(bk2.getShowDateTime());

						return order1.compareTo(order2);
					}
				});

				SharedPreferences.Editor editor = settings.edit();

				editor.putString("bookings", gson.toJson(savedBookings));
				editor.apply();
			}

			String loyaltySetting = settings.getString("settingloyalty", "");
			String loyaltyName = settings.getString("settingname", "");
			String loyaltyTelephone = settings.getString("settingtelephone", "");
			String loyaltyEmail = settings.getString("settingemail", "");

			// Site values fall back to resource defaults when the old keys are absent. The
			// currency, delimiter, separator, caption and the altRef, showcase and redirect flags
			// below are fixed values and are not read from old keys.
			String currentSite = settings.getString("chosencinemacode", context.getResources().getString(R.string.CON_SITECODE));
			String currentSiteName = settings.getString("chosencinemaname", "");
			String currentSiteShortName = settings.getString("chosencinemaname", "");
			String currentSiteWeb = settings.getString("chosencinemaweb", context.getResources().getString(R.string.bespokeWebsite));
			String currentCurrency = "$";
			String currentCurrencyDelim = ".";
			String currentTimeSeperator = ":";
			// The old opt-out flag is stored as noAnalytics, which loadSettings then converts into
			// analyticsEnabled and removes.
			boolean oldAnalytics = settings.getBoolean("googleOptOut", false);
			boolean currentLoyaltyActive = settings.getBoolean("useloyalty", false);
			String loyaltyCaption = "Loyalty Card";
			boolean altRef = false;
			boolean showCase = true;
			boolean redirect = false;
			boolean useBarcodes = settings.getBoolean("usebarcodes", false);
			boolean preferQR = settings.getBoolean("preferQR", false);
			boolean eventCinema = settings.getBoolean("eventcinema", false);

			SharedPreferences.Editor editor = settings.edit();

            editor.putString("settingLoyalty", loyaltySetting);
            editor.putString("settingName", loyaltyName);
            editor.putString("settingTelephone", loyaltyTelephone);
            editor.putString("settingEmail", loyaltyEmail);

			editor.putString("currentSite", currentSite);
			editor.putString("currentSiteName", currentSiteName);
			editor.putString("currentSiteShortName", currentSiteShortName);
			editor.putString("currentSiteWeb", currentSiteWeb);

			editor.putString("unitCurrency", currentCurrency);
			editor.putString("unitCurrencyDelim", currentCurrencyDelim);
			editor.putString("unitTimeSeperator", currentTimeSeperator);

			editor.putBoolean("noAnalytics", oldAnalytics);
			editor.putBoolean("loyalty", currentLoyaltyActive);
			editor.putString("loyaltyName", loyaltyCaption);

			editor.putBoolean("useAltRef", altRef);
			editor.putBoolean("sortShowcase", showCase);
			editor.putBoolean("useRedirect", redirect);
			editor.putBoolean("useBarcodes", useBarcodes);
			editor.putBoolean("preferQR", preferQR);
			editor.putBoolean("showEventCinema", eventCinema);

			editor.putBoolean("hasMigrated", true);
			editor.apply();
		}
	}

	private void loadLoyalty(SharedPreferences settings) {
		loyaltySetting = settings.getString("settingLoyalty", "");

		loyaltyBalance = settings.getInt("loyaltyBalance", -1);
		loyaltyValue   = settings.getInt("loyaltyValue", -1);
		// With no stored timestamp this yields an epoch-0 date rather than null, which saveLoyalty
		// relies on.
		loyaltyUpdated = new Date(settings.getLong("loyaltyUpdated", 0));
		loyaltyCode    = settings.getString("loyaltyCode", "");
		loyaltyBarcode = settings.getString("loyaltyBarcode", "");
	}

	private void loadSettings(SharedPreferences settings, Context context) {
		// Each field falls back to a resource or fixed default when its key is missing; for
		// example, an absent unitCurrency gives "$", an absent unitCurrencyDelim gives "." and an
		// absent unitTimeSeperator gives ":".
		siteCode      = settings.getString("currentSite", context.getResources().getString(R.string.CON_SITECODE));
		siteName      = settings.getString("currentSiteName", context.getResources().getString(R.string.CON_SITENAME));
		siteShortName = settings.getString("currentSiteShortName", context.getResources().getString(R.string.CON_SITENAME));
		siteWeb       = settings.getString("currentSiteWeb", context.getResources().getString(R.string.bespokeWebsite));
		currency      = settings.getString("unitCurrency", "$");
		currencyDelimiter = settings.getString("unitCurrencyDelim", ".");
		timeSeparator = settings.getString("unitTimeSeperator", ":");

		// noAnalytics is an opt-out, so a stored true becomes analyticsEnabled false. It is
		// converted through setAnalyticsEnabled, which persists analyticsEnabled, and then
		// removed, so this branch runs at most once and later starts take the else branch.
		if (settings.contains("noAnalytics")) {
			boolean oldSetting = settings.getBoolean("noAnalytics", false);

			if (oldSetting) {
				setAnalyticsEnabled(false, context);
			} else {
				setAnalyticsEnabled(true, context);
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.remove("noAnalytics");
			editor.apply();
		} else {
			// Collection stays on unless it has been switched off and saved.
			analyticsEnabled = settings.getBoolean("analyticsEnabled", true);
		}

		loyalty        = settings.getBoolean("loyalty", false);
        loyaltyTickets = settings.getInt("loyaltyTickets", 1);
        loyaltyLength  = settings.getInt("loyaltyLength", 14);
        loyaltySecLength = settings.getInt("loyaltySecLength", -1);
        loyaltyName    = settings.getString("loyaltyName", "Loyalty Card");
		useAltRef      = settings.getBoolean("useAltRef", false);
		sortShowcase   = settings.getBoolean("sortShowcase", false);
		useRedirect    = settings.getBoolean("useRedirect", false);
		useBarcodes    = settings.getBoolean("useBarcodes", false);
		preferQR       = settings.getBoolean("preferQR", false);
		showEventCinema   = settings.getBoolean("showEventCinema", false);
		allowLeavePayment = settings.getBoolean("allowLeavePayment", false);
	}

	private void initAnalytics(Context context) {
		analytics.setAnalyticsCollectionEnabled(analyticsEnabled);
	}

	private void saveBookings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		Gson gson = new Gson();
		SharedPreferences.Editor editor = settings.edit();

		// Gson writes the whole list as one JSON array string under bookings, the same key that
		// loadBookings parses.
		editor.putString("bookings", gson.toJson(bookings));
		editor.apply();
	}

	private List<Booking> loadBookings(SharedPreferences settings) {
		List<Booking> outBookings = new ArrayList<Booking>();

		String jsonBookings = settings.getString("bookings", "");

		// An empty or missing key yields a new empty list without any parsing.
		if (!jsonBookings.equals("")) {
			try {

				JSONArray arBookings = new JSONArray(jsonBookings);

				for (int i = 0; i < arBookings.length(); i++) {
					JSONObject jsonObject = arBookings.getJSONObject(i);

					// Each booking is built from its JSON object together with this settings
					// instance.
					outBookings.add(new Booking(jsonObject, this));
				}

			} catch (JSONException e) {
				// A parse error ends the loop and is logged; bookings parsed before the bad entry
				// are still returned.
				Log.e("BOOKING EXCEPTION", e.getLocalizedMessage());
			}
		} else {
			return new ArrayList<Booking>();
		}

		return outBookings;
	}

	private void initNetworking(Context context) {
		File packageCache = StorageUtils.getCacheDirectory(context);

		DisplayImageOptions defaults = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		// Disk images go to the app cache directory through a LimitedAgeDiskCache constructed with
		// 7 as its age limit, and every display defaults to caching both in memory and on disk.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.diskCache(new LimitedAgeDiskCache(packageCache, 7l))
				.defaultDisplayImageOptions(defaults)
				.build();

		// Must run before any image is loaded through ImageLoader; the constructor calls this
		// method first for that reason.
		ImageLoader.getInstance().init(configuration);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; only the first
	 * caller's context is used for construction, and later contexts are ignored.
	 */
	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}

		return instance;
	}

	public boolean isAnalyticsEnabled() {
		return analyticsEnabled;
	}

	/**
	 * An empty site message falls back to appAlert.
	 */
	public String getSiteMessage() {
		if (!siteMessage.equals("")) {
			return siteMessage;
		} else {
			return appAlert;
		}
	}

	public FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getHeaderText() {
		return headerText;
	}

	public String getFooterText() {
		return footerText;
	}

	/**
	 * Assigns fresh collections rather than clearing the old ones, so a list a caller already
	 * holds keeps its old contents.
	 */
	public void clearSchedule() {
		cinemas = new ArrayList<net.fenvero.patronlegacy.booking.Cinema>();
		standardPerformances = new ArrayList<HomeLink>();
		specialPerformances = new ArrayList<HomeLink>();
		performanceIndex = -1;
		timeCounts = new HashMap<String, Integer>();
		dateCounts = new HashMap<String, Integer>();
		cinemaCounts = new HashMap<String, Integer>();
	}

	/**
	 * An empty code leaves all unit fields unchanged. Otherwise EUR, GBP and LBP map to their own
	 * symbols, and any other code, such as USD or AUD, falls back to "$"; the raw code is kept in
	 * currencyCode.
	 */
	public void setCurrency(String currency) {
		if (!currency.equals("")) {
			String currencySymbol;

			switch(currency) {
				case "EUR":
					currencySymbol = "€";
					break;
				case "GBP":
					currencySymbol = "£";
					break;
				case "LBP":
					currencySymbol = "L.L";
					break;
				default:
					currencySymbol = "$";
					break;
			}

			this.currency = currencySymbol;
			// The decimal separator comes from the device locale, not from the currency: for
			// example "," under a German locale and "." under an English one.
			this.currencyDelimiter = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
			// The pattern contains no letters, so formatting yields the literal ":" whatever the
			// date.
			SimpleDateFormat sdf = new SimpleDateFormat(":", Locale.getDefault());
			this.timeSeparator = sdf.format(new Date());
			// saveSettings persists the symbol, delimiter and separator but not currencyCode, so
			// the code lasts only for this process.
			this.currencyCode = currency;
		}
	}

	public void saveCinemaCache(String json, Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("cinemaCache", json);
		editor.apply();
	}

	/**
	 * Builds a Booking from the active movie and basket, inserts it, re-sorts all bookings by show
	 * date ascending and saves the whole list. activeMovie and listener must be set beforehand,
	 * and listener.clearAll() empties the basket only after the save.
	 */
	public void addBooking(String mvBooked, String mvId, int mvPoints, Context context) {
		currentBooking = new Booking(mvBooked, mvId, mvPoints, activeMovie, listener, this, context);

		bookings.add(currentBooking);

		Collections.sort(bookings, new Comparator<Booking>() {
			@Override
			public int compare(Booking bk1, Booking bk2) {
				Date order1 = Utils.parseDate(bk1.getShowDateTime());
				Date order2 = Utils.parseDate(bk2.getShowDateTime());

				return order1.compareTo(order2);
			}
		});

		saveBookings(context);

		listener.clearAll();

		// Only bookings with 0 or more points raise bookingAdded; an mvPoints of -1 adds the
		// booking without setting the flag.
		if (mvPoints > -1) {
			bookingAdded = true;
		}
	}

	public void addCinema(net.fenvero.patronlegacy.booking.Cinema cinema) {
		cinemas.add(cinema);
	}

	public void addMovie(net.fenvero.patronlegacy.booking.EventInfo movie) {
		List<net.fenvero.patronlegacy.booking.EventInfo> movieList;

		// Routes by type: Movie goes to movies, ComingSoon to comingSoon, and any other type to
		// eventCinema.
		if (movie.getType() == BookingData.Movie) {
			movieList = movies;
		} else if (movie.getType() == BookingData.ComingSoon) {
			movieList = comingSoon;
		} else {
			movieList = eventCinema;
		}

		movieList.add(movie);

		// A promoted movie that matches highlightedMovieCode becomes highlightedMovie instead of a
		// candidate, so pickFeaturedMovies cannot show it twice. Other promoted movies join
		// featuredCandidates only if featured, and if two movies match the code, the later one
		// wins.
		if (movie.isPromoted()) {
			if (movie.getEventId().equals(highlightedMovieCode)) {
				highlightedMovie = movie;
			} else if (movie.isFeatured()) {
                featuredCandidates.add(movie);
            }
		}
	}

	public void addEvent(CinemaSchedule event) {
		events.add(event);
	}

	public void addPerformance(HomeLink performance) {
		// Special performances and standard ones are kept in separate lists.
		if (performance.isSpecial()) {
			specialPerformances.add(performance);
		} else {
			standardPerformances.add(performance);
		}
	}

	/**
	 * Success is signalled by an empty resultText, and "" is also the fallback passed for it. Any
	 * text is treated as a message and leaves the stored loyalty fields untouched. Results stay in
	 * memory until saveLoyalty is called.
	 */
	public void parseLoyaltyResponse(JSONObject response) {
		loyaltyResultText    = EventJsonParser.getString(response, "resultText", "");
		loyaltyResultOk      = loyaltyResultText.equals("");

		if (loyaltyResultOk) {
			loyaltyBalance   = EventJsonParser.getInt(response, "points", -1);

			Double validCheck = EventJsonParser.getDouble(response, "value", -1);

			// The -1 fallback leaves the previous loyaltyValue in place; a positive value is
			// truncated by intValue, so 12.7 is stored as 12.
			if (validCheck > -1) {
				loyaltyValue   = validCheck.intValue();
			}

			loyaltyBarcode = EventJsonParser.getString(response, "barcodeNumber", "");
			loyaltyCode    = EventJsonParser.getString(response, "schemeCode", "");
			loyaltyUpdated = new Date();
		}

	}

	/**
	 * Applies the flag to Firebase at once and persists it under analyticsEnabled, the key
	 * loadSettings reads on the next start.
	 */
	public void setAnalyticsEnabled(boolean analyticsEnabled, Context context) {
		this.analyticsEnabled = analyticsEnabled;
		analytics.setAnalyticsCollectionEnabled(this.analyticsEnabled);

		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("analyticsEnabled", this.analyticsEnabled);
		editor.apply();
	}

	/**
	 * featured is not reset here; it keeps its old picks until pickFeaturedMovies rebuilds it from
	 * the new lists.
	 */
	public void clearMovieLists() {
		customEventInfo  = null;
		highlightedMovie = null;
		movies           = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		eventCinema      = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		featuredCandidates = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		comingSoon       = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
	}

	/**
	 * Writes the site, unit and loyalty-format fields and the display flags; showPromos,
	 * siteMessage and currencyCode are not written.
	 */
	public void saveSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("currentSite", siteCode);
		editor.putString("currentSiteName", siteName);
		editor.putString("currentSiteShortName", siteShortName);
		editor.putString("currentSiteWeb", siteWeb);
		editor.putString("unitCurrency", currency);
		editor.putString("unitCurrencyDelim", currencyDelimiter);
		editor.putString("unitTimeSeperator", timeSeparator);

		editor.putBoolean("loyalty", loyalty);
        editor.putInt("loyaltyTickets", loyaltyTickets);
        editor.putInt("loyaltyLength", loyaltyLength);
        editor.putInt("loyaltySecLength", loyaltySecLength);
        editor.putString("loyaltyName", loyaltyName);

		editor.putBoolean("useBarcodes", useBarcodes);
		editor.putBoolean("preferQR", preferQR);
		editor.putBoolean("useAltRef", useAltRef);
		editor.putBoolean("sortShowcase", sortShowcase);
		editor.putBoolean("sortEventCinema", sortEventCinema);
		editor.putBoolean("useRedirect", useRedirect);
		editor.putBoolean("showEventCinema", showEventCinema);
		editor.putBoolean("allowLeavePayment", allowLeavePayment);

		editor.apply();
	}

	public void saveScheduleCache(String json, Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("scheduleCache", json);
		editor.apply();
	}

	/**
	 * Passes when Utils.isValidCode accepts the code and its length equals loyaltyLength, or
	 * equals loyaltySecLength when that is above -1. With the defaults of 14 and -1, only
	 * 14-character codes can pass.
	 */
	public boolean isValidLoyaltyCode(String code) {
		return  (Utils.isValidCode(code) && (code.length() == loyaltyLength || (loyaltySecLength > -1 && code.length() == loyaltySecLength)));
	}

	/**
	 * With sortShowcase on, each list puts showcase entries first; among entries whose
	 * isShowcase() results are ==, featured ones come first. Boolean compareTo orders false before
	 * true, so comparing the second entry against the first gives descending order.
	 */
	public void sortMovies() {
		if (sortShowcase) {
			Comparator<net.fenvero.patronlegacy.booking.EventInfo> showcaseSorter = new Comparator<net.fenvero.patronlegacy.booking.EventInfo>() {
				@Override
				public int compare(net.fenvero.patronlegacy.booking.EventInfo mvOne, net.fenvero.patronlegacy.booking.EventInfo mvTwo) {
					if (mvOne.isShowcase() == mvTwo.isShowcase()) {
						return mvTwo.isFeatured().compareTo(mvOne.isFeatured());
					} else {
						return mvTwo.isShowcase().compareTo(mvOne.isShowcase());
					}
				}
			};

			Collections.sort(movies, showcaseSorter);
			Collections.sort(eventCinema, showcaseSorter);
			Collections.sort(comingSoon, showcaseSorter);
		}

		if (sortEventCinema) {
			Comparator<net.fenvero.patronlegacy.booking.EventInfo> cinemaSorter = new Comparator<net.fenvero.patronlegacy.booking.EventInfo>() {
				@Override
				public int compare(net.fenvero.patronlegacy.booking.EventInfo mvOne, net.fenvero.patronlegacy.booking.EventInfo mvTwo) {
					// Ascending by getSortName(); Collections.sort is stable, so entries with
					// equal sort names keep the order they had before this sort.
					return mvOne.getSortName().compareTo(mvTwo.getSortName());
				}
			};

			// With sortEventCinema on, eventCinema is re-sorted by sort key, which replaces any
			// showcase order for that list.
			Collections.sort(eventCinema, cinemaSorter);
		} else {
		    // Without sortEventCinema, all three lists are ordered showcase-first only. The stable
		    // sort keeps the earlier order within each group: featured first if sortShowcase ran,
		    // or insertion order otherwise.
		    Comparator<net.fenvero.patronlegacy.booking.EventInfo> cinemaSorter = new Comparator<net.fenvero.patronlegacy.booking.EventInfo>() {
                @Override
                public int compare(net.fenvero.patronlegacy.booking.EventInfo mvOne, net.fenvero.patronlegacy.booking.EventInfo mvTwo) {
                    return mvTwo.isShowcase().compareTo(mvOne.isShowcase());
                }
            };

            Collections.sort(movies, cinemaSorter);
            Collections.sort(eventCinema, cinemaSorter);
            Collections.sort(comingSoon, cinemaSorter);
        }
	}

	/**
	 * Copies identity, promo flag and message from selectedCinema, which must be non-null, then
	 * persists through saveSettings; showPromos and siteMessage are changed only in memory,
	 * because saveSettings does not write them.
	 */
	public void applySite(Context context) {
        siteCode = selectedCinema.getCode();
		siteName = selectedCinema.getName();
		siteShortName = selectedCinema.getShortName();
		siteWeb = selectedCinema.getWebsite();
		showPromos = selectedCinema.getShowPromos();
		siteMessage = selectedCinema.getSiteMessage();

		saveSettings(context);
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	/**
	 * Resets both window indices along with the list, since updateEventWindows never lowers an
	 * index that finds no match.
	 */
	public void clearEvents() {
		events = new ArrayList<>();
		eventIndexNow = -1;
		eventIndexSoon = -1;
	}

	/**
	 * Keeps the in-memory stamp and the stored cacheDate key equal, so loadCacheDate restores the
	 * same time on the next start.
	 */
	public void saveCachedData(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		cacheDate = new Date();

		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("cacheDate", cacheDate.getTime());
		editor.apply();
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	/**
	 * Scans every event and keeps the last index whose date is before now, and the last whose date
	 * is before six days from now. For example, dates of yesterday, two days ahead and ten days
	 * ahead give eventIndexNow 0 and eventIndexSoon 1. An index with no match keeps its previous
	 * value, and the indices mark boundaries only if events are sorted by date.
	 */
	public void updateEventWindows() {
		// This is the current instant, not midnight, so an event earlier today already counts as
		// before now.
		Calendar today = Calendar.getInstance(Locale.getDefault());
		Calendar sixDays = Calendar.getInstance(Locale.getDefault());
		sixDays.add(Calendar.DAY_OF_MONTH, 6);

		for (int i = 0; i < events.size(); i++) {
			CinemaSchedule cs = events.get(i);

			if (cs.getDate().before(today.getTime())) {
				eventIndexNow = i;
			}

			if (cs.getDate().before(sixDays.getTime())) {
				eventIndexSoon = i;
			}
		}
	}

	public void loadCacheDate(Context context) {
		SharedPreferences settings  = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		long cache = settings.getLong("cacheDate", 0);
		cacheDate  = new Date(cache);
	}

	/**
	 * Builds up to three featured entries. The highlighted movie goes first if there is one,
	 * leaving two slots. Then either every candidate is added, when there are no more candidates
	 * than free slots, or that many distinct random picks. Example: a highlighted movie and five
	 * candidates give the highlight plus two random picks; with two candidates, both are taken,
	 * three in all.
	 */
	public void pickFeaturedMovies() {
		featured = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();

		int size = 3;

		if (highlightedMovie != null) {
			featured.add(highlightedMovie);
			size = 2;
		}

		if (featuredCandidates.size() > 0) {
			if (featuredCandidates.size() < size + 1) {
				for (net.fenvero.patronlegacy.booking.EventInfo mi : featuredCandidates) {
					featured.add(mi);
				}
			} else {
				// Pick distinct random candidates
				List<Integer> numbers = new ArrayList<Integer>();

				for (int i=0;i<size;i++) {
					Random rand = new Random();

					Integer selection = rand.nextInt(featuredCandidates.size());

					// Redraws until an unused index comes up; the loop ends because, in this
					// branch, the candidate count exceeds size.
					while (numbers.contains(selection)) {
						selection = rand.nextInt(featuredCandidates.size());
					}

					numbers.add(selection);

					featured.add(featuredCandidates.get(selection));
				}
			}
		}
	}

	/**
	 * Resets the stored cache stamp, both JSON caches and the site keys to resource defaults, and
	 * turns loyalty off. It then empties the in-memory lists and both image-loader caches.
	 */
	public void clearCache(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("cacheDate", 0);

		editor.putString("scheduleCache", "");
		editor.putString("cinemaCache", "");
		editor.putString("currentSite", "");
		editor.putString("currentSite", context.getResources().getString(R.string.CON_SITECODE));
		editor.putString("currentSiteName", context.getResources().getString(R.string.CON_SITENAME));
		editor.putString("currentSiteShortName", context.getResources().getString(R.string.CON_SITENAME));
		editor.putString("currentSiteWeb", context.getResources().getString(R.string.bespokeWebsite));
        editor.putString("loyaltyName", "Loyalty Card");
        editor.putBoolean("loyalty", false);

		editor.apply();

        // Single-site builds keep their in-memory site fields; otherwise code, name and web are
        // blanked, while the stored keys above hold the resource defaults.
        if (!singleSite) {
            siteCode = "";
            siteName = "";
            siteWeb = "";
        }

		// Mutated in place, so a Date returned earlier by getCacheDate also reads as epoch 0
		// afterwards.
		cacheDate.setTime(0);

		cinemas          = new ArrayList<net.fenvero.patronlegacy.booking.Cinema>();
		eventCinema      = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		movies           = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
        featuredCandidates = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		comingSoon       = new ArrayList<net.fenvero.patronlegacy.booking.EventInfo>();
		standardPerformances   	= new ArrayList<HomeLink>();
		specialPerformances  	= new ArrayList<HomeLink>();
		events 	         = new ArrayList<>();

		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Asks the basket listener to release its handle, unless suppressRefresh is set or no listener
	 * is attached.
	 */
	public void refresh() {
        if (!suppressRefresh && listener != null) {
            listener.releaseHandle(this);
        }
	}

	public void clearBookings(Context context) {
		bookings = new ArrayList<Booking>();

		saveBookings(context);
	}

	public String getCircuitCode() {
		return circuitCode;
	}

	/**
	 * Removal goes by equals; a selectedBooking that is null or absent leaves the list unchanged,
	 * but it is still re-sorted and saved.
	 */
	public void removeSelectedBooking(Context context) {
		if (bookings.contains(selectedBooking)) {
			bookings.remove(selectedBooking);
		}

		Collections.sort(bookings, new Comparator<Booking>() {
			@Override
			public int compare(Booking bk1, Booking bk2) {
				Date order1 = Utils.parseDate(bk1.getShowDateTime());
				Date order2 = Utils.parseDate(bk2.getShowDateTime());

				return order1.compareTo(order2);
			}
		});

		saveBookings(context);
	}

	/**
	 * loyaltyUpdated must be non-null here; loadLoyalty guarantees that after construction.
	 */
	public void saveLoyalty(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("loyaltyBalance", loyaltyBalance);
		editor.putInt("loyaltyValue", loyaltyValue);
		editor.putLong("loyaltyUpdated", loyaltyUpdated.getTime());

		editor.putString("settingLoyalty", loyaltySetting);
		editor.putString("loyaltyCode", loyaltyCode);
		editor.putString("loyaltyBarcode", loyaltyBarcode);

		editor.apply();
	}

	public boolean isSingleSite() {
		return singleSite;
	}

	public String getCustomEvent() {
		return customEvent;
	}

	/**
	 * Sets the balance to 0 and empties the code and setting before persisting; loyaltyBarcode and
	 * loyaltyUpdated keep their values.
	 */
	public void resetLoyalty(Context context) {
		loyaltyResultText = "";
		loyaltyResultOk   = false;
		loyaltyBalance    = 0;
		loyaltyValue      = -1;
		loyaltySetting    = "";
		loyaltyCode       = "";

		saveLoyalty(context);
	}

	public String getUnitDateFormat() {
		return unitDateFormat;
	}

	public String getUnitDateTimeFormat() {
		return unitDateTimeFormat;
	}

	public String getEventImageUrl() {
		return eventImageUrl;
	}

	public String getEventBannerUrl() {
		return eventBannerUrl;
	}

	public String getSpecialImageUrl() {
		return specialImageUrl;
	}

	/**
	 * With no custom value, the base URL is returned unchanged. Otherwise a "?fm=" query and a
	 * trailing "&" are appended so that more parameters can follow.
	 */
	public String getFiremonkeyUrl() {
		if (customFiremonkey.equals("")) {
			return firemonkeyUrl;
		} else {
			return firemonkeyUrl + "?fm=" + customFiremonkey + "&";
		}
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getSiteShortName() {
		return siteShortName;
	}

	public String getSiteWeb() {
		return siteWeb;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCurrencyDelimiter() {
		return currencyDelimiter;
	}

	public boolean isUsePriForHomeHeaders() {
		return usePriForHomeHeaders;
	}

	public boolean isAmazonBuild() {
		return amazonBuild;
	}

	public Date getCacheDate() {
		return cacheDate;
	}
}
