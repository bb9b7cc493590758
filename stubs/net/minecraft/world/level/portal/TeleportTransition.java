// Stand-in for Minecraft's TeleportTransition (see ../shared/STANDIN.md): where a teleport goes and what follows it.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's record has more components.
 */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {

    public static final PostTeleportTransition DO_NOTHING = player -> {
    };

    public interface PostTeleportTransition {
        void onTransition(ServerPlayer player);
    }
}
