/*
 * Shows the special performances held in the shared AppSettings as an expandable list with a fixed
 * header, rebuilt on every resume. When no cinema data has been cached the screen closes itself
 * instead. Tapping an entry tagged with an EventTag stores its movie and session on AppSettings
 * and opens EventDetails; a more-info tap builds a web address from its string tag and opens it.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.SpecialsAdapter;
import net.fenvero.patronlegacy.booking.EventTag;

public class SpecialsList extends Activity {

	private AppSettings appState;
	private ExpandableListView specialsList;

	private void setupNavBar() {
		final TextView navBarText = (TextView) findViewById(R.id.specialsListNavBarText);
		final ImageView navBarImage = (ImageView) findViewById(R.id.specialsListNavBarImage);
		Utils.setupNavBar(navBarImage, navBarText, appState, this);
	}

	/**
	 * Load all the specials
	 */
	private void loadSpecials() {

		// A cache date of zero means no cinema data has been loaded, so the screen backs out
		// rather than showing an empty list.
		if (appState.getCacheDate().getTime() == 0) {
			clickBack(null);
		} else {

			specialsList = (ExpandableListView) findViewById(R.id.specialsList);

			bindAdapter();
		}
	}

	private void bindAdapter() {
		// Rebinding happens on every resume; the count check stops the header being added again
		// each time. It is added as not selectable.
		if (specialsList.getHeaderViewsCount() < 1) {
			final View request_header = View.inflate(this, R.layout.header_specials, null);

			specialsList.addHeaderView(request_header, null, false);
		}
		// A new adapter is built on each bind so the list reflects the current
		// standardPerformances on the shared AppSettings.
		final SpecialsAdapter adapter = new SpecialsAdapter(this, appState.standardPerformances, appState);
		specialsList.setAdapter(adapter);
	}

	/*
	 * Begin Click Method
	 */
	public void chooseShowing(View v) {

		// Views without an EventTag are ignored; otherwise the movie and session are stored on
		// AppSettings before EventDetails starts.
		final EventTag tappedEvent = (EventTag) v.getTag();
		if (tappedEvent != null) {
			appState.activeMovie = tappedEvent.getMovie();
			appState.selectedSession = tappedEvent.getSession();
			Utils.trackEvent("load_event", "from_specials_" + appState.activeMovie.getTitle(), appState);
			startActivity(new Intent(this, EventDetails.class));
		}
	}

	public void clickBack(View v) {
		onBackPressed();
	}

	public void clickMoreInfo(View v) {
		// The tag is a code passed to Utils.buildUrl with the site's web address; no browser opens
		// when the tag is null or the built URL is empty.
		String tappedCode = (String) v.getTag();
		if (tappedCode != null) {
			final String url = Utils.buildUrl(tappedCode, appState.getSiteWeb(), false);
			if (!url.equals("")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	}

	public void clickRefresh(View v) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_specialslist);
		appState = AppSettings.getInstance(this);
		setupNavBar();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume, so the empty-cache check runs and the list is rebuilt each
		// time the screen returns.
		appState = AppSettings.getInstance(this);
		loadSpecials();
	}
}
