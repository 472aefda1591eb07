/* Stand-in for Minecraft's WorldAccess (intermediary class_1936): a level holding a block map and block entities. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1936 {
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    public final Map<class_2338, Object> blockEntities = new HashMap<>();
    private final class_5321 dimension;
    private final boolean client;

    public class_1936(class_5321 dimension, boolean client) {
        this.dimension = dimension;
        this.client = client;
    }

    /** isClient. */
    public boolean method_8608() {
        return client;
    }

    /** getBlockState: air where nothing was set. */
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2680.AIR);
    }

    /** getRegistryKey: the level's dimension. */
    public class_5321 method_27983() {
        return dimension;
    }

    /** setBlockState: replaces the state, then calls the old block's and the new block's hooks. */
    public void setBlock(class_2338 pos, class_2680 state) {
        class_2680 old = method_8320(pos);
        if (old == state)
            return;
        if (state == class_2680.AIR)
            blocks.remove(pos);
        else
            blocks.put(pos, state);
        old.method_26204().onRemoved(this, pos, old);
        state.method_26204().onPlaced(this, pos, state);
    }

    @Override
    public String toString() {
        return (client ? "client " : "") + dimension;
    }
}
