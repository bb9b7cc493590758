package dev.rennotix.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * The plain file-tree operations a snapshot job runs on the I/O thread:
 * measuring, copying and deleting folders, and asking how much room is left.
 */
public final class FileOps {

    private FileOps() {
    }

    /** A number of regular files and their total size. */
    public record Measurement(long files, long bytes) {

        public Measurement plus(Measurement other) {
            return new Measurement(files + other.files, bytes + other.bytes);
        }
    }

    /**
     * Counts the regular files under {@code dir}. A folder that does not exist
     * measures nothing: the storage behind it never wrote a file.
     */
    public static Measurement measure(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return new Measurement(0, 0);
        }
        var total = new Measurement(0, 0);
        try (Stream<Path> paths = Files.walk(dir)) {
            for (var path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    total = total.plus(new Measurement(1, Files.size(path)));
                }
            }
        }
        return total;
    }

    /** Copies the tree under {@code from} to {@code to} and returns what was copied. */
    public static Measurement copyDirectory(Path from, Path to) throws IOException {
        var copied = new Measurement(0, 0);
        try (Stream<Path> paths = Files.walk(from)) {
            for (var path : (Iterable<Path>) paths::iterator) {
                var target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                    copied = copied.plus(new Measurement(1, Files.size(target)));
                }
            }
        }
        return copied;
    }

    /** Deletes {@code path} and everything under it; nothing there is no error. */
    public static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (var each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    /** As {@link #deleteRecursively}, but hands the failure back instead of throwing it. */
    public static @Nullable IOException deleteQuietly(Path path) {
        try {
            deleteRecursively(path);
            return null;
        } catch (IOException ex) {
            return ex;
        }
    }

    /** Free bytes on the store that holds {@code path}, or would hold it once made. */
    public static long usableSpaceFor(Path path) throws IOException {
        var existing = path.toAbsolutePath();
        while (!Files.exists(existing)) {
            existing = existing.getParent();
        }
        return Files.getFileStore(existing).getUsableSpace();
    }

    /** A byte count for people, e.g. {@code 1.5 MiB}. */
    public static String humanBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        var units = "KMGTPE";
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length() - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %siB", value, units.charAt(unit));
    }
}
