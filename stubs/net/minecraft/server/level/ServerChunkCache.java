// Stand-in for Minecraft's ServerChunkCache (see ../shared/STANDIN.md): the level's loaded chunks. A chunk loads while
// a ticket or a player within HOLD_RADIUS chunks holds it, and is written to `region` and dropped when nothing does.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache implements AutoCloseable {

    /** How many chunks around a ticket's or a player's chunk are held with it. */
    public static final int HOLD_RADIUS = 1;

    private final ServerLevel level;
    private final RegionFileStorage chunkStorage;
    private final PoiManager poiManager;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Long2ObjectLinkedOpenHashMap<CompoundTag> chunks = new Long2ObjectLinkedOpenHashMap<>();

    ServerChunkCache(ServerLevel level, RegionFileStorage chunkStorage, PoiManager poiManager) {
        this.level = level;
        this.chunkStorage = chunkStorage;
        this.poiManager = poiManager;
    }

    private TicketStorage tickets() {
        return dataStorage.computeIfAbsent(TicketStorage.TYPE);
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public @Nullable CompoundTag getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public LongSet getForceLoadedChunks() {
        return tickets().getForceLoadedChunks();
    }

    public void deactivateTicketsOnClosing() {
        tickets().deactivateTicketsOnClosing();
    }

    void updateChunkForced(ChunkPos pos, boolean forced) {
        if (forced) {
            tickets().addTicket(pos.toLong(), new Ticket(TicketType.FORCED));
        } else {
            tickets().removeTicket(pos.toLong(), TicketType.FORCED);
        }
    }

    /** Loads what is held, unloads what is not, and with {@code tickChunks} moves every loaded chunk's clock on. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        var held = new LongOpenHashSet();
        for (long pos : tickets().heldChunks()) {
            hold(held, ChunkPos.getX(pos), ChunkPos.getZ(pos));
        }
        for (var player : level.players()) {
            hold(held, (int) Math.floor(player.position().x()) >> 4, (int) Math.floor(player.position().z()) >> 4);
        }
        try {
            for (var it = chunks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
                var chunk = it.next();
                // Here a chunk unloads in the same tick it stops being held, and below, a newly
                // held chunk loads in the tick it starts. Minecraft delays unloads and loads
                // chunks asynchronously.
                if (!held.contains(chunk.getLongKey())) {
                    var pos = new ChunkPos(chunk.getLongKey());
                    chunkStorage.write(pos, chunk.getValue());
                    level.entityManager.onChunkUnload(pos);
                    it.remove();
                }
            }
            for (long key : held) {
                if (!chunks.containsKey(key)) {
                    load(new ChunkPos(key));
                }
            }
            poiManager.tick();
            level.entityManager.tick();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (tickChunks) {
            // Every loaded chunk gains one, whereas Minecraft adds inhabited time only in chunks
            // it ticks near players.
            chunks.values().forEach(tag -> tag.putLong("InhabitedTime", tag.getLongOr("InhabitedTime", 0) + 1));
        }
    }

    private static void hold(LongSet held, int x, int z) {
        for (int dx = -HOLD_RADIUS; dx <= HOLD_RADIUS; dx++) {
            for (int dz = -HOLD_RADIUS; dz <= HOLD_RADIUS; dz++) {
                held.add(ChunkPos.asLong(x + dx, z + dz));
            }
        }
    }

    private void load(ChunkPos pos) throws IOException {
        var tag = chunkStorage.read(pos);
        if (tag == null) {
            tag = new CompoundTag();
            tag.putLong("InhabitedTime", 0);
        }
        chunks.put(pos.toLong(), tag);
        poiManager.loadChunk(pos);
        level.structureCheck.onChunkLoad(pos);
        level.entityManager.onChunkLoad(pos);
    }

    void save(boolean flush) throws IOException {
        for (var chunk : chunks.long2ObjectEntrySet()) {
            chunkStorage.write(new ChunkPos(chunk.getLongKey()), chunk.getValue());
        }
        poiManager.save(flush);
        if (flush) {
            chunkStorage.flush();
        }
    }

    @Override
    public void close() throws IOException {
        chunkStorage.close();
        poiManager.close();
    }
}
