package dev.solsavo.engine;

import com.simibubi.create.content.trains.track.TrackPropagator;

import dev.solsavo.TTConfig;
import dev.solsavo.capture.TrackCapture;
import dev.solsavo.graph.DeferredEffects;
import dev.solsavo.graph.GraphCow;
import dev.solsavo.graph.PortedPropagator;
import dev.solsavo.graph.PortedSignalWalk;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * A captured track mutation: one rail placed or broken. Holds the world capture while the
 * worker computes from it, can re-capture after a miss, and can run the vanilla
 * single-threaded propagator as the fallback.
 */
public abstract class TrackOp {

    /**
     * Fields are final and set once on the main thread, so the worker and the finalizer can read
     * them without locking.
     */
    public final class_3218 level;
    public final class_2338 pos;
    public final class_2680 state;

    /** The snapshot the worker computes against. Null until {@link #capture} runs. */
    public TrackCapture capture;

    /** Diagnostics: nanoseconds spent capturing (main thread) and computing (worker). */
    public long captureNanos;
    public long computeNanos;
    /** Bumped when a failure forces a re-capture; a failure on the retry falls back to vanilla. */
    public int attempts;

    protected TrackOp(class_3218 level, class_2338 pos, class_2680 state) {
        this.level = level;
        this.pos = pos.method_10062();
        this.state = state;
    }

    /** Take the snapshot on the main thread. */
    public abstract void capture();

    /** Capture entry budget: boosted on the re-capture so a large scan doesn't miss twice. */
    protected int captureBudget() {
        // The floor of 1000 applies even if the config is lower. Example: config 500 gives 1000,
        // then 4000 on the retry; config 2500 gives 2500, then 10000. The engine bumps attempts
        // before it re-captures, so the retry sees the larger budget.
        int base = Math.max(1000, TTConfig.get().captureBudget);
        return attempts > 0 ? base * 4 : base;
    }

    /** Replay on the worker. Throws {@link TrackCapture.CaptureMiss} if the capture was insufficient. */
    public abstract void compute(GraphCow cow, DeferredEffects fx, PortedSignalWalk.SignalOverlay overlay);

    /** Run the vanilla propagator on the main thread. */
    public abstract void runVanilla();

    /** Human-readable description for logs/warnings. */
    public abstract String describe();

    public static class RailAdded extends TrackOp {
        public RailAdded(class_3218 level, class_2338 pos, class_2680 state) {
            super(level, pos, state);
        }

        @Override
        public void capture() {
            this.capture = TrackCapture.forAdded(level, pos, state, captureBudget());
        }

        @Override
        public void compute(GraphCow cow, DeferredEffects fx, PortedSignalWalk.SignalOverlay overlay) {
            // Requires capture to have run, since both end lists come from the snapshot.
            PortedPropagator.onRailAdded(cow, fx, overlay, level, capture,
                    capture.initialEnds(false), capture.initialEnds(true));
        }

        @Override
        public void runVanilla() {
            // Uses the position and state recorded at interception. The engine sets its fallback
            // flag around this call, so the propagator calls it makes are not intercepted and
            // queued again.
            TrackPropagator.onRailAdded(level, pos, state);
        }

        @Override
        public String describe() {
            return "add " + pos.method_23854() + " (" + level.method_27983().method_29177() + ")";
        }
    }

    public static class RailRemoved extends TrackOp {
        public RailRemoved(class_3218 level, class_2338 pos, class_2680 state) {
            super(level, pos, state);
        }

        @Override
        public void capture() {
            this.capture = TrackCapture.forRemoved(level, pos, state, captureBudget());
        }

        @Override
        public void compute(GraphCow cow, DeferredEffects fx, PortedSignalWalk.SignalOverlay overlay) {
            PortedPropagator.onRailRemoved(cow, fx, overlay, level, capture);
        }

        @Override
        public void runVanilla() {
            TrackPropagator.onRailRemoved(level, pos, state);
        }

        @Override
        public String describe() {
            return "remove " + pos.method_23854() + " (" + level.method_27983().method_29177() + ")";
        }
    }
}
