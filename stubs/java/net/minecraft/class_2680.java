/* Stand-in for Minecraft's BlockState (intermediary class_2680): a block with a name for the console. */
package net.minecraft;

public class class_2680 {
    public static final class_2680 AIR = new class_2680(new class_2248(), "air");

    private final class_2248 block;
    private final String name;

    public class_2680(class_2248 block, String name) {
        this.block = block;
        this.name = name;
    }

    /** getBlock. */
    public class_2248 method_26204() {
        return block;
    }

    @Override
    public String toString() {
        return name;
    }
}
