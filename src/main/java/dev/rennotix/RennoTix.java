package dev.rennotix;

import dev.rennotix.command.RennoTixCommands;
import dev.rennotix.swap.SnapshotService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric server entrypoint for RennoTix.
 *
 * <p>The mod registers three things:
 * <ul>
 *   <li>{@code /rennotix <dimension>} and {@code /dimload <dimension>}.</li>
 *   <li>A server-tick hook that drives the snapshot service.</li>
 *   <li>A server-stopping hook that shuts the snapshot service down.</li>
 * </ul>
 */
public class RennoTix implements ModInitializer {

    public static final String MOD_ID = "rennotix";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Permits handed to each region storage's IO gate. Every wrapped vanilla
     * IO call takes one; the swap quiesce takes them all to prove no vanilla
     * I/O is running.
     */
    public static final int GATE_PERMITS = 4096;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register(RennoTixCommands::register);
        ServerTickEvents.END_SERVER_TICK.register(SnapshotService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(SnapshotService::shutdown);
        LOGGER.info("[rennotix] ready: /rennotix <dimension>, /dimload <dimension>");
    }
}
