// Stand-in for Minecraft's LevelData (see ../shared/STANDIN.md): here only its respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {

    record RespawnData(BlockPos pos) {
    }
}
