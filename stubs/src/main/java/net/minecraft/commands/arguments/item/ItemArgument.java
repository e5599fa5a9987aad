// Stand-in for the Minecraft 1.21.1 class net.minecraft.commands.arguments.item.ItemArgument: an item id from the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Parses only a bare item id into an Item, and item() takes no build context; the game's
 * ItemArgument yields an ItemInput and also reads components.
 */
public class ItemArgument implements ArgumentType<Item> {
    private ItemArgument() {
    }

    public static ItemArgument item() {
        return new ItemArgument();
    }

    public static Item getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, Item.class);
    }

    @Override
    public Item parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (ResourceLocation.isValidPath(String.valueOf(reader.peek())) || reader.peek() == ':')) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown item '" + text + "'", reader.getString(), start);
        }
        return item;
    }
}
