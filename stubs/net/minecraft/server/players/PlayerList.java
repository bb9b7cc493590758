// Stand-in for Minecraft's PlayerList (see ../shared/STANDIN.md): the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins the player at the overworld's respawn point. */
    public void placeNewPlayer(ServerPlayer player) {
        // Here the player is only listed and teleported; the game's method also takes the
        // connection and sets up the client.
        players.add(player);
        var overworld = server.overworld();
        player.teleport(new TeleportTransition(overworld, Vec3.atBottomCenterOf(overworld.getRespawnData().pos()),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    public @Nullable ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }
}
