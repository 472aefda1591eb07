package dev.solsavo.engine;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import dev.solsavo.TTConfig;
import dev.solsavo.SolsaVo;
import dev.solsavo.capture.TrackCapture;
import dev.solsavo.graph.DeferredEffects;
import dev.solsavo.graph.GraphCow;
import dev.solsavo.graph.PortedSignalWalk;
import dev.solsavo.mixin.TrackGraphAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * The off-thread rail propagation engine.
 *
 * <p>Threads:</p>
 * <ul>
 *   <li><b>Main</b> — captures a snapshot when a rail is added or removed, enqueues it, and
 *   during {@code pumpFinalizers()} publishes the worker's copied graphs and applies queued
 *   side effects.</li>
 *   <li><b>Worker</b> ("Threaded Tracks Worker") — drains and batches ops, and replays the
 *   propagator for each one against a copy-on-write view of the graphs.</li>
 * </ul>
 *
 * <p>Graph mixins route every propagator call through {@link #interceptAdd}/{@link #interceptRemove}:
 * a main-thread, server-side op that captures successfully is queued and cancelled. Everything
 * else — worker/finalizer/fallback re-entry, disabled engine, another server or thread —
 * passes through to vanilla; client-side calls are cancelled or passed according to config.</p>
 *
 * <p>Data-safety contract: a pending op's block is in the world, but its graph changes have
 * not been published yet. Mutations of connected track blocks from outside the finalizer
 * should call {@link #guardForeignMutation} first, which flushes everything pending.</p>
 */
public class TrackWorkEngine {

    /**
     * Volatile because the graph mixins read it from whatever thread calls them, while it is set
     * and cleared on server start and stop.
     */
    private static volatile TrackWorkEngine instance;

    public static TrackWorkEngine get() {
        return instance;
    }

    public static void onServerStarted(MinecraftServer server) {
        instance = new TrackWorkEngine(server);
        SolsaVo.LOGGER.info("Track work engine ready (enabled={})", TTConfig.get().enabled);
    }

    public static void onServerStopping(MinecraftServer server) {
        TrackWorkEngine engine = instance;
        if (engine == null) {
            return;
        }
        // Flush before stopping: the worker needs the main thread to consume its bundles, so
        // pending graph changes could not be published once the worker is gone.
        engine.flush("server stopping");
        engine.stop();
        instance = null;
    }

    private final MinecraftServer server;

    /** Worklist of captured ops waiting for the worker. */
    private final LinkedBlockingQueue<TrackOp> queue = new LinkedBlockingQueue<>();

    /**
     * Slot of capacity 1. A bundle is posted here by the worker and consumed by the
     * finalizer; the worker blocks until its bundle has been consumed, so there is at
     * most one bundle in flight.
     */
    private final AtomicReference<Bundle> pendingBundle = new AtomicReference<>();

    /** Ops queued or in flight — the foreign-mutation guard's fast path checks this. */
    private final AtomicInteger inFlight = new AtomicInteger();

    private Thread worker;
    /**
     * Written by stop() on the main thread and read by the worker loop, hence volatile.
     */
    private volatile boolean running = true;
    /**
     * Set by the worker in computeBatch and read by active() on the main thread.
     */
    private volatile boolean tripped; // circuit breaker: engine shut off after repeated failures
    /**
     * Only written on the main thread, so these two need no synchronization.
     */
    private boolean inFinalizer;      // main thread: inside publishBundle
    private boolean inSyncFallback;   // main thread: inside a vanilla fallback propagation

    // Stats (best-effort; read by the status command).
    private final AtomicLong opsAsync = new AtomicLong();
    private final AtomicLong opsFallback = new AtomicLong();
    private final AtomicLong captureMisses = new AtomicLong();
    private final AtomicLong batchRetries = new AtomicLong();
    private final AtomicLong totalCaptureNanos = new AtomicLong();
    private final AtomicLong totalComputeNanos = new AtomicLong();
    private final AtomicLong totalFinalizeNanos = new AtomicLong();
    private final AtomicLong maxComputeNanos = new AtomicLong();
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    private volatile String lastError = "-";

    /** What one worker pass produced. */
    private static class Bundle {
        /**
         * PUBLISH carries fresh graphs to publish. RECAPTURE asks the main thread to re-snapshot
         * the same ops before the worker replays them. FALLBACK runs every op in the batch through
         * vanilla.
         */
        enum Kind { PUBLISH, RECAPTURE, FALLBACK }

        final Kind kind;
        final GraphCow cow;              // PUBLISH only
        final List<TrackOp> ops;
        final List<DeferredEffects> effects; // PUBLISH only, parallel to ops
        /**
         * Counted down by pumpFinalizers once the bundle is handled; the worker blocks on it.
         */
        final CountDownLatch done = new CountDownLatch(1);

        Bundle(Kind kind, GraphCow cow, List<TrackOp> ops, List<DeferredEffects> effects) {
            this.kind = kind;
            this.cow = cow;
            this.ops = ops;
            this.effects = effects;
        }
    }

    private TrackWorkEngine(MinecraftServer server) {
        this.server = server;
    }

    private void ensureWorker() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::workerLoop, "Threaded Tracks Worker");
        // Daemon, so a worker that outlives the 5s join in stop() cannot keep the JVM alive.
        worker.setDaemon(true);
        // Slightly below normal priority.
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.setUncaughtExceptionHandler(
                (t, e) -> SolsaVo.LOGGER.error("Worker died", e));
        worker.start();
    }

    private void stop() {
        running = false;
        if (worker != null) {
            // The interrupt wakes the worker from either take() or await(); it then sees running
            // as false.
            worker.interrupt();
            try {
                worker.join(5000L);
            } catch (InterruptedException e) {
                // Restore the flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Activation / toggling
    // ---------------------------------------------------------------------------------------

    /** True when op capture should be attempted at all. */
    public boolean active() {
        return TTConfig.get().enabled && !tripped;
    }

    /** Enable or disable live; disabling flushes pending ops first. Also clears the breaker. */
    public void setEnabled(boolean enabled) {
        // Flush while still enabled. Once disabled, intercept passes everything to vanilla, and
        // queued ops would otherwise sit unpublished behind it.
        if (!enabled) {
            flush("disabled via command");
        }
        TTConfig.get().enabled = enabled;
        // Clears the breaker whichever way the flag is set.
        tripped = false;
        consecutiveFailures.set(0);
    }

    public boolean busy() {
        return inFlight.get() > 0;
    }

    // ---------------------------------------------------------------------------------------
    // Interception (called from the graph mixins)
    // ---------------------------------------------------------------------------------------

    public enum Intercept {
        PASS_THROUGH,
        CANCEL
    }

    public static Intercept interceptAdd(class_1936 reader, class_2338 pos, class_2680 state) {
        return intercept(reader, pos, state, true);
    }

    public static Intercept interceptRemove(class_1936 reader, class_2338 pos, class_2680 state) {
        return intercept(reader, pos, state, false);
    }

    /**
     * @return CANCEL if the op was queued (or a client-side call should be skipped) and the
     * caller should skip vanilla; PASS_THROUGH to let vanilla run.
     */
    private static Intercept intercept(class_1936 reader, class_2338 pos, class_2680 state, boolean added) {
        TrackWorkEngine engine = instance;
        if (engine == null || !engine.active()) {
            return Intercept.PASS_THROUGH;
        }
        if (reader.method_8608()) {
            // Client levels: cancel or pass through according to config.
            return TTConfig.get().cancelClientPropagation ? Intercept.CANCEL : Intercept.PASS_THROUGH;
        }
        // Re-entry from our own finalizer or a vanilla fallback: never intercept, or we'd
        // queue our own replays.
        if (engine.inSyncFallback || engine.inFinalizer) {
            return Intercept.PASS_THROUGH;
        }
        if (!(reader instanceof class_3218 serverLevel)) {
            return Intercept.PASS_THROUGH;
        }
        if (serverLevel.method_8503() != engine.server || !engine.server.method_18854()) {
            // Different server instance or a foreign thread: leave vanilla alone.
            return Intercept.PASS_THROUGH;
        }
        // A fresh op per call, so attempts always starts at 0.
        TrackOp op = added
                ? new TrackOp.RailAdded(serverLevel, pos, state)
                : new TrackOp.RailRemoved(serverLevel, pos, state);
        long start = System.nanoTime();
        try {
            // Captured on the main thread, because the snapshot reads the world.
            op.capture();
        } catch (Exception e) {
            // Capture must never be able to take a placement down: fall back to vanilla.
            SolsaVo.LOGGER.warn("Capture failed for {}, running vanilla path", op.describe(), e);
            return Intercept.PASS_THROUGH;
        }
        op.captureNanos = System.nanoTime() - start;
        engine.totalCaptureNanos.addAndGet(op.captureNanos);
        // The op is only queued after a successful capture; CANCEL then stops vanilla from running
        // as well.
        engine.enqueue(op);
        return Intercept.CANCEL;
    }

    private void enqueue(TrackOp op) {
        // The worker is started lazily, on the first queued op.
        ensureWorker();
        // Counted before the worker can see it. The count only drops when the finalizer publishes
        // the op or runs its fallback, so flush keeps waiting for it.
        inFlight.incrementAndGet();
        queue.add(op);
    }

    // ---------------------------------------------------------------------------------------
    // Worker side
    // ---------------------------------------------------------------------------------------

    private void workerLoop() {
        List<TrackOp> retryBatch = null;
        while (running) {
            List<TrackOp> batch;
            if (retryBatch != null) {
                // Re-run the same ops after a main-thread recapture.
                batch = retryBatch;
                retryBatch = null;
            } else {
                TrackOp first;
                try {
                    first = queue.take();
                } catch (InterruptedException e) {
                    // Continue re-checks running; after stop() the loop exits here.
                    continue; // shutdown handshake
                }
                batch = new ArrayList<>();
                batch.add(first);
                // Minus one because the first op is already taken. Example: batchLimit 16 drains
                // up to 15 more. The max keeps a limit of 0 or less down to single-op batches.
                queue.drainTo(batch, Math.max(0, TTConfig.get().batchLimit - 1));
            }

            Bundle bundle = computeBatch(batch);

            // Hand off and wait for the finalizer to consume it (capacity-1 handoff), then
            // either continue (published/fallback done) or replay the batch (recapture done).
            pendingBundle.set(bundle);
            try {
                bundle.done.await();
            } catch (InterruptedException e) {
                // Interrupted while waiting: a RECAPTURE result is not replayed, and the loop
                // re-checks running.
                continue;
            }
            if (bundle.kind == Bundle.Kind.RECAPTURE) {
                // Same list object; by now its ops hold new captures and attempts of 1.
                retryBatch = batch;
            }
        }
    }

    private Bundle computeBatch(List<TrackOp> batch) {
        // One view and overlay are shared across the batch, so later ops see earlier ops' changes.
        // Dropping the view on failure leaves the live graphs untouched.
        GraphCow cow = new GraphCow(Create.RAILWAYS);
        PortedSignalWalk.SignalOverlay overlay = new PortedSignalWalk.SignalOverlay();
        List<DeferredEffects> effects = new ArrayList<>();

        for (TrackOp op : batch) {
            // A fresh effect list per op. Effects are only added for ops that succeed, so a
            // PUBLISH bundle's list lines up with its ops.
            DeferredEffects fx = new DeferredEffects();
            long start = System.nanoTime();
            try {
                op.compute(cow, fx, overlay);
                // Queue this op's train notifications before the next op runs.
                overlay.flushTrainNotify(fx);
            } catch (Throwable failure) {
                boolean miss = failure instanceof TrackCapture.CaptureMiss;
                if (miss) {
                    captureMisses.incrementAndGet();
                    SolsaVo.LOGGER.debug("Capture miss on {}: {}", op.describe(), failure.getMessage());
                } else {
                    lastError = op.describe() + ": " + failure;
                    SolsaVo.LOGGER.error("Worker compute failed on {}", op.describe(), failure);
                }
                // Nothing has been published; the working graphs are discarded wholesale.
                if (batch.stream().allMatch(o -> o.attempts < 1)) {
                    batch.forEach(o -> o.attempts++);
                    batchRetries.incrementAndGet();
                    return new Bundle(Bundle.Kind.RECAPTURE, null, batch, null);
                }
                // Already retried once: run the whole batch through vanilla on main.
                if (!miss) {
                    // Only genuine failures, not capture misses, count toward the breaker.
                    if (consecutiveFailures.incrementAndGet() >= TTConfig.get().maxConsecutiveFailures) {
                        tripped = true;
                        SolsaVo.LOGGER.error(
                                "Threaded Tracks disabled itself after {} consecutive failures; vanilla behavior from here",
                                consecutiveFailures.get());
                    }
                }
                // Every op in the batch goes to vanilla, including those that computed fine,
                // because their results were in the discarded view.
                return new Bundle(Bundle.Kind.FALLBACK, null, batch, null);
            }
            op.computeNanos = System.nanoTime() - start;
            totalComputeNanos.addAndGet(op.computeNanos);
            maxComputeNanos.accumulateAndGet(op.computeNanos, Math::max);
            effects.add(fx);
        }

        // Any fully successful batch resets the failure streak.
        consecutiveFailures.set(0);
        return new Bundle(Bundle.Kind.PUBLISH, cow, batch, effects);
    }

    // ---------------------------------------------------------------------------------------
    // Finalizers (main thread)
    // ---------------------------------------------------------------------------------------

    /** Handle the worker's pending bundle, if any. No-op off the server thread. */
    public void pumpFinalizers() {
        if (!server.method_18854()) {
            return;
        }
        // getAndSet consumes the bundle exactly once, even if flush and the tick both pump.
        Bundle bundle = pendingBundle.getAndSet(null);
        if (bundle == null) {
            return;
        }
        switch (bundle.kind) {
            case PUBLISH -> publishBundle(bundle);
            case RECAPTURE -> recaptureBundle(bundle);
            case FALLBACK -> {
                for (TrackOp op : bundle.ops) {
                    runFallback(op);
                }
            }
        }
        // Releases the worker only after the main thread has handled the bundle. For RECAPTURE
        // this means the new snapshots are in place before the replay.
        bundle.done.countDown();
    }

    private void publishBundle(Bundle bundle) {
        long start = System.nanoTime();
        // While set, propagator calls made by publishing or applying effects pass straight to
        // vanilla, and guardForeignMutation does not flush.
        inFinalizer = true;
        try {
            bundle.cow.publish();
            // Effects are applied in batch order, after all graphs are published.
            for (DeferredEffects fx : bundle.effects) {
                fx.applyOnMain();
            }
        } catch (Exception e) {
            // Count the failure against the breaker instead of crashing the server thread.
            lastError = "finalize: " + e;
            SolsaVo.LOGGER.error("Finalize failed; graph may lag world until next change", e);
            if (consecutiveFailures.incrementAndGet()
                    >= TTConfig.get().maxConsecutiveFailures) {
                tripped = true;
            }
        } finally {
            inFinalizer = false;
        }
        long spent = System.nanoTime() - start;
        totalFinalizeNanos.addAndGet(spent);
        // Runs even after a caught finalize failure, so inFlight still drops and flush cannot wait
        // forever.
        opsAsync.addAndGet(bundle.ops.size());
        inFlight.addAndGet(-bundle.ops.size());
        if (TTConfig.get().logOpTimings) {
            // Only the last op's capture and compute times are logged, not batch totals. ops is
            // never empty, since every batch starts with one taken op.
            TrackOp last = bundle.ops.get(bundle.ops.size() - 1);
            SolsaVo.LOGGER.info(
                    "{} op(s): capture {}us, compute {}ms, finalize {}us ({} effects)",
                    bundle.ops.size(),
                    last.captureNanos / 1000, last.computeNanos / 1_000_000, spent / 1000,
                    bundle.effects.stream().mapToInt(DeferredEffects::size).sum());
        }
    }

    private void recaptureBundle(Bundle bundle) {
        for (TrackOp op : bundle.ops) {
            long start = System.nanoTime();
            try {
                // attempts was already bumped by the worker, so this uses the quadrupled budget.
                // If it throws, the op keeps its old snapshot, and the replay that follows is
                // expected to fail into FALLBACK.
                op.capture();
                op.captureNanos = System.nanoTime() - start;
                totalCaptureNanos.addAndGet(op.captureNanos);
            } catch (Exception e) {
                // If the retry fails as well, the batch goes to FALLBACK.
                SolsaVo.LOGGER.warn("Recapture failed for {}", op.describe(), e);
            }
        }
    }

    private void runFallback(TrackOp op) {
        opsFallback.incrementAndGet();
        // Lets runVanilla's own propagator calls pass through intercept instead of being queued
        // again.
        inSyncFallback = true;
        try {
            op.runVanilla();
        } catch (Exception e) {
            // Log and move on rather than crashing the server for one bad op.
            lastError = "fallback " + op.describe() + ": " + e;
            SolsaVo.LOGGER.error("Vanilla fallback failed for {}", op.describe(), e);
        } finally {
            inSyncFallback = false;
            // Decremented in finally, so a throwing vanilla run still lets flush finish.
            inFlight.decrementAndGet();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Flush / guard (foreign-mutation safety)
    // ---------------------------------------------------------------------------------------

    /**
     * Block until every queued op is handled. Main thread only (no-op elsewhere). Keeps
     * pumping finalizers while it waits — the worker waits for the main thread to consume
     * each bundle, so spinning without pumping would deadlock. Warns if the wait stretches
     * past the configured threshold.
     */
    public void flush(String reason) {
        if (!server.method_18854()) {
            return;
        }
        if (inFlight.get() == 0) {
            return; // fast path: engine idle
        }
        long start = System.nanoTime();
        long lastWarn = start;
        while (inFlight.get() > 0) {
            // Pump on every pass: the worker is blocked until the main thread consumes its bundle.
            pumpFinalizers();
            if (inFlight.get() == 0) {
                break;
            }
            LockSupport.parkNanos(20_000L); // ~20us
            long now = System.nanoTime();
            // Warns at most once per flushWarnMillis. Example: 1000 means one warning per second
            // of waiting; 0 warns on every pass.
            if ((now - lastWarn) / 1_000_000L >= TTConfig.get().flushWarnMillis) {
                lastWarn = now;
                SolsaVo.LOGGER.warn(
                        "flush({}) waiting on track worker for {}ms ({} ops in flight)",
                        reason, (now - start) / 1_000_000L, inFlight.get());
            }
        }
        long spent = (System.nanoTime() - start) / 1000L;
        // spent is in microseconds, so 2000 means 2ms.
        if (spent > 2000) { // only report waits over 2ms
            SolsaVo.LOGGER.debug("flush({}) took {}us", reason, spent);
        }
    }

    /**
     * Unknown-source guard: call from paths that can mutate a connected track block outside
     * the engine's view, before those blocks change. Flushes all pending ops. Cheap when
     * nothing is in flight.
     */
    public static void guardForeignMutation(String context) {
        TrackWorkEngine engine = instance;
        if (engine == null) {
            return;
        }
        if (!engine.server.method_18854()) {
            return; // off the server thread: nothing to do
        }
        // From inside the finalizer, the current bundle's ops are still counted and the worker is
        // still waiting on its latch. A flush here would never see inFlight reach zero.
        if (engine.inFinalizer || engine.inSyncFallback) {
            return; // re-entrant main-thread propagation from our own finalizer or fallback
        }
        if (engine.inFlight.get() == 0) {
            return; // fast path: nothing pending
        }
        engine.flush("foreign mutation: " + context);
    }

    // ---------------------------------------------------------------------------------------
    // Status
    // ---------------------------------------------------------------------------------------

    /** Resolve every curve's length on the main thread up front, and log how many were touched. */
    public static void warmAllBeziers() {
        long start = System.nanoTime();
        int warmed = 0;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            Map<TrackNode, Map<TrackNode, TrackEdge>> connections =
                    ((TrackGraphAccessor) graph).tt$getConnectionsByNode();
            for (Map<TrackNode, TrackEdge> edges : connections.values()) {
                for (TrackEdge edge : edges.values()) {
                    // Only turn edges are resolved; straight edges are skipped.
                    if (edge.isTurn()) {
                        edge.getTurn().getLength(); // result unused; called for its side effect
                        warmed++;
                    }
                }
            }
        }
        if (warmed > 0) {
            SolsaVo.LOGGER.info("Resolved {} curve geometries up front ({}ms)",
                    warmed, (System.nanoTime() - start) / 1_000_000L);
        }
    }

    public String statusReport() {
        long async = opsAsync.get();
        return "enabled=" + active() + (tripped ? " (tripped!)" : "")
                + ", inFlight=" + inFlight.get()
                + ", asyncOps=" + async
                + ", fallbacks=" + opsFallback.get()
                + ", captureMisses=" + captureMisses.get()
                + ", batchRetries=" + batchRetries.get()
                + ", avgCapture=" + (async > 0 ? (totalCaptureNanos.get() / Math.max(1, async)) / 1000 + "us" : "-")
                + ", avgCompute=" + (async > 0 ? (totalComputeNanos.get() / Math.max(1, async)) / 1000 + "us" : "-")
                + ", maxCompute=" + (maxComputeNanos.get() / 1_000_000) + "ms"
                + ", avgFinalize=" + (async > 0 ? (totalFinalizeNanos.get() / Math.max(1, async)) / 1000 + "us" : "-")
                + ", lastError=" + lastError;
    }
}
