// Stand-in for the dedicated server's main class (see ../shared/STANDIN.md): boots the world folder, loads the mods,
// joins each --player at the overworld spawn, then ticks 20 times a second, running each console line as a command
// with owner permission, until "stop" or the end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class Main {

    private Main() {
    }

    /** Starts the server as the console does, short of the console: levels, mods, commands, players. */
    public static MinecraftServer boot(Path worldFolder, List<String> playerNames) throws Exception {
        var server = new MinecraftServer(worldFolder);
        FabricLoaderImpl.initializeMods();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext() {
                }, Commands.CommandSelection.DEDICATED);
        for (var name : playerNames) {
            server.getPlayerList().placeNewPlayer(new ServerPlayer(name));
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        var world = Path.of("world");
        var players = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--player") && i + 1 < args.length) {
                players.add(args[++i]);
            } else {
                // Every word but --player and its name is taken as the world folder, and the last
                // one wins. Minecraft's server takes its world from server.properties or its
                // --world option.
                world = Path.of(args[i]);
            }
        }
        var server = boot(world, players);
        var console = new CommandSourceStack(server, Commands.LEVEL_OWNERS, System.out::println);

        var lines = new LinkedBlockingQueue<String>();
        var reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // End of input stops the server here. A real dedicated server keeps running when its
            // console input closes.
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        System.out.println("Server started in " + world.toAbsolutePath() + "; type stop to stop it.");
        while (true) {
            long nextTick = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.trim().equals("stop")) {
                    server.stopServer();
                    System.out.println("Server stopped.");
                    return;
                }
                server.getCommands().performPrefixedCommand(console, line);
            }
            server.tickServer();
            TimeUnit.NANOSECONDS.sleep(Math.max(0, nextTick - System.nanoTime()));
        }
    }
}
