package dev.solsavo.capture;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.ITrackBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * World reads needed for a Create track-graph add/remove, snapshotted so they can be replayed
 * later without touching the live world.
 *
 * <ul>
 *   <li>Neighbor track state ({@link NeighborCapture}): captured once per touched position.</li>
 *   <li>Connected-track walks: kept in the {@code walks} map, with each location's turn length
 *       computed eagerly during capture ({@code warmTurn}).</li>
 *   <li>Initial ends of the track itself, regular and ignoring turns.</li>
 * </ul>
 *
 * <p>Looking up a walk that was not captured throws {@link CaptureMiss}.
 */
public class TrackCapture {
    /** Thrown when a walk is requested for a location that was never captured. */
    public static class CaptureMiss extends RuntimeException {
        public CaptureMiss(String message) {
            super(message);
        }
    }

    /**
     * One neighboring track's block state and both of its end lists, as read at capture time.
     */
    public record NeighborCapture(class_2680 state, List<TrackNodeLocation.DiscoveredLocation> endsRegular,
                                  List<TrackNodeLocation.DiscoveredLocation> endsIgnoreTurns) {}

    public final class_2338 pos;
    public final class_2680 state;

    /**
     * Keyed by TrackNodeLocation, so lookups depend on its equals and hashCode. The values are
     * immutable copies.
     */
    private final Map<TrackNodeLocation, List<TrackNodeLocation.DiscoveredLocation>> walks = new HashMap<>();
    /**
     * These stay empty unless a factory sets them. forRemoved never sets the ignore-turns list, so
     * initialEnds(true) is empty for removal captures.
     */
    private List<TrackNodeLocation.DiscoveredLocation> initialEndsRegular = List.of();
    private List<TrackNodeLocation.DiscoveredLocation> initialEndsIgnoreTurns = List.of();
    private final Map<class_2338, NeighborCapture> neighbors = new HashMap<>();
    private boolean truncated;

    private TrackCapture(class_2338 pos, class_2680 state) {
        this.pos = pos.method_10062();
        this.state = state;
    }

    /** Capture for an added track: both initial-end lists and every walk reachable from them. */
    public static TrackCapture forAdded(class_3218 level, class_2338 pos, class_2680 state, int budget) {
        TrackCapture c = new TrackCapture(pos, state);
        ITrackBlock track = (ITrackBlock) state.method_26204();
        // List.copyOf takes a snapshot of the result and throws if it holds a null element.
        c.initialEndsRegular = List.copyOf(track.getConnected(level, pos, state, false, null));
        c.initialEndsIgnoreTurns = List.copyOf(track.getConnected(level, pos, state, true, null));
        // Both end lists seed the walk. Duplicate ends are dropped by the queued set in walkFrom.
        List<TrackNodeLocation.DiscoveredLocation> seeds = new ArrayList<>(c.initialEndsRegular);
        seeds.addAll(c.initialEndsIgnoreTurns);
        c.walkFrom(level, seeds, budget);
        return c;
    }

    /**
     * Capture for a removed track: the removed track's own regular initial ends, plus every
     * neighboring track's ends and the walks reachable from all of them.
     */
    public static TrackCapture forRemoved(class_3218 level, class_2338 pos, class_2680 state, int budget) {
        TrackCapture c = new TrackCapture(pos, state);
        ITrackBlock track = (ITrackBlock) state.method_26204();
        // only the removed track's regular ends are captured here
        c.initialEndsRegular = List.copyOf(track.getConnected(level, pos, state, false, null));

        // This is a set, so a position adjacent to several ends is read only once.
        Set<class_2338> positionsToUpdate = new HashSet<>();
        for (TrackNodeLocation.DiscoveredLocation end : c.initialEndsRegular) {
            positionsToUpdate.addAll(end.allAdjacent());
        }

        List<TrackNodeLocation.DiscoveredLocation> seeds = new ArrayList<>(c.initialEndsRegular);
        for (class_2338 neighborPos : positionsToUpdate) {
            if (neighborPos.equals(pos)) continue; // the track being removed is not a neighbor
            class_2680 neighborState = level.method_8320(neighborPos);
            if (!(neighborState.method_26204() instanceof ITrackBlock neighborTrack)) continue;
            List<TrackNodeLocation.DiscoveredLocation> regular = List.copyOf(neighborTrack.getConnected(level, neighborPos, neighborState, false, null));
            List<TrackNodeLocation.DiscoveredLocation> ignoreTurns = List.copyOf(neighborTrack.getConnected(level, neighborPos, neighborState, true, null));
            c.neighbors.put(neighborPos.method_10062(), new NeighborCapture(neighborState, regular, ignoreTurns));
            seeds.addAll(regular);
            seeds.addAll(ignoreTurns);
        }

        c.walkFrom(level, seeds, budget);
        return c;
    }

    /**
     * Breadth-first walk from the seeds. Each polled location spends one budget unit, and each
     * location is queued at most once. Example: with budget 3 and three reachable locations, all
     * three are walked and truncated stays false. A fourth queued location sets truncated and is
     * never walked.
     */
    private void walkFrom(class_3218 level, Collection<TrackNodeLocation.DiscoveredLocation> seeds, int budget) {
        ArrayDeque<TrackNodeLocation.DiscoveredLocation> frontier = new ArrayDeque<>();
        Set<TrackNodeLocation> queued = new HashSet<>();
        for (TrackNodeLocation.DiscoveredLocation seed : seeds) {
            if (queued.add(seed)) frontier.add(seed);
        }
        while (!frontier.isEmpty()) {
            if (budget-- <= 0) {
                truncated = true; // lookups of locations left unwalked will throw CaptureMiss
                break;
            }
            TrackNodeLocation.DiscoveredLocation loc = frontier.poll();
            // Seeds are not warmed when they are queued, so this is where they are covered.
            warmTurn(loc);
            List<TrackNodeLocation.DiscoveredLocation> connected = List.copyOf(ITrackBlock.walkConnectedTracks(level, loc, false));
            walks.put(loc, connected);
            for (TrackNodeLocation.DiscoveredLocation next : connected) {
                // Warmed on discovery, so locations left in the frontier when the budget runs out
                // still have their turn evaluated.
                warmTurn(next);
                if (queued.add(next)) frontier.add(next);
            }
        }
        // the initial ends may not have been reached by the walk, so warm their turns too
        for (TrackNodeLocation.DiscoveredLocation end : initialEndsRegular) warmTurn(end);
        for (TrackNodeLocation.DiscoveredLocation end : initialEndsIgnoreTurns) warmTurn(end);
    }

    private static void warmTurn(TrackNodeLocation.DiscoveredLocation location) {
        // The length is discarded; only the call itself matters. A null turn is skipped.
        if (location.getTurn() != null) location.getTurn().getLength();
    }

    /** @param ignoreTurns return the ends captured with turns ignored instead of the regular ones */
    public List<TrackNodeLocation.DiscoveredLocation> initialEnds(boolean ignoreTurns) {
        return ignoreTurns ? initialEndsIgnoreTurns : initialEndsRegular;
    }

    /** Regular initial ends of the captured track. */
    public List<TrackNodeLocation.DiscoveredLocation> removedEnds() {
        return initialEndsRegular;
    }

    /**
     * Throws CaptureMiss for any location that was never polled, including one the budget cut off.
     */
    public List<TrackNodeLocation.DiscoveredLocation> walk(TrackNodeLocation location) {
        List<TrackNodeLocation.DiscoveredLocation> result = walks.get(location);
        if (result == null) {
            throw new CaptureMiss("uncaptured location " + location + (truncated ? " (capture truncated)" : ""));
        }
        return result;
    }

    public Map<class_2338, NeighborCapture> neighbors() { return neighbors; }

    public boolean isTruncated() { return truncated; }

    /**
     * Counts polled locations, which is never more than the budget.
     */
    public int capturedLocations() { return walks.size(); }
}
