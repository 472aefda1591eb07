/* Stand-in for Minecraft's RegistryKey (intermediary class_5321) of a dimension; one instance per id, as in Minecraft. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5321 {
    private static final Map<String, class_5321> KEYS = new ConcurrentHashMap<>();

    private final String id;

    private class_5321(String id) {
        this.id = id;
    }

    public static class_5321 of(String id) {
        return KEYS.computeIfAbsent(id, class_5321::new);
    }

    /** getValue: the identifier, such as minecraft:overworld. */
    public String method_29177() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
