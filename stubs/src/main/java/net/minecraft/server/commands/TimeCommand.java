// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.TimeCommand: time set|add|query.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    private TimeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(context -> setTime(context.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(context -> setTime(context.getSource(), 6000)))
                        .then(Commands.literal("night").executes(context -> setTime(context.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(context -> setTime(context.getSource(), 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(context -> addTime(context.getSource(), IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(context -> queryTime(context.getSource(), (int) (context.getSource().getLevel().getDayTime() % 24000L))))
                        .then(Commands.literal("gametime").executes(context -> queryTime(context.getSource(), (int) (context.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))
                        .then(Commands.literal("day").executes(context -> queryTime(context.getSource(), (int) (context.getSource().getLevel().getDayTime() / 24000L % Integer.MAX_VALUE))))));
    }

    public static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }

    public static int addTime(CommandSourceStack source, int amount) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(level.getDayTime() + amount);
        }
        int time = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int queryTime(CommandSourceStack source, int time) {
        source.sendSuccess(() -> Component.literal("The time is " + time), false);
        return time;
    }
}
