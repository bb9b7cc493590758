package dev.rennotix.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the open {@code RegionFile} cache inside one
 * {@link RegionFileStorage}, used to close and drop the cached handles.
 */
@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {

    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<RegionFile> getRegionCache();
}
