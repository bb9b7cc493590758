// Stand-in for Minecraft's TicketType (see ../shared/STANDIN.md): why a chunk is held loaded.
package net.minecraft.server.level;

public record TicketType(String name) {

    public static final TicketType START = new TicketType("start");
    public static final TicketType FORCED = new TicketType("forced");
    public static final TicketType UNKNOWN = new TicketType("unknown");
}
