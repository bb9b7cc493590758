/*
 * Tests of /rennotix on a server with one player. A save should copy the live folders into the
 * snapshot folder together with a snapshot.json manifest of the counts, and remove its .tmp
 * folder. It should also leave the world ticking with the same loaded chunks, and a repeat save
 * should replace the earlier copy. Refusals cover a source without owner permission, an unknown
 * dimension, and a second job on a dimension that already has one running.
 */
package dev.rennotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** {@code /rennotix <dimension>}: the save job and the refusals in front of it. */
class SaveJobTest {

    static TestServer test;

    @BeforeAll
    static void boot() throws Exception {
        test = new TestServer("Alex");
    }

    @Test
    void saveCopiesTheLiveFoldersWithAManifestWhileTheServerRuns() throws Exception {
        var chunks = test.server.overworld().getChunkSource();
        // The loaded-chunk count is checked again after the save, to show saving neither loads nor
        // unloads chunks.
        int loaded = chunks.getLoadedChunksCount();

        assertEquals("Snapshotting minecraft:overworld…", test.run("rennotix minecraft:overworld"));
        var report = test.awaitReport();
        assertTrue(report.matches("Snapshotted minecraft:overworld: 3 folders, 12 files, \\d+ B in \\d+ ms"), report);

        var snapshot = test.snapshot("overworld");
        var live = test.live("overworld");
        var first = TestServer.files(snapshot);
        // The manifest is taken out of the map so that the rest can be compared file for file with
        // the live folders.
        var manifest = JsonParser.parseString(first.remove("snapshot.json")).getAsJsonObject();
        assertEquals(TestServer.files(live), first);
        assertEquals("minecraft:overworld", manifest.get("dimension").getAsString());
        assertEquals(12, manifest.get("totalFiles").getAsInt());
        assertEquals(4, manifest.getAsJsonObject("folders").getAsJsonObject("region").get("files").getAsInt());
        assertFalse(Files.exists(snapshot.resolveSibling("minecraft__overworld.tmp")));

        // InhabitedTime rising by exactly 3 over 3 ticks shows the dimension kept running after
        // the save.
        long time = chunks.getChunkNow(0, 0).getLongOr("InhabitedTime", -1);
        test.ticks(3);
        assertEquals(time + 3, chunks.getChunkNow(0, 0).getLongOr("InhabitedTime", -1));
        assertEquals(loaded, chunks.getLoadedChunksCount());

        test.run("rennotix minecraft:overworld");
        test.awaitReport();
        var second = TestServer.files(snapshot);
        // The second snapshot's region file differs from the first and matches the live one, so a
        // repeat save overwrites rather than keeps the old copy.
        assertNotEquals(first.get("region/r.0.0.mca"), second.get("region/r.0.0.mca"));
        assertEquals(Files.readString(live.resolve("region/r.0.0.mca")), second.get("region/r.0.0.mca"));
    }

    @Test
    void refusesWithoutOwnerPermissionAnUnknownDimensionAndASecondJob() throws Exception {
        // At permission level 0 the command is not offered at all, so the reply reads like an
        // unknown command.
        var player = new CommandSourceStack(test.server, 0, test.messages::add);
        assertEquals("Unknown or incomplete command: rennotix minecraft:the_nether",
                test.run(player, "rennotix minecraft:the_nether"));
        assertEquals("There is no dimension minecraft:nowhere.", test.run("rennotix minecraft:nowhere"));

        assertEquals("Snapshotting minecraft:the_nether…", test.run("rennotix minecraft:the_nether"));
        // The refusal comes while the first job is still running, and that job still reports
        // success afterwards.
        assertEquals("A /rennotix is already running on minecraft:the_nether. Wait for it to finish.",
                test.run("rennotix minecraft:the_nether"));
        assertTrue(test.awaitReport().startsWith("Snapshotted minecraft:the_nether"));
    }
}
