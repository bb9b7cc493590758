package dev.rennotix.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rennotix.RennoTix;
import dev.rennotix.swap.RegionFileStorageHandle;
import dev.rennotix.swap.RegionIoGate;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts vanilla's region-file traffic under a per-storage quiesce gate.
 *
 * <p>Every {@code read}, {@code write}, {@code scanChunk}, {@code flush} and
 * {@code close} holds one permit of the storage's gate for its whole body and
 * bumps an op counter on entry. A swap that holds all permits therefore knows
 * no vanilla region IO is running on this storage, and the op counter lets it
 * check that IO has settled.
 *
 * <p>The dimension key and absolute folder path are captured at construction,
 * and the storage registers itself with {@link RegionIoGate}; it unregisters
 * when it is closed.
 */
@Mixin(RegionFileStorage.class)
public abstract class RegionFileStorageMixin implements RegionFileStorageHandle {

    /** Guards the lazy creation of the per-instance gate. */
    @Unique
    private final Object rennotix$gateLock = new Object();

    /** Number of wrapped IO calls that have entered the gate. */
    @Unique
    private final AtomicLong rennotix$ops = new AtomicLong();

    /** Lazily materialized gate handed out to swap quiesce. */
    @Unique
    private volatile @Nullable Semaphore rennotix$gateRef;

    /** Captured once at construction. */
    @Unique
    private @Nullable ResourceKey<Level> rennotix$dimensionKey;

    /** Absolute folder path captured at construction. */
    @Unique
    private @Nullable Path rennotix$folderPath;

    /** Guards against registering the same storage twice. */
    @Unique
    private boolean rennotix$registered;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void rennotix$onConstructed(RegionStorageInfo info, Path folder, boolean sync, CallbackInfo ci) {
        if (rennotix$registered) {
            return;
        }
        rennotix$registered = true;

        // A null info leaves the dimension null, so handlesFor never returns this storage.
        this.rennotix$dimensionKey = info == null ? null : info.dimension();
        // The normalized absolute form lets two storages over the same folder compare equal when
        // folders are sorted and deduplicated. A null folder stays null and makes rennotix$folder
        // throw later.
        this.rennotix$folderPath = folder == null ? null : folder.toAbsolutePath().normalize();

        // Create the gate before the storage becomes visible to the registry.
        this.rennotix$gate();
        RegionIoGate.register(this);
    }

    @Override
    public Semaphore rennotix$gate() {
        Semaphore gate = this.rennotix$gateRef;
        // The volatile read skips the lock once the gate exists. The second read under the lock
        // stops two racing callers from each creating a semaphore.
        if (gate == null) {
            synchronized (this.rennotix$gateLock) {
                gate = this.rennotix$gateRef;
                if (gate == null) {
                    // Fair on purpose: a swap wanting all permits must not be
                    // starved by a stream of short IO calls from other threads.
                    gate = new Semaphore(RennoTix.GATE_PERMITS, true);
                    this.rennotix$gateRef = gate;
                }
            }
        }
        return gate;
    }

    @Override
    public long rennotix$opCount() {
        return this.rennotix$ops.get();
    }

    @Override
    public @Nullable ResourceKey<Level> rennotix$dimension() {
        return this.rennotix$dimensionKey;
    }

    @Override
    public Path rennotix$folder() {
        Path folder = this.rennotix$folderPath;
        if (folder == null) {
            throw new IllegalStateException("rennotix: RegionFileStorage folder was never captured");
        }
        return folder;
    }

    @Override
    public void rennotix$closeAndClearCache() throws IOException {
        // This takes no permit itself; Held.closeOpenFiles calls it while the gates are held
        // exclusively.
        Long2ObjectLinkedOpenHashMap<RegionFile> cache = ((RegionFileStorageAccessor) this).getRegionCache();
        List<IOException> failures = new ArrayList<>();
        // Every file is attempted even after a failure, and the cache is cleared either way, so no
        // closed handle stays cached.
        for (RegionFile regionFile : cache.values()) {
            try {
                regionFile.close();
            } catch (IOException e) {
                failures.add(e);
            }
        }
        cache.clear();
        if (!failures.isEmpty()) {
            // The first failure is thrown with the rest attached as suppressed, so three failed
            // closes give one exception carrying two.
            IOException primary = failures.get(0);
            for (int i = 1; i < failures.size(); i++) {
                primary.addSuppressed(failures.get(i));
            }
            throw primary;
        }
    }

    @Unique
    private Semaphore rennotix$enter() {
        Semaphore gate = this.rennotix$gate();
        gate.acquireUninterruptibly();
        // The count rises only after the permit is granted, so a caller still blocked in acquire
        // changes nothing, and no counter can move while a quiesce holds every permit.
        this.rennotix$ops.incrementAndGet();
        return gate;
    }

    @Unique
    private void rennotix$exit(Semaphore gate) {
        gate.release();
    }

    @WrapMethod(method = "read")
    private @Nullable CompoundTag rennotix$read(ChunkPos pos, Operation<CompoundTag> original) throws IOException {
        Semaphore gate = this.rennotix$enter();
        // The release sits in finally so a read that throws still returns its permit; a leaked
        // permit would make every later all-permit acquire time out.
        try {
            return original.call(pos);
        } finally {
            this.rennotix$exit(gate);
        }
    }

    @WrapMethod(method = "write")
    private void rennotix$write(ChunkPos pos, @Nullable CompoundTag value, Operation<Void> original) throws IOException {
        Semaphore gate = this.rennotix$enter();
        try {
            original.call(pos, value);
        } finally {
            this.rennotix$exit(gate);
        }
    }

    @WrapMethod(method = "scanChunk")
    private void rennotix$scanChunk(ChunkPos pos, StreamTagVisitor scanner, Operation<Void> original) throws IOException {
        Semaphore gate = this.rennotix$enter();
        try {
            original.call(pos, scanner);
        } finally {
            this.rennotix$exit(gate);
        }
    }

    @WrapMethod(method = "flush")
    private void rennotix$flush(Operation<Void> original) throws IOException {
        Semaphore gate = this.rennotix$enter();
        try {
            original.call();
        } finally {
            this.rennotix$exit(gate);
        }
    }

    @WrapMethod(method = "close")
    private void rennotix$close(Operation<Void> original) throws IOException {
        Semaphore gate = this.rennotix$enter();
        try {
            original.call();
            // Unregistering happens inside the permit and only after vanilla close returns
            // normally; if close throws, the storage stays registered and a later quiesce can
            // still pick it.
            RegionIoGate.unregister(this);
        } finally {
            this.rennotix$exit(gate);
        }
    }
}
