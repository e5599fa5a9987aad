// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.ClearInventoryCommands: clear [<targets>].
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class ClearInventoryCommands {
    private ClearInventoryCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the bare form and the targets form exist here; the real clear command also takes an
        // item predicate and a maximum count.
        dispatcher.register(Commands.literal("clear")
                .requires(source -> source.hasPermission(2))
                .executes(context -> clear(context.getSource(), List.of(context.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> clear(context.getSource(), EntityArgument.getPlayers(context, "targets")))));
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int removed = 0;
        for (ServerPlayer player : targets) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                removed += inventory.getItem(i).getCount();
            }
            inventory.clearContent();
        }
        int total = removed;
        if (total == 0) {
            source.sendFailure(Component.literal("No items were found on player " + targets.iterator().next().getGameProfile().getName()));
        } else {
            source.sendSuccess(() -> Component.literal("Removed " + total + " item(s) from " + (targets.size() == 1 ? "player " + targets.iterator().next().getGameProfile().getName() : targets.size() + " players")), true);
        }
        return total;
    }
}
