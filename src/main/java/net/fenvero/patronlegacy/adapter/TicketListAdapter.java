package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.Utils;
import net.fenvero.patronlegacy.adapters.GroupedAdapter;
import net.fenvero.patronlegacy.booking.Ticket;
import net.fenvero.patronlegacy.booking.TicketGroup;

/**
 * The ticket types of a performance: one group per seat type, and under it one row per ticket
 * with its price, the number chosen and a minus and a plus.
 * The minus and plus have the Ticket as their tag (PerformanceDetails.MinusClick and PlusClick).
 * The page only invalidates the list after a change, so the number is read again on every bind.
 */
public class TicketListAdapter extends GroupedAdapter<TicketGroup, Ticket> {

    private AppSettings settings;

    /**
     * The groups list is used as given, so the adapter sees later changes made to it.
     */
    public TicketListAdapter(Activity activity, List<TicketGroup> groups, AppSettings settings) {
        super(activity, groups);
        this.settings = settings;
    }

    @Override
    protected List<Ticket> children(int groupPosition) {
        return this.groups.get(groupPosition).getTickets();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_ticket_group, convertView, parent);
        TextView name = (TextView) row.findViewById(R.id.rowTicketGroupName);
        // Group rows show only the group code.
        name.setText(this.groups.get(groupPosition).getGroupCode());
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = inflate(R.layout.row_ticket, convertView, parent);
        Ticket ticket = this.groups.get(groupPosition).getTickets().get(childPosition);

        ((TextView) row.findViewById(R.id.rowTicketName)).setText(ticket.getName());
        ((TextView) row.findViewById(R.id.rowTicketPrice)).setText(Utils.formatPrice(ticket.getPrice(), this.settings));
        ((TextView) row.findViewById(R.id.rowTicketQuantity)).setText(Integer.toString(ticket.getQuantity()));

        // Tickets limited to loyalty schemes are marked with the loyalty card's name.
        TextView loyalty = (TextView) row.findViewById(R.id.rowTicketLoyalty);
        // The text is always set and the visibility is set both ways, so a reused row is fully
        // reset. getRestrictions() must not return null.
        loyalty.setText(this.settings.loyaltyName);
        Utils.setVisible(loyalty, ticket.getRestrictions().length > 0);

        // Both tags are set on every bind, so a reused row never keeps another ticket's tag.
        row.findViewById(R.id.rowTicketMinus).setTag(ticket);
        row.findViewById(R.id.rowTicketPlus).setTag(ticket);

        return row;
    }
}
