package dev.solsavo;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.server.MinecraftServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the stand-in server the way the program does, in this test JVM, and drives its console. */
public final class Host {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    public static MinecraftServer server;

    /** Writes the settings file (none when null), keeps a copy of stderr, and starts the server. */
    public static MinecraftServer start(boolean client, String config) throws Exception {
        writeConfig(config);
        captureLog();
        server = MinecraftServer.start(client);
        return server;
    }

    public static Path writeConfig(String config) throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(SolsaVo.MOD_ID + ".json");
        Files.deleteIfExists(file);
        if (config != null)
            Files.writeString(file, config);
        return file;
    }

    public static void captureLog() {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    /** Waits up to ten seconds for the condition, as ticks go by. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the console lines one after another within one tick; returns their answers, one a line. */
    public static String run(String... lines) throws Exception {
        return server.call(() -> Stream.of(lines).map(server::console).collect(Collectors.joining("\n")));
    }

    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    public static List<TrackGraph> graphs() {
        return List.copyOf(Create.RAILWAYS.trackNetworks.values());
    }

    /** The graph's node at a point in the overworld, or null. */
    public static TrackNode node(TrackGraph graph, double x, double y, double z) {
        return graph.locateNode(new TrackNodeLocation(new class_243(x, y, z), server.overworld.method_27983()));
    }

    public static TrackGraph graphAt(double x, double y, double z) {
        return graphs().stream().filter(g -> node(g, x, y, z) != null).findFirst().orElse(null);
    }
}
