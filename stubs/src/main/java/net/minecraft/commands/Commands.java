// Stand-in for the Minecraft 1.21.1 class net.minecraft.commands.Commands: the dispatcher with the plain vanilla commands, and running a command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.ClearInventoryCommands;
import net.minecraft.server.commands.DeOpCommands;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.StopCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;

import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers only these ten vanilla commands, while the game's dispatcher holds many more.
     */
    public Commands() {
        ClearInventoryCommands.register(this.dispatcher);
        GameModeCommand.register(this.dispatcher);
        GameRuleCommand.register(this.dispatcher);
        GiveCommand.register(this.dispatcher);
        OpCommand.register(this.dispatcher);
        DeOpCommands.register(this.dispatcher);
        StopCommand.register(this.dispatcher);
        TeleportCommand.register(this.dispatcher);
        TimeCommand.register(this.dispatcher);
        WeatherCommand.register(this.dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }

    /** Runs a command line, with or without its leading slash; errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        this.performCommand(this.dispatcher.parse(command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            this.dispatcher.execute(parse);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getRawMessage()));
            // The error position goes out as a plain second line, where the game builds a styled,
            // clickable excerpt ending in a translated "here" marker.
            if (error.getContext() != null) {
                source.sendFailure(Component.literal(error.getContext()));
            }
        } catch (Exception error) {
            LOGGER.error("Command exception: /{}", command, error);
            // The game adds the exception's message as hover text, but only the fixed sentence is
            // sent here.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
