// Stand-in for Minecraft's RegionStorageInfo (see ../shared/STANDIN.md): which level and kind a region storage serves.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
