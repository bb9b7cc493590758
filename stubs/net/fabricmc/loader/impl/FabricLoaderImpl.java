// Stand-in for Fabric Loader's mod loading (see ../shared/STANDIN.md): reads fabric.mod.json from the classpath and
// calls each "main" entrypoint's onInitialize(), once per JVM, so a server started later in the same JVM reuses the mods.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ModInitializer;

public final class FabricLoaderImpl {

    private FabricLoaderImpl() {
    }

    /** A JSON file from the classpath, such as {@code fabric.mod.json}. */
    public static JsonObject readJson(String resource) throws IOException {
        var in = ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            throw new IOException("no " + resource + " on the classpath");
        }
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static boolean initialized;

    public static void initializeMods() throws IOException, ReflectiveOperationException {
        if (initialized) {
            return;
        }
        initialized = true;
        for (var entrypoint : readJson("fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            // Entries must be plain class-name strings here; Fabric also accepts objects with a
            // value key.
            var type = Class.forName(entrypoint.getAsString());
            ((ModInitializer) type.getConstructor().newInstance()).onInitialize();
        }
    }
}
