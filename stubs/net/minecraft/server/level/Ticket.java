// Stand-in for Minecraft's Ticket (see ../shared/STANDIN.md): one hold on one chunk.
package net.minecraft.server.level;

public class Ticket {

    private final TicketType type;

    public Ticket(TicketType type) {
        this.type = type;
    }

    public TicketType getType() {
        return type;
    }
}
