/* Stand-in for Minecraft's PersistentState (intermediary class_18): data the host writes when it saves. */
package net.minecraft;

public abstract class class_18 {
    /** writeNbt. */
    public abstract class_2487 method_75(class_2487 nbt);
}
