/*
 * Serializable reply of the ticket request: a user id and a ticket, both fixed at construction.
 */
package com.netease.mpay.oversea;

public class TicketResult
        extends BaseSerializable {
    public final int userId;

    public final String ticket;

    public TicketResult(int userId, String ticket) {
        this.userId = userId;
        this.ticket = ticket;
    }
}
