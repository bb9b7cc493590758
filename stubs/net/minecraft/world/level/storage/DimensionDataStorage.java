// Stand-in for Minecraft's DimensionDataStorage (see ../shared/STANDIN.md): one level's data objects, made on first use.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {

    private final Map<SavedDataType<?>, Object> cache = new HashMap<>();

    /**
     * Never reads saved files, unlike Minecraft.
     */
    public <T> T computeIfAbsent(SavedDataType<T> type) {
        @SuppressWarnings("unchecked")
        var data = (T) cache.computeIfAbsent(type, t -> t.constructor().get());
        return data;
    }
}
