// Stand-in for Minecraft's SectionStorage (see ../shared/STANDIN.md): per-chunk data cached in memory in `storage`,
// read through `pendingLoads` and written back for `dirtyChunks`. The cache outlives the chunks it was read for.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public abstract class SectionStorage implements AutoCloseable {

    private final RegionFileStorage simpleRegionStorage;
    private final Long2ObjectOpenHashMap<CompoundTag> storage = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet dirtyChunks = new LongOpenHashSet();
    private final Long2ObjectOpenHashMap<CompletableFuture<CompoundTag>> pendingLoads = new Long2ObjectOpenHashMap<>();

    protected SectionStorage(RegionFileStorage simpleRegionStorage) {
        this.simpleRegionStorage = simpleRegionStorage;
    }

    /** Reads a chunk's data unless it is cached; a chunk with none on disk gets new, dirty data. */
    public void loadChunk(ChunkPos pos) throws IOException {
        long key = pos.toLong();
        if (storage.containsKey(key) || pendingLoads.containsKey(key)) {
            return;
        }
        var tag = simpleRegionStorage.read(pos);
        if (tag == null) {
            tag = new CompoundTag();
            tag.putLong("Valid", 1);
            dirtyChunks.add(key);
        }
        // The read happens synchronously here, so the future is already complete; in Minecraft it
        // is loaded asynchronously.
        pendingLoads.put(key, CompletableFuture.completedFuture(tag));
    }

    /** Moves the finished loads into the cache. */
    public void tick() {
        pendingLoads.forEach((pos, load) -> storage.put((long) pos, load.join()));
        pendingLoads.clear();
    }

    public void save(boolean flush) throws IOException {
        for (long pos : dirtyChunks) {
            var tag = storage.get(pos);
            if (tag != null) {
                simpleRegionStorage.write(new ChunkPos(pos), tag);
            }
        }
        dirtyChunks.clear();
        if (flush) {
            simpleRegionStorage.flush();
        }
    }

    @Override
    public void close() throws IOException {
        simpleRegionStorage.close();
    }
}
