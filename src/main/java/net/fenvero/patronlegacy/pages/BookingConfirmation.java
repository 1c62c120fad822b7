package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.FieldType;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.BookingField;
import net.fenvero.patronlegacy.booking.Charge;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.HomeLink;
import net.fenvero.patronlegacy.booking.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingConfirmation extends Activity {
	LinearLayout loadingLayout;
	LinearLayout buttonsBox;
	LinearLayout ticketList;
	ScrollView mainContent;
	ImageView loadingImage;
	TextView loadingTitle;
	Animation spinAnimation;
	AlertDialog dialog = null;
	private AppSettings session;
	private Boolean navigating = false;
	
	/* CALLBACKS */
	
	// Callback for errors hitting the integration API.
	private ApiRequest.ErrorCallback errorCallback = new ApiRequest.ErrorCallback() {
		@Override
		public void onError(String message, Boolean updateRequired) {
			System.out.print(message);
			showProcessingFailed();
		}
	};
	
	// Callback for processing successful response from API.
	private ApiRequest.SuccessCallback jsonCallback = new ApiRequest.SuccessCallback() {
		@Override
		public void onSuccess(JSONObject result) {
			if (result != null) handleBookingResponse(result.toString());
			else showProcessingFailed();
		}
	};
	
	/* SCREEN CODE */
	
	// Build a view for an individual ticket.
	private View createTicketView (Ticket ticket) {
		View newview = View.inflate(this, R.layout.cell_confirmationticket, null);
		
		((TextView) newview.findViewById(R.id.confirmationTicketName)).setText(ticket.getName());
		((TextView) newview.findViewById(R.id.confirmationTicketQty)).setText("x "+Integer.toString(ticket.getQuantity()));
		((TextView) newview.findViewById(R.id.confirmationTicketPrice)).setText(Utils.formatPrice(ticket.getQuantity() * ticket.getPrice(), session));
		
		String tText;
		if (ticket.getSeatsPerTicket() > 1) tText = this.getResources().getString(R.string.seats);
		else tText = this.getResources().getString(R.string.seat);
		((TextView) newview.findViewById(R.id.confirmationTicketNotes)).setText(Integer.toString(ticket.getSeatsPerTicket())+" "+tText+" @ "+Utils.formatPrice(ticket.getPrice(), session));
		
		String ttText;
		// Seat total is quantity times seats per ticket, for example 3 tickets of 2 seats show "6
		// seats".
		if ((ticket.getQuantity() * ticket.getSeatsPerTicket()) > 1) ttText = this.getResources().getString(R.string.seats);
		else ttText = this.getResources().getString(R.string.seat);
		((TextView) newview.findViewById(R.id.confirmationTicketSeats)).setText(Integer.toString(ticket.getQuantity() * ticket.getSeatsPerTicket())+" "+ttText);
		
		return newview;
	}

    // Apply navigation bar styling to the top of the screen.
    private void setupNavBar() {
        TextView titleText = (TextView) findViewById(R.id.confirmationNavBarText);
        ImageView navImage = (ImageView) findViewById(R.id.confirmationNavBarImage);
        Utils.setupNavBar(navImage, titleText, session, this);
    }
	
	// Handle the JSON response from the booking.
	private void handleBookingResponse (String result) {
		// An empty response is treated as a failure before any JSON parsing is attempted.
		if (!result.equals("")) {
			try {
				JSONObject jObj = new JSONObject(result);
				// getJSONObject throws a JSONException when the key is absent, so a missing
				// "admitOne" object reaches the catch block and shows the failure dialog.
				JSONObject loyalObject = jObj.getJSONObject("admitOne");
				if (loyalObject != null) {
					// Audit
					String audit = EventJsonParser.getString(loyalObject, "audit", "");
					
					// If the audit is valid.
					if (!audit.equals("")) {
						String altRef = EventJsonParser.getString(loyalObject, "altRef", "");
						// A pointsEarned of -1 means the response carried no points value.
						int earned = EventJsonParser.getInt(loyalObject, "pointsEarned", -1);
						
						// Save the booking with its audit reference.
						Utils.trackBooking("", session.listener, session);
						session.addBooking(audit, altRef, earned, this);
						
						hideLoading();
						
						Utils.trackEvent("booking_complete", audit, session);
						
						// Navigate to the booking list screen.
						navigating = true;
						Intent myIntent = new Intent(BookingConfirmation.this, BookingList.class);
	    				BookingConfirmation.this.startActivity(myIntent);
	    				
	    				// Return early so the failure dialog below is not shown after a successful
	    				// booking.
	    				return;
					}
				}
				
				// Error in processing
				showProcessingFailed();
			}
			catch (JSONException ex) {
				ex.printStackTrace();
				// Error in processing.
				showProcessingFailed();
			}
		}
		else {
			// API returned invalid result.
			showProcessingFailed();
		}
	}
	
	// Display an info dialog to the user.
	private void showDialog (String title, String message) {
		dialog = Utils.createDialog(title, message, R.layout.dialog_close, this);
		dialog.show();
	}
	
	// Fill the row for booing fields that have a value.
	private void fillDetailRow (BookingField field, int holderID, int headID, int valueID) {
		findViewById(holderID).setVisibility(View.VISIBLE);
		((TextView) findViewById(headID)).setText(field.getLabel());
		
		// Work out what the value of the booking field is.
		String tValue = "";
		// An expiry or start date is shown as "value/auxValue" only when both parts are present;
		// if either part is empty the row shows the not-applicable text.
		if (field.getType() == FieldType.ExpDate || field.getType() == FieldType.StartDate) {
			if (!field.getValue().equals("") && !field.getAuxValue().equals("")) tValue = field.getValue()+"/"+field.getAuxValue();
		}
		else tValue = field.getValue();
		
		// If this is a card field mask the value.
		if (field.getType() == FieldType.CardNumber) tValue = Utils.maskCardNumber(field.getValue());
		if (tValue.equals("")) tValue = getResources().getString(R.string.notApplicible);
		
		((TextView) findViewById(valueID)).setText(tValue);
	}
	
	// Populate the booking option fields to the screen for the logged in customer.
	private void populateScreen() {
		// A zero cache date, a missing listener or an empty listener reference each mean there is
		// no order to confirm, so the screen backs out instead of binding; the later binds assume
		// all three checks passed.
		if (session.getCacheDate().getTime() == 0) {
			clickBack(null);
			return;
		}
		if (session.listener == null) {
			clickBack(null);
			return;
		}
		if (session.listener.getHandle().equals("")) {
			clickBack(null);
			return;
		}
		
		Utils.setupTitleBar(R.id.confirmationTitleBarType, R.id.confirmationTitleBarGlyph, session.activeMovie.getType(), this);
		bindHeader();
		bindSummary();
	}
	
	// Show the loading screen with specific text.
	private void showLoading (String title) {
		// Only acts while the loader is hidden, so a second call cannot restart the animation or
		// replace the title of a load already in progress.
		if (loadingLayout.getVisibility() == View.GONE) {
			buttonsBox.setVisibility(View.GONE);
			mainContent.setVisibility(View.GONE);
			loadingTitle.setText(title);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(spinAnimation);
		}
	}
	
	// Apply the film details to the screen.
	private void bindHeader () {
		// Set the movie poster image.
		ImageView iv = (ImageView) findViewById(R.id.confirmationPosterImage);
		if (session.activeMovie.hasPoster()) {
			// The poster URL is the event image base URL followed by the poster id and ".jpg".
			String imgURL = session.getEventImageUrl()+session.activeMovie.getEventId()+".jpg";
			ImageLoader.getInstance().displayImage(imgURL, iv);
		}
		else iv.setImageResource(R.drawable.downloadholder);
		
		// Apply the film rating stamp.
		String stampDefinition = "cert_"+session.countryCode+"_"+session.activeMovie.getRatingCode().toLowerCase(Locale.getDefault());
		int drawableID = getResources().getIdentifier(stampDefinition, "drawable", getPackageName());
		ImageView iv2 = (ImageView) findViewById(R.id.confirmationRating);
		iv2.setImageResource(drawableID);
		
		// Apply remaining header fields.
		((TextView) findViewById(R.id.confirmationTitle)).setText(session.activeMovie.getTitle());
		((TextView) findViewById(R.id.confirmationHall)).setText(session.listener.getHall());
		((TextView) findViewById(R.id.confirmationTime)).setText(Utils.formatTime(Utils.parseDate(session.listener.getTime())));
		((TextView) findViewById(R.id.confirmationDate)).setText(Utils.formatDate(Utils.parseDate(session.listener.getTime()), false, session));
	
		View accView = findViewById(R.id.confirmationAcc);
		Utils.setVisible(accView, session.listener.isAccessible());
		
		TextView nBtn = (TextView) findViewById(R.id.confirmationNextButton);
		if (session.useRedirect) nBtn.setText(getResources().getString(R.string.securePayment));
		else nBtn.setText(getResources().getString(R.string.placeOrder));
		
		// Bind the special text bar at the top of the screen.
		bindSpecialBar();
	}
	
	// Apply the special text bar to the top of the screen if required.
	private void bindSpecialBar () {
		// The special bar is shown only when there is special text, and the text view is set only
		// in that case.
		Utils.setVisible(findViewById(R.id.confirmationSpecialBar), !session.listener.getSpecialText().equals(""));
		if (!session.listener.getSpecialText().equals("")) {
			((TextView) findViewById(R.id.confirmationSpecialText)).setText(session.listener.getSpecialText());
		}
		Utils.setVisible(findViewById(R.id.confirmationThreeDeeBar), session.listener.isThreeDee());
	}
	
	// Apply booking flow and payment details to the screen.
	private void bindSummary () {
		// The loyalty result is copied into the listener before the summary is bound.
		session.listener.recalculateFees(session.loyaltyResultOk);
		
		// Add each ticket to the screen - where multiple types are selected.
		ticketList.removeAllViews();
		for (Ticket ticket : session.listener.getSelectedTickets()) {
			ticketList.addView(createTicketView(ticket));
		}
		
		// Set the ticket summary line.
		String summaryLine = Integer.toString(session.listener.selectedCount)+" ";
		String tText;
		// The plural word is chosen only for counts above one, so a count of zero uses the
		// singular word.
		if (session.listener.selectedCount > 1) tText = this.getResources().getString(R.string.tickets);
		else tText = this.getResources().getString(R.string.ticket);
		summaryLine += tText+" (";
		
		summaryLine += Integer.toString(session.listener.seatCount)+" ";
		String ttText;
		if (session.listener.seatCount > 1) ttText = this.getResources().getString(R.string.seats);
		else ttText = this.getResources().getString(R.string.seat);
		summaryLine += ttText+")";
		
		((TextView) findViewById(R.id.confirmationSummeryTickets)).setText(summaryLine);
		((TextView) findViewById(R.id.confirmationSummerySeats)).setText(getResources().getString(R.string.yourSeats)+": "+session.listener.seatSummary);
		
		((TextView) findViewById(R.id.confirmationSummeryCost)).setText(getResources().getString(R.string.ticketCost)+" "+Utils.formatPrice(session.listener.baseTotal, session));
		((TextView) findViewById(R.id.confirmationSummeryBookingFee)).setText(getResources().getString(R.string.bookingFee)+" "+Utils.formatPrice(session.listener.bookingFeeTotal, session));
		Charge fee = session.listener.getFirstCharge();
		// The extra charge row is shown only for an active charge and is hidden otherwise. It is
		// formatted from the ticket count, so the fee depends on how many tickets there are.
		if (fee != null && fee.isActive()) ((TextView) findViewById(R.id.confirmationSummeryChargeFee)).setText(fee.describe(session, session.listener.selectedCount));
		else findViewById(R.id.confirmationSummeryChargeFee).setVisibility(View.GONE);
		((TextView) findViewById(R.id.confirmationSummeryTotal)).setText(getResources().getString(R.string.totalCost)+" "+Utils.formatPrice(session.listener.total, session));
		
		// Apply booking option details to the corresponding view if set.
		for (BookingField field : session.listener.fields) {
			int holderID;
			int headID;
			int valueID;
			
			switch (field.getType()) {
				case Name:
					holderID = R.id.confirmationNameHolder;
					headID = R.id.confirmationNameHead;
					valueID = R.id.confirmationNameValue;
					break;
				case Telephone:
					holderID = R.id.confirmationPhoneHolder;
					headID = R.id.confirmationPhoneHead;
					valueID = R.id.confirmationPhoneValue;
					break;
				case Email:
					holderID = R.id.confirmationEmailHolder;
					headID = R.id.confirmationEmailHead;
					valueID = R.id.confirmationEmailValue;
					break;
				case Loyalty:
					holderID = R.id.confirmationLoyaltyHolder;
					headID = R.id.confirmationLoyaltyHead;
					valueID = R.id.confirmationLoyaltyValue;
					break;
				case CardNumber:
					holderID = R.id.confirmationCardHolder;
					headID = R.id.confirmationCardHead;
					valueID = R.id.confirmationCardValue;
					break;
				case ExpDate:
					holderID = R.id.confirmationExpiryHolder;
					headID = R.id.confirmationExpiryHead;
					valueID = R.id.confirmationExpiryValue;
					break;
				case CVV:
					holderID = R.id.confirmationCVVHolder;
					headID = R.id.confirmationCVVHead;
					valueID = R.id.confirmationCVVValue;
					break;
				case IssueNo:
					holderID = R.id.confirmationIssueHolder;
					headID = R.id.confirmationIssueHead;
					valueID = R.id.confirmationIssueValue;
					break;
				case StartDate:
					holderID = R.id.confirmationStartHolder;
					headID = R.id.confirmationStartHead;
					valueID = R.id.confirmationStartValue;
					break;
					
				// Skip any other field types.
				default: continue;
			}
			fillDetailRow(field, holderID, headID, valueID);
		}
	}
	
	// Submit the booking order for the processing by the ticketing backend.
	private void submitOrder () {
		showLoading(getResources().getString(R.string.processingOrder));
		
		// The network check result in session.networkAvailable is the gate for
		// sending the request.
		session.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());

		// Ensure the device is on a network.
		if (session.networkAvailable) {
			// The request uses a 10000 timeout; a timeout or other failure arrives through
			// errorCallback and shows the processing-failed dialog.
			ApiRequest req = new ApiRequest(session.getFiremonkeyUrl(), 10000, session);
			req.addParam("f", "postOrder");
			req.addParam("nocache", Utils.getNoCacheValue());
			// The listener adds the order details between the function name and the return type
			// parameters.
			session.listener.populateRequest(req, session);
			req.addParam("returnType", "json");
			req.setErrorCallback(errorCallback);
			req.setSuccessCallback(jsonCallback);
			req.execute();
			
			return;
		}
		
		// No network connection available.
		showConnectionError();
	}
	
	// Display generic processing failed message to the user.
	private void showProcessingFailed () {
		hideLoading();
		String title = getResources().getString(R.string.processingFailed);
		String message = getResources().getString(R.string.weWereUnableToProcess);
		showDialog(title, message);
	}
	
	// Close any open error dialog.
	private void dismissDialog () {
		// Only the most recently created dialog is tracked, because each show replaces the dialog
		// field.
		if (dialog != null) dialog.dismiss();
	}
	
	// Display connection error message to the user.
	private void showConnectionError () {
		hideLoading();
		String tTitle = getResources().getString(R.string.errorGettingData);
		String tText = getResources().getString(R.string.youRequireInternetEvent);
		dialog = Utils.createDialog(tTitle, tText, R.layout.dialog_back, this);
		dialog.show();
	}
	
	// Hide the loading screen showing the ticket confirmation information again.
	private void hideLoading () {
		loadingImage.clearAnimation();
		loadingLayout.setVisibility(View.GONE);
		buttonsBox.setVisibility(View.VISIBLE);
		mainContent.setVisibility(View.VISIBLE);
	}
	
	/* EVENT HANDLERS */
	
	// Display an alert dialog asking the user if they would like to cancel the pending order.
	public void CancelClick (View button) {
		String tTitle = getResources().getString(R.string.cancelTickets);
		String tText = getResources().getString(R.string.wouldYouLikeToCancel);
		dialog = Utils.createDialog(tTitle, tText, R.layout.dialog_canceltickets, this);
		dialog.show();
	}
	
	// Cancel the currently pending order.
	public void CancelTickets (View button) {
		// Clears the pending order straight away, then goes back through onBackPressed.
		session.refresh();
		clickBack(button);
	}
	
	// Close any open dialog.
	public void CloseDialog (View button) {
		dismissDialog();
	}
	
	// Action the next button and either navigate to the redirect payment screen,
	// or submit the current order.
	public void NextClick (View button) {
		// In redirect mode no order is posted from this screen; payment continues on the redirect
		// screen, and navigating is set so the order survives this pause.
		if (session.useRedirect) {
	    	navigating = true;
			Intent myIntent = new Intent(BookingConfirmation.this, RedirectPayment.class);
			startActivity(myIntent);
		}
		else submitOrder();
	}
	
	// Show any special text notice for the currently selected performance.
	public void SpecialInfo (View button) {
		// An index of -1 or lower means the performance has no special notice, so nothing is
		// shown.
		if (session.listener.getPerformanceIndex() > -1) {
			HomeLink link = session.standardPerformances.get(session.listener.getPerformanceIndex());
			if (link != null) showDialog(link.getName(), link.getMessage());
		}
	}
	
	// Show the 3D special notice if 3D is available.
	public void ThreeDeeClick (View button) {
		String tTitle = getResources().getString(R.string.threeDeeFeature);
		String tText = session.threeDeeText;
		showDialog(tTitle, tText);
	}

	// Handle back navigation.
	public void clickBack (View button) {
		onBackPressed();
	}
	
	// Handle the user prompting a refresh of the screen.
	public void clickRefresh (View button) {
		// Intentionally blank.
	}
	
	// Handle the who back button on the devioce.
	@Override
	public void onBackPressed() {
		// Set before calling super so the onPause that follows sees the flag and keeps the pending
		// order.
		navigating = true;
		super.onBackPressed();
	}
	
	/* ACTIVITY FLOW */
	
	// Create us.
	@Override
	protected void onCreate (Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bookingconfirmation);
		session = AppSettings.getInstance(this);
        setupNavBar();
	}
	
	// Clear the pending order unless navigating within the booking flow.
	@Override
	public void onPause () {
		// Leaving the screen for anything but an in-app navigation clears the pending order, so
		// every path that opens another screen or goes back must set navigating to true first, or
		// the booking is wiped.
		if (!navigating) session.refresh();
		super.onPause();
	}
	
	// Load the activity.
	@Override
	public void onResume () {
		super.onResume();
		// The session and all view references are fetched again on every resume rather than once
		// in onCreate, so populateScreen always works against the current settings instance.
		session = AppSettings.getInstance(this);
		// Reset here so that returning to this screen re-arms the clear-on-pause behaviour.
		navigating = false;
		
		loadingLayout = (LinearLayout) findViewById(R.id.confirmationLoadingLayout);
		loadingImage = (ImageView) findViewById(R.id.confirmationLoadingImage);
		loadingTitle = (TextView) findViewById(R.id.confirmationLoadingTitle);
		spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		buttonsBox = (LinearLayout) findViewById(R.id.confirmationButtonsBox);
		ticketList = (LinearLayout) findViewById(R.id.confirmationTicketList);
		mainContent = (ScrollView) findViewById(R.id.confirmationMainContent);
		
		populateScreen();
	}
}
