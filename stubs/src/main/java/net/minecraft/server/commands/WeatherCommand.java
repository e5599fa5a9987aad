// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.WeatherCommand: weather clear|rain|thunder [<duration in ticks>].
package net.minecraft.server.commands;

import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The duration here is a plain tick count from 1 to 1000000; the game's command reads a time
 * argument, which also takes units such as 20s or 5d.
 */
public class WeatherCommand {
    private static final int DEFAULT_TIME = -1;

    private WeatherCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weather")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("clear")
                        .executes(context -> setClear(context.getSource(), DEFAULT_TIME))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1, 1000000))
                                .executes(context -> setClear(context.getSource(), IntegerArgumentType.getInteger(context, "duration")))))
                .then(Commands.literal("rain")
                        .executes(context -> setRain(context.getSource(), DEFAULT_TIME))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1, 1000000))
                                .executes(context -> setRain(context.getSource(), IntegerArgumentType.getInteger(context, "duration")))))
                .then(Commands.literal("thunder")
                        .executes(context -> setThunder(context.getSource(), DEFAULT_TIME))
                        .then(Commands.argument("duration", IntegerArgumentType.integer(1, 1000000))
                                .executes(context -> setThunder(context.getSource(), IntegerArgumentType.getInteger(context, "duration"))))));
    }

    private static int durationOr(int duration, int from, int to) {
        return duration == DEFAULT_TIME ? ThreadLocalRandom.current().nextInt(from, to + 1) : duration;
    }

    private static int setClear(CommandSourceStack source, int duration) {
        source.getServer().overworld().setWeatherParameters(durationOr(duration, 12000, 180000), 0, false, false);
        source.sendSuccess(() -> Component.literal("Set the weather to clear"), true);
        return duration;
    }

    private static int setRain(CommandSourceStack source, int duration) {
        source.getServer().overworld().setWeatherParameters(0, durationOr(duration, 12000, 24000), true, false);
        source.sendSuccess(() -> Component.literal("Set the weather to rain"), true);
        return duration;
    }

    private static int setThunder(CommandSourceStack source, int duration) {
        source.getServer().overworld().setWeatherParameters(0, durationOr(duration, 3600, 15600), true, true);
        source.sendSuccess(() -> Component.literal("Set the weather to rain & thunder"), true);
        return duration;
    }
}
