// Stand-in for the brigadier class com.mojang.brigadier.CommandDispatcher used by Minecraft 1.21.1 (depth-first match, literals first).
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        this.root.addChild(built);
        return built;
    }

    /**
     * Brigadier's execute also follows redirects and forks and sums the results. Here the stored
     * error is thrown, or else the one matched command runs.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        return parse.getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        try {
            Match<S> match = this.parseNodes(this.root, reader, source, new HashMap<>());
            return new ParseResults<>(new CommandContext<>(source, input, match.arguments), match.command, null);
        } catch (CommandSyntaxException error) {
            return new ParseResults<>(new CommandContext<>(source, input, Map.of()), null, error);
        }
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Match<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String input = reader.getString();
        CommandSyntaxException best = null;
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode) {
                ordered.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) {
                ordered.add(child);
            }
        }
        // Literals are tried before arguments, and the first branch that reaches a command wins,
        // with later siblings tried when a branch fails. Real brigadier tries only the literal
        // matching the next word, otherwise every argument child, then ranks all the parses.
        for (CommandNode<S> child : ordered) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = literal.getLiteral();
                    int end = start + word.length();
                    if (!input.startsWith(word, start) || end < input.length() && input.charAt(end) != ARGUMENT_SEPARATOR_CHAR) {
                        continue;
                    }
                    reader.setCursor(end);
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArguments.put(argument.getName(), argument.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
            } catch (CommandSyntaxException error) {
                best = deeper(best, error.getCursor() >= 0 ? error : new CommandSyntaxException(error.getRawMessage(), input, start));
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    return new Match<>(child.getCommand(), childArguments);
                }
                best = deeper(best, new CommandSyntaxException("Unknown or incomplete command, see below for error", input, reader.getCursor()));
                continue;
            }
            reader.skip();
            try {
                return this.parseNodes(child, reader, source, childArguments);
            } catch (CommandSyntaxException error) {
                best = deeper(best, error);
            }
        }
        throw best != null ? best : new CommandSyntaxException("Unknown or incomplete command, see below for error", input, start);
    }

    private static CommandSyntaxException deeper(CommandSyntaxException current, CommandSyntaxException candidate) {
        return current == null || candidate.getCursor() > current.getCursor() ? candidate : current;
    }
}
