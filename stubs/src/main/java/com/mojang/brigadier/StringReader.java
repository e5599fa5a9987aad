// Stand-in for the brigadier class com.mojang.brigadier.StringReader used by Minecraft 1.21.1.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead(int length) {
        return this.cursor + length <= this.string.length();
    }

    public boolean canRead() {
        return this.canRead(1);
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public char read() {
        return this.string.charAt(this.cursor++);
    }

    public void skip() {
        this.cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = this.cursor;
        while (this.canRead() && isAllowedInUnquotedString(this.peek())) {
            this.skip();
        }
        return this.string.substring(start, this.cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = this.cursor;
        // Brigadier also takes '.' into an integer token; this stops at '.', so "1.5" yields 1
        // with the cursor on ".5" rather than an "Invalid integer '1.5'" error.
        while (this.canRead() && (Character.isDigit(this.peek()) || this.peek() == '-')) {
            this.skip();
        }
        String number = this.string.substring(start, this.cursor);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException notNumber) {
            this.cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'", this.string, start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = this.cursor;
        while (this.canRead() && (Character.isDigit(this.peek()) || this.peek() == '.' || this.peek() == '-')) {
            this.skip();
        }
        String number = this.string.substring(start, this.cursor);
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException notNumber) {
            this.cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected double" : "Invalid double '" + number + "'", this.string, start);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = this.cursor;
        // Brigadier reads a possibly quoted string here, whereas this stub accepts only the
        // unquoted words.
        String value = this.readUnquotedString();
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        this.cursor = start;
        throw new CommandSyntaxException(value.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + value + "'", this.string, start);
    }
}
