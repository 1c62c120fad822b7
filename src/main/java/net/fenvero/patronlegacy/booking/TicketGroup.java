/*
 * Gathers Ticket objects under one group code and sort key. addTicket appends them in call order,
 * and getTickets returns the live list, so callers also see tickets added later.
 */
package net.fenvero.patronlegacy.booking;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets of one seat type, which can be booked together.
 */
public class TicketGroup {

    private String groupCode;
    private String sortKey;
    private List<Ticket> tickets = new ArrayList<>();

    public TicketGroup(String groupCode, String sortKey) {
        this.groupCode = groupCode;
        this.sortKey = sortKey;
    }

    public String getGroupCode() { return this.groupCode; }
    public List<Ticket> getTickets() { return this.tickets; }

    public void addTicket(Ticket ticket) {
        this.tickets.add(ticket);
    }
}
