package dev.solsavo.graph;

import dev.solsavo.SolsaVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of world-touching effects produced while an operation ran
 * off-thread. {@link #applyOnMain} runs them in the order they were added.
 */
public class DeferredEffects {
    /**
     * Effects run in insertion order; callers rely on this, for example to detach trains before
     * the points on a removed node are invalidated.
     */
    private final List<Runnable> actions = new ArrayList<>();

    public void add(Runnable action) {
        actions.add(action);
    }

    public int size() {
        return actions.size();
    }

    public void applyOnMain() {
        int applied = 0;
        try {
            // A failing effect stops the loop, so later effects never run and earlier ones are not
            // undone.
            for (Runnable a : actions) {
                a.run();
                // Counts only completed effects, so applied + 1 is the 1-based index of the one
                // that threw.
                applied++;
            }
        } catch (RuntimeException t) {
            // Logs the index of the failing effect together with its backtrace, then rethrows.
            SolsaVo.LOGGER.error("Deferred effect {}/{} failed",
                    applied + 1, actions.size(), t);
            throw t;
        }
    }
}
