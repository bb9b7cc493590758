// Stand-in for Brigadier's CommandSyntaxException (see ../shared/STANDIN.md): a command the dispatcher cannot run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
