// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.GameModeCommand: gamemode <mode> [<target>].
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamemode").requires(source -> source.hasPermission(2));
        for (GameType gameType : GameType.values()) {
            command.then(Commands.literal(gameType.getName())
                    .executes(context -> setMode(context.getSource(), List.of(context.getSource().getPlayerOrException()), gameType))
                    .then(Commands.argument("target", EntityArgument.players())
                            .executes(context -> setMode(context.getSource(), EntityArgument.getPlayers(context, "target"), gameType))));
        }
        dispatcher.register(command);
    }

    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType gameType) {
        String modeName = gameType.getLongDisplayName().getString();
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (player.setGameMode(gameType)) {
                changed++;
                if (source.getEntity() == player) {
                    source.sendSuccess(() -> Component.literal("Set own game mode to " + modeName), true);
                } else {
                    // Minecraft sends this message to the target only when sendCommandFeedback is
                    // on; this stub always sends it.
                    player.sendSystemMessage(Component.literal("Your game mode has been updated to " + modeName));
                    source.sendSuccess(() -> Component.literal("Set " + player.getGameProfile().getName() + "'s game mode to " + modeName), true);
                }
            }
        }
        return changed;
    }
}
