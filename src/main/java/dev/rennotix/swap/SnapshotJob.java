package dev.rennotix.swap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.rennotix.RennoTix;
import dev.rennotix.util.FileOps;
import dev.rennotix.util.FileOps.Measurement;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A single {@code /rennotix} or {@code /dimload} in progress.
 *
 * <p><b>Lifecycle.</b> Every job walks a state machine, stepped once per server
 * tick by {@link SnapshotService#tick}. Each step does one bounded piece of work
 * and returns; nothing busy-waits on the server thread. The heavy file work runs
 * on {@link SnapshotService#IO} in between, and the server simply keeps ticking
 * while it happens.</p>
 *
 * <pre>
 *   SAVE:  PREPARE → FLUSH → IO_RUNNING → RESTORE → DONE
 *   LOAD:  PREPARE → EVACUATE → DRAIN → FLUSH → IO_RUNNING → RESTORE [cache reset] → DONE
 * </pre>
 *
 * <p>Any failure, or anything unexpected thrown by a tick step, jumps to
 * {@code FAILED}, which runs the same cleanup as success minus the "completed"
 * report. Server state is only ever mutated on the server thread, so the cleanup
 * below needs no locking.</p>
 *
 * <p><b>On-disk atomicity.</b> A snapshot is first written in full to a
 * {@code *.tmp} sibling and only renamed into place once every folder made it. A
 * writer that dies mid-save leaves nothing that looks like a valid snapshot, so a
 * half-written snapshot can never be handed to {@code /dimload}. A load, by
 * contrast, overwrites live files and cannot be undone from disk; the destination
 * is therefore set aside under a {@code .rennotix-old-} name and only deleted once
 * the restore has fully landed, with the set-aside moved back on failure.</p>
 */
public final class SnapshotJob {

    /** Directory name for snapshots, inside the world directory. */
    public static final String SNAPSHOT_DIR = "rennotix-snapshots";

    private static final String TMP_SUFFIX = ".tmp";
    private static final String ASIDE_INFIX = ".rennotix-old-";
    private static final String MANIFEST = "snapshot.json";

    /** How long an evacuation is allowed to take to actually unload the chunks. */
    private static final int DRAIN_BUDGET_TICKS = 10 * 20;

    /** Give up on exclusive access to the files after this long. */
    private static final long QUIESCE_TIMEOUT_MILLIS = 15_000L;

    /** Headroom required beyond the measured payload size, for scratch files. */
    private static final long FREE_SPACE_HEADROOM_BYTES = 64L * 1024 * 1024;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Thrown from {@link #prepare()} with a message already fit for a player. */
    public static final class SetupException extends Exception {
        public SetupException(String message) {
            super(message);
        }
    }

    /** Why a step aborted. The message is shown to the player verbatim. */
    private static final class JobFailure extends RuntimeException {
        JobFailure(String message) {
            super(message);
        }

        JobFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private enum State {
        PREPARE,
        EVACUATE,
        DRAIN,
        FLUSH,
        IO_RUNNING,
        RESTORE,
        DONE,
        FAILED,
    }

    /** Enough about a player to put them back after a load. */
    private record EvacuatedPlayer(UUID uuid, Vec3 position, float yRot, float xRot) {}

    private final MinecraftServer server;
    private final ServerLevel level;
    private final ResourceKey<Level> dimension;
    private final Identifier dimensionId;
    private final Mode mode;
    private final CommandSourceStack source;
    private final long startNanos = System.nanoTime();

    // ---- tick-thread state ---------------------------------------------------

    private State state = State.PREPARE;

    /** Stored as the handles for correctness; the folders for everything else. */
    private List<RegionFileStorageHandle> handles = List.of();
    private List<Path> folders = List.of();
    private @Nullable Path snapshotRoot;
    private @Nullable ServerLevel fallback;

    // Recorded so they can be set back if the swap does not complete.
    private final List<EvacuatedPlayer> evacuated = new ArrayList<>();
    private LongSet forcedChunks = new LongOpenHashSet();
    private boolean ticketsDropped;
    private boolean playersEvacuated;
    private boolean serverStateRolledBack;

    private int drainTicks;

    // ---- handoff to the I/O thread ---------------------------------------------

    private @Nullable CompletableFuture<Void> future;
    /**
     * Set on the I/O thread and closed on the server thread, hence volatile.
     */
    private volatile RegionIoGate.@Nullable Held held;
    private volatile Measurement moved = new Measurement(0, 0);

    public SnapshotJob(ServerLevel level, Mode mode, CommandSourceStack source) {
        this.server = level.getServer();
        this.level = level;
        this.dimension = level.dimension();
        this.dimensionId = VanillaBridge.dimensionId(level);
        this.mode = mode;
        this.source = source;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Mode mode() {
        return mode;
    }

    public boolean isFinished() {
        return state == State.DONE || state == State.FAILED;
    }

    /**
     * Resolve every target path and verify the disk can hold it, before anything
     * is touched. Doing this here means a full disk or a missing snapshot is
     * reported while the world is still entirely unharmed, instead of after the
     * dimension has already been emptied.
     */
    public void prepare() throws SetupException {
        handles = RegionIoGate.handlesFor(dimension);
        if (handles.isEmpty()) {
            throw new SetupException("No live region storages for " + dimensionId
                    + ". The dimension must have been loaded at least once this session.");
        }
        folders = RegionIoGate.foldersOf(handles);

        var worldRoot = VanillaBridge.worldRoot(server);
        Set<String> names = new HashSet<>();
        for (var folder : folders) {
            // Path.startsWith compares whole name elements, so a sibling such as "world2" does not
            // pass for "world". The root itself is refused because a load would move and delete
            // the entire world directory.
            if (!folder.startsWith(worldRoot) || folder.equals(worldRoot)) {
                throw new SetupException("Refusing to operate on " + folder
                        + ": not inside the world directory.");
            }
            // Snapshot subfolders are keyed by the last path element alone, so two storages with
            // the same name would write into and restore from one folder.
            if (!names.add(folder.getFileName().toString())) {
                throw new SetupException("Two region storages share the folder name '"
                        + folder.getFileName() + "'; cannot snapshot them separately.");
            }
        }

        // Saves and loads of this dimension both resolve to this one directory; a new save
        // replaces the previous one.
        snapshotRoot = worldRoot.resolve(SNAPSHOT_DIR).resolve(sanitise(dimensionId));

        try {
            if (mode == Mode.SAVE) {
                prepareSave();
            } else {
                prepareLoad();
            }
        } catch (IOException ex) {
            throw new SetupException("Could not inspect the files on disk: " + ex);
        }

        // Only reached when every check passed. A SetupException leaves the state at PREPARE, and
        // the job is never registered.
        state = mode == Mode.SAVE ? State.FLUSH : State.EVACUATE;
    }

    private void prepareSave() throws SetupException, IOException {
        var total = new Measurement(0, 0);
        for (var folder : folders) {
            total = total.plus(FileOps.measure(folder));
        }
        // Sized from the live folders. The staging copy sits next to the snapshot root, so that
        // filesystem is the one checked.
        requireSpace(snapshotRoot, total.bytes());
    }

    private void prepareLoad() throws SetupException, IOException {
        var snapshot = snapshotRoot;
        if (!Files.isDirectory(snapshot)) {
            throw new SetupException("No snapshot for " + dimensionId
                    + ". Run /rennotix " + dimensionId + " first.");
        }

        var total = new Measurement(0, 0);
        for (var folder : folders) {
            var source = snapshot.resolve(folder.getFileName().toString());
            if (!Files.isDirectory(source)) {
                throw new SetupException("Snapshot for " + dimensionId
                        + " is missing its '" + folder.getFileName() + "' folder; it is"
                        + " incomplete and will not be restored.");
            }
            total = total.plus(FileOps.measure(source));
        }

        // Measured from the snapshot itself, so the space check covers the real payload.
        requireSpace(folders.get(0).getParent(), total.bytes());

        // Resolved now, so a load with nowhere to send players is refused before any chunk is
        // released.
        fallback = VanillaBridge.fallbackLevel(server, level);
        if (fallback == null) {
            throw new SetupException("There is no other dimension to evacuate players to;"
                    + " cannot restore " + dimensionId + " safely.");
        }
    }

    private static void requireSpace(Path target, long needed) throws SetupException, IOException {
        long usable = FileOps.usableSpaceFor(target);
        // Example: a 1 GiB payload needs 1,073,741,824 + 67,108,864 = 1,140,850,688 usable bytes.
        long required = needed + FREE_SPACE_HEADROOM_BYTES;
        if (usable < required) {
            throw new SetupException("Not enough disk space: need about "
                    + FileOps.humanBytes(required) + ", only " + FileOps.humanBytes(usable) + " free.");
        }
    }

    /**
     * Example: "minecraft:the_nether" becomes "minecraft__the_nether", and "mod:a/b" becomes
     * "mod__a__b".
     */
    private static String sanitise(Identifier id) {
        // '__' stands in for ':' and '/' so the id becomes a single folder name.
        return id.getNamespace() + "__" + id.getPath().replace("/", "__");
    }

    // =====================================================================
    // Per-tick step (server thread)
    // =====================================================================

    /** Advance the job by at most one bounded chunk of work. */
    public void step() {
        try {
            // Each case does one bounded piece and may change the state; the new state runs on the
            // next tick, not this one.
            switch (state) {
                case EVACUATE -> evacuate();
                case DRAIN -> drain();
                case FLUSH -> flushAndDispatch();
                case IO_RUNNING -> pollIo();
                case RESTORE -> restore();
                case DONE, FAILED -> {
                    // Terminal; nothing left to do.
                }
                default -> {
                    // PREPARE only runs inside prepare().
                }
            }
        } catch (Throwable t) {
            // Nothing is allowed to escape onto the server tick loop; a failure is
            // cleaned up via fail() rather than killing every other job too.
            fail(t);
        }
    }

    private void evacuate() {
        // Forced chunks would keep the dimension loaded indefinitely, so the
        // drain below would never finish. Recorded first, released now.
        forcedChunks = VanillaBridge.forcedChunks(level);
        // forcedChunks is assigned before any chunk is released, so if this step throws part-way,
        // restoreServerState still re-forces the full recorded set.
        for (var packed : forcedChunks) {
            VanillaBridge.setForced(level, packed, false);
        }

        var fallback = this.fallback;
        if (fallback == null) {
            throw new JobFailure("Internal error: no fallback level resolved.");
        }

        // The position is recorded before the teleport, so a failed load can put each player back
        // where they stood.
        for (var player : VanillaBridge.playersIn(level)) {
            evacuated.add(new EvacuatedPlayer(player.getUUID(), player.position(),
                    player.getYRot(), player.getXRot()));
            VanillaBridge.teleport(player, fallback,
                    VanillaBridge.evacuationTarget(fallback, player),
                    player.getYRot(), player.getXRot());
        }
        playersEvacuated = true;

        VanillaBridge.dropTickets(level);
        // ticketsDropped gates restoreTickets, so tickets are only restored once this call has
        // returned.
        ticketsDropped = true;
        state = State.DRAIN;
    }

    private void drain() {
        // Incremented first, so this call counts toward the budget of 200 ticks (10 s at 20 ticks
        // per second). The job fails on the 200th drain tick if any chunk is still loaded.
        drainTicks++;

        // Sweep for tickets added after the drop, or the drain never completes.
        VanillaBridge.dropLateTickets(level);

        // Pump the chunk cache here so the queued unloads are actually processed.
        VanillaBridge.pumpUnloads(level);

        int remaining = VanillaBridge.loadedChunkCount(level);

        // Zero loaded chunks is the only way from DRAIN into FLUSH, so a load never copies files
        // under a loaded chunk.
        if (remaining == 0) {
            state = State.FLUSH;
            return;
        }

        if (drainTicks >= DRAIN_BUDGET_TICKS) {
            throw new JobFailure(remaining + " chunk(s) in " + dimensionId
                    + " would not unload after " + DRAIN_BUDGET_TICKS + " ticks."
                    + " A chunk loader from another mod holding tickets is the usual cause."
                    + " Nothing on disk was touched.");
        }
    }

    private void flushAndDispatch() {
        // Run the level's save machinery to completion and leave its queue empty,
        // so nothing of this world's is still waiting to be written when the I/O
        // thread takes over the files.
        VanillaBridge.flush(level);

        // The future is stored before the state changes, so pollIo and abortForShutdown can always
        // find it once IO_RUNNING is reached.
        future = CompletableFuture.runAsync(this::runIo, SnapshotService.IO);
        state = State.IO_RUNNING;
    }

    private void pollIo() {
        var pending = future;
        // Not done yet: the step returns and tries again next tick instead of blocking the server
        // thread.
        if (pending == null || !pending.isDone()) {
            return;
        }

        try {
            pending.join();
        } catch (CompletionException ex) {
            var cause = ex.getCause();
            // A JobFailure thrown on the I/O thread is rethrown as is, so its player-facing
            // message survives; any other cause is wrapped with its string as the message.
            throw cause instanceof RuntimeException re ? re : new JobFailure(String.valueOf(cause), cause);
        }
        state = State.RESTORE;
    }

    private void restore() {
        if (mode == Mode.LOAD) {
            // The cache is scrubbed while the files are still held and before players are
            // returned, so nothing read back into the dimension comes from the state before the
            // restore.
            CacheScrubber.scrub(level);
        }

        releaseHeld();
        restoreServerState();
        reportSuccess();
        state = State.DONE;
    }

    // =====================================================================
    // File work (I/O thread)
    // =====================================================================

    private void runIo() {
        try {
            // Stored in the field before anything else can throw, so the server thread's
            // releaseHeld closes it whichever way this method exits.
            held = RegionIoGate.acquireQuiescent(handles, QUIESCE_TIMEOUT_MILLIS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new JobFailure("Interrupted while waiting for region I/O to settle.", ex);
        } catch (Exception ex) {
            throw new JobFailure("Could not take exclusive access to " + dimensionId
                    + "'s region files: " + ex.getMessage(), ex);
        }

        try {
            // The open region files are closed before the folders are touched.
            held.closeOpenFiles();

            if (mode == Mode.SAVE) {
                doSave();
            } else {
                doLoad();
            }
        } catch (IOException ex) {
            throw new JobFailure("File operation failed: " + ex, ex);
        }
    }

    private void doSave() throws IOException {
        var root = snapshotRoot;
        // Example: a root ending in "minecraft__overworld" stages into a sibling
        // "minecraft__overworld.tmp". A staging directory left by an earlier failed save is wiped
        // first.
        var staging = root.resolveSibling(root.getFileName() + TMP_SUFFIX);
        FileOps.deleteRecursively(staging);
        Files.createDirectories(staging);

        var total = new Measurement(0, 0);
        // Insertion order keeps the manifest's folder entries in the same order as folders.
        Map<String, Measurement> perFolder = new LinkedHashMap<>();

        for (var folder : folders) {
            var name = folder.getFileName().toString();
            var target = staging.resolve(name);

            Measurement measured;
            if (Files.isDirectory(folder)) {
                measured = FileOps.copyDirectory(folder, target);
            } else {
                // A storage that never produced a file still gets a folder, so a
                // later load can tell "intentionally empty" from "incomplete".
                Files.createDirectories(target);
                measured = new Measurement(0, 0);
            }
            perFolder.put(name, measured);
            total = total.plus(measured);
        }

        writeManifest(staging, perFolder, total);

        // Every folder made it, so the staging directory is promoted whole. Doing
        // the deletion of an old snapshot only now, rather than up front, means a
        // failed save never destroys the previous good snapshot.
        FileOps.deleteRecursively(root);
        Files.move(staging, root);

        // Written on the I/O thread and read by reportSuccess on the server thread; the field is
        // volatile for that handoff.
        moved = total;
    }

    private void writeManifest(Path staging, Map<String, Measurement> perFolder, Measurement total)
            throws IOException {
        var manifest = new JsonObject();
        manifest.addProperty("dimension", dimensionId.toString());
        manifest.addProperty("minecraftVersion", server.getServerVersion());
        manifest.addProperty("takenAtEpochMillis", System.currentTimeMillis());
        manifest.addProperty("totalFiles", total.files());
        manifest.addProperty("totalBytes", total.bytes());

        var folders = new JsonObject();
        perFolder.forEach((name, measurement) -> {
            var entry = new JsonObject();
            entry.addProperty("files", measurement.files());
            entry.addProperty("bytes", measurement.bytes());
            folders.add(name, entry);
        });
        manifest.add("folders", folders);

        Files.writeString(staging.resolve(MANIFEST), GSON.toJson(manifest));
    }

    private void doLoad() throws IOException {
        var snapshot = snapshotRoot;
        // Every folder of this load shares this stamp, so all of its set-aside names end with the
        // same suffix.
        var stamp = Long.toString(System.currentTimeMillis());

        // Each destination is renamed aside rather than deleted, so that at no
        // point is there neither a live region set nor a snapshot to copy back.
        Map<Path, Path> asides = new LinkedHashMap<>();
        List<Path> reclaimable = new ArrayList<>();
        var total = new Measurement(0, 0);

        try {
            for (var folder : folders) {
                var name = folder.getFileName().toString();

                if (Files.exists(folder)) {
                    var aside = folder.resolveSibling(name + ASIDE_INFIX + stamp);
                    // A leftover with exactly this name is cleared first, since Files.move fails
                    // if the target already exists.
                    FileOps.deleteRecursively(aside);
                    Files.move(folder, aside);
                    asides.put(folder, aside);
                }
                // The destination now exists, so the rollback gets to delete it.
                reclaimable.add(folder);

                total = total.plus(FileOps.copyDirectory(snapshot.resolve(name), folder));
            }
        } catch (IOException | RuntimeException ex) {
            // Return the dimension to a consistent, fully-on-disk state before the
            // error propagates: delete whatever the restore put there, then move
            // every set-aside folder back, so the world on disk is still whole and
            // actually loadable when the players are returned to it.
            rollbackFiles(reclaimable, asides, ex);
            // Rethrown unchanged, with rollback failures attached as suppressed; runIo turns an
            // IOException into a JobFailure, and a RuntimeException passes straight through.
            throw ex;
        }

        // Only now, with the whole snapshot in place, are the originals discarded —
        // which is what makes the swap recoverable right up to this point.
        IOException cleanup = null;
        for (var aside : asides.values()) {
            var failure = FileOps.deleteQuietly(aside);
            if (failure != null) {
                // Best-effort; the set-aside directories are never loaded back.
                cleanup = cleanup == null ? failure : addSuppressed(cleanup, failure);
            }
        }
        if (cleanup != null) {
            // The restore itself landed fine, so this must not be reported as a
            // failure; it only leaves some disk space to reclaim.
            RennoTix.LOGGER.warn("[rennotix] restored {} but could not delete the set-aside directories",
                    dimensionId, cleanup);
        }

        moved = total;
    }

    /**
     * Best-effort reversal of a partially-applied restore: drop the files it put in
     * place, then move each set-aside folder back. Failures are attached to
     * {@code primary} as suppressed exceptions so the original cause leads.
     */
    private void rollbackFiles(List<Path> reclaimable, Map<Path, Path> asides, Throwable primary) {
        // Restored content is removed before any set-aside folder moves back, because Files.move
        // will not replace an existing directory.
        for (var folder : reclaimable) {
            var failure = FileOps.deleteQuietly(folder);
            if (failure != null) {
                primary.addSuppressed(failure);
            }
        }
        asides.forEach((folder, aside) -> {
            try {
                // A folder that could not be deleted keeps its set-aside where it is rather than
                // mixing the two; the failure is recorded on primary.
                if (!Files.exists(folder)) {
                    Files.move(aside, folder);
                } else {
                    primary.addSuppressed(new IOException(
                            "Could not move " + aside + " back: " + folder + " still exists"));
                }
            } catch (IOException ex) {
                primary.addSuppressed(ex);
            }
        });
    }

    private static <T extends Throwable> T addSuppressed(T existing, T added) {
        existing.addSuppressed(added);
        return existing;
    }

    // =====================================================================
    // Cleanup and reporting (server thread)
    // =====================================================================

    private void releaseHeld() {
        var toClose = held;
        if (toClose != null) {
            toClose.close();
            held = null;
        }
    }

    /**
     * Undo everything mutated on the live world. Safe to call from any state and
     * safe to call more than once.
     *
     * <p>Chunk tickets are restored as a whole set rather than individually.</p>
     */
    private void restoreServerState() {
        if (serverStateRolledBack) {
            return;
        }
        // Set before any step runs, so a second call from fail or shutdown does nothing, even if a
        // step below threw part-way.
        serverStateRolledBack = true;

        if (ticketsDropped) {
            try {
                VanillaBridge.restoreTickets(level);
            } catch (RuntimeException ex) {
                RennoTix.LOGGER.error("[rennotix] failed to restore chunk tickets for {}", dimensionId, ex);
            }
        }

        for (var packed : forcedChunks) {
            try {
                VanillaBridge.setForced(level, packed, true);
            } catch (RuntimeException ex) {
                RennoTix.LOGGER.error("[rennotix] failed to re-force chunk {} in {}",
                        VanillaBridge.describeChunk(packed), dimensionId, ex);
            }
        }

        if (playersEvacuated) {
            for (var saved : evacuated) {
                // Looked up again by UUID, since the player may have left or rejoined mid-job.
                var player = server.getPlayerList().getPlayer(saved.uuid());
                if (player == null) {
                    continue; // Logged out mid-job.
                }
                try {
                    VanillaBridge.teleport(player, level, saved.position(), saved.yRot(), saved.xRot());
                } catch (RuntimeException ex) {
                    RennoTix.LOGGER.error("[rennotix] failed to return {} to {}",
                            player.getName().getString(), dimensionId, ex);
                }
            }
        }
    }

    private void reportSuccess() {
        // Measured with nanoTime, so wall-clock changes do not skew the reported duration.
        long millis = (System.nanoTime() - startNanos) / 1_000_000L;
        String summary = String.format(Locale.ROOT, "%s %s: %d folders, %d files, %s in %d ms",
                mode == Mode.SAVE ? "Snapshotted" : "Restored",
                dimensionId,
                folders.size(),
                moved.files(),
                FileOps.humanBytes(moved.bytes()),
                millis);

        RennoTix.LOGGER.info("[rennotix] {}", summary);

        Component message = mode == Mode.LOAD
                ? Component.literal(summary + ". Players returned to their old positions — "
                        + "they may now be inside restored terrain.")
                : Component.literal(summary);

        source.sendSystemMessage(message);
    }

    private void fail(Throwable cause) {
        state = State.FAILED;

        // Release file locks before anything else.
        releaseHeld();
        // Returning players loads chunks from these region files, so the gate is released before
        // restoreServerState runs.
        restoreServerState();

        // A JobFailure already carries a message fit for a player; anything else is shown through
        // toString, which includes its class name.
        String message = cause instanceof JobFailure jf ? jf.getMessage() : cause.toString();
        RennoTix.LOGGER.error("[rennotix] /{} {} failed", mode.commandName(), dimensionId, cause);
        source.sendSystemMessage(Component.literal(
                "/" + mode.commandName() + " " + dimensionId + " failed: " + message));
    }

    // =====================================================================
    // Shutdown
    // =====================================================================

    /**
     * Server is going down. Join the I/O thread first so it is not holding the
     * region files when the vanilla save tries to open them, then undo the swap —
     * a player must never be saved standing in another dimension's coordinates.
     */
    void abortForShutdown() {
        var pending = future;
        // Blocks the server thread until the file work ends. A failure is only logged, since the
        // server is going down either way.
        if (pending != null && !pending.isDone()) {
            RennoTix.LOGGER.info("[rennotix] waiting for in-flight file work on {} before shutdown", dimensionId);
            try {
                pending.join();
            } catch (CompletionException ex) {
                RennoTix.LOGGER.error("[rennotix] file work on {} failed during shutdown", dimensionId, ex.getCause());
            }
        }
        releaseHeld();
        restoreServerState();
        // Set last, with no message to the command source; the service has already dropped the job
        // from its map.
        state = State.FAILED;
    }
}
