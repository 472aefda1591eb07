/* Stand-in for Minecraft's ServerWorld (intermediary class_3218): a level owned by a server. */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1936 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server, class_5321 dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** getServer. */
    public MinecraftServer method_8503() {
        return server;
    }
}
