/*
 * Boots a server with no players and checks that both commands answer. It also checks that every
 * level has exactly three gated region storages, for entities, poi and region in that order, each
 * tagged with its dimension. It ends by checking that one write and one read through a gated
 * storage add two to its operation count.
 */
package dev.rennotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennotix.swap.RegionIoGate;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.junit.jupiter.api.Test;

/** Start: the host loads the mod from fabric.mod.json and weaves its mixins into the region storages. */
class StartTest {

    @Test
    void bootRegistersTheCommandsAndGatesEveryRegionStorage() throws Exception {
        var test = new TestServer();

        assertEquals("No snapshot for minecraft:the_end. Run /rennotix minecraft:the_end first.",
                test.run("dimload minecraft:the_end"));
        assertEquals("Snapshotting minecraft:the_end…", test.run("rennotix minecraft:the_end"));
        // A fresh end has written nothing, so the snapshot holds 0 files and 0 B across its three
        // folders.
        assertTrue(test.awaitReport().startsWith("Snapshotted minecraft:the_end: 3 folders, 0 files, 0 B in "));

        for (var level : test.server.getAllLevels()) {
            var handles = RegionIoGate.handlesFor(level.dimension());
            var folder = test.live(level.dimension().identifier().getPath()).toAbsolutePath().normalize();
            assertEquals(List.of(folder.resolve("entities"), folder.resolve("poi"), folder.resolve("region")),
                    RegionIoGate.foldersOf(handles));
            handles.forEach(handle -> assertEquals(level.dimension(), handle.rennotix$dimension()));
        }

        // Index 2 is the region storage, following the entities, poi, region order checked above.
        var region = RegionIoGate.handlesFor(test.server.overworld().dimension()).get(2);
        var storage = (RegionFileStorage) (Object) region;
        long ops = region.rennotix$opCount();
        var tag = new CompoundTag();
        tag.putLong("InhabitedTime", 42);
        // A chunk far from spawn, so this write does not touch a chunk the server has loaded.
        storage.write(new ChunkPos(40, -7), tag);
        assertEquals(42, storage.read(new ChunkPos(40, -7)).getLongOr("InhabitedTime", -1));
        // The write and the read count one operation each.
        assertEquals(ops + 2, region.rennotix$opCount());
    }
}
