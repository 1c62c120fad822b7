/*
 * Runs a seat-picking screen. On resume it checks the booking state held in AppSettings, fetches
 * the layout for the listener's seat plan, splits the plan string on "~" into Seat objects, and
 * draws them into a FrameLayout with column labels and a screen marker. Tapping a selectable seat
 * takes a run of listener.seatCount seats starting there and checks the sofa and gap rules. The
 * run may shift one place left or right, and a swapSeats request is sent whose reply rebuilds the
 * plan. Plan size, seat states and summary live in static fields on Seat, so buildSeats and
 * redrawSeatPlan reset them before drawing.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.booking.EventJsonParser;
import net.fenvero.patronlegacy.booking.Seat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SeatPlan extends Activity {

    private AppSettings appState;
    LinearLayout buttonsBox;
    RelativeLayout mainContent;
    LinearLayout helpLayout;
    ImageView zoomOutButton, zoomInButton;
    FrameLayout seatPlanLayout;
    /**
     * Holds the most recent dialog only; showing a new one replaces the reference, so hideDialog
     * dismisses just the latest.
     */
    AlertDialog dialog = null;
    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    TextView yourSeatsText;
    /**
     * Built by buildSeats in plan order; onSeatTapped reads a view's tag as a position in this
     * list, and the selection helpers index it the same way.
     */
    private List<Seat> seats;
    /**
     * Set once redrawSeatPlan finishes and never cleared, so a later onResume on this instance
     * only refreshes the summary text instead of fetching again.
     */
    private Boolean seatsDrawn = false;
    Animation spinAnimation;
    private Boolean hasSofaSeats = false;
    private Boolean hasRestrictedSeats = false;
    private Boolean hasWheelchairSeats = false;
    private Boolean screenPositionTop = false;
    /**
     * These plan flags stay false until loadSeatPlanData reads them from a successful response.
     */
    private Boolean allowSingletons = false;
    private Boolean allowSplitSofas = false;
    private String planData = "";
    /**
     * Labels joined by "/" from the last collectSeatIds call; sent as the seats parameter and
     * passed to applySwapResponse.
     */
    private String selectedSeatIds = "";
    /**
     * True from a back press or Next until the next onResume; while true, onPause skips
     * appState.refresh().
     */
    private Boolean leaving = false;
    /**
     * Both error callbacks print the message and show the connection error dialog; updateRequired
     * is not read.
     */
    private ApiRequest.ErrorCallback fetchStringListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String error, Boolean updateRequired) {
            System.out.print(error);
            showConnectionError();
        }
    };

    /**
     * A null response counts as a failure; otherwise the JSON is turned back into a string for
     * loadSeatPlanData.
     */
    private ApiRequest.SuccessCallback fetchJsonListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            if (response != null) {
                loadSeatPlanData(response.toString());
            } else {
                showConnectionError();
            }
        }
    };

    private ApiRequest.ErrorCallback swapStringListener = new ApiRequest.ErrorCallback() {
        @Override
        public void onError(String error, Boolean updateRequired) {
            showConnectionError();
            System.out.print(error);
        }
    };

    private ApiRequest.SuccessCallback swapJsonListener = new ApiRequest.SuccessCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            if (response != null) {
                handleSwapResponse(response.toString());
            } else {
                showConnectionError();
            }
        }
    };

    /**
     * Applies the sofa rule to the run of seatCount seats from pStartIndex: it passes with split
     * sofas allowed or no sofa in the run, else only when the first seat is a sofa and the last is
     * not. With seatCount 3, sofa-sofa-standard passes, while standard-sofa-sofa and an all-sofa
     * run fail. The first loop has no bounds check, so the whole run must lie inside seats.
     */
    private Boolean canSelectSeatsFrom(int pStartIndex) {
        Boolean startSeatIsSofa, endSeatIsSofa;

        if (allowSplitSofas) {
            return true;
        } else {
            Boolean seatGroupContainsSofa = false;
            //Check to see if there is a sofa in the group
            for (int i = pStartIndex; i < pStartIndex + appState.listener.seatCount; i++) {
                if (seats.get(i).isSofa()) {
                    seatGroupContainsSofa = true;
                    break;
                }
            }

            //if no sofa in group, return true
            if (!seatGroupContainsSofa)
                return true;

            startSeatIsSofa = false;
            endSeatIsSofa = false;
            //If sofa is at selected start, but not selected end, return true
            if (pStartIndex < seats.size())
                startSeatIsSofa = seats.get(pStartIndex).isSofa();

            // Last seat of the run, e.g. start 5 with seatCount 3 gives 7; an index past the end
            // leaves the flag false.
            int endIndex = pStartIndex + (appState.listener.seatCount - 1);
            if (endIndex < seats.size())
                endSeatIsSofa = seats.get(endIndex).isSofa();


            return startSeatIsSofa && !endSeatIsSofa;
        }
    }

    private void setupNavBar() {
        // Standard nav bar setup
        TextView titleText = (TextView) findViewById(R.id.seatPlanNavBarText);
        ImageView titleImage = (ImageView) findViewById(R.id.seatPlanNavBarImage);
        Utils.setupNavBar(titleImage, titleText, appState, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_seatplan);
        appState = AppSettings.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onPause() {
        // A pause that is not a deliberate exit, such as another app coming forward, refreshes the
        // app state.
        if (!leaving)
            appState.refresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        appState = AppSettings.getInstance(this);
        // Cleared so that coming back from BookingDetails is treated as staying on this screen.
        leaving = false;

        loadingLayout = (LinearLayout) findViewById(R.id.seatPlanLoadingLayout);
        loadingImage = (ImageView) findViewById(R.id.seatPlanLoadingImage);
        loadingTitle = (TextView) findViewById(R.id.seatPlanLoadingTitle);
        spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        buttonsBox = (LinearLayout) findViewById(R.id.seatPlanButtonsBox);
        mainContent = (RelativeLayout) findViewById(R.id.seatPlanMainContent);
        yourSeatsText = (TextView) findViewById(R.id.seatPlanYourSeats);
        helpLayout = (LinearLayout) findViewById(R.id.seatPlanHelpLayout);
        zoomOutButton = (ImageView) findViewById(R.id.seatPlanZoomOutButton);
        zoomInButton = (ImageView) findViewById(R.id.seatPlanZoomInButton);
        seatPlanLayout = (FrameLayout) findViewById(R.id.seatPlanSeatPlan);

        // Must follow the view lookups, since it writes yourSeatsText and may start loading, which
        // uses the loading views.
        updateTitleBar();
    }

    /**
     * First the run from the tapped seat must be fully selectable, then the sofa rule must pass.
     * Unless singletons are allowed, the run start then moves one left or right when the neighbour
     * checks report a gap. The moved run is collected again before the swap request. Any failed
     * check ends in the not-available dialog.
     */
    private void onSeatTapped(View view) {
        String message = "";
        int selectedIndex = (Integer) view.getTag();

        if (collectSeatIds(selectedIndex)) {
            if (canSelectSeatsFrom(selectedIndex)) {
                if (!allowSingletons && hasLinkedSeatToLeft(selectedIndex)) {
                    // Example: seatCount 2, tap at 5 with the left check true gives the run 4 and
                    // 5, and selectedSeatIds is rebuilt for it.
                    selectedIndex--;
                    if (collectSeatIds(selectedIndex)) {
                        requestSwapSeats();
                        return;
                    } else
                        message = getResources().getString(R.string.notEnoughSeats);
                } else if (!allowSingletons && hasLinkedSeatToRight(selectedIndex)) {
                    selectedIndex++;
                    if (collectSeatIds(selectedIndex)) {
                        requestSwapSeats();
                        return;
                    } else
                        message = getResources().getString(R.string.notEnoughSeats);
                } else {
                    requestSwapSeats();
                    return;
                }
            } else
                message = "You cannot split seats across linked seats. Please select different seats.";
        } else
            message = getResources().getString(R.string.notEnoughSeats);

        showNotAvailable(message);
    }

    /**
     * Success needs a non-empty body whose admitOne object has an empty or absent resultText.
     * Every other case, including the JSONException thrown when admitOne is missing, ends in the
     * connection error dialog rather than showing resultText.
     */
    private void loadSeatPlanData(String pData) {
        JSONObject jsonObject = null;
        String errorText = "";

        if (!pData.equals(""))
            try {
                jsonObject = new JSONObject(pData).getJSONObject("admitOne");

                if (jsonObject != null)
                    errorText = EventJsonParser.getString(jsonObject, "resultText", "");
                if (jsonObject != null && errorText.equals("")) {
                    screenPositionTop = EventJsonParser.getBoolean(jsonObject, "screenPositionTop", false);
                    allowSingletons = EventJsonParser.getBoolean(jsonObject, "allowSingletons", false);
                    allowSplitSofas = EventJsonParser.getBoolean(jsonObject, "allowSplitSofas", false);

                    planData = EventJsonParser.getString(jsonObject, "plan", "");

                    // Each successful load restarts from width 30 before the first build.
                    Seat.setPlanWidth(30, appState);
                    updateZoomButtons();
                    // true lets redrawSeatPlan shrink the width to fit the screen.
                    buildSeats(true);
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        showConnectionError();
    }

    private void showDialog(String pTitle, String pReason) {
        dialog = Utils.createDialog(pTitle, pReason, R.layout.dialog_close, this);
        dialog.show();
    }

    private void buildSeats(Boolean pSingleColumn) {
        int lastSeatRow = 0;

        // Reset to 1 so the maxima reflect only this plan and are never below 1.
        Seat.maxRow = 1;
        Seat.maxColumn = 1;

        hasSofaSeats = false;
        hasRestrictedSeats = false;
        hasWheelchairSeats = false;

        seats = new ArrayList<>();
        String[] planSeats = planData.split("~");

        // States are read before any Seat is constructed from the plan tokens.
        Seat.seatStates = appState.listener.getSeatStates();

        Seat seat;
        for (int i = 0; i < planSeats.length; i++) {
            seat = new Seat(planSeats[i], i);

            if (seat.getRow() > Seat.maxRow)
                Seat.maxRow = seat.getRow();

            if (seat.getColumn() > Seat.maxColumn)
                Seat.maxColumn = seat.getColumn();

            // lastSeatRow starts at 0, so a first seat in row 1 is marked not linkable too. Rows 3
            // then 4 mark the row-4 seat; rows 3 then 3, or 3 then 5, leave it unchanged.
            if (seat.getRow() == lastSeatRow + 1) {
                seat.setLinkable(false);
            }
            seats.add(seat);
            lastSeatRow = seat.getRow();

            if (seat.isSofa())
                hasSofaSeats = true;
            if (seat.isRestricted())
                hasRestrictedSeats = true;
            if (seat.isWheelchair())
                hasWheelchairSeats = true;
        }

        redrawSeatPlan(pSingleColumn);
    }

    /**
     * Walks seatCount seats from pSelectedIndex, joining labels with "/": seatCount 2 from a seat
     * A5 gives "A5/A6". Fails on a seat past the end or one not selectable.
     */
    private Boolean collectSeatIds(int pSelectedIndex) {
        String seatLabels = "";

        Boolean genuineSelection = true;
        Seat thisSeat;
        for (int i = pSelectedIndex; i < pSelectedIndex + appState.listener.seatCount; i++) {
            if (i < seats.size()) {
                thisSeat = seats.get(i);

                if (i != pSelectedIndex + appState.listener.seatCount - 1)
                    seatLabels = seatLabels + thisSeat.getLabel() + "/";
                else
                    seatLabels = seatLabels + thisSeat.getLabel();

                // A linked seat is accepted only as the first seat of the run.
                if (!thisSeat.isSelectable() || (thisSeat.isLinked() && i != pSelectedIndex)) {
                    genuineSelection = false;
                    break;
                }
            } else {
                genuineSelection = false;
                break;
            }
        }

        // Written even when the check fails; the swap is only requested after the latest call
        // returned true.
        selectedSeatIds = seatLabels;
        return genuineSelection;
    }

    @SuppressWarnings("unchecked")
    private void updateTitleBar() {
        // A zero cache time, no listener, or an empty handle sends the user back; the listener
        // null check must stay ahead of getHandle.
        if (appState.getCacheDate().getTime() == 0) {
            clickBack(null);
            return;
        }
        if (appState.listener == null) {
            clickBack(null);
            return;
        }
        if (appState.listener.getHandle().equals("")) {
            clickBack(null);
            return;
        }
        Utils.setupTitleBar(R.id.seatPlanTitleBarType, R.id.seatPlanTitleBarGlyph, appState.activeMovie.getType(), this);
        yourSeatsText.setText(" ");

        if (seatsDrawn)
            yourSeatsText.setText(getResources().getString(R.string.yourSeats) + ": " + appState.listener.seatSummary);
        else
            fetchSeatPlan();
    }

    /**
     * On an empty resultText the listener applies the swap for selectedSeatIds and the plan is
     * rebuilt with false, keeping the current zoom. A non-empty resultText is shown as the reason;
     * other failures show the connection error.
     */
    private void handleSwapResponse(String pResponse) {
        String errorText = "";
        JSONObject jsonObject = null;

        if (!pResponse.equals(""))
            try {
                jsonObject = new JSONObject(pResponse).getJSONObject("admitOne");

                if (jsonObject != null) {
                    errorText = EventJsonParser.getString(jsonObject, "resultText", "");

                    if (errorText.equals("")) {
                        appState.listener.applySwapResponse(jsonObject, selectedSeatIds);
                        // The swap changes the seat states of the plan, so they are reread before
                        // rebuilding.
                        Seat.seatStates = appState.listener.getSeatStates();
                        buildSeats(false);
                        return;
                    } else {
                        showNotAvailable(errorText);
                        return;
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        // Error if we got this far
        showConnectionError();

    }

    private void redrawSeatPlan(Boolean pSingleColumn) {
        if (pSingleColumn) {
            // Shrinks in steps of 10 while the pixel width from getPlanWidth is at least the
            // display width minus 10, stopping once planWidth reaches 20; from the initial 30 that
            // is at most one step.
            while (Seat.getPlanWidth() >= getResources().getDisplayMetrics().widthPixels - 10 && Seat.planWidth > 20)
                Seat.setPlanWidth(Seat.planWidth - 10, appState);
            updateZoomButtons();
        }

        appState.listener.seatSummary = "";
        // Static render state is reset so each redraw starts empty; the summary is built only
        // after every seat view exists.
        Seat.renderedSeats = new ArrayList<>();
        Seat.seatSummary = "";

        seatPlanLayout.removeAllViews();
        // Both fonts are loaded from assets on every redraw.
        Typeface seatFont = Typeface.createFromAsset(getAssets(), "fonts/admitone.ttf");
        Typeface labelFont = Typeface.createFromAsset(getAssets(), "fonts/reg.ttf");

        ViewGroup.LayoutParams params = seatPlanLayout.getLayoutParams();
        params.width = Seat.getPlanWidth();
        params.height = Seat.getPlanHeight();

        // Holds column numbers already labelled, so each distinct column gets one label, added
        // just before its first seat.
        List<Integer> rowWritten = new ArrayList<>();
        TextView tvSeat;

        for (Seat seat : seats) {
            if (rowWritten.indexOf(seat.getColumn()) < 0) {
                seatPlanLayout.addView(seat.createColumnLabel(this, labelFont));
                rowWritten.add(seat.getColumn());
            }
            tvSeat = seat.createSeatView(seatFont, this, appState);
            // Only selectable seats get the highlight background and a click handler; the rest are
            // drawn but inert.
            if (seat.isSelectable()) {
                tvSeat.setBackgroundResource(R.drawable.buttonback_onsec);
                tvSeat.setClickable(true);
                tvSeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSeatTapped(v);
                    }
                });
            }
            seatPlanLayout.addView(tvSeat);
        }

        // Added after all seats; screenPositionTop from the response chooses its placement.
        seatPlanLayout.addView(Seat.createScreenView(this, labelFont, screenPositionTop));

        // Stored on the listener so updateTitleBar can show it again on a later resume.
        appState.listener.seatSummary = Seat.buildSeatSummary(this);
        yourSeatsText.setText(getResources().getString(R.string.yourSeats) + ": " + appState.listener.seatSummary);
        seatsDrawn = true;
        // Ends the loading state started by a fetch, swap or zoom.
        hideLoading();
    }

    /**
     * True when the seat just before is selectable and either linked or has no selectable seat
     * before it, including when it is the first seat. Example: unselectable, free, tapped at 2
     * gives true, so the run starts at 1. A linked tapped seat always gives false.
     */
    private Boolean hasLinkedSeatToLeft(int pSelectedIndex) {
        if (seats.get(pSelectedIndex).isLinked())
            return false;

        int preSelectedIndex = pSelectedIndex - 1;
        Boolean isLinked = false;
        if (preSelectedIndex > -1) {
            isLinked = seats.get(preSelectedIndex).isSelectable();
            if (isLinked && !seats.get(preSelectedIndex).isLinked()) {
                preSelectedIndex = pSelectedIndex - 2;
                if (preSelectedIndex > -1)
                    isLinked = !seats.get(preSelectedIndex).isSelectable();
            }
        }
        return isLinked;
    }

    /**
     * networkAvailable records whether a network was present when this attempt started; without
     * one, the connection error shows and no request is made.
     */
    private void fetchSeatPlan() {
        // networkAvailable records whether a network was available when this attempt started.
        appState.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
        if (appState.networkAvailable) {
            showLoading(getResources().getString(R.string.loadingSeatPlan));

            ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), 10000, appState);
            request.addParam("s", appState.getSiteCode());
            request.addParam("pln", appState.listener.getSeatPlanId());
            request.addParam("f", "seatPlanLayout");
            request.addParam("nocache", Utils.getNoCacheValue());
            request.addParam("returnType", "json");
            request.setErrorCallback(fetchStringListener);
            request.setSuccessCallback(fetchJsonListener);
            request.execute();
        } else
            showConnectionError();
    }

    private void showNotAvailable(String pReason) {
        showDialog(getResources().getString(R.string.notAvailable), pReason);
    }

    /**
     * Looks at the first seat after the run: true when it is selectable and the seat after it is
     * missing, unselectable or linked. Example: seatCount 2, tap at 5, seat 7 free and seat 8
     * unselectable gives true, so the run becomes 6 and 7.
     */
    private Boolean hasLinkedSeatToRight(int pSelected) {
        int nextSelectedIndex = pSelected + appState.listener.seatCount;
        Boolean isLinked = false;

        if (nextSelectedIndex < seats.size()) {
            isLinked = seats.get(nextSelectedIndex).isSelectable();
        }
        if (isLinked) {
            int nextNextSelectedIndex = nextSelectedIndex + 1;
            if (nextNextSelectedIndex < seats.size())
                isLinked = !seats.get(nextNextSelectedIndex).isSelectable() || seats.get(nextNextSelectedIndex).isLinked();
        }
        return isLinked;
    }

    /**
     * Sends selectedSeatIds, so it must run right after a collectSeatIds call that returned true;
     * the reply goes to handleSwapResponse.
     */
    private void requestSwapSeats() {
        appState.networkAvailable = Utils.isNetworkAvailable(getApplicationContext());
        if (appState.networkAvailable) {
            showLoading(getResources().getString(R.string.loadingSeatPlan));

            ApiRequest request = new ApiRequest(appState.getFiremonkeyUrl(), 10000, appState);
            request.addParam("c", appState.getCircuitCode());
            request.addParam("s", appState.getSiteCode());
            request.addParam("p", appState.listener.getPerformanceId());
            request.addParam("st", appState.listener.selectedGroup);
            request.addParam("hdl", appState.listener.getHandle());
            request.addParam("seats", selectedSeatIds);
            request.addParam("f", "swapSeats");
            request.addParam("v", "6");
            request.addParam("nocache", Utils.getNoCacheValue());
            request.addParam("returnType", "json");
            request.setErrorCallback(swapStringListener);
            request.setSuccessCallback(swapJsonListener);
            request.execute();
        } else
            showConnectionError();
    }

    @SuppressWarnings("deprecation")
    private void showLoading(String pMessage) {
        // Acts only when the loading layout is GONE, so repeated calls keep the first title and do
        // not restart the spin.
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            mainContent.setVisibility(View.GONE);
            loadingTitle.setText(pMessage);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(spinAnimation);
        }
    }

    /**
     * Each zoom step is 10, so from 30 one zoom out reaches 20 and hides the zoom-out button, and
     * zoom in hides at 70.
     */
    private void updateZoomButtons() {
        Utils.setVisible(zoomOutButton, Seat.planWidth > 20);
        Utils.setVisible(zoomInButton, Seat.planWidth < 70);
    }

    public void CancelClick(View V) {
        dialog = Utils.createDialog(getResources().getString(R.string.cancelTickets), getResources().getString(R.string.wouldYouLikeToCancel), R.layout.dialog_canceltickets, this);
        dialog.show();
    }

    /**
     * refresh runs here, then the back press sets leaving so onPause does not refresh again.
     */
    public void CancelTickets(View V) {
        appState.refresh();
        clickBack(V);
    }

    /**
     * Legend rows appear only for seat kinds found by the last buildSeats.
     */
    public void ClickHelp(View V) {
        helpLayout.setVisibility(View.VISIBLE);

        Utils.setVisible(findViewById(R.id.seatPlanSofaSeat), hasSofaSeats);
        Utils.setVisible(findViewById(R.id.seatPlanRestrictedSeat), hasRestrictedSeats);
        Utils.setVisible(findViewById(R.id.seatPlanWheelchairSeat), hasWheelchairSeats);
    }

    /**
     * Redraws with false so the new width is kept rather than shrunk to fit the screen.
     */
    public void ClickZoomIn(View V) {
        showLoading(getResources().getString(R.string.loadingSeatPlan));
        Seat.setPlanWidth(Seat.planWidth + 10, appState);
        updateZoomButtons();
        redrawSeatPlan(false);
    }

    public void ClickZoomOut(View V) {
        showLoading(getResources().getString(R.string.loadingSeatPlan));
        Seat.setPlanWidth(Seat.planWidth - 10, appState);
        updateZoomButtons();
        redrawSeatPlan(false);
    }

    public void CloseDialog(View V) {
        hideDialog();
    }

    public void CloseHelp(View V) {
        helpLayout.setVisibility(View.GONE);
    }

    /**
     * Rechecks the sofa rule on the listener's stored selection before moving on; leaving is set
     * so onPause skips the refresh.
     */
    public void NextClick(View V) {
        if (canSelectSeatsFrom(appState.listener.getSelectedIndex())) {
            leaving = true;
            startActivity(new Intent(this, BookingDetails.class));
        } else
            showNotAvailable("You cannot split seats across linked seats. Please select different seats.");
    }

    public void clickBack(View V) {
        onBackPressed();
    }

    public void clickRefresh(View V) {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        // Marks the exit so the following onPause does not refresh the app state.
        leaving = true;
        super.onBackPressed();
    }

    /**
     * Also clears any loading overlay still showing when a dialog is closed.
     */
    private void hideDialog() {
        if (dialog != null)
            dialog.dismiss();

        if (loadingLayout.getVisibility() == View.VISIBLE) {
            hideLoading();
        }
    }

    /**
     * Hides loading first so the screen content is restored behind the dialog.
     */
    private void showConnectionError() {
        hideLoading();

        dialog = Utils.createDialog(getResources().getString(R.string.errorGettingData), getResources().getString(R.string.youRequireInternetEvent), R.layout.dialog_back, this);
        dialog.show();
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.VISIBLE);
    }
}
