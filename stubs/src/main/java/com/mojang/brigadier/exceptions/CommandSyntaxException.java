// Stand-in for the brigadier class com.mojang.brigadier.exceptions.CommandSyntaxException used by Minecraft 1.21.1.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, true, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position context. */
    public String getRawMessage() {
        return this.rawMessage;
    }

    @Override
    public String getMessage() {
        if (this.input == null || this.cursor < 0) {
            return this.rawMessage;
        }
        return this.rawMessage + " at position " + this.cursor + ": " + this.getContext();
    }

    public String getContext() {
        if (this.input == null || this.cursor < 0) {
            return null;
        }
        int at = Math.min(this.input.length(), this.cursor);
        return (at > 10 ? "..." : "") + this.input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    public int getCursor() {
        return this.cursor;
    }
}
