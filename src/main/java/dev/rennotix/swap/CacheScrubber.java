package dev.rennotix.swap;

import dev.rennotix.RennoTix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Empties the dimension-bound structure-check and POI caches of a level and
 * sanity-checks the entity side of the drain.
 *
 * <p><b>Every reflection call is guarded and failure is a warning, never a
 * throw</b>: a renamed field costs cache staleness, not a failed swap.
 */
public final class CacheScrubber {

    private CacheScrubber() {
    }

    /**
     * Clears the structure-check cache and the POI caches in place, then checks
     * that the entity manager holds no chunk entries.
     */
    public static void scrub(ServerLevel level) {
        scrubStructureCheck(level);
        scrubPoiManager(level);
        checkEntityManagerDrained(level);
    }

    private static void scrubStructureCheck(ServerLevel level) {
        Object structureCheck = readField(level, "structureCheck");
        if (structureCheck == null) {
            warn("could not reach ServerLevel.structureCheck; structure cache not cleared");
            return;
        }
        clearContainerFields(structureCheck, "loadedChunks");
        clearContainerFields(structureCheck, "featureChecks");
    }

    private static void scrubPoiManager(ServerLevel level) {
        Object poiManager;
        try {
            poiManager = VanillaBridge.poiManager(level);
        } catch (RuntimeException e) {
            warn("could not reach the POI manager: " + e);
            return;
        }
        // A missing field only warns rather than failing the swap.
        clearContainerFields(poiManager, "storage");
        clearContainerFields(poiManager, "dirtyChunks");
        clearContainerFields(poiManager, "loadedChunks");
        clearContainerFields(poiManager, "pendingLoads");
    }

    /**
     * After the drain, every per-chunk bookkeeping container of the entity
     * manager should be empty; any residual entry is logged as a warning,
     * since restored entity data may then be overwritten at the next autosave.
     */
    private static void checkEntityManagerDrained(ServerLevel level) {
        Object entityManager = readField(level, "entityManager");
        if (entityManager == null) {
            warn("could not reach ServerLevel.entityManager; skipping drain sanity check");
            return;
        }
        int residual = 0;
        residual += sizeOfContainerField(entityManager, "chunkVisibility");
        residual += sizeOfContainerField(entityManager, "chunkLoadStatuses");
        residual += sizeOfContainerField(entityManager, "chunksToUnload");
        residual += sizeOfContainerField(entityManager, "loadingInbox");
        if (residual > 0) {
            RennoTix.LOGGER.warn(
                    "[rennotix] entity section manager still tracks {} chunk entries after the drain "
                            + "\u2014 restored entity data may be overwritten at the next autosave",
                    residual);
        }
    }

    // ----- guarded reflection plumbing -----

    private static @Nullable Object readField(Object owner, String name) {
        List<Field> fields = findFields(owner.getClass(), name);
        if (fields.isEmpty()) {
            return null;
        }
        Field field = fields.get(0);
        try {
            return field.get(owner);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn("could not read " + owner.getClass().getSimpleName() + "." + field.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Clears every field with the given name across the class hierarchy that
     * holds a map or collection; anything else is a warning.
     */
    private static void clearContainerFields(Object owner, String name) {
        List<Field> fields = findFields(owner.getClass(), name);
        if (fields.isEmpty()) {
            warn("no field " + name + " on " + owner.getClass().getName());
            return;
        }
        for (Field field : fields) {
            try {
                Object value = field.get(owner);
                switch (value) {
                    case null -> warn(field.getName() + " was null; nothing to clear");
                    case Map<?, ?> map -> map.clear();
                    case Collection<?> collection -> collection.clear();
                    default -> warn(field.getDeclaringClass().getSimpleName() + "." + field.getName()
                            + " is a " + value.getClass().getName() + ", not a map or collection");
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                warn("could not clear " + field.getDeclaringClass().getSimpleName() + "." + field.getName() + ": " + e);
            }
        }
    }

    /** Sums the sizes of every match; non-containers count as zero. */
    private static int sizeOfContainerField(Object owner, String name) {
        int total = 0;
        for (Field field : findFields(owner.getClass(), name)) {
            try {
                Object value = field.get(owner);
                total += switch (value) {
                    case Map<?, ?> map -> map.size();
                    case Collection<?> collection -> collection.size();
                    case null, default -> 0;
                };
            } catch (ReflectiveOperationException | RuntimeException e) {
                warn("could not size " + field.getDeclaringClass().getSimpleName() + "." + field.getName() + ": " + e);
            }
        }
        return total;
    }

    /** Every declaration of the name across the class hierarchy, most-derived first. */
    private static List<Field> findFields(Class<?> start, String name) {
        List<Field> found = new ArrayList<>();
        for (Class<?> type = start; type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                found.add(field);
            } catch (NoSuchFieldException ignored) {
                // keep walking up — the field may be declared on a superclass
            } catch (RuntimeException e) {
                warn("could not access " + type.getName() + "." + name + ": " + e);
            }
        }
        return found;
    }

    private static void warn(String message) {
        RennoTix.LOGGER.warn("[rennotix] cache scrub: {}", message);
    }
}
