package dev.rennotix.swap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The gate-shaped view of a {@code RegionFileStorage} that the quiesce logic
 * needs. The per-storage gate itself lives in the mixin as instance state.
 */
public interface RegionFileStorageHandle {

    /**
     * The lazily-created access gate for this storage. Callers that wrap
     * vanilla IO use {@code acquireUninterruptibly} / {@code release};
     * quiesce callers use {@code tryAcquire(GATE_PERMITS, ...)} to prove
     * exclusivity.
     */
    Semaphore rennotix$gate();

    /**
     * Running count of vanilla IO calls that have entered the gate on this
     * storage. Equal samples taken while the gate is held exclusively mean no
     * IO happened in between.
     */
    long rennotix$opCount();

    /**
     * The dimension this storage was created for, or {@code null} if none was
     * captured.
     */
    @Nullable ResourceKey<Level> rennotix$dimension();

    /**
     * Absolute path of the region folder this storage writes into.
     */
    Path rennotix$folder();

    /**
     * Close every cached {@code RegionFile} handle and drop it from the cache.
     */
    void rennotix$closeAndClearCache() throws IOException;
}
