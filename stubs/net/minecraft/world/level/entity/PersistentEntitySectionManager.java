// Stand-in for Minecraft's PersistentEntitySectionManager (see ../shared/STANDIN.md): each loaded chunk's entity data,
// read through `loadingInbox`, tracked in `chunkVisibility` and `chunkLoadStatuses`, written back and dropped through
// `chunksToUnload` when the chunk unloads.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

public class PersistentEntitySectionManager implements AutoCloseable {

    private final RegionFileStorage permanentStorage;
    private final Long2ObjectOpenHashMap<String> chunkVisibility = new Long2ObjectOpenHashMap<>();
    /**
     * Holds each chunk's entity data here, unlike Minecraft, where this map holds a load-status
     * value per chunk.
     */
    private final Long2ObjectOpenHashMap<CompoundTag> chunkLoadStatuses = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet chunksToUnload = new LongOpenHashSet();
    private final Queue<ChunkPos> loadingInbox = new ArrayDeque<>();

    public PersistentEntitySectionManager(RegionFileStorage permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    public void onChunkLoad(ChunkPos pos) {
        chunkVisibility.put(pos.toLong(), "TICKING");
        loadingInbox.add(pos);
    }

    public void onChunkUnload(ChunkPos pos) {
        chunkVisibility.remove(pos.toLong());
        chunksToUnload.add(pos.toLong());
    }

    /** Reads the entities of newly loaded chunks and writes back those of unloaded ones. */
    public void tick() throws IOException {
        for (ChunkPos pos; (pos = loadingInbox.poll()) != null; ) {
            // Reads synchronously during tick, unlike Minecraft, which loads entities
            // asynchronously and queues finished results in its inbox.
            var tag = permanentStorage.read(pos);
            if (tag == null) {
                tag = new CompoundTag();
                tag.putLong("Entities", 0);
            }
            chunkLoadStatuses.put(pos.toLong(), tag);
        }
        for (long pos : chunksToUnload) {
            var tag = chunkLoadStatuses.remove(pos);
            if (tag != null) {
                permanentStorage.write(new ChunkPos(pos), tag);
            }
        }
        chunksToUnload.clear();
    }

    public void save(boolean flush) throws IOException {
        for (var entry : chunkLoadStatuses.long2ObjectEntrySet()) {
            permanentStorage.write(new ChunkPos(entry.getLongKey()), entry.getValue());
        }
        if (flush) {
            permanentStorage.flush();
        }
    }

    @Override
    public void close() throws IOException {
        permanentStorage.close();
    }
}
