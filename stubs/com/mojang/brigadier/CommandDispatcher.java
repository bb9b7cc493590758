// Stand-in for Brigadier's CommandDispatcher (see ../shared/STANDIN.md): a tree of literal and argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;

public class CommandDispatcher<S> {

    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs one command line, words split on spaces, for {@code source}. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return root.execute(List.of(input.trim().split("\\s+")), 0, source, new HashMap<>());
    }
}
