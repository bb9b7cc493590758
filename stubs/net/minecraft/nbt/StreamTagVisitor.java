// Stand-in for Minecraft's StreamTagVisitor (see ../shared/STANDIN.md): reads a stored tag without loading the chunk.
package net.minecraft.nbt;

public interface StreamTagVisitor {

    void visit(CompoundTag tag);
}
