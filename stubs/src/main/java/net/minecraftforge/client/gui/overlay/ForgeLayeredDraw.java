// Stand-in for Forge's ForgeLayeredDraw: the HUD as named layers drawn in order; mods insert theirs next to the game's.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class ForgeLayeredDraw {
    public static final ResourceLocation PRE_SLEEP_STACK = ResourceLocation.fromNamespaceAndPath("forge", "pre_sleep_stack");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");

    private record Entry(ResourceLocation stack, ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    /** Adds a layer on top of everything already in the stack. */
    public ForgeLayeredDraw add(ResourceLocation stack, ResourceLocation name, LayeredDraw.Layer layer) {
        layers.add(new Entry(stack, name, layer));
        return this;
    }

    /** Adds a layer right above the named one in the stack. */
    public ForgeLayeredDraw addAbove(ResourceLocation stack, ResourceLocation name, ResourceLocation above, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            Entry entry = layers.get(i);
            if (entry.stack().equals(stack) && entry.name().equals(above)) {
                layers.add(i + 1, new Entry(stack, name, layer));
                return this;
            }
        }
        throw new IllegalArgumentException("No layer " + above + " in " + stack);
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        for (Entry entry : layers) entry.layer().render(guiGraphics, deltaTracker);
    }
}
