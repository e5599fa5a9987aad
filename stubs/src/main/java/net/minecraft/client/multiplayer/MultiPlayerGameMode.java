// Stand-in for Minecraft's MultiPlayerGameMode: item use runs on the client and is sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return this.localPlayerMode;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (this.localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        // The sequence is a plain counter, and unlike Minecraft, the selected hotbar slot is not
        // sent first and no item cooldown is checked before the local use.
        this.connection.send(new ServerboundUseItemPacket(hand, ++this.sequence, player.getYRot(), player.getXRot()));
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = stack.use(this.minecraft.level, player, hand);
        ItemStack after = result.getObject();
        if (after != stack) player.setItemInHand(hand, after);
        return result.getResult();
    }

    /** The creative inventory put a stack into one of the player's slots: the server is told, in creative only. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        if (this.localPlayerMode.isCreative()) this.connection.send(new ServerboundSetCreativeModeSlotPacket(slotId, stack));
    }
}
