package dev.rennotix.swap;

import dev.rennotix.RennoTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Owns the single shared I/O thread and the set of in-flight {@link SnapshotJob}s.
 *
 * <p>There is exactly one I/O thread rather than one per job, so at most one
 * file operation runs at a time.</p>
 *
 * <p><b>Thread rules.</b> {@link #submit} runs on the server thread (a command is
 * executing there). {@link #tick} runs on the server thread. The only code that
 * runs off-thread is the work scheduled on {@link #IO}, and it communicates back
 * exclusively through the future's completion and through the job's own
 * {@code volatile} result fields.</p>
 */
public final class SnapshotService {

    /** Daemon, so a wedged file operation cannot stop the JVM from exiting. */
    private static final ThreadFactory IO_THREADS = runnable -> {
        var thread = new Thread(runnable, "rennotix-io");
        thread.setDaemon(true);
        return thread;
    };

    /** Replaced at shutdown, so a server started later in this JVM gets a working one. */
    static volatile ExecutorService IO = Executors.newSingleThreadExecutor(IO_THREADS);

    /**
     * Keyed by dimension, so at most one job runs per dimension; jobs on different dimensions
     * still take turns on the single I/O thread.
     */
    private static final Map<ResourceKey<Level>, SnapshotJob> JOBS = new ConcurrentHashMap<>();

    private SnapshotService() {}

    /**
     * Validate and start a job. Runs on the server thread.
     *
     * @return {@code 1} if the job was accepted (brigadier treats a return value as
     *         the command's result), {@code 0} otherwise.
     */
    public static int submit(CommandSourceStack source, ServerLevel level, Mode mode) {
        var dimension = level.dimension();

        // This check and the put below both run on the server thread, so no second submit can slip
        // in between them.
        var running = JOBS.get(dimension);
        if (running != null) {
            source.sendFailure(Component.literal("A /" + running.mode().commandName()
                    + " is already running on " + VanillaBridge.dimensionId(level) + ". Wait for it to finish."));
            return 0;
        }

        var job = new SnapshotJob(level, mode, source);
        try {
            // prepare runs before the job is registered, so a rejected command leaves nothing in
            // JOBS.
            job.prepare();
        } catch (SnapshotJob.SetupException ex) {
            source.sendFailure(Component.literal(ex.getMessage()));
            return 0;
        }

        JOBS.put(dimension, job);

        String started = mode == Mode.SAVE
                ? "Snapshotting " + VanillaBridge.dimensionId(level) + "…"
                : "Restoring " + VanillaBridge.dimensionId(level)
                        + "… the dimension is frozen and players in it are being evacuated.";
        RennoTix.LOGGER.info("[rennotix] /{} {} started", mode.commandName(), VanillaBridge.dimensionId(level));
        source.sendSuccess(() -> Component.literal(started), true);

        return 1;
    }

    /**
     * Step every in-flight job by one bounded unit of work. Runs on the server
     * thread, every tick.
     */
    public static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return; // The common case: nothing to step.
        }

        // Iterates a copy, so finished jobs can be removed mid-loop. remove(key, value) drops only
        // this exact job.
        for (var job : List.copyOf(JOBS.values())) {
            job.step();
            if (job.isFinished()) {
                JOBS.remove(job.dimension(), job);
            }
        }
    }

    /**
     * Abort every in-flight job and stop the I/O thread, leaving a fresh executor
     * for the next server in this JVM. Runs on the server thread.
     */
    public static void shutdown(MinecraftServer server) {
        var pending = new ArrayList<>(JOBS.values());
        // Cleared first, so no tick steps a job that is being aborted.
        JOBS.clear();

        for (var job : pending) {
            job.abortForShutdown();
        }

        // Every job has already joined its future, so this normally waits only for an idle thread.
        IO.shutdown();
        try {
            if (!IO.awaitTermination(30, TimeUnit.SECONDS)) {
                RennoTix.LOGGER.warn("[rennotix] file work did not finish within 30 s of shutdown");
                IO.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            IO.shutdownNow();
        }
        // A fresh executor is installed even after a timed-out or interrupted shutdown.
        IO = Executors.newSingleThreadExecutor(IO_THREADS);
    }
}
