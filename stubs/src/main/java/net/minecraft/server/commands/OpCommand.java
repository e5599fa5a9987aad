// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.OpCommand: op <targets>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class OpCommand {
    private OpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Minecraft takes game profiles here, so offline players can be named, but this stub
        // accepts only online players.
        dispatcher.register(Commands.literal("op")
                .requires(source -> source.hasPermission(3))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> {
                            PlayerList players = context.getSource().getServer().getPlayerList();
                            int count = 0;
                            for (ServerPlayer player : EntityArgument.getPlayers(context, "targets")) {
                                if (!players.isOp(player.getGameProfile())) {
                                    players.op(player.getGameProfile());
                                    count++;
                                    context.getSource().sendSuccess(() -> Component.literal("Made " + player.getGameProfile().getName() + " a server operator"), true);
                                }
                            }
                            // A count of zero returns quietly here, while Minecraft fails with
                            // "Nothing changed" when every target was already an operator.
                            return count;
                        })));
    }
}
