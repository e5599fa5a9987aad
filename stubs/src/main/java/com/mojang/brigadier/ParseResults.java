// Stand-in for the brigadier class com.mojang.brigadier.ParseResults used by Minecraft 1.21.1: the command a line matched, or why it matched none.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Holds one error, not brigadier's map of errors per node.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, Command<S> command, CommandSyntaxException exception) {
        this.context = context;
        this.command = command;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return this.context;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    /** Why the line matched no command, or null. */
    public CommandSyntaxException getException() {
        return this.exception;
    }
}
