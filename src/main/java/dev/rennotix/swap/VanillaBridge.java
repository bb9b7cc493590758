package dev.rennotix.swap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Thin wrappers around the vanilla calls the snapshot jobs need.
 */
public final class VanillaBridge {

    private VanillaBridge() {
    }

    /** The absolute, normalised path of the world directory. */
    public static Path worldRoot(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    /**
     * The stable {@code "namespace:path"} form of a dimension id — the thing to show
     * a player and to compare across sessions.
     */
    public static Identifier dimensionId(ServerLevel level) {
        return level.dimension().identifier();
    }

    /** Number of chunks currently held in memory for this dimension. */
    public static int loadedChunkCount(ServerLevel level) {
        return level.getChunkSource().getLoadedChunksCount();
    }

    private static TicketStorage ticketStorage(ServerLevel level) {
        return level.getChunkSource().getDataStorage().computeIfAbsent(TicketStorage.TYPE);
    }

    // =====================================================================
    // Chunk tickets
    // =====================================================================

    /** Deactivate the level's chunk tickets so its chunks can unload. */
    public static void dropTickets(ServerLevel level) {
        level.getChunkSource().deactivateTicketsOnClosing();
    }

    /**
     * Catch tickets registered between {@link #dropTickets} and the drain
     * actually finishing.
     */
    public static void dropLateTickets(ServerLevel level) {
        // Every ticket except UNKNOWN ones is removed.
        ticketStorage(level).removeTicketIf((ticket, chunkPos) -> ticket.getType() != TicketType.UNKNOWN, null);
    }

    /** Put back the tickets {@link #dropTickets} set aside, as a whole set. */
    public static void restoreTickets(ServerLevel level) {
        ticketStorage(level).activateAllDeactivatedTickets();
    }

    /** Tick the chunk cache so its queued unloads are processed. */
    public static void pumpUnloads(ServerLevel level) {
        level.getChunkSource().tick(() -> true, false);
    }

    // =====================================================================
    // Flush
    // =====================================================================

    /** Save this one dimension and flush its pending writes. */
    public static void flush(ServerLevel level) {
        level.save(null, true, false);
    }

    // =====================================================================
    // Forced chunks
    // =====================================================================

    /** A copy of the packed positions of every force-loaded chunk. */
    public static LongSet forcedChunks(ServerLevel level) {
        return new LongOpenHashSet(level.getChunkSource().getForceLoadedChunks());
    }

    public static void setForced(ServerLevel level, long packedChunkPos, boolean forced) {
        level.setChunkForced(ChunkPos.getX(packedChunkPos), ChunkPos.getZ(packedChunkPos), forced);
    }

    /** A packed chunk position as {@code [x, z]}, for logs. */
    public static String describeChunk(long packedChunkPos) {
        return "[" + ChunkPos.getX(packedChunkPos) + ", " + ChunkPos.getZ(packedChunkPos) + "]";
    }

    // =====================================================================
    // Players
    // =====================================================================

    /** A copy of the players currently in the level. */
    public static List<ServerPlayer> playersIn(ServerLevel level) {
        return List.copyOf(level.players());
    }

    public static void teleport(ServerPlayer player, ServerLevel destination, Vec3 position, float yRot, float xRot) {
        player.teleport(new TeleportTransition(destination, position, Vec3.ZERO, yRot, xRot, TeleportTransition.DO_NOTHING));
    }

    /** A safe spot in {@code level} to put {@code player}. */
    public static Vec3 evacuationTarget(ServerLevel level, ServerPlayer player) {
        // The level's respawn point, adjusted to a safe spot for the player.
        var respawn = level.getRespawnData().pos();
        var spot = player.adjustSpawnLocation(level, respawn);
        return Vec3.atBottomCenterOf(spot);
    }

    /** Another level to hold the players, or null if there is none. */
    public static @Nullable ServerLevel fallbackLevel(MinecraftServer server, ServerLevel target) {
        var overworld = server.overworld();
        if (overworld != target) {
            return overworld;
        }
        for (var candidate : server.getAllLevels()) {
            if (candidate != target) {
                return candidate;
            }
        }
        return null;
    }

    // =====================================================================
    // Things a save writes to disk
    // =====================================================================

    /** The POI store for one dimension. */
    public static PoiManager poiManager(ServerLevel level) {
        return level.getChunkSource().getPoiManager();
    }
}
