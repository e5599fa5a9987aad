// Stand-in for the Minecraft 1.21.1 enum net.minecraft.world.InteractionResult.
package net.minecraft.world;

/**
 * Lacks Minecraft's FAIL value.
 */
public enum InteractionResult {
    SUCCESS,
    SUCCESS_NO_ITEM_USED,
    CONSUME,
    CONSUME_PARTIAL,
    PASS;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL || this == SUCCESS_NO_ITEM_USED;
    }
}
