// Stand-in for Minecraft's BlockPos (see ../shared/STANDIN.md): a block's integer position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
