/*
 * Tests of /dimload that share one server booted once, with Alex and Steve in the overworld, Steve
 * moved and turned, and chunk (5,5) force-loaded. Each load test first takes a fresh snapshot with
 * /rennotix, then loads it. A successful load should evacuate players to the nether, copy the
 * snapshot folders over the live ones, empty the cached structure and POI state, and put players,
 * forced chunks and the spawn ticket back. The failure cases, a chunk that will not unload and a
 * copy that breaks midway, must leave that same state and the live folders unchanged. Any test
 * that changes the shared server has to undo it so later tests see the same start.
 */
package dev.rennotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** {@code /dimload <dimension>}: the load job, its refusals, and its failures. */
class LoadJobTest {

    static TestServer test;
    static ServerLevel overworld;
    static ServerLevel nether;
    /**
     * A spot and a yaw of 90 that differ from the spawn, so assertPutBack can tell a return to
     * Steve's exact old place from a respawn.
     */
    static final Vec3 STEVE_AT = new Vec3(40.5, 70, -20.5);
    /**
     * The packed key of chunk (5,5), force-loaded in boot; a load clears the forced set while it
     * runs and must restore it.
     */
    static final long FORCED = ChunkPos.asLong(5, 5);

    @BeforeAll
    static void boot() throws Exception {
        test = new TestServer("Alex", "Steve");
        overworld = test.server.overworld();
        nether = test.server.getLevel(Level.NETHER);
        test.players.get("Steve").teleport(new TeleportTransition(overworld, STEVE_AT, Vec3.ZERO, 90, 10,
                TeleportTransition.DO_NOTHING));
        overworld.setChunkForced(5, 5, true);
        test.ticks(2);
    }

    /**
     * The state every load must end in, whether it succeeded or failed: Alex back at (0.5, 64,
     * 0.5), Steve back at STEVE_AT with yaw 90, chunk (5,5) forced again and the spawn chunk (0,0)
     * still ticketed.
     */
    static void assertPutBack() {
        var alex = test.players.get("Alex");
        var steve = test.players.get("Steve");
        assertSame(overworld, alex.level());
        assertEquals(new Vec3(0.5, 64, 0.5), alex.position());
        assertSame(overworld, steve.level());
        assertEquals(STEVE_AT, steve.position());
        assertEquals(90, steve.getYRot());
        assertTrue(overworld.getChunkSource().getForceLoadedChunks().contains(FORCED));
        assertTrue(test.tickets("overworld").heldChunks().contains(ChunkPos.asLong(0, 0)), "spawn ticket");
    }

    @Test
    void loadPutsTheSnapshotBackIntoTheRunningServer() throws Exception {
        test.run("rennotix minecraft:overworld");
        test.awaitReport();
        long snapshotTime;
        // Reads chunk (0,0)'s InhabitedTime from the snapshot's own region file; -1 means the tag
        // was absent.
        try (var file = new RegionFile(test.snapshot("overworld").resolve("region/r.0.0.mca"))) {
            snapshotTime = file.read(new ChunkPos(0, 0)).getLongOr("InhabitedTime", -1);
        }
        // Twenty ticks move the live InhabitedTime past the snapshot's, so a restore can be told
        // apart from no restore.
        test.ticks(20);

        assertEquals("Restoring minecraft:overworld… the dimension is frozen and players in it are being evacuated.",
                test.run("dimload minecraft:overworld"));
        // After one tick both players are in the nether and no chunk is force-loaded, so the
        // dimension can empty while the job runs.
        test.ticks(1);
        assertSame(nether, test.players.get("Alex").level());
        assertSame(nether, test.players.get("Steve").level());
        assertTrue(overworld.getChunkSource().getForceLoadedChunks().isEmpty());

        var report = test.awaitReport();
        assertTrue(report.matches("Restored minecraft:overworld: 3 folders, \\d+ files, .* ms\\. Players returned to"
                + " their old positions — they may now be inside restored terrain\\."), report);
        for (var folder : List.of("entities", "poi", "region")) {
            assertEquals(TestServer.files(test.snapshot("overworld").resolve(folder)),
                    TestServer.files(test.live("overworld").resolve(folder)));
        }
        // Both the structure-check caches and the POI caches must be empty, so nothing read before
        // the load is served in place of the restored files.
        var structures = TestServer.field(overworld, "structureCheck");
        assertEquals(0, TestServer.sizeOf(structures, "loadedChunks") + TestServer.sizeOf(structures, "featureChecks"));
        var poi = overworld.getChunkSource().getPoiManager();
        assertEquals(0, TestServer.sizeOf(poi, "storage") + TestServer.sizeOf(poi, "loadedChunks"));
        assertPutBack();

        // After one more tick the restored chunk counts up from the snapshot's value: a snapshot
        // at 100 reads 101, not the roughly 120 the live world had reached.
        test.ticks(1);
        assertEquals(snapshotTime + 1, overworld.getChunkSource().getChunkNow(0, 0).getLongOr("InhabitedTime", -1));
    }

    @Test
    void refusesWithoutASnapshotOrWithAnIncompleteOne() throws Exception {
        assertEquals("No snapshot for minecraft:the_end. Run /rennotix minecraft:the_end first.",
                test.run("dimload minecraft:the_end"));
        test.run("rennotix minecraft:the_end");
        test.awaitReport();
        // Files.delete removes only an empty folder, so this step works only while the end's poi
        // folder holds no files.
        Files.delete(test.snapshot("the_end").resolve("poi"));
        assertEquals("Snapshot for minecraft:the_end is missing its 'poi' folder; it is incomplete and will not be"
                + " restored.", test.run("dimload minecraft:the_end"));
    }

    @Test
    void chunksThatWillNotUnloadFailTheLoadAndPutEverythingBack() throws Exception {
        test.run("rennotix minecraft:overworld");
        test.awaitReport();
        var stuck = ChunkPos.asLong(-20, -20);
        // An UNKNOWN ticket at (-20,-20) that the job does not release, so chunks stay loaded and
        // the job times out after 200 ticks.
        test.tickets("overworld").addTicket(stuck, new Ticket(TicketType.UNKNOWN));
        test.ticks(1);

        test.run("dimload minecraft:overworld");
        var report = test.awaitReport();
        assertTrue(report.startsWith("/dimload minecraft:overworld failed: 9 chunk(s) in minecraft:overworld would"
                + " not unload after 200 ticks."), report);
        assertPutBack();
        // Only the three live folders remain, so the failed load left no extra folders behind.
        assertEquals(List.of("entities", "poi", "region"), names(test.live("overworld")));
        // The ticket is removed so the stuck chunks do not carry over into later tests on the
        // shared server.
        test.tickets("overworld").removeTicket(stuck, TicketType.UNKNOWN);
    }

    @Test
    void aCopyThatFailsMidwayRollsTheFoldersBack() throws Exception {
        // Forcing (3,3) during the snapshot and releasing it afterwards gives the nether live
        // files that can differ from the snapshot.
        nether.setChunkForced(3, 3, true);
        test.ticks(2);
        test.run("rennotix minecraft:the_nether");
        test.awaitReport();
        test.ticks(5);
        nether.setChunkForced(3, 3, false);
        test.ticks(1);
        // Flushes the nether to disk so the files recorded next are what is on disk when the load
        // starts.
        nether.save(null, true, false);
        var live = TestServer.files(test.live("the_nether"));
        // A snapshot region file that links to a path that does not exist, so copying it fails
        // partway through the load.
        Files.createSymbolicLink(test.snapshot("the_nether").resolve("region/r.9.9.mca"), Path.of("missing"));

        test.run("dimload minecraft:the_nether");
        var report = test.awaitReport();
        assertTrue(report.startsWith("/dimload minecraft:the_nether failed: File operation failed: "), report);
        assertEquals(live, TestServer.files(test.live("the_nether")));
        assertEquals(List.of("entities", "poi", "region"), names(test.live("the_nether")));
    }

    /**
     * Sorted, so the comparison does not depend on the order the file system lists entries in.
     */
    static List<String> names(Path dir) throws Exception {
        try (var list = Files.list(dir)) {
            return list.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }
}
