/*
 * Lists one of three event groups (movies, coming soon or event cinema), picked by
 * appState.listingType, with a header layout for each group. onResume binds the list view and
 * calls loadList, which goes back when the cache date is zero, picks the list and header for the
 * type, and passes them to showList. A row tap stores the event as activeMovie, clears
 * selectedSession, records a tracking event and opens EventDetails, which reads those values from
 * the shared state.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.EventListAdapter;
import net.fenvero.patronlegacy.booking.EventInfo;

public class EventList extends Activity {
    ListView eventsList;
    private AppSettings appState;
    /**
     * Read by the item click listener and replaced on every showList call.
     */
    private List<EventInfo> events;

    private void setupNavBar() {
        TextView title = (TextView) findViewById(net.fenvero.patronlegacy.R.id.eventListNavBarText);
        ImageView background = (ImageView) findViewById(net.fenvero.patronlegacy.R.id.eventListNavBarImage);
        Utils.setupNavBar(background, title, appState, this);
    }

    private void trackLoad(String title) {
        // The label is the group prefix plus the event id, such as "from_movies_" followed by the
        // id; any other listing type records nothing.
        switch (appState.listingType) {
            case Movies:
                Utils.trackEvent("load_event", "from_movies_" + title, appState);
                break;
            case ComingSoon:
                Utils.trackEvent("load_event", "from_comingsoon_" + title, appState);
                break;
            case EventCinema:
                Utils.trackEvent("load_event", "from_eventcinema_" + title, appState);
                break;
        }
    }

    private void showList(List<EventInfo> list, int headerId, String gaPath) {
        // A header is added only when the list has none, so repeated resumes do not stack headers;
        // it is added as non-selectable.
        if (eventsList.getHeaderViewsCount() < 1) {
            View header = getLayoutInflater().inflate(headerId, null);
            eventsList.addHeaderView(header, null, false);
        }

        events = list;

        EventListAdapter posterAdapter = new EventListAdapter(this, events, appState);
        eventsList.setAdapter(posterAdapter);

        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // skip the header row
                if (position > 0) position -= 1;
                // Guards against positions past the end of the list, such as rows beyond the
                // adapter's data.
                if (position >= events.size()) return;
                EventInfo event = events.get(position);
                if (event != null) {
                    appState.activeMovie = event;
                    appState.selectedSession = "";
                    trackLoad(event.getEventId());
                    openDetails();
                }
            }
        });
    }

    private void loadList() {
        Date cd = appState.getCacheDate();
        // A cache date of zero goes back; a listing type outside the three cases returns and
        // leaves the list as it was.
        if (cd.getTime() == 0) { clickBack(null); return; }
        List<EventInfo> tgt;
        int headerId;
        String gaPath;

        switch (appState.listingType) {
            case Movies:
                tgt = appState.movies;
                headerId = R.layout.header_movies;
                gaPath = "/MoviesList";
                break;
            case ComingSoon:
                tgt = appState.comingSoon;
                headerId = R.layout.header_comingsoon;
                gaPath = "/ComingSoonList";
                break;
            case EventCinema:
                tgt = appState.eventCinema;
                headerId = R.layout.header_eventcinema;
                gaPath = "/EventCinemaList";
                break;
            default: return;
        }

        showList(tgt,headerId,gaPath);
    }

    private void openDetails() {
        Intent intent = new Intent(this, EventDetails.class);
        startActivity(intent);
    }

    public void clickBack(View view)
    {
        onBackPressed();
    }

    public void clickRefresh(View view) {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eventlist);
		appState = AppSettings.getInstance(this);
        setupNavBar();

	}

	@Override
	public void onResume() {
		super.onResume();
        eventsList = (ListView)findViewById(net.fenvero.patronlegacy.R.id.eventsList);
        // App state is fetched again on every resume before the list is rebuilt.
        appState = AppSettings.getInstance(this);
		loadList();

	}	
}
