package dev.solsavo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Minimal JSON config in {@code config/threaded-tracks.json}. */
public class TTConfig {
    /** Master switch for the off-thread engine. */
    public boolean enabled = true;

    /** Cancel the client-bound graph packets the off-thread work replaces. */
    public boolean cancelClientPropagation = true;

    /** Number of worker failures in a row the engine tolerates. */
    public int maxConsecutiveFailures = 3;

    /** Warn if a flush stalls past this many milliseconds. */
    public int flushWarnMillis = 5000;

    /** Max operations handled in one batch. */
    public int batchLimit = 256;

    /** Max locations a single capture walk may expand before the capture is marked truncated. */
    public int captureBudget = 4000;

    /** Write per-op timings to the log. */
    public boolean logOpTimings = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TTConfig instance;

    /**
     * Loaded once and cached, so later edits to the file are not reread until restart.
     */
    public static TTConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static TTConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(SolsaVo.MOD_ID + ".json");
        try {
            if (Files.exists(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path)) {
                    // Gson yields null for an empty file, so that case falls through to the
                    // defaults below.
                    TTConfig loaded = GSON.fromJson(reader, TTConfig.class);
                    if (loaded != null) return loaded;
                }
            }
        } catch (Exception e) {
            SolsaVo.LOGGER.error("Could not read {}, using defaults", path, e);
            // The unreadable file is kept for the user to fix, not overwritten.
            return new TTConfig();
        }
        // Reached when the file is missing or empty; the defaults are written out so the file
        // lists every field.
        TTConfig fresh = new TTConfig();
        try {
            Files.writeString(path, GSON.toJson(fresh));
        } catch (IOException e) {
            // A failed write is only logged; the in-memory defaults are still returned and used.
            SolsaVo.LOGGER.warn("Could not write default config", e);
        }
        return fresh;
    }
}
