// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.GameRuleCommand: gamerule <rule> [<value>].
package net.minecraft.server.commands;

import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamerule").requires(source -> source.hasPermission(2));
        for (Map.Entry<String, GameRules.Key<?>> entry : GameRules.keys().entrySet()) {
            GameRules.Key<?> key = entry.getValue();
            boolean isBoolean = new GameRules().getRule(key) instanceof GameRules.BooleanValue;
            ArgumentType<?> valueType = isBoolean ? BoolArgumentType.bool() : IntegerArgumentType.integer();
            command.then(Commands.literal(entry.getKey())
                    .executes(context -> {
                        GameRules.Value<?> value = context.getSource().getServer().getGameRules().getRule(key);
                        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + value), false);
                        // The real command returns the rule's own result, which is the integer
                        // value or 1/0 for a boolean, and not a fixed 1.
                        return 1;
                    })
                    .then(Commands.argument("value", valueType)
                            .executes(context -> {
                                GameRules.Value<?> value = context.getSource().getServer().getGameRules().getRule(key);
                                value.deserialize(String.valueOf(context.getArgument("value", Object.class)));
                                context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + value), true);
                                return 1;
                            })));
        }
        dispatcher.register(command);
    }
}
