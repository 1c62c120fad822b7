/*
 * Shows one performance's details and lets the user pick ticket types, check a loyalty card and
 * reserve seats. onCreate sets the layout and nav bar, and onResume looks up the views and calls
 * LoadScreen; views are only bound in onResume, so every method that touches them needs onResume
 * to have run. LoadScreen either asks the server for performance info or reuses what
 * AppData.listener already holds, and the response handlers then build the ticket list. Plus and
 * minus clicks change Ticket quantities under limits on count, group and loyalty. After each
 * change RefreshTicketSummary recomputes totals on the shared AppData.listener. BookNow sends a
 * reserveSeats request, and its reply opens the seat plan or the booking details screen.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.ApiRequest.ErrorCallback;
import net.fenvero.patronlegacy.ApiRequest.SuccessCallback;
import net.fenvero.patronlegacy.PlatformUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapter.TicketListAdapter;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.HomeLink;
import net.fenvero.patronlegacy.booking.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceDetails extends Activity {

	/**
	 * The most recently created dialog; each new dialog overwrites this reference, so
	 * dismissDialog can only close the latest one.
	 */
	AlertDialog dialog = null;

	/**
	 * Settings singleton, fetched in onCreate and again in onResume; its listener field carries
	 * the performance, ticket and totals state that nearly every method reads or changes.
	 */
	private AppSettings AppData;

	/**
	 * Card number field of the loyalty prompt, assigned only in clickMemberButton; SaveBarcode
	 * reads it, so the prompt must have been shown first.
	 */
	private EditText edit;

	/**
	 * Trimmed text from SaveBarcode; fetchLoyaltyInfo sends it as "loy", and a successful check
	 * stores it as loyaltySetting.
	 */
	private String CardNumber = "";

	// number of loyalty tickets added on this screen
	private int AddedTicketCount = 0;

	/**
	 * Loading views; showLoadingState and showContent swap these with the pricing box and ticket
	 * list.
	 */
	LinearLayout loadingLayout;
	ImageView loadingImage;
	TextView loadingTitle;
	Animation loadingAnimation;

	ExpandableListView ticketList;
	LinearLayout unavailableBlock;
	TextView ticketMessage;

	RelativeLayout pricingBox;
	TextView summaryButton;
	TextView summaryPrice;
	TextView summaryBookingFee;
	TextView summaryTicketCount;

	/**
	 * True only when the last loyalty check succeeded and loyaltyCode equals one of the
	 * restriction strings exactly. Example: restrictions {"A","B"} with code "B" gives true, but
	 * only if loyaltyResultOk is set; an empty array always gives false.
	 */
	private Boolean MatchesLoyalty(String[] loyaltySchemes) {
		Boolean ok = false;
		// check if the loyalty matches...
		if (AppData.loyaltyResultOk) {
			for (String rule : loyaltySchemes) {
				if (rule.equals(AppData.loyaltyCode)) {
					ok = true;
					break;
				}
			}
		}
		return ok;
	}

	/**
	 * Called from onCreate after setContentView, so the nav bar views can be found.
	 */
	private void SetupNavBar() {
		TextView navBarText = (TextView) findViewById(R.id.performanceNavBarText);
		ImageView navBarButton = (ImageView) findViewById(R.id.performanceNavBarImage);

		Utils.setupNavBar(navBarButton, navBarText, AppData, this);
	}

	/**
	 * Parses the "admitOne" object into the listener, then shows the content, refreshes the bars
	 * and builds the ticket list. An empty response, or a JSONException (org.json's getJSONObject
	 * throws one when the key is absent), ends in the data error dialog.
	 */
	private void handlePerformanceResponse(String response) {
		boolean fail = true;
		if (!response.equals("")) {
			try {
				JSONObject messageFrom = new JSONObject(response);
				JSONObject admitResponse = messageFrom.getJSONObject("admitOne");
				if (admitResponse != null) {
					fail = false;

					AppData.listener.parsePerformanceInfo(admitResponse);

					showContent();
					updateSpecialAndLoyaltyBars();
					showTicketList();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				fail = true;
			}
		}

		if (fail) {
			showDataError();
		}

	}

	/**
	 * The dialog uses the close layout and is kept in the dialog field so that dismissDialog and
	 * CloseDialog can reach it.
	 */
	private void showDialog(String title, String message) {
		// A reply that arrives after the page was left has no window to show a dialog on.
		if (isFinishing()) return;
		dialog = Utils.createDialog(title, message, R.layout.dialog_close, this);
		dialog.show();
	}

	/**
	 * Runs on every onResume. The checks, the refresh, the title bar and the binding must come
	 * before the ticket step, because that step reads listener data.
	 */
	private void LoadScreen() {

		// A cache date of 0 means no data has been loaded, so the screen closes at once.
		if (AppData.getCacheDate().getTime() == 0) {
			// no data to show
			clickBack(null);
			return;
		}

		// Leaving through clickBack goes to onBackPressed, which leaves the screen.
		if (AppData.listener == null) {
			// no items to work with
			clickBack(null);
			return;
		}

		AppData.refresh();

		Utils.setupTitleBar(R.id.performanceTitleBarType, R.id.performanceTitleBarGlyph,
				AppData.activeMovie.getType(), this);

		bindPerformanceDetails();

		// When resetTotals returns true the performance info is fetched and the list is built in
		// the response handler; otherwise the list already held by the listener is shown at once.
		if (AppData.listener.resetTotals()) {
			fetchPerformanceInfo();
		} else {
			showTicketList();
		}

	}

	/**
	 * There are three outcomes. An empty response shows the data error, with fail cleared so the
	 * validation dialog is not shown on top. A response with a customer object is parsed: on
	 * success the card is stored and saved and the totals are recomputed (recalculateFees reads
	 * loyaltyResultOk); on failure the server's loyaltyResultText is shown. A missing customer
	 * object or bad JSON leads to showValidationFailure.
	 */
	private void handleLoyaltyResponse(String response) {

		boolean fail = true;

		if (!response.equals("")) {

			try {
				JSONObject messageFrom = new JSONObject(response);
				JSONObject admitResponse = messageFrom.getJSONObject("admitOne");
				if (admitResponse != null) {
					JSONObject custResponse = admitResponse.optJSONObject("customer");
					if (custResponse != null) {
						fail = false;

						AppData.parseLoyaltyResponse(custResponse);

						if (AppData.loyaltyResultOk) {
							AppData.loyaltySetting = CardNumber;

							AppData.saveLoyalty(this);

							showContent();

							updateSpecialAndLoyaltyBars();

							RefreshTicketSummary();
						} else {
							loyaltyError(getResources().getString(R.string.validationError),
									AppData.loyaltyResultText);
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				fail = true;
			}
		} else {
			fail = false;
			showDataError();
		}

		if (fail) {
			showValidationFailure();
		}
	}

	/**
	 * Fills the poster, rating, title, hall, time, date and accessibility icon from activeMovie
	 * and the listener, then the bars.
	 */
	private void bindPerformanceDetails() {

		ImageView poster = (ImageView) findViewById(R.id.performancePosterImage);

		if (AppData.activeMovie.hasPoster()) {

			// The URL is the event image base followed by the event id and ".jpg"; for example, id
			// 123 gives the base followed by "123.jpg".
			String imgUrl = AppData.getEventImageUrl() + AppData.activeMovie.getEventId() + ".jpg";
			ImageLoader.getInstance().displayImage(imgUrl, poster);

		} else {
			poster.setImageResource(R.drawable.downloadholder);
		}

		// For example, country code "uk" and rating "PG" give "cert_uk_pg"; getIdentifier returns
		// 0 when no drawable has that name.
		String ratingCode = "cert_"
				+ AppData.countryCode
				+ "_"
				+ AppData.activeMovie.getRatingCode().toLowerCase(Locale.getDefault());

		int resID = getResources().getIdentifier(ratingCode, "drawable", getPackageName());

		ImageView rating = (ImageView) findViewById(R.id.performanceRating);
		rating.setImageResource(resID);

		TextView movieTitle = (TextView) findViewById(R.id.performanceTitle);
		movieTitle.setText(AppData.activeMovie.getTitle());

		TextView hall = (TextView) findViewById(R.id.performanceHall);
		hall.setText(AppData.listener.getHall());
		TextView time = (TextView) findViewById(R.id.performanceTime);
		// The time and date are both derived from the same getTime string.
		time.setText(Utils.formatTime(Utils.parseDate(AppData.listener.getTime())));
		TextView date = (TextView) findViewById(R.id.performanceDate);
		date.setText(Utils.formatDate(Utils.parseDate(AppData.listener.getTime()), false, AppData));

		Utils.setVisible(findViewById(R.id.peformanceAcc), AppData.listener.isAccessible());

		updateSpecialAndLoyaltyBars();
	}

	/**
	 * An empty resultText means success: the reservation is parsed and the next screen opens. A
	 * non-empty resultText is the server's own reason and is shown under the reservation error
	 * heading, with fail cleared so the generic reservation dialog is not added. An empty response
	 * or bad JSON leads to showReservationError.
	 */
	private void handleReserveResponse(String response) {
		boolean fail = true;
		if (!response.equals("")) {

			try {
				JSONObject messageFrom = new JSONObject(response);
				JSONObject admitResponse = messageFrom.getJSONObject("admitOne");
				if (admitResponse != null) {
					String resultText = EventJsonParser.getString(admitResponse, "resultText", "");
					if (resultText.equals("")) {
						fail = false;
						AppData.listener.parseReservation(admitResponse);

						showContent();

						openNextScreen();

					} else {
						String heading = getResources().getString(R.string.reservationError);
						showDialog(heading, resultText);
						fail = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				fail = true;
			}

		}

		if (fail) {
			showReservationError();
		}

	}

	/**
	 * Prints the message and shows the data error; the updateRequired flag is not used.
	 */
	private ErrorCallback performanceErrorHandler = new ErrorCallback() {

		@Override
		public void onError(String message, Boolean updateRequired) {
			System.out.print(message);
			showDataError();
		}
	};

	/**
	 * A non-null response is turned back into a string and handed on, where it is parsed again; a
	 * null response shows the data error.
	 */
	private SuccessCallback performanceResponseHandler = new SuccessCallback() {

		@Override
		public void onSuccess(JSONObject response) {

			if (response != null) {
				handlePerformanceResponse(response.toString());
			} else {
				showDataError();
			}
		}

	};

	/**
	 * Same handling as the performance error callback.
	 */
	private ErrorCallback loyaltyErrorHandler = new ErrorCallback() {

		@Override
		public void onError(String message, Boolean updateRequired) {
			System.out.print(message);
			showDataError();
		}
	};

	private SuccessCallback loyaltyResponseHandler = new SuccessCallback() {

		@Override
		public void onSuccess(JSONObject response) {

			if (response != null) {
				handleLoyaltyResponse(response.toString());
			} else {
				showDataError();
			}
		}
	};

	/**
	 * Reservation failures show the reservation dialog with the close layout, not the back layout
	 * used by showDataError.
	 */
	private ErrorCallback reserveErrorHandler = new ErrorCallback() {

		@Override
		public void onError(String message, Boolean updateRequired) {
			System.out.print(message);
			showDialog(getResources().getString(R.string.reservationError), getResources()
					.getString(R.string.unableToReserveSeats));
		}
	};

	private SuccessCallback reserveResponseHandler = new SuccessCallback() {

		@Override
		public void onSuccess(JSONObject response) {

			if (response != null) {
				handleReserveResponse(response.toString());
			} else {
				showDialog(getResources().getString(R.string.reservationError), getResources()
						.getString(R.string.unableToReserveSeats));
			}
		}

	};

	/**
	 * Acts only while the loading layout is GONE, so a second call during loading keeps the first
	 * text and does not restart the animation.
	 */
	private void showLoadingState(String text) {
		if (loadingLayout.getVisibility() == View.GONE) {
			pricingBox.setVisibility(View.GONE);

			ticketList.setVisibility(View.GONE);

			loadingTitle.setText(text);

			loadingLayout.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(loadingAnimation);
		}
	}

	/**
	 * The special bar is shown only when the special text is non-empty. The loyalty bar is shown
	 * when the listener has restricted tickets or the booking fee can be omitted. Its text reads
	 * "<name> valid" after a successful check and "add your <name>" otherwise. The ticket message
	 * is hidden when it is empty.
	 */
	private void updateSpecialAndLoyaltyBars() {

		Utils.setVisible(findViewById(R.id.performanceSpecialBar), !AppData.listener.getSpecialText().equals(""));

		if (!AppData.listener.getSpecialText().equals("")) {
			TextView specialText = (TextView) findViewById(R.id.performanceSpecialText);

			specialText.setText(AppData.listener.getSpecialText());
		}

		Utils.setVisible(findViewById(R.id.performanceThreeDeeBar), AppData.listener.isThreeDee());

		String loyaltyText = "";
		RelativeLayout loyaltyBar = (RelativeLayout) findViewById(R.id.performanceLoyaltyBar);

		if (!AppData.listener.getHasRestrictedTickets() && !AppData.listener.getOmitBookingFee()) {
			loyaltyBar.setVisibility(View.GONE);
		} else {
			loyaltyBar.setVisibility(View.VISIBLE);
			loyaltyText = AppData.loyaltyName + " " + getResources().getString(R.string.valid);

			if (!AppData.loyaltyResultOk) {
				loyaltyText = getResources().getString(R.string.addYour) + " " + AppData.loyaltyName;
			}

			TextView loyaltyLabel = (TextView) findViewById(R.id.performanceLoyaltyText);
			loyaltyLabel.setText(loyaltyText);

		}

		if (AppData.listener.getTicketMessage().equals("")) {
			ticketMessage.setVisibility(View.GONE);
		} else {
			ticketMessage.setVisibility(View.VISIBLE);
			ticketMessage.setText(AppData.listener.getTicketMessage());
		}

	}

	/**
	 * Builds the length text from loyaltyLength, with loyaltySecLength added when it is above -1.
	 * Example: 16 and 19 give "16/19", while 16 and -1 give "16". The result replaces
	 * #LOYALTYLENGTH# in the message.
	 */
	private void showInvalidCardError() {
		String card = AppData.loyaltyName;

		String len = Integer.toString(AppData.loyaltyLength);
		String msgLen = len;

		if (AppData.loyaltySecLength > -1) {
			String len2 = Integer.toString(AppData.loyaltySecLength);
			msgLen = len + "/" + len2;
		}

		String heading = getResources().getString(R.string.saveError);
		String msg = card + " " + getResources().getString(R.string.numberInvalid).replace("#LOYALTYLENGTH#", msgLen);

		dialog = Utils.createDialog(heading, msg, R.layout.dialog_close, this);
		dialog.show();
	}

	/**
	 * An empty card clears the stored loyalty, after which the bars and totals are refreshed so
	 * fees follow the new state.
	 */
	private void applyNoLoyaltyCard() {
		AppData.resetLoyalty(this);

		showContent();
		updateSpecialAndLoyaltyBars();
		RefreshTicketSummary();
	}

	/**
	 * The loading state is shown first; on the no-network path showDataError calls showContent,
	 * which hides it again.
	 */
	private void checkLoyaltyCard() {
		showLoadingState(getResources().getString(R.string.checkingCardNumber));

		// The network is checked first; without a
		// network the data error is shown and no request is sent.
		AppData.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
		if (AppData.networkAvailable) {
			fetchLoyaltyInfo();
		} else {
			showDataError();
		}
	}

	/**
	 * Both callbacks are set before execute, so the reply always reaches loyaltyResponseHandler or
	 * loyaltyErrorHandler.
	 */
	private void fetchLoyaltyInfo() {
		ApiRequest request = new ApiRequest(AppData.getFiremonkeyUrl(), 10000,
				AppData);
		request.addParam("f", "getLoyaltyInfo");
		request.addParam("s", AppData.getSiteCode());
		request.addParam("loy", CardNumber);
		request.addParam("nocache", Utils.getNoCacheValue());
		request.addParam("returnType", "json");

		request.setErrorCallback(loyaltyErrorHandler);
		request.setSuccessCallback(loyaltyResponseHandler);
		request.execute();
	}

	/**
	 * Appends the site short name to the unableToValidate text, then replaces #LOYALTYCARD# with
	 * the loyalty name.
	 */
	private void showValidationFailure() {
		String msg = getResources().getString(R.string.unableToValidate) + " "
				+ AppData.getSiteShortName();
		msg = msg.replace("#LOYALTYCARD#", AppData.loyaltyName);

		String heading = getResources().getString(R.string.validationError);
		loyaltyError(heading, msg);
	}

	/**
	 * The order matters. Totals are computed first so that selectedCount is current. At zero,
	 * selectedGroup is cleared so that PlusClick accepts any group next. Fees are then recomputed
	 * for the loyalty state before the list and summary are redrawn.
	 */
	private void RefreshTicketSummary() {

		AppData.listener.calculateTotals();

		if (AppData.listener.selectedCount == 0) {
			AppData.listener.selectedGroup = "";
		}

		AppData.listener.recalculateFees(AppData.loyaltyResultOk);

		ticketList.invalidateViews();

		updateSummary();
	}

	/**
	 * Building a new adapter resets AddedTicketCount to 0, so the loyalty allowance starts again.
	 * With no ticket types the unavailable block replaces the list. The summary is refreshed in
	 * both cases.
	 */
	private void showTicketList() {
		if (AppData.listener.getTicketTypes().size() > 0) {
			AddedTicketCount = 0;

			unavailableBlock.setVisibility(View.GONE);
			ticketList.setVisibility(View.VISIBLE);

			TicketListAdapter adapter = new TicketListAdapter(this, AppData.listener.getTicketTypes(), AppData);
			ticketList.setAdapter(adapter);

		} else {
			unavailableBlock.setVisibility(View.VISIBLE);
			ticketList.setVisibility(View.GONE);
		}

		RefreshTicketSummary();
	}

	/**
	 * Hides the loading state before showing the dialog, so the dialog sits over the content and
	 * not over the spinner.
	 */
	private void loyaltyError(String title, String message) {
		showContent();

		dialog = Utils.createDialog(title, message, R.layout.dialog_close, this);
		dialog.show();
	}

	/**
	 * The button is styled active and made clickable only when at least one ticket is selected;
	 * price, booking fee and count always come from the listener totals.
	 */
	private void updateSummary() {

		if (AppData.listener.selectedCount > 0) {
			summaryButton.setBackgroundResource(R.drawable.buttonback_prifill);
			summaryButton.setTextColor(ContextCompat.getColor(this, R.color.seccolor));
			summaryButton.setClickable(true);

		} else {
			summaryButton.setBackgroundColor(ContextCompat.getColor(this, R.color.soldoutcolor));
			summaryButton.setTextColor(ContextCompat.getColor(this, R.color.textonsold));
			summaryButton.setClickable(false);
		}

		summaryPrice.setText(Utils.formatPrice(AppData.listener.total, AppData));

		summaryBookingFee.setText(getResources().getString(R.string.bookingFee) + " "
				+ Utils.formatPrice(AppData.listener.bookingFeeTotal, AppData));

		summaryTicketCount.setText(Integer.toString(AppData.listener.selectedCount));

	}

	/**
	 * Sends the performance id, selectedGroup as "st" and seatCount as "q". Without a network no
	 * loading state appears and only the reservation error is shown.
	 */
	private void reserveSeats() {

		AppData.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());

		if (AppData.networkAvailable) {
			showLoadingState(getResources().getString(R.string.reservingSeats));

			ApiRequest request = new ApiRequest(AppData.getFiremonkeyUrl(),
					10000, AppData);
			request.addParam("s", AppData.getSiteCode());
			request.addParam("p", AppData.listener.getPerformanceId());
			request.addParam("st", AppData.listener.selectedGroup);
			request.addParam("q", Integer.toString(AppData.listener.seatCount));
			request.addParam("c", AppData.getCircuitCode());
			request.addParam("f", "reserveSeats");
			request.addParam("v", "6");
			request.addParam("nocache", Utils.getNoCacheValue());
			request.addParam("returnType", "json");

			request.setErrorCallback(reserveErrorHandler);
			request.setSuccessCallback(reserveResponseHandler);
			request.execute();
		} else {
			showReservationError();
		}
	}

	/**
	 * Opens SeatPlan when the performance has a seat plan and BookingDetails otherwise; this
	 * screen is not finished, so coming back resumes it.
	 */
	private void openNextScreen() {
		Boolean nextIsSeats = AppData.listener.hasSeatPlan();
		Intent i;

		if (nextIsSeats) {
			i = new Intent(this, SeatPlan.class);
		} else {
			i = new Intent(this, BookingDetails.class);
		}

		startActivity(i);
	}

	private void showReservationError() {
		showDialog(getResources().getString(R.string.reservationError), getResources()
				.getString(R.string.unableToReserveSeats));
	}

	/**
	 * Sends the site code, the performance id and a platform value from PlatformUtils. Without a
	 * network the data error is shown and no request is made.
	 */
	private void fetchPerformanceInfo() {

		AppData.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());

		if (AppData.networkAvailable) {
			showLoadingState(getResources().getString(R.string.loadingPerformance));

			ApiRequest request = new ApiRequest(AppData.getFiremonkeyUrl(),
					10000, AppData);
			request.addParam("s", AppData.getSiteCode());
			request.addParam("p", AppData.listener.getPerformanceId());
			request.addParam("f", "performanceInfo");
			request.addParam("platform", PlatformUtils.getPlatform(AppData.isAmazonBuild()));
			request.addParam("nocache", Utils.getNoCacheValue());
			request.addParam("returnType", "json");

			request.setErrorCallback(performanceErrorHandler);
			request.setSuccessCallback(performanceResponseHandler);
			request.execute();

		} else {
			showDataError();
		}
	}

	/**
	 * Does nothing when no dialog has been created.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Skipped while finishing; it hides the loading state and uses the back layout.
	 */
	private void showDataError() {
		if (isFinishing()) return;
		showContent();

		dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData),
				getResources().getString(R.string.youRequireInternetEvent),
				R.layout.dialog_back, this);
		dialog.show();
	}

	private void showContent() {
		loadingImage.clearAnimation();
		loadingLayout.setVisibility(View.GONE);

		pricingBox.setVisibility(View.VISIBLE);

		ticketList.setVisibility(View.VISIBLE);
	}

	/**
	 * With nothing selected a dialog explains why, and no request is sent.
	 */
	public void BookNow(View v) {

		if (AppData.listener.selectedCount > 0) {
			reserveSeats();
		} else {
			showDialog(getResources().getString(R.string.zeroTickets), getResources().getString(
					R.string.youHaveNotSelected));
		}
	}

	/**
	 * If a request is still pending when the dialog closes, the content is shown again instead of
	 * the spinner.
	 */
	public void CloseDialog(View v) {
		dismissDialog();

		if (loadingLayout.getVisibility() == View.VISIBLE) {
			showContent();
		}
	}

	/**
	 * Closes the terms dialog before any browser page opens.
	 */
	public void GoToTerms(View v) {

		dismissDialog();

		// No page is opened if there is no terms URL or the built URL comes back empty.
		if (!AppData.termsUrl.equals("")) {
			String moreUrl = Utils.buildUrl(AppData.termsUrl, AppData.getSiteWeb(), false);
			if (!moreUrl.equals("")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreUrl)));
			}
		}
	}

	/**
	 * The view's tag holds its Ticket. For a restricted ticket, AddedTicketCount drops only when
	 * the quantity is above 0, so the loyalty allowance is returned only for a ticket that is
	 * actually removed.
	 */
	public void MinusClick(View input) {

		Ticket ticket = ((Ticket) input.getTag());

		if (ticket.getRestrictions().length > 0) {
			if (ticket.getQuantity() > 0) {
				AddedTicketCount--;
			}
		}

		ticket.decrement();
		RefreshTicketSummary();
	}

	/**
	 * Checks run in this order: the overall maximum, then a matching or empty selectedGroup, then
	 * the loyalty rules for restricted tickets. Each success path increments and returns early;
	 * every failure sets a title and message for the single showDialog at the end. Example: with
	 * loyaltyTickets 2 and AddedTicketCount 2, the message names the card and shows #MAX# as 2.
	 */
	public void PlusClick(View input) {

		String title = "";
		String message = "";

		if (AppData.listener.selectedCount < AppData.listener.getMaxTickets()) {

			Ticket ticket = ((Ticket) input.getTag());

			if (ticket.getGroupKey().equals(AppData.listener.selectedGroup) || AppData.listener.selectedGroup.equals("")) {

				if (ticket.getRestrictions().length > 0) {
					if (AddedTicketCount < AppData.loyaltyTickets) {
						if (MatchesLoyalty(ticket.getRestrictions())) {
							AppData.listener.selectedGroup = ticket.getGroupKey();
							ticket.increment();

							AddedTicketCount++;

							RefreshTicketSummary();
							return;
						} else {
							title = getResources().getString(R.string.validationError);
							message = getResources().getString(R.string.youMustHaveAValid);
							message = message.replace("#LOYALTYCARD#", AppData.loyaltyName);
						}
					} else {
						title = AppData.loyaltyName;
						message = getResources().getString(R.string.youCanOnlyAddOne);
						message = message.replace("#LOYALTYCARD#", AppData.loyaltyName);
						message = message.replace("#MAX#", Integer.toString(AppData.loyaltyTickets));
					}

				} else {
					AppData.listener.selectedGroup = ticket.getGroupKey();
					ticket.increment();

					RefreshTicketSummary();
					return;
				}
			} else {
				title = getResources().getString(R.string.mixedSeating);
				message = getResources().getString(R.string.youCannotMixDifferent);
			}
		} else {

			title = getResources().getString(R.string.ticketLimit);

			message = getResources().getString(R.string.youAreOnlyAbleStart) + " "
					+ Integer.toString(AppData.listener.getMaxTickets()) + "  "
					+ getResources().getString(R.string.youAreOnlyAbleEnd);

		}

		showDialog(title, message);
	}

	/**
	 * A non-empty invalid code shows the invalid card error and sends nothing. An empty code
	 * clears the loyalty card, and a valid code is checked with the server. The prompt is
	 * dismissed on every path.
	 */
	public void SaveBarcode(View v) {

		CardNumber = edit.getText().toString().trim();

		if (!CardNumber.equals("")) {
			if (!AppData.isValidLoyaltyCode(CardNumber)) {

				dismissDialog();

				showInvalidCardError();
				return;
			}
		}

		dismissDialog();

		if (CardNumber.equals("")) {
			applyNoLoyaltyCard();
		} else {
			checkLoyaltyCard();
		}

	}

	/**
	 * An index above -1 selects an entry of standardPerformances; otherwise no dialog is shown.
	 */
	public void SpecialInfo(View v) {

		HomeLink fullDetails = null;

		if (AppData.listener.getPerformanceIndex() > -1) {
			fullDetails = AppData.standardPerformances.get(AppData.listener.getPerformanceIndex());
		}

		if (fullDetails != null) {
			showDialog(fullDetails.getName(), fullDetails.getMessage());
		}
	}

	/**
	 * The message comes from the listener's getTermsText.
	 */
	public void TermsClick(View v) {

		String message = AppData.listener.getTermsText(AppData, this);

		String title = getResources().getString(R.string.ticketInfo);

		int layout_id = R.layout.dialog_close;

		// The extra button is only offered when there is a terms URL, because GoToTerms needs it
		// to build the web link.
		if (!AppData.termsUrl.equals("")) {
			// add a more button to the user
			layout_id = R.layout.dialog_moreterms;
		}

		dialog = Utils.createDialog(title, message, layout_id, this);
		dialog.show();
	}

	public void ThreeDeeClick(View v) {

		showDialog(getResources().getString(R.string.threeDeeFeature), AppData.threeDeeText);
	}

	public void clickBack(View v) {
		onBackPressed();
	}

	/**
	 * Does anything only when no loyalty check has succeeded. The title and glyph depend on
	 * whether a card is already stored, and the field is prefilled with it. The dialog is kept in
	 * the dialog field so that dismissDialog in SaveBarcode can close it.
	 */
	public void clickMemberButton(View v) {
		if (!AppData.loyaltyResultOk) {

			String label1 = null;
			int image = 0;

			if (AppData.loyaltySetting.equals("")) {
				label1 = getResources().getString(R.string.addYour) + " " + AppData.loyaltyName;
				image = R.drawable.cardadd_pri;
			} else {
				label1 = getResources().getString(R.string.editYour) + " " + AppData.loyaltyName;
				image = R.drawable.editcard_pri;
			}

			// inflate the loyalty card prompt
			LayoutInflater li = LayoutInflater.from(this);
			View promptsView = li.inflate(R.layout.dialog_loyalty, null);

			ImageView buttonImage = (ImageView) promptsView.findViewById(R.id.cardButtonGlyph);
			buttonImage.setImageResource(image);

			edit = (EditText) promptsView.findViewById(R.id.cardLoyaltyEdit);
			edit.setText(AppData.loyaltySetting);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(label1);

			alertDialogBuilder.setView(promptsView);

			dialog = alertDialogBuilder.create();
			dialog.show();
		}
	}

	public void clickRefresh(View v) {
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		return;
	}

	/**
	 * Only the layout and nav bar are set here; the views the other methods use are bound in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_performancedetails);

		AppData = AppSettings.getInstance(this);
		SetupNavBar();

	}

	/**
	 * Runs each time the screen comes to the front, for example on return from SeatPlan, so the
	 * views are bound again and LoadScreen decides again whether to fetch.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AppData = AppSettings.getInstance(this);

		loadingLayout = (LinearLayout) findViewById(R.id.performanceLoadingLayout);
		loadingImage = (ImageView) findViewById(R.id.performanceLoadingImage);
		loadingTitle = (TextView) findViewById(R.id.performanceLoadingTitle);

		loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rotate);

		ticketList = (ExpandableListView) findViewById(R.id.performanceTicketList);
		unavailableBlock = (LinearLayout) findViewById(R.id.performanceUnavailableBlock);
		ticketMessage = (TextView) findViewById(R.id.performanceTicketMessage);

		pricingBox = (RelativeLayout) findViewById(R.id.performancePricingBox);

		summaryButton = (TextView) findViewById(R.id.performanceSummeryButton);
		summaryPrice = (TextView) findViewById(R.id.performanceSummeryPrice);
		summaryBookingFee = (TextView) findViewById(R.id.performanceSummeryBookingFee);
		summaryTicketCount = (TextView) findViewById(R.id.performanceSummeryTicketCount);

		LoadScreen();
	}
}
