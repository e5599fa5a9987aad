package com.lanvotro.plataforma;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The phone item and its creative tab.
 *
 * <p>The loader registers the item and hands it over through {@link #instalar}; until then
 * {@link #celular()} throws.
 */
public final class CelularItens {
    public static final ResourceLocation ID_CELULAR = ResourceLocation.fromNamespaceAndPath("celular", "celular");
    public static final ResourceLocation ID_ABA = ResourceLocation.fromNamespaceAndPath("celular", "celular_tab");

    /**
     * This stays null until the loader calls instalar, and celular() depends on that having
     * happened.
     */
    private static Supplier<Item> fabrica;

    private CelularItens() {}

    /** Properties for the phone — non-stackable and fire resistant. */
    public static Item.Properties propriedades() {
        return new Item.Properties().stacksTo(1).fireResistant();
    }

    /** The loader installs its registered item once it has been registered. */
    public static void instalar(Supplier<Item> registrado) {
        // Calling this again replaces the earlier supplier.
        fabrica = registrado;
    }

    /**
     * Throws IllegalStateException if called before instalar. Get the item lazily, never from a
     * static initializer that can run before registration.
     */
    public static Item celular() {
        if (fabrica == null) {
            throw new IllegalStateException("CelularItens.instalar() was not called — the loader did not register the item.");
        }
        return fabrica.get();
    }

    /** What the creative tab is called. */
    public static Component tituloDaAba() {
        return Component.translatable("itemGroup.celular");
    }

    /**
     * This goes through celular(), so building the tab before the item is installed throws.
     */
    public static ItemStack iconeDaAba() {
        return celular().getDefaultInstance();
    }

    public static void itensDaAba(Consumer<ItemStack> saida) {
        saida.accept(new ItemStack(celular()));
    }
}
