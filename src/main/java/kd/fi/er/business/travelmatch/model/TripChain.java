/*
 * An immutable pairing of a ticket chain with its closed-loop flag, as TripSequenceTracker emits
 * it. The flag is computed by the builder and passed in; it is not rechecked here.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.er.business.travelmatch.buildtrip.TripTicket;

/**
 * 一条行程链：前后衔接的大交通票据（下一张从上一张的到达地出发），以及它是否回到了出发地。
 */
public class TripChain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TripTicket> tickets;
    private final boolean closedLoop;

    public TripChain(List<TripTicket> tickets, boolean closedLoop) {
        this.tickets = tickets;
        this.closedLoop = closedLoop;
    }

    /** 按出发时间排列的票据 */
    public List<TripTicket> getTickets() {
        // Returns the list passed to the constructor, not a copy.
        return tickets;
    }

    /** 最后一张票据的到达地是否为第一张的出发地（往返） */
    public boolean isClosedLoop() {
        return closedLoop;
    }
}
