/*
 * Lets the user edit a name, e-mail address and telephone number stored in the "Prefs" shared
 * preferences, and shows the loyalty card state, the current site, an analytics opt-in toggle and
 * the app version. onCreate sets the layout and nav bar, and onResume then looks up the views and
 * calls refreshScreen to fill them and attach focus listeners that save each field on blur. Each
 * clear button records a ClearTarget and shows a confirm dialog, and the dialog's confirm handler,
 * ConfirmDelete, dispatches on that target. Confirm and error dialogs share one field, so only the
 * most recent dialog can be dismissed.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

public class Settings extends Activity {

	/**
	 * The three things the confirm dialog can clear; pendingClear records which one the next
	 * ConfirmDelete acts on.
	 */
	private enum ClearTarget {
		UserDetails, CinemaData, Bookings
	}

	private AppSettings appState;
	/**
	 * Holds whichever dialog was shown last, confirm or error, so dismissDialog and onDestroy can
	 * close it; each new dialog replaces the reference.
	 */
	private AlertDialog confirmDialog = null;
	private SharedPreferences prefs = null;
	private EditText nameEdit;
	private EditText emailEdit;
	private EditText telephoneEdit;
	private TextView loyaltyNumberText;
	private RelativeLayout loyaltyHolder;
	private ImageView emailGlyph;
	private ImageView telephoneGlyph;
	private ImageView loyaltyGlyph;
	private TextView loyaltyLabel;
	private LinearLayout siteInfoBox;
	private TextView cinemaNameText;
	private TextView optOutButton;
	private TextView versionText;
	/**
	 * Null until a clear button is first tapped; showConfirm sets it before the dialog appears.
	 */
	private ClearTarget pendingClear = null;

	private void showConfirm(ClearTarget target, String confirmation) {

		// Set before the dialog is shown so that ConfirmDelete, reached from the dialog's button,
		// knows what to clear.
		pendingClear = target;
		confirmDialog = Utils.createDialog(confirmation,
				getResources().getString(R.string.clickBelowToClear), R.layout.dialog_confirmdelete, this);
		confirmDialog.show();
	}

	/**
	 * Setup generic elements, navbar & titles etc
	 */
	private void setupNavBar() {

		final TextView navBarText = (TextView) findViewById(R.id.settingsListNavBarText);
		final ImageView navBarImage = (ImageView) findViewById(R.id.settingsListNavBarImage);
		Utils.setupNavBar(navBarImage, navBarText, appState, this);
	}

	/**
	 * Update items on screen to reflect current state
	 */
	private void refreshScreen() {

		// Each field is reloaded from the stored value, so an edit that was never saved (for
		// example an invalid e-mail) is replaced by the last saved text on every resume.
		nameEdit.setText(prefs.getString("settingName", ""));
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					saveName();
				}
			}
		});
		emailEdit.setText(prefs.getString("settingEmail", ""));
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					saveEmail();
				}
			}
		});
		// Runs after setText so the glyph matches the loaded value; an empty stored value shows
		// the tick.
		validateEmail();
		telephoneEdit.setText(prefs.getString("settingTelephone", ""));
		telephoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					saveTelephone();
				}
			}
		});
		validateTelephone();

		if (appState.loyalty) {
			loyaltyHolder.setVisibility(View.VISIBLE);
			loyaltyLabel.setText(appState.loyaltyName);
			String loyaltyText = "";
			// Three cases: no card stored shows "add your" plus the scheme name, a stored card
			// whose check passed shows the number itself, and a stored card whose check failed
			// shows "edit your" plus the name.
			if (appState.loyaltySetting.equals("")) {
				loyaltyText = getResources().getString(R.string.addYour) + " " + appState.loyaltyName;
			} else {
				if (appState.loyaltyResultOk) {
					loyaltyText = appState.loyaltySetting;
				} else {
					loyaltyText = getResources().getString(R.string.editYour) + " " + appState.loyaltyName;
				}
			}
			loyaltyNumberText.setText(loyaltyText);
			updateLoyaltyGlyph();
		} else {
			loyaltyHolder.setVisibility(View.GONE);
		}

		// The site box and cinema name are shown only when the app covers more than one site.
		Utils.setVisible(siteInfoBox, appState.isSingleSite() == false);
		if (!appState.isSingleSite()) {
			cinemaNameText.setText(appState.getSiteName());
		}
		updateOptOutButton();
		versionText.setText(getResources().getString(R.string.appVersion) + " " + Utils.getAppVersion(this));
	}

	/**
	 * Hide the keyboard
	 */
	private void hideKeyboard() {

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses nameEdit's window token; views in the same window share it, so the keyboard hides
		// whichever of the fields had focus.
		imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
	}

	/**
	 * Mark the e-mail field as valid or not; an empty field counts as valid
	 */
	private Boolean validateEmail() {

		// True for an empty field as well as an address Utils.isValidEmail accepts, so clearing
		// the field is allowed and is saved as an empty string. While invalid the glyph becomes a
		// clickable warning; while valid it is a tick that ignores taps.
		final Boolean isValid = Utils.isValidEmail(emailEdit.getText().toString())
				|| emailEdit.getText().toString().equals("");
		if (isValid) {
			emailGlyph.setImageResource(R.drawable.tick_pri);
			emailGlyph.setClickable(false);
			emailGlyph.setBackgroundColor(ContextCompat.getColor(this, net.fenvero.patronlegacy.R.color.seccolor));
		} else {
			emailGlyph.setImageResource(R.drawable.info_sold);
			emailGlyph.setClickable(true);
			emailGlyph.setBackgroundResource(R.drawable.buttonback_onsec);

		}
		return isValid;
	}

	/**
	 * Mark the telephone field as valid or not; an empty field counts as valid
	 */
	private Boolean validateTelephone() {

		// Same rule as validateEmail, using Utils.isValidCode on the number; an empty field counts
		// as valid.
		final Boolean isValid = Utils.isValidCode(telephoneEdit.getText().toString())
				|| telephoneEdit.getText().toString().equals("");
		if (isValid) {
			telephoneGlyph.setImageResource(R.drawable.tick_pri);
			telephoneGlyph.setClickable(false);
			telephoneGlyph.setBackgroundColor(ContextCompat.getColor(this, net.fenvero.patronlegacy.R.color.seccolor));
		} else {
			telephoneGlyph.setImageResource(R.drawable.info_sold);
			telephoneGlyph.setClickable(true);
			telephoneGlyph.setBackgroundResource(R.drawable.buttonback_onsec);
		}
		return isValid;
	}

	private void updateLoyaltyGlyph() {
		// The warning appears only when a card is stored and its last check failed; with no card
		// stored the tick shows even if loyaltyResultOk is false.
		if (!appState.loyaltyResultOk && !appState.loyaltySetting.equals("")) {
			loyaltyGlyph.setImageResource(R.drawable.info_sold);

			loyaltyGlyph.setClickable(true);
			loyaltyGlyph.setBackgroundResource(R.drawable.buttonback_onsec);
		} else {
			loyaltyGlyph.setImageResource(R.drawable.tick_pri);
			loyaltyGlyph.setClickable(false);
			loyaltyGlyph.setBackgroundColor(ContextCompat.getColor(this, net.fenvero.patronlegacy.R.color.seccolor));
		}
	}

	private void updateOptOutButton() {

		// The button names the action a tap will take: opt in while analytics is off, opt out
		// while it is on; optOutClick flips the setting and calls this again.
		if (!appState.isAnalyticsEnabled()) {
			optOutButton.setText(getResources().getString(R.string.optIn));
			optOutButton.setTextColor(ContextCompat.getColor(Settings.this, R.color.seccolor));
			optOutButton.setBackgroundResource(R.drawable.buttonback_prifill);
		} else {
			optOutButton.setText(getResources().getString(R.string.optOut));
			optOutButton.setTextColor(ContextCompat.getColor(this, R.color.textonsold));
			optOutButton.setBackgroundResource(R.drawable.buttonback_soldfill);
		}
	}

	private void clearUserDetails() {
		// commit writes synchronously, so refreshScreen below reads the emptied values. Besides
		// the three contact fields this also empties the stored loyalty string and turns marketing
		// off.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("settingName", "");
		editor.putString("settingEmail", "");
		editor.putString("settingTelephone", "");
		editor.putString("settingLoyalty", "");
		editor.putBoolean("marketing", false);
		editor.commit();
		// The loyalty row reads the card from appState, so it is cleared there too.
		appState.resetLoyalty(this);
		// Rereads prefs and appState so the fields and loyalty row show the cleared state before
		// the dialog closes.
		refreshScreen();
		dismissDialog();
	}

	private void clearCinemaData() {
		// The screen is refreshed afterwards because the site name and loyalty row are read from
		// appState.
		appState.clearCache(this);
		refreshScreen();
		dismissDialog();
	}

	private void clearBookings() {
		appState.clearBookings(this);
		refreshScreen();
		dismissDialog();
	}

	private void dismissDialog() {
		// Null only before any dialog has been shown in this activity.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
	}

	/*
	 * Begin click handlers
	 */

	public void CloseDialog(View v) {
		dismissDialog();
	}

	public void ConfirmDelete(View v) {
		// Relies on showConfirm having set pendingClear before the dialog was shown.
		switch (pendingClear) {
			case Bookings: {
				clearBookings();
				break;
			}
			case CinemaData: {
				clearCinemaData();
				break;
			}
			case UserDetails: {
				clearUserDetails();
				break;
			}
		}
	}

	public void LoyaltyAddClick(View v) {
		startActivity(new Intent(this, LoyaltyCard.class));
	}

	public void saveName() {

		SharedPreferences.Editor editor = prefs.edit();
		// The name has no validation, so whatever the field holds is stored, including an empty
		// string.
		editor.putString("settingName", nameEdit.getText().toString());
		editor.commit();
		hideKeyboard();
	}

	public void admitOneClick(View v) {

		Utils.trackEvent("open_web", "to_admitone", appState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example")));
	}

	public void saveEmail() {

		// An invalid address is not stored, so the previously saved value stays in prefs; the
		// keyboard is hidden either way.
		if (validateEmail()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("settingEmail", emailEdit.getText().toString());
			editor.commit();
		}
		hideKeyboard();
	}

	public void saveTelephone() {

		if (validateTelephone()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("settingTelephone", telephoneEdit.getText().toString());
			editor.commit();
		}
		hideKeyboard();
	}

	public void changeCinema(View v) {
		startActivity(new Intent(this, CinemasList.class));
	}

	public void clickBack(View v) {
		onBackPressed();
	}

	public void clickClearBookings(View v) {
		showConfirm(ClearTarget.Bookings,
				getResources().getString(net.fenvero.patronlegacy.R.string.clearUserBooking));

	}

	public void clickClearCinema(View v) {

		showConfirm(ClearTarget.CinemaData,
				getResources().getString(net.fenvero.patronlegacy.R.string.clearCinemaCache));

	}

	public void clickClearUser(View v) {

		showConfirm(ClearTarget.UserDetails,
				getResources().getString(net.fenvero.patronlegacy.R.string.clearUserContact));

	}

	public void clickRefresh(View v) {
	}

	public void emailError(View v) {
		hideKeyboard();
		// Replaces confirmDialog with a close-only dialog so that dismissDialog also closes this
		// one.
		confirmDialog = Utils.createDialog(getResources().getString(R.string.emailAddress), getResources()
				.getString(R.string.emailAddressIncorrect), R.layout.dialog_close, this);
		confirmDialog.show();
	}

	public void loyaltyError(View v) {
		hideKeyboard();
		// Shows the loyalty scheme name with the message from the last card check.
		confirmDialog = Utils.createDialog(appState.loyaltyName, appState.loyaltyResultText,
				net.fenvero.patronlegacy.R.layout.dialog_close, this);
		confirmDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Edits are otherwise saved only when a field loses focus, and onResume reloads the fields.
		saveName();
		saveEmail();
		saveTelephone();
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as Android rejects window feature requests once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		appState = AppSettings.getInstance(this);
		setupNavBar();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views and prefs are looked up on every resume rather than in onCreate; until the first
		// onResume these fields are null.
		appState = AppSettings.getInstance(this);
		prefs = this.getSharedPreferences("Prefs", MODE_PRIVATE);

		nameEdit = ((EditText) findViewById(R.id.settingsNameEdit));
		emailEdit = ((EditText) findViewById(R.id.settingsEmailEdit));
		telephoneEdit = ((EditText) findViewById(R.id.settingsPhoneEdit));
		loyaltyNumberText = ((TextView) findViewById(R.id.settingsLoyaltyNumber));
		loyaltyHolder = (RelativeLayout) findViewById(R.id.settingsLoyaltyHolder);
		loyaltyLabel = (TextView) findViewById(R.id.settingsLoyaltyLabel);
		emailGlyph = (ImageView) findViewById(R.id.settingsEmailGlyph);
		telephoneGlyph = (ImageView) findViewById(R.id.settingsPhoneGlyph);
		loyaltyGlyph = (ImageView) findViewById(R.id.settingsLoyaltyGlyph);
		siteInfoBox = (LinearLayout) findViewById(R.id.settingsSiteInfoBox);
		cinemaNameText = (TextView) findViewById(R.id.settingCinemaName);
		optOutButton = (TextView) findViewById(R.id.settingOptOutButton);
		versionText = (TextView) findViewById(R.id.versionNumber);
		refreshScreen();
	}

	public void optOutClick(View v) {
		// Toggles analytics in AppSettings, then repaints only the button.
		appState.setAnalyticsEnabled(!appState.isAnalyticsEnabled(), this);
		updateOptOutButton();
	}

	public void privacyClick(View v) {

		// Nothing opens when no policy URL is configured or when Utils.buildUrl returns an empty
		// string.
		if (!appState.privacyPolicyUrl.equals("")) {
			final String url = Utils.buildUrl(appState.privacyPolicyUrl, appState.getSiteWeb(), true);
			if (!url.equals("")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	}

	public void telephoneError(View v) {
		hideKeyboard();
		confirmDialog = Utils.createDialog(getResources().getString(R.string.telephone), getResources()
				.getString(R.string.telephoneNumberMust), R.layout.dialog_close, this);
		confirmDialog.show();
	}
}
