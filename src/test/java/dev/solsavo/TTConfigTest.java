/*
 * Checks how TTConfig reads its JSON settings file: keys that are given replace the defaults,
 * absent keys keep them, an empty file gets the defaults written back, and text that fails to
 * parse is not overwritten with defaults and logs an error.
 */
package dev.solsavo;

import java.lang.reflect.Field;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TTConfigTest {
    /** Loads the file anew, as a fresh launch would. */
    private static TTConfig load(String content) throws Exception {
        // Clears the cached static instance by reflection so that get reads the newly written file
        // rather than returning an earlier result.
        Field instance = TTConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Host.writeConfig(content);
        return TTConfig.get();
    }

    @Test
    void customValuesAreReadAndMissingOnesKeepTheirDefaults() throws Exception {
        TTConfig config = load("{\"enabled\": false, \"batchLimit\": 7}");
        assertFalse(config.enabled);
        assertEquals(7, config.batchLimit);
        assertEquals(4000, config.captureBudget);
    }

    @Test
    void emptyFilesGetTheDefaultsWrittenOutAndUnreadableOnesAreKept() throws Exception {
        Host.captureLog();
        for (String content : new String[] {"", "{\"enabled\": fals"}) {
            assertEquals(3, load(content).maxConsecutiveFailures);
            String written = Files.readString(FabricLoader.getInstance().getConfigDir().resolve(SolsaVo.MOD_ID + ".json"));
            // Only the empty file should end up holding the written defaults; the broken JSON must
            // not be replaced by them.
            assertEquals(content.isEmpty(), written.contains("\"maxConsecutiveFailures\": 3"), written);
        }
        assertTrue(Host.log().contains("ERROR Threaded Tracks - Could not read"));
    }
}
