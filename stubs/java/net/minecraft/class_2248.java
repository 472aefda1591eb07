/* Stand-in for Minecraft's Block (intermediary class_2248): hooks called when its state is placed or replaced. */
package net.minecraft;

public class class_2248 {
    /** onBlockAdded: called after the block's state was set in the level. */
    public void onPlaced(class_1936 level, class_2338 pos, class_2680 state) {
    }

    /** onStateReplaced: called after the block's state was replaced by another block. */
    public void onRemoved(class_1936 level, class_2338 pos, class_2680 state) {
    }
}
