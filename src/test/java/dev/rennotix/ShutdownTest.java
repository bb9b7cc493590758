package dev.rennotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennotix.swap.RegionIoGate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Server stopping: an in-flight job is ended and its changes to the live world undone. */
class ShutdownTest {

    @Test
    void stoppingMidLoadPutsTheWorldBackAndEndsTheIoThread() throws Exception {
        // This test has its own server because it stops it.
        var test = new TestServer("Alex");
        var overworld = test.server.overworld();
        var alex = test.players.get("Alex");
        var position = alex.position();
        overworld.setChunkForced(5, 5, true);
        test.run("rennotix minecraft:overworld");
        test.awaitReport();

        test.run("dimload minecraft:overworld");
        test.ticks(1);
        assertSame(test.server.getLevel(Level.NETHER), alex.level());
        // Waits up to 20 ticks for the overworld's chunks to unload.
        for (int i = 0; i < 20 && overworld.getChunkSource().getLoadedChunksCount() > 0; i++) {
            test.ticks(1);
        }
        test.ticks(1); // the file work goes to the I/O thread
        // Found before stopping, so that its end can be joined afterwards.
        var io = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("rennotix-io")).findFirst().orElseThrow();
        var handles = RegionIoGate.handlesFor(overworld.dimension());

        test.server.stopServer();

        assertSame(overworld, alex.level());
        assertEquals(position, alex.position());
        assertTrue(overworld.getChunkSource().getForceLoadedChunks().contains(ChunkPos.asLong(5, 5)));
        assertTrue(test.tickets("overworld").heldChunks().contains(ChunkPos.asLong(0, 0)), "spawn ticket");
        // There is one handle per folder (entities, poi and region), and each must have all its
        // permits back.
        assertEquals(3, handles.size());
        for (var handle : handles) {
            assertEquals(RennoTix.GATE_PERMITS, handle.rennotix$gate().availablePermits());
        }
        // Waits at most 5 s for the I/O thread to end.
        io.join(5_000);
        assertFalse(io.isAlive());

        // A server started later in the same JVM, as when a singleplayer world is reopened, still gets its jobs done.
        var next = new TestServer("Alex");
        next.run("rennotix minecraft:overworld");
        assertTrue(next.awaitReport().startsWith("Snapshotted"));
    }
}
