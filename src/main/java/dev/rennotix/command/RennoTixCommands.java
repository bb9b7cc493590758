/*
 * Adds two owner-only server commands that each take a dimension argument and pass the command
 * source, the resolved dimension and a save or load mode to SnapshotService.submit.
 */
package dev.rennotix.command;

import com.mojang.brigadier.CommandDispatcher;

import dev.rennotix.swap.Mode;
import dev.rennotix.swap.SnapshotService;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;

/**
 * Brigadier registration for {@code /rennotix} and {@code /dimload}.
 *
 * <p>{@code /rennotix <dimension>} submits a save of the dimension and
 * {@code /dimload <dimension>} submits a load of it. Both are gated on
 * {@code Commands.LEVEL_OWNERS}.
 */
public final class RennoTixCommands {

    /**
     * The private constructor blocks instances, since the class only offers the static register
     * method.
     */
    private RennoTixCommands() {
    }

    /**
     * Only the dimension argument node has an executes handler, so either command typed without a
     * dimension fails to parse instead of running.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext, Commands.CommandSelection selection) {
        // The integer from SnapshotService.submit becomes the command's result, and sources below
        // owner level neither see nor run the command.
        dispatcher.register(
                Commands.literal("rennotix")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .then(Commands.argument("dimension", DimensionArgument.dimension())
                                .executes(ctx -> SnapshotService.submit(
                                        ctx.getSource(),
                                        DimensionArgument.getDimension(ctx, "dimension"),
                                        Mode.SAVE))));
        // The same tree as above is built under another literal, and it passes Mode.LOAD instead
        // of Mode.SAVE.
        dispatcher.register(
                Commands.literal("dimload")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .then(Commands.argument("dimension", DimensionArgument.dimension())
                                .executes(ctx -> SnapshotService.submit(
                                        ctx.getSource(),
                                        DimensionArgument.getDimension(ctx, "dimension"),
                                        Mode.LOAD))));
    }
}
