// Stand-in for Minecraft's ServerLevel (see ../shared/STANDIN.md): one dimension in its own folder inside the world
// folder, with the three region storages "region", "entities" and "poi" made when the level is.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    final StructureCheck structureCheck;
    final PersistentEntitySectionManager entityManager;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        var id = dimension.identifier();
        var folder = server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
                .resolve(id.getNamespace()).resolve(id.getPath());
        var region = storage(folder, "region", "chunk");
        this.chunkSource = new ServerChunkCache(this, region, new PoiManager(storage(folder, "poi", "poi")));
        this.structureCheck = new StructureCheck(region);
        this.entityManager = new PersistentEntitySectionManager(storage(folder, "entities", "entities"));
    }

    private RegionFileStorage storage(Path folder, String name, String type) {
        var info = new RegionStorageInfo(dimension.identifier().toString(), dimension, type);
        return new RegionFileStorage(info, folder.resolve(name), true);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /**
     * Always 0, 64, 0 in this stub, whereas the game reads the respawn point stored in the level
     * data.
     */
    public LevelData.RespawnData getRespawnData() {
        return new LevelData.RespawnData(new BlockPos(0, 64, 0));
    }

    /**
     * Always returns true here; the game returns whether the chunk's forced state actually
     * changed.
     */
    public boolean setChunkForced(int x, int z, boolean forced) {
        chunkSource.updateChunkForced(new ChunkPos(x, z), forced);
        return true;
    }

    public void tick() {
        chunkSource.tick(() -> true, true);
    }

    /** Writes every loaded chunk, its entities and dirty POI data; {@code flush} forces them to disk. */
    public void save(@Nullable ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) {
            return;
        }
        // The progress listener is ignored here, whereas the game reports saving progress to it.
        try {
            chunkSource.save(flush);
            entityManager.save(flush);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void close() throws IOException {
        chunkSource.close();
        entityManager.close();
    }
}
