/* Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): a permission level and where feedback goes. */
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final int permissionLevel;
    private final Consumer<String> output;

    public class_2168(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermissionLevel. */
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** sendFeedback. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }
}
