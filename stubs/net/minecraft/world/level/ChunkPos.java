// Stand-in for Minecraft's ChunkPos (see ../shared/STANDIN.md): a chunk's position, packed into a long as x | z << 32.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {

    public ChunkPos(long packed) {
        this(getX(packed), getZ(packed));
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | (long) z << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public long toLong() {
        return asLong(x, z);
    }
}
