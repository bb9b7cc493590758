// Stand-in for Brigadier's literal and required argument builders (see ../shared/STANDIN.md), which here are also the
// command tree's nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public final class ArgumentBuilder<S> {

    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private @Nullable Command<S> command;

    private ArgumentBuilder(String name, @Nullable ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <S> ArgumentBuilder<S> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Matches {@code words} from {@code at} against this node's subtree and runs the command reached. */
    public int execute(List<String> words, int at, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (at == words.size()) {
            if (command != null) {
                return command.run(new CommandContext<>(source, arguments));
            }
        } else {
            for (var child : children) {
                if (!child.requirement.test(source)) {
                    continue; // A node the source may not use is not there for it.
                }
                // An argument child takes the word at once, whatever follows it in the list, and a
                // parse failure ends the run. Brigadier instead prefers a literal child whose name
                // matches the word, and tries other argument children when parsing fails.
                if (child.type != null) {
                    arguments.put(child.name, child.type.parse(words.get(at)));
                    return child.execute(words, at + 1, source, arguments);
                }
                if (child.name.equals(words.get(at))) {
                    return child.execute(words, at + 1, source, arguments);
                }
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + String.join(" ", words));
    }
}
