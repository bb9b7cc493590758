// Stand-in for Minecraft's ResourceKey (see ../shared/STANDIN.md): a typed id, here only for dimensions.
package net.minecraft.resources;

/**
 * Minecraft's key also names its registry; this one holds only the id.
 */
public record ResourceKey<T>(Identifier identifier) {
}
