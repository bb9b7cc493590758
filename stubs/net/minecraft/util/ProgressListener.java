// Stand-in for Minecraft's ProgressListener (see ../shared/STANDIN.md): the save-progress callback, unused here.
package net.minecraft.util;

public interface ProgressListener {
}
