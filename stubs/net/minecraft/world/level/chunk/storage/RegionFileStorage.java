// Stand-in for Minecraft's RegionFileStorage (see ../shared/STANDIN.md): the chunk data of one folder, kept in region
// files of 32x32 chunks that stay open in regionCache until closed.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public final class RegionFileStorage implements AutoCloseable {

    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
    private final Path folder;

    /**
     * info and sync are ignored here, whereas the game passes sync on so each region write is
     * forced to disk.
     */
    public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
        this.folder = folder;
    }

    private @Nullable RegionFile getRegionFile(ChunkPos pos, boolean existingOnly) throws IOException {
        long key = ChunkPos.asLong(pos.x() >> 5, pos.z() >> 5);
        var cached = regionCache.getAndMoveToFirst(key);
        if (cached != null) {
            return cached;
        }
        var path = folder.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca");
        if (existingOnly && !Files.exists(path)) {
            return null;
        }
        Files.createDirectories(folder);
        var file = new RegionFile(path);
        // No limit here, whereas the game keeps at most 256 region files open and closes the least
        // recently used.
        regionCache.putAndMoveToFirst(key, file);
        return file;
    }

    public @Nullable CompoundTag read(ChunkPos pos) throws IOException {
        var file = getRegionFile(pos, true);
        return file == null ? null : file.read(pos);
    }

    public void write(ChunkPos pos, @Nullable CompoundTag tag) throws IOException {
        var file = getRegionFile(pos, tag == null);
        if (file != null) {
            file.write(pos, tag);
        }
    }

    public void scanChunk(ChunkPos pos, StreamTagVisitor visitor) throws IOException {
        var file = getRegionFile(pos, true);
        var tag = file == null ? null : file.read(pos);
        if (tag != null) {
            visitor.visit(tag);
        }
    }

    public void flush() throws IOException {
        for (var file : regionCache.values()) {
            file.flush();
        }
    }

    @Override
    public void close() throws IOException {
        for (var file : regionCache.values()) {
            file.close();
        }
        regionCache.clear();
    }
}
