// Stand-in for Minecraft's TicketStorage (see ../shared/STANDIN.md): the chunk tickets of one level, and those set
// aside while the level closes.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public class TicketStorage {

    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>("chunks", TicketStorage::new);

    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<List<Ticket>> deactivatedTickets = new Long2ObjectOpenHashMap<>();

    @FunctionalInterface
    public interface TicketPredicate {
        boolean test(Ticket ticket, long chunkPos);
    }

    public void addTicket(long chunkPos, Ticket ticket) {
        // A duplicate is appended as another entry here, whereas the game keeps one ticket per
        // type and level on a chunk and only renews it.
        tickets.computeIfAbsent(chunkPos, pos -> new ArrayList<>()).add(ticket);
    }

    public void removeTicket(long chunkPos, TicketType type) {
        // Drops every ticket of that type at the chunk; the game's removeTicket matches one given
        // ticket.
        removeTicketIf((ticket, pos) -> pos == chunkPos && ticket.getType().equals(type), null);
    }

    /** Removes the matching tickets, handing them to {@code removed} when it is given. */
    public void removeTicketIf(TicketPredicate predicate, @Nullable Long2ObjectOpenHashMap<List<Ticket>> removed) {
        for (var it = tickets.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            long pos = entry.getLongKey();
            entry.getValue().removeIf(ticket -> {
                boolean match = predicate.test(ticket, pos);
                if (match && removed != null) {
                    removed.computeIfAbsent(pos, p -> new ArrayList<>()).add(ticket);
                }
                return match;
            });
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /** Sets aside every ticket but UNKNOWN ones, so the level's chunks can unload. */
    public void deactivateTicketsOnClosing() {
        removeTicketIf((ticket, pos) -> !ticket.getType().equals(TicketType.UNKNOWN), deactivatedTickets);
    }

    public void activateAllDeactivatedTickets() {
        deactivatedTickets.forEach((pos, list) -> list.forEach(ticket -> addTicket(pos, ticket)));
        deactivatedTickets.clear();
    }

    public LongSet getForceLoadedChunks() {
        var forced = new LongOpenHashSet();
        tickets.forEach((pos, list) -> {
            if (list.stream().anyMatch(ticket -> ticket.getType().equals(TicketType.FORCED))) {
                forced.add((long) pos);
            }
        });
        return forced;
    }

    /** The chunks that some ticket holds. */
    public LongSet heldChunks() {
        return tickets.keySet();
    }
}
