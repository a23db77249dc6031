/*
 * Splits one passenger's time-ordered tickets into chains in a single forward pass. A ticket joins
 * the open chain when that chain is not yet closed and the ticket leaves from the city where the
 * chain's last ticket arrived. Otherwise the chain is emitted and a new one starts. Each emitted
 * TripChain records whether it came back to its first departure city.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.travelmatch.model.TripChain;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程跟踪器：把一个人按出发时间排好的票据串成行程链。下一张票据从上一张的到达地出发时接在链上；
 * 链回到起点（往返）或下一张从别处出发时，链结束，下一张开始新的链。
 */
public class TripSequenceTracker {

    private final List<TripTicket> tickets;

    /**
     * @param tickets 同一乘客的票据，已按出发时间排序
     */
    public TripSequenceTracker(List<TripTicket> tickets) {
        this.tickets = tickets;
    }

    /**
     * 构建行程链
     *
     * @param day 只串这一天出发的票据；为空时串全部票据
     * @return 行程链，按第一张票据的先后排列
     */
    public List<TripChain> buildChains(LocalDate day) {
        List<TripChain> chains = new ArrayList<>();
        List<TripTicket> current = null;
        for (TripTicket ticket : tickets) {
            // Day filtering compares the start-time text prefix with the ISO date, so it relies on
            // startTime being yyyy-MM-dd HH:mm:ss. A ticket without a start time is skipped
            // whenever a day is given.
            if (day != null && (ticket.getStartTime() == null || !ticket.getStartTime().startsWith(day.toString()))) {
                continue;
            }
            // Once a chain is closed, even a ticket leaving from its end city starts a new chain.
            // For example, A→B, B→A, A→C gives [A→B, B→A] closed and [A→C] open.
            if (current != null && !isClosed(current)
                    && isSameCity(current.get(current.size() - 1).getTo(), ticket.getFrom())) {
                current.add(ticket);
            } else {
                if (current != null) {
                    chains.add(new TripChain(current, isClosed(current)));
                }
                current = new ArrayList<>();
                current.add(ticket);
            }
        }
        // The last open chain is emitted after the loop. If no ticket passed the filter, current
        // stays null and the result is empty.
        if (current != null) {
            chains.add(new TripChain(current, isClosed(current)));
        }
        return chains;
    }

    /** 两张及以上的票据，最后到达地为第一张的出发地 */
    private static boolean isClosed(List<TripTicket> chain) {
        // A one-ticket chain is never closed, even when its from and to are the same city.
        return chain.size() > 1 && isSameCity(chain.get(chain.size() - 1).getTo(), chain.get(0).getFrom());
    }

    private static boolean isSameCity(String a, String b) {
        // Blank or null cities never match, so a ticket with a missing city starts a new chain.
        // The comparison ignores case and surrounding spaces.
        return StringUtils.isNotBlank(a) && StringUtils.isNotBlank(b) && a.trim().equalsIgnoreCase(b.trim());
    }
}
