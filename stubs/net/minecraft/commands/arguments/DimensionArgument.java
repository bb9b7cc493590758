// Stand-in for Minecraft's DimensionArgument (see ../shared/STANDIN.md): a dimension id, resolved to the server's level.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

public class DimensionArgument implements ArgumentType<Identifier> {

    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    @Override
    public Identifier parse(String word) {
        // Takes the whole word and checks no characters, unlike Minecraft, which reads from a
        // StringReader and rejects malformed ids.
        return Identifier.parse(word);
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        var id = context.getArgument(name, Identifier.class);
        var level = context.getSource().getServer().getLevel(new ResourceKey<>(id));
        if (level == null) {
            throw new CommandSyntaxException("There is no dimension " + id + ".");
        }
        return level;
    }
}
