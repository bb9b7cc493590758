// Stand-in for Minecraft's RegionFile (see ../shared/STANDIN.md): one open file r.<x>.<z>.mca holding up to 32x32
// chunks, one line "<index> <tag>" each, rewritten whole on every write.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public class RegionFile implements AutoCloseable {

    private final FileChannel file;
    private final Map<Integer, String> chunks = new TreeMap<>();

    public RegionFile(Path path) throws IOException {
        if (Files.exists(path)) {
            for (var line : Files.readAllLines(path)) {
                var parts = line.split(" ", 2);
                chunks.put(Integer.parseInt(parts[0]), parts[1]);
            }
        }
        this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    private static int index(ChunkPos pos) {
        return (pos.x() & 31) + (pos.z() & 31) * 32;
    }

    /**
     * Gives the parsed tag directly, whereas the game's RegionFile hands back a decompressing
     * stream for the caller to read.
     */
    public @Nullable CompoundTag read(ChunkPos pos) {
        var text = chunks.get(index(pos));
        return text == null ? null : CompoundTag.parse(text);
    }

    /** Stores the chunk's tag, or drops the chunk for {@code null}. */
    public void write(ChunkPos pos, @Nullable CompoundTag tag) throws IOException {
        if (tag == null) {
            chunks.remove(index(pos));
        } else {
            chunks.put(index(pos), tag.toString());
        }
        var text = new StringBuilder();
        chunks.forEach((index, chunk) -> text.append(index).append(' ').append(chunk).append('\n'));
        file.truncate(0);
        file.write(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8)), 0);
    }

    public void flush() throws IOException {
        file.force(true);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
