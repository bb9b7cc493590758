// Stand-in for Minecraft's CommandBuildContext (see ../shared/STANDIN.md): registry access for building commands,
// which no command here needs.
package net.minecraft.commands;

public interface CommandBuildContext {
}
