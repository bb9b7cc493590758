package dev.rennotix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.TicketStorage;

/**
 * The stand-in server booted as the console boots it, in a fresh world folder,
 * with an owner source whose replies the tests read.
 */
final class TestServer {

    final Path world;
    final MinecraftServer server;
    final List<String> messages = new ArrayList<>();
    final CommandSourceStack owner;
    final Map<String, ServerPlayer> players;

    TestServer(String... playerNames) throws Exception {
        // Each server gets a fresh folder, so one server's snapshots never show up in another's.
        world = Files.createTempDirectory("rennotix-world");
        server = Main.boot(world, List.of(playerNames));
        // Owner level, which /rennotix needs; a level-0 source gets an unknown-command reply.
        owner = new CommandSourceStack(server, Commands.LEVEL_OWNERS, messages::add);
        // Keyed by name; two players with the same name make toMap throw.
        players = server.overworld().players().stream()
                .collect(Collectors.toMap(player -> player.getName().getString(), Function.identity()));
        ticks(2);
    }

    /** Runs a command line as {@code source} and returns its last reply, or null. */
    String run(CommandSourceStack source, String command) {
        int before = messages.size();
        server.getCommands().performPrefixedCommand(source, command);
        // Only replies added during this call count; the result is null when the command sent
        // none.
        return messages.size() > before ? messages.getLast() : null;
    }

    String run(String command) {
        return run(owner, command);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
        }
    }

    /** Ticks as the server would until a job reports how it ended, and returns that report. */
    String awaitReport() throws InterruptedException {
        int before = messages.size();
        // 4000 rounds of a tick and a 5 ms sleep give at least 20 s before giving up.
        for (int i = 0; i < 4000; i++) {
            ticks(1);
            // Only messages since the call began are checked, so an earlier job's report is never
            // returned.
            for (var message : messages.subList(before, messages.size())) {
                if (message.startsWith("Snapshotted") || message.startsWith("Restored") || message.contains(" failed: ")) {
                    return message;
                }
            }
            // Gives the rennotix-io thread time to work between ticks.
            Thread.sleep(5);
        }
        throw new AssertionError("no report; messages: " + messages);
    }

    Path live(String dimension) {
        return world.resolve("dimensions/minecraft").resolve(dimension);
    }

    Path snapshot(String dimension) {
        // Namespace, two underscores, then path: minecraft:overworld gives minecraft__overworld.
        return world.resolve("rennotix-snapshots/minecraft__" + dimension);
    }

    TicketStorage tickets(String dimension) {
        for (var level : server.getAllLevels()) {
            if (level.dimension().identifier().getPath().equals(dimension)) {
                return level.getChunkSource().getDataStorage().computeIfAbsent(TicketStorage.TYPE);
            }
        }
        throw new AssertionError(dimension);
    }

    /** Every file under {@code dir} by relative path, with its text. */
    static Map<String, String> files(Path dir) throws IOException {
        var files = new TreeMap<String, String>();
        try (Stream<Path> paths = Files.walk(dir)) {
            for (var path : paths.filter(Files::isRegularFile).toList()) {
                // Keys are relative to dir, so two trees compare by layout and content.
                files.put(dir.relativize(path).toString(), Files.readString(path));
            }
        }
        return files;
    }

    /** The size of the map or collection in a private field of {@code owner} or its superclasses. */
    static int sizeOf(Object owner, String field) throws ReflectiveOperationException {
        // Walks up the hierarchy, since the field may be declared in a superclass.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                var declared = type.getDeclaredField(field);
                declared.setAccessible(true);
                var value = declared.get(owner);
                // A value that is neither a Map nor a Collection throws ClassCastException.
                return value instanceof Map<?, ?> map ? map.size() : ((Collection<?>) value).size();
            } catch (NoSuchFieldException ignored) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(field);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at the owner's own class, unlike sizeOf.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
