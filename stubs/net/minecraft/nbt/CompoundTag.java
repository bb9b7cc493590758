// Stand-in for Minecraft's CompoundTag (see ../shared/STANDIN.md): named long values, written as "name=value;...".
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CompoundTag {

    private final Map<String, Long> values = new TreeMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLongOr(String key, long fallback) {
        return values.getOrDefault(key, fallback);
    }

    public static CompoundTag parse(String text) {
        var tag = new CompoundTag();
        for (var entry : text.split(";")) {
            int equals = entry.indexOf('=');
            if (equals > 0) {
                tag.putLong(entry.substring(0, equals), Long.parseLong(entry.substring(equals + 1)));
            }
        }
        return tag;
    }

    @Override
    public String toString() {
        // Prints name=value pairs in key order, unlike Minecraft's CompoundTag, which prints SNBT
        // inside braces.
        return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";"));
    }
}
