// Stand-in for Minecraft's PoiManager (see ../shared/STANDIN.md): the points of interest of a level, kept by
// SectionStorage, with the chunks it has seen in `loadedChunks`.
package net.minecraft.world.entity.ai.village.poi;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.SectionStorage;

public class PoiManager extends SectionStorage {

    private final LongOpenHashSet loadedChunks = new LongOpenHashSet();

    public PoiManager(RegionFileStorage storage) {
        super(storage);
    }

    @Override
    public void loadChunk(ChunkPos pos) throws IOException {
        loadedChunks.add(pos.toLong());
        super.loadChunk(pos);
    }
}
