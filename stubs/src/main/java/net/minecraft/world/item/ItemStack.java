// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item other) {
        return this.getItem() == other;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        this.setCount(this.count + amount);
    }

    public void shrink(int amount) {
        this.grow(-amount);
    }

    public int getMaxStackSize() {
        return this.getItem().getDefaultMaxStackSize();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // No defaults sit behind the map, so a component the item would supply by default reads
        // null here, where Minecraft's stack falls back to the item's prototype components.
        return (T) this.components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
    }

    public ItemStack copy() {
        return this.copyWithCount(this.getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (this.isEmpty()) {
            return EMPTY;
        }
        ItemStack copied = new ItemStack(this.item, count);
        copied.components.putAll(this.components);
        return copied;
    }

    public String getDescriptionId() {
        return this.getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        // Only a custom name overrides here; Minecraft checks the item-name component next.
        Component custom = this.get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : this.getItem().getName(this);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return this.getItem().use(level, player, hand);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!this.isEmpty()) {
            this.getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Only the name and the item's own lines here; Minecraft also adds component lines and,
        // with advanced tooltips, the item id.
        lines.add(this.getHoverName());
        this.getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return isSameItem(first, second) && first.components.equals(second.components);
    }

    /** Writes id, count and the components this stand-in knows into the tag. */
    public Tag save(HolderLookup.Provider registries, CompoundTag into) {
        // An empty stack is written here with the air id and count 0; Minecraft's save throws an
        // IllegalStateException for it.
        into.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(this.getItem())));
        into.putInt("count", this.getCount());
        CompoundTag saved = new CompoundTag();
        CustomData custom = this.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            saved.put(DataComponents.CUSTOM_DATA.name(), custom.copyTag());
        }
        Component name = this.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            // Kept as plain text here, so a styled name comes back from parseOptional as an
            // unstyled literal; Minecraft keeps the whole component.
            saved.putString(DataComponents.CUSTOM_NAME.name(), name.getString());
        }
        MapId map = this.get(DataComponents.MAP_ID);
        if (map != null) {
            saved.putInt(DataComponents.MAP_ID.name(), map.id());
        }
        WritableBookContent book = this.get(DataComponents.WRITABLE_BOOK_CONTENT);
        if (book != null) {
            ListTag pages = new ListTag();
            for (Filterable<String> page : book.pages()) {
                pages.add(StringTag.valueOf(page.raw()));
            }
            CompoundTag content = new CompoundTag();
            content.put("pages", pages);
            saved.put(DataComponents.WRITABLE_BOOK_CONTENT.name(), content);
        }
        if (!saved.isEmpty()) {
            into.put("components", saved);
        }
        return into;
    }

    public Tag save(HolderLookup.Provider registries) {
        return this.save(registries, new CompoundTag());
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        if (saved.contains(DataComponents.CUSTOM_DATA.name(), Tag.TAG_COMPOUND)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound(DataComponents.CUSTOM_DATA.name())));
        }
        if (saved.contains(DataComponents.CUSTOM_NAME.name(), Tag.TAG_STRING)) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString(DataComponents.CUSTOM_NAME.name())));
        }
        if (saved.contains(DataComponents.MAP_ID.name(), Tag.TAG_ANY_NUMERIC)) {
            stack.set(DataComponents.MAP_ID, new MapId(saved.getInt(DataComponents.MAP_ID.name())));
        }
        if (saved.contains(DataComponents.WRITABLE_BOOK_CONTENT.name(), Tag.TAG_COMPOUND)) {
            ListTag pages = saved.getCompound(DataComponents.WRITABLE_BOOK_CONTENT.name()).getList("pages", Tag.TAG_STRING);
            List<Filterable<String>> text = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                text.add(Filterable.passThrough(pages.getString(i)));
            }
            stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(text));
        }
        return stack;
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
