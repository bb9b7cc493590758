// Stand-in for Minecraft's SavedDataType (see ../shared/STANDIN.md): names a piece of level data and how to make it.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

public record SavedDataType<T>(String id, Supplier<T> constructor) {
}
