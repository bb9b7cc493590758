// Stand-in for Minecraft's StructureCheck (see ../shared/STANDIN.md): caches, per chunk, what a scan of its stored
// data found (`loadedChunks`) and whether there was any (`featureChecks`). The cache outlives the chunks.
package net.minecraft.world.level.levelgen.structure;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

public class StructureCheck {

    private final RegionFileStorage storageAccess;
    private final Long2ObjectOpenHashMap<CompoundTag> loadedChunks = new Long2ObjectOpenHashMap<>();
    /**
     * Keyed by chunk only; Minecraft keeps one such map per structure.
     */
    private final Long2BooleanOpenHashMap featureChecks = new Long2BooleanOpenHashMap();

    public StructureCheck(RegionFileStorage storageAccess) {
        this.storageAccess = storageAccess;
    }

    public void onChunkLoad(ChunkPos pos) throws IOException {
        long key = pos.toLong();
        if (!featureChecks.containsKey(key)) {
            storageAccess.scanChunk(pos, tag -> loadedChunks.put(key, tag));
            featureChecks.put(key, loadedChunks.containsKey(key));
        }
    }
}
