// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.GiveCommand: give <targets> <item> [<count>].
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(context -> giveItem(context.getSource(), ItemArgument.getItem(context, "item"), EntityArgument.getPlayers(context, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> giveItem(context.getSource(), ItemArgument.getItem(context, "item"), EntityArgument.getPlayers(context, "targets"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int giveItem(CommandSourceStack source, Item item, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        int maxStack = item.getDefaultMaxStackSize();
        if (count > maxStack * 100) {
            throw new CommandSyntaxException("Can't give more than " + maxStack * 100 + " of " + new ItemStack(item).getHoverName().getString());
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int part = Math.min(maxStack, left);
                left -= part;
                ItemStack stack = new ItemStack(item, part);
                // Items that fit are only added here, while Minecraft also plays a pickup sound
                // and shows a pickup effect.
                if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                    player.drop(stack, false);
                }
            }
        }
        String itemName = new ItemStack(item).getHoverName().getString();
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.literal("Gave " + count + " [" + itemName + "] to " + targets.iterator().next().getGameProfile().getName()), true);
        } else {
            source.sendSuccess(() -> Component.literal("Gave " + count + " [" + itemName + "] to " + targets.size() + " players"), true);
        }
        return targets.size();
    }
}
