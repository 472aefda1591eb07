/*
 * Stand-in for Fabric Loader: the game directory is the working directory, and every
 * fabric.mod.json on the class path is a mod whose mixin configs and entrypoints are loaded.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** {@code <game dir>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = Path.of("").toAbsolutePath().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every fabric.mod.json on the class path. */
    public List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json")))
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods())
            if (mod.has("mixins"))
                mod.getAsJsonArray("mixins").forEach(e -> configs.add(e.getAsString()));
        return configs;
    }

    /** Creates and calls the {@code main} entrypoints, then, in client mode, the {@code client} ones. */
    public void invokeEntrypoints(boolean client) throws ReflectiveOperationException {
        List<JsonObject> mods = mods();
        // Fabric also runs server entrypoints on a dedicated server; this stub never does.
        for (String kind : client ? List.of("main", "client") : List.of("main"))
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind))
                    continue;
                for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                    // Only a plain class name works; Fabric also takes objects with an adapter.
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main"))
                        ((ModInitializer) entrypoint).onInitialize();
                    else
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
    }
}
