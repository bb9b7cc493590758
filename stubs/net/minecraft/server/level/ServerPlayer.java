// Stand-in for Minecraft's ServerPlayer (see ../shared/STANDIN.md): a named player with a level and a position.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerPlayer {

    private final String name;
    private final UUID uuid;
    private @Nullable ServerLevel level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public ServerPlayer(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public @Nullable ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Moves the player into the transition's level, at its position and rotation. */
    public ServerPlayer teleport(TeleportTransition transition) {
        if (level != null) {
            level.players().remove(this);
        }
        level = transition.newLevel();
        level.players().add(this);
        position = transition.position();
        yRot = transition.yRot();
        xRot = transition.xRot();
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    /** Where the player may stand near {@code pos}; the stand-in's levels have no terrain, so anywhere is safe. */
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) {
        return pos;
    }
}
