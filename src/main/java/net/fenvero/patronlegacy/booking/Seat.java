package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;

/**
 * One seat of a seat plan. A plan entry reads "row,column,name,kind" (kind N, S the first seat of a
 * sofa and s its other seats, R restricted view, W wheelchair space); its position in the plan is
 * the index the server knows the seat by.
 * The plan is drawn as a grid of cells planWidth dp wide: a half-cell screen slot at the top, a row
 * of column numbers, the seats, and a half-cell screen slot at the bottom.
 */
public class Seat {

    /**
     * These statics hold one plan at a time, shared by every Seat.
     */
    public static int maxRow = 1;
    public static int maxColumn = 1;
    // The state of every seat of the held plan, one character each: '0' free, '1' taken, '2' ours.
    public static String seatStates = "";
    public static int planWidth = 30;
    public static List<Seat> renderedSeats = new ArrayList<>();
    public static String seatSummary = "";
    private static float density = 1.0f;

    private int index;
    private int row = 0;
    private int column = 0;
    private String name = "";
    private String kind = "";
    private Boolean linkable = true;

    public Seat(String entry, int index) {
        this.index = index;
        String[] parts = entry.split(",");
        // An entry without exactly four parts keeps row 0 and is never selectable. E.g. "3,5,C5,N"
        // gives row 3, column 5, name C5, kind N.
        if (parts.length == 4) {
            this.row = Utils.parseIntOrDefault(parts[0], 0);
            this.column = Utils.parseIntOrDefault(parts[1], 0);
            this.name = parts[2];
            this.kind = parts[3];
        }
    }

    public static void setPlanWidth(int width, AppSettings settings) {
        planWidth = width;
        density = settings.displayDensity;
    }

    private static int cell() {
        // One cell in pixels, e.g. 30 dp at density 2.0 gives 60 px.
        return Math.round(planWidth * density);
    }

    public static int getPlanWidth() {
        return maxColumn * cell();
    }

    public static int getPlanHeight() {
        // Two half-cell screen bars plus the column-number row make two extra cells. E.g. 10 rows
        // at 60 px gives 720 px.
        return (maxRow + 2) * cell();
    }

    private char state() {
        // A seat past the end of the state string counts as taken. An empty or short string
        // therefore shows no free seats.
        return this.index < seatStates.length() ? seatStates.charAt(this.index) : '1';
    }

    public int getRow() { return this.row; }
    public int getColumn() { return this.column; }
    public String getLabel() { return Integer.toString(this.index); }
    public Boolean isSofa() { return this.kind.equals("S"); }
    public Boolean isRestricted() { return this.kind.equals("R"); }
    public Boolean isWheelchair() { return this.kind.equals("W"); }

    /**
     * A seat can be picked when it is free or already ours.
     */
    public Boolean isSelectable() {
        return this.row > 0 && (state() == '0' || state() == '2');
    }

    /**
     * A linked seat starts a new block, so a group of seats may only begin with it.
     */
    public Boolean isLinked() {
        return !this.linkable;
    }

    public void setLinkable(boolean linkable) {
        this.linkable = linkable;
    }

    private static FrameLayout.LayoutParams place(int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    /**
     * The number above this seat's column.
     */
    public View createColumnLabel(Context context, Typeface font) {
        TextView label = new TextView(context);
        label.setTypeface(font);
        label.setGravity(Gravity.CENTER);
        label.setText(Integer.toString(this.column));
        // Column 1 starts at the left edge, just below the top screen bar.
        label.setLayoutParams(place(cell(), cell(), (this.column - 1) * cell(), cell() / 2));
        return label;
    }

    /**
     * The seat itself: a mark for its kind, a tick when it is ours, grey when it is taken. Its tag is
     * its index in the plan.
     */
    public TextView createSeatView(Typeface font, Context context, AppSettings settings) {
        TextView seat = new TextView(context);
        seat.setTypeface(font);
        seat.setGravity(Gravity.CENTER);
        seat.setTag(Integer.valueOf(this.index));
        // Row 1 sits 1.5 cells down, under the column numbers.
        seat.setLayoutParams(place(cell(), cell(), (this.column - 1) * cell(), cell() / 2 + this.row * cell()));
        seat.setTextColor(Color.DKGRAY);
        // Plain seats carry no mark. The other kinds show their letter.
        seat.setText(this.kind.equals("N") ? "" : this.kind);
        // Each call for one of our seats appends it to renderedSeats. Nothing in this class
        // empties that list.
        if (state() == '2') {
            seat.setText("\u2714");
            seat.setTextColor(context.getResources().getColor(R.color.pricolor, null));
            renderedSeats.add(this);
        } else if (!isSelectable()) {
            seat.setBackgroundColor(context.getResources().getColor(R.color.soldoutcolor, null));
        }
        return seat;
    }

    public static View createScreenView(Context context, Typeface font, Boolean screenTop) {
        TextView screen = new TextView(context);
        screen.setTypeface(font);
        screen.setGravity(Gravity.CENTER);
        screen.setText(R.string.screen);
        // The bar is half a cell high, so its word is sized to fit it.
        screen.setIncludeFontPadding(false);
        // The text is a third of a cell, e.g. 20 px for a 60 px cell.
        screen.setTextSize(TypedValue.COMPLEX_UNIT_PX, cell() / 3f);
        screen.setTextColor(Color.WHITE);
        screen.setBackgroundColor(Color.DKGRAY);
        // The bottom bar starts below the last row, e.g. 30 + 11 × 60 = 690 px for 10 rows of 60
        // px.
        int top = screenTop ? 0 : cell() / 2 + (maxRow + 1) * cell();
        screen.setLayoutParams(place(getPlanWidth(), cell() / 2, 0, top));
        return screen;
    }

    /**
     * The names of our seats, in plan order, e.g. "A1, A2".
     */
    public static String buildSeatSummary(Context context) {
        for (Seat seat : renderedSeats) {
            // Names follow the order of renderedSeats. They are appended to the summary already
            // held, so a second call repeats them unless seatSummary is emptied first.
            seatSummary += (seatSummary.equals("") ? "" : ", ") + seat.name;
        }
        return seatSummary;
    }
}
