package dev.rennotix.swap;

import com.google.common.collect.MapMaker;

import dev.rennotix.RennoTix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Cross-storage registry and quiesce/acquire primitive for the per-storage
 * region-IO gate. Identity here is the storage instance itself (via
 * {@link #LIVE}).
 */
public final class RegionIoGate {

    /**
     * All live storage instances. Weak keys so dead worlds don't leak; a closed
     * storage leaves at once, so a later server in this JVM never sees it.
     */
    private static final Set<RegionFileStorageHandle> LIVE =
            Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /** Settle interval between op-counter samples. */
    private static final long SETTLE_INTERVAL_MILLIS = 100L;

    /** Consecutive equal samples required before declaring the storages idle. */
    private static final int REQUIRED_STABLE_ROUNDS = 3;

    private RegionIoGate() {
    }

    /**
     * Called from the mixin constructor injection.
     */
    public static void register(RegionFileStorageHandle handle) {
        LIVE.add(handle);
    }

    /**
     * Called from the mixin's {@code close} wrapper.
     */
    public static void unregister(RegionFileStorageHandle handle) {
        LIVE.remove(handle);
    }

    /**
     * Storage instances serving the given dimension, sorted by folder.
     */
    public static List<RegionFileStorageHandle> handlesFor(ResourceKey<Level> dimension) {
        List<RegionFileStorageHandle> matches = new ArrayList<>();
        for (RegionFileStorageHandle handle : LIVE) {
            if (dimension.equals(handle.rennotix$dimension())) {
                matches.add(handle);
            }
        }
        // Sorting fixes one acquisition order for every caller over the same dimension. A storage
        // whose folder was never captured makes this sort throw IllegalStateException.
        matches.sort(Comparator.comparing(handle -> handle.rennotix$folder().toString()));
        return matches;
    }

    /**
     * Region folders of the given storages, deduplicated in order.
     */
    public static List<Path> foldersOf(List<RegionFileStorageHandle> handles) {
        Set<Path> folders = new LinkedHashSet<>();
        for (RegionFileStorageHandle handle : handles) {
            folders.add(handle.rennotix$folder());
        }
        return List.copyOf(folders);
    }

    /**
     * Acquire every handle's gate exclusively and wait until the op-counters
     * are stable across {@value #REQUIRED_STABLE_ROUNDS} consecutive samples
     * spaced {@value #SETTLE_INTERVAL_MILLIS} ms apart. Returns a {@link Held}
     * token that must be closed to release the gates.
     *
     * <p>Throws {@link TimeoutException} if the settle does not converge within
     * {@code timeoutMillis}; the gates are released before the throw.
     */
    public static Held acquireQuiescent(List<RegionFileStorageHandle> handles, long timeoutMillis)
            throws InterruptedException, TimeoutException {
        // An empty list would otherwise settle trivially and hand back a token guarding nothing.
        if (handles.isEmpty()) {
            throw new IllegalArgumentException("rennotix: no region storages to acquire");
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);

        long[] previous = null;
        int stableRounds = 0;
        while (true) {
            // This converts to whole milliseconds, so under 1 ms left counts as expired: 0.8 ms
            // remaining truncates to 0 and throws.
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0L) {
                throw new TimeoutException("region I/O did not settle within " + timeoutMillis + " ms");
            }
            acquireAll(handles, remaining);

            long[] counts = new long[handles.size()];
            for (int i = 0; i < handles.size(); i++) {
                counts[i] = handles.get(i).rennotix$opCount();
            }

            // Arrays.equals(null, counts) is false, so the first sample always resets to zero.
            // Returning needs four samples with three 100 ms sleeps between them, so a timeout of
            // 300 ms or less always ends in TimeoutException.
            stableRounds = Arrays.equals(previous, counts) ? stableRounds + 1 : 0;
            previous = counts;

            if (stableRounds >= REQUIRED_STABLE_ROUNDS) {
                // This returns still holding every gate; the Held token now owns the permits.
                return new Held(handles);
            }

            // The gates are dropped before sleeping so queued IO can run; any call that slips in
            // bumps a counter and resets the stable count on the next sample.
            releaseAll(handles);
            Thread.sleep(SETTLE_INTERVAL_MILLIS);
        }
    }

    /**
     * Acquires every gate within the total deadline; if anything times out or
     * is interrupted, releases the gates that did succeed before propagating.
     */
    private static void acquireAll(List<RegionFileStorageHandle> handles, long timeoutMillis)
            throws InterruptedException, TimeoutException {
        int acquired = 0;
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            for (RegionFileStorageHandle handle : handles) {
                long remaining = deadline - System.nanoTime();
                // Taking all permits waits for in-flight IO to finish; because the gate is fair,
                // IO arriving later queues behind this request.
                if (remaining <= 0L || !handle.rennotix$gate().tryAcquire(
                        RennoTix.GATE_PERMITS, remaining, TimeUnit.NANOSECONDS)) {
                    throw new TimeoutException(
                            "could not take exclusive access to " + handle.rennotix$folder());
                }
                acquired++;
            }
        } catch (InterruptedException | TimeoutException | RuntimeException e) {
            for (int i = 0; i < acquired; i++) {
                handles.get(i).rennotix$gate().release(RennoTix.GATE_PERMITS);
            }
            throw e;
        }
    }

    private static void releaseAll(List<RegionFileStorageHandle> handles) {
        for (RegionFileStorageHandle handle : handles) {
            handle.rennotix$gate().release(RennoTix.GATE_PERMITS);
        }
    }

    /**
     * Token returned by {@link #acquireQuiescent}. Closing releases every gate;
     * {@link #closeOpenFiles()} closes the cached {@code RegionFile} handles
     * while the gates are held.
     */
    public static final class Held implements AutoCloseable {

        private final List<RegionFileStorageHandle> handles;
        private volatile boolean released;

        private Held(List<RegionFileStorageHandle> handles) {
            // The list is copied so later changes to the caller's list cannot change which gates
            // close releases.
            this.handles = List.copyOf(handles);
        }

        /**
         * Close every captured storage's open {@code RegionFile} handles and
         * drop them from the cache.
         */
        public void closeOpenFiles() throws IOException {
            IOException primary = null;
            // Every storage is attempted even after a failure, and the gates stay held either way
            // until close.
            for (RegionFileStorageHandle handle : handles) {
                try {
                    handle.rennotix$closeAndClearCache();
                } catch (IOException e) {
                    if (primary == null) {
                        primary = e;
                    } else {
                        primary.addSuppressed(e);
                    }
                }
            }
            if (primary != null) {
                throw primary;
            }
        }

        /**
         * Release every captured storage's gate. Idempotent.
         */
        @Override
        public void close() {
            if (released) {
                return;
            }
            released = true;
            releaseAll(handles);
        }
    }
}
