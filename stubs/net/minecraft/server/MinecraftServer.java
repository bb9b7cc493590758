// Stand-in for Minecraft's MinecraftServer (see ../shared/STANDIN.md): a world folder with the overworld, the_nether
// and the_end; each tick ticks the levels, then fires END_SERVER_TICK; stopping fires SERVER_STOPPING, then saves and
// closes the levels.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
        var spawn = overworld().getRespawnData().pos();
        overworld().getChunkSource().getDataStorage().computeIfAbsent(TicketStorage.TYPE)
                .addTicket(ChunkPos.asLong(spawn.x() >> 4, spawn.z() >> 4), new Ticket(TicketType.START));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public String getServerVersion() {
        return "1.21.11";
    }

    public void tickServer() {
        for (var level : getAllLevels()) {
            level.tick();
        }
        // Only END_SERVER_TICK fires. Fabric also fires START_SERVER_TICK before the levels tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stopServer() throws IOException {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        // SERVER_STOPPED never fires here, whereas Fabric fires it once the levels are saved and
        // the server has stopped.
        for (var level : getAllLevels()) {
            level.save(null, true, false);
            level.close();
        }
    }
}
