/*
 * Stand-in for the Minecraft server, and the program's start: it calls the mods' entrypoints, holds
 * an overworld (mirrored into a client level with --client), ticks 20 times a second on its own
 * thread and runs console lines there: host actions, or commands for the dispatcher.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.RailwaySavedData;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1936;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Unlike Minecraft's server, this one is also the program's entry point: it holds one overworld
 * plus any levels named by load, runs console lines and submitted tasks on its own thread, and its
 * tick does nothing but fire the Fabric tick events and run those tasks.
 */
public class MinecraftServer {
    private final boolean client;
    private final Map<String, class_3218> levels = new HashMap<>();
    public final class_3218 overworld;
    public final class_1936 clientLevel;
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;

    /** Console lines come from standard input, a terminal or a pipe; its end stops the server. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(List.of(args).contains("--client"));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    server.submit(line);
            } catch (IOException ignored) {
                // treated as the end of input
            }
            server.submit("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.thread.join();
    }

    /** Calls the entrypoints, then starts the server thread and waits until the server has started. */
    public static MinecraftServer start(boolean client) throws Exception {
        FabricLoader.getInstance().invokeEntrypoints(client);
        MinecraftServer server = new MinecraftServer(client);
        server.thread.setDaemon(true);
        server.thread.start();
        server.started.await();
        return server;
    }

    private MinecraftServer(boolean client) {
        this.client = client;
        this.overworld = level("minecraft:overworld");
        // Minecraft's server holds no client level; here, with the client flag, a separate
        // client-side level gets every setblock and fill mirrored into it.
        this.clientLevel = client ? new class_1936(overworld.method_27983(), true) : null;
    }

    private class_3218 level(String dimension) {
        return levels.computeIfAbsent(dimension, d -> new class_3218(this, class_5321.of(d)));
    }

    /** isOnThread: true only on the server thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    private void submit(String line) {
        tasks.add(() -> System.out.println(console(line)));
    }

    /** Runs the task on the server thread, between the tick's start and end events, and waits for it. */
    public <T> T call(Supplier<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    private void run() {
        try {
            // Fabric passes a command registry access as the second argument, where this stub
            // passes null.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null,
                    client ? class_2170.class_5364.INTEGRATED : class_2170.class_5364.DEDICATED);
            Create.RAILWAYS.levelLoaded(overworld);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        } finally {
            started.countDown();
        }
        while (running) {
            long tickEnd = System.nanoTime() + 50_000_000L;
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
            // Queued tasks run here between the start and end tick events, whereas Minecraft's
            // server runs its queued tasks after a tick has ended.
            for (Runnable task; running && (task = tasks.poll()) != null; )
                task.run();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            LockSupport.parkNanos(tickEnd - System.nanoTime());
        }
    }

    /** Runs one console line on the server thread and returns the one line that answers it. */
    public String console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            return switch (words[0]) {
                case "setblock" -> {
                    class_2338 pos = pos(words, 1);
                    setBlock(pos, state(words[4]));
                    yield "Changed the block at " + pos.method_23854() + " to " + words[4];
                }
                case "fill" -> {
                    class_2338 a = pos(words, 1), b = pos(words, 4);
                    class_2680 state = state(words[7]);
                    int count = 0;
                    for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++, count++)
                                setBlock(new class_2338(x, y, z), state);
                    yield "Filled " + count + " blocks with " + words[7];
                }
                case "curve" -> TrackBlock.connect(overworld, pos(words, 1), pos(words, 4)) == null
                        ? "Both ends of a curve must be track" : "Curve placed";
                case "signal" -> {
                    TrackEdgePoint signal = new TrackTargetingBehaviour(overworld, pos(words, 1)).createEdgePoint();
                    yield signal == null ? "No track edge at " + pos(words, 1).method_23854()
                            : "Signal " + signal.getId() + " placed at " + signal.position;
                }
                case "train" -> {
                    TrackTargetingBehaviour.EdgeTarget target = TrackTargetingBehaviour.findEdge(overworld, pos(words, 1));
                    if (target == null)
                        yield "No track edge at " + pos(words, 1).method_23854();
                    Train train = new Train(target.graph(), new TravellingPoint(target.node1(), target.node2(), target.edge()));
                    Create.RAILWAYS.trains.put(train.id, train);
                    yield "Train " + train.id + " placed between " + target.node1() + " and " + target.node2();
                }
                case "graphs" -> graphs();
                // Minecraft saves persistent state through the level's state manager; here a new
                // saved-data object writes into a fresh compound that only appears in the answer
                // and is not stored.
                case "save" -> "Saved railway data " + new RailwaySavedData().method_75(new class_2487());
                case "load" -> {
                    Create.RAILWAYS.levelLoaded(level(words[1]));
                    yield "Loaded level " + words[1];
                }
                case "stop" -> {
                    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
                    String saved = console("save");
                    running = false;
                    yield saved + "; stopping the server";
                }
                default -> {
                    List<String> feedback = new ArrayList<>();
                    // Minecraft's command manager turns command errors into feedback for the
                    // source; here a syntax error reaches the catch below and becomes the Error
                    // line.
                    dispatcher.execute(line.trim().replaceFirst("^/", ""), new class_2168(4, feedback::add));
                    yield String.join("; ", feedback);
                }
            };
        } catch (CommandSyntaxException | RuntimeException e) {
            return "Error: " + e.getMessage();
        }
    }

    private void setBlock(class_2338 pos, class_2680 state) {
        overworld.setBlock(pos, state);
        if (clientLevel != null)
            clientLevel.setBlock(pos, state);
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static class_2680 state(String name) {
        return switch (name) {
            case "track_x" -> TrackBlock.X.state;
            case "track_z" -> TrackBlock.Z.state;
            case "air" -> class_2680.AIR;
            default -> throw new IllegalArgumentException("unknown block " + name);
        };
    }

    /** Every graph: its nodes, its edges (- straight, ~ curved) with their points and crossings, its trains. */
    private static String graphs() {
        StringBuilder out = new StringBuilder(Create.RAILWAYS.trackNetworks.size() + " graph(s)");
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            List<TrackNode> nodes = graph.getNodes().stream().map(graph::locateNode)
                    .sorted(Comparator.comparingInt(TrackNode::getNetId)).toList();
            out.append(" | graph ").append(graph.id.toString(), 0, 8).append(": nodes");
            nodes.forEach(node -> out.append(' ').append(node));
            out.append("; edges");
            for (TrackNode node : nodes)
                for (Map.Entry<TrackNode, TrackEdge> connection : graph.getConnectionsFrom(node).entrySet()) {
                    if (node.getNetId() > connection.getKey().getNetId())
                        continue;
                    TrackEdge edge = connection.getValue();
                    out.append(' ').append(node).append(edge.isTurn() ? '~' : '-').append(connection.getKey());
                    if (edge.getEdgeData().hasPoints())
                        out.append(" points=").append(edge.getEdgeData().getPoints().size());
                    if (!edge.getEdgeData().getIntersections().isEmpty())
                        out.append(" crossings=").append(edge.getEdgeData().getIntersections().size());
                }
            out.append("; trains ").append(Create.RAILWAYS.trains.values().stream().filter(t -> t.graph == graph).count());
        }
        return out.toString();
    }
}
