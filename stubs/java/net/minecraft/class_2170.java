/* Stand-in for Minecraft's CommandManager (intermediary class_2170). */
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Builds Brigadier literal command nodes.
 */
public class class_2170 {
    /** literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** RegistrationEnvironment. */
    public enum class_5364 { ALL, DEDICATED, INTEGRATED }
}
