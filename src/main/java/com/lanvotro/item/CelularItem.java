package com.lanvotro.item;

import com.lanvotro.server.DeviceService;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * O aparelho em si: um item na mão que abre o aparelho, e guarda no NBT
 * a identidade da pessoa que o usou primeiro.
 */
public class CelularItem extends Item {

    /** Chaves do NBT. */
    private static final String CHAVE_DONO_ALTO  = "PhoneOwnerMsb";
    /**
     * The UUID is split into two longs because the tag stores them as separate numeric entries;
     * readOwner needs both halves present to rebuild it.
     */
    private static final String CHAVE_DONO_BAIXO = "PhoneOwnerLsb";
    private static final String CHAVE_DONO_NOME  = "PhoneOwnerName";

    public CelularItem(Properties propriedades) {
        super(propriedades);
    }

    // --- leitura e escrita do dono --------------------------------------

    private static CompoundTag dados(ItemStack pilha) {
        // Works on a copy of the tag, so edits reach the stack only when writeOwner sets the
        // component back.
        CustomData componente = pilha.get(DataComponents.CUSTOM_DATA);
        return componente == null ? new CompoundTag() : componente.copyTag();
    }

    /** O dono do aparelho, ou {@code null} se ainda não foi usado por ninguém. */
    public static UUID readOwner(ItemStack pilha) {
        CompoundTag nbt = dados(pilha);
        // A stack with only one half stored counts as having no owner, which lets the next user
        // claim it.
        boolean completo = nbt.contains(CHAVE_DONO_ALTO) && nbt.contains(CHAVE_DONO_BAIXO);
        return completo ? new UUID(nbt.getLong(CHAVE_DONO_ALTO), nbt.getLong(CHAVE_DONO_BAIXO)) : null;
    }

    /** O nome do dono, ou string vazia se não houver. */
    public static String readOwnerName(ItemStack pilha) {
        // An absent name key reads as an empty string, which the tooltip takes to mean the phone
        // is not linked yet.
        return dados(pilha).getString(CHAVE_DONO_NOME);
    }

    /** Carimba o aparelho com a identidade de quem o usou pela primeira vez. */
    public static void writeOwner(ItemStack pilha, UUID dono, String nome) {
        CompoundTag nbt = dados(pilha);
        nbt.putLong(CHAVE_DONO_ALTO,  dono.getMostSignificantBits());
        nbt.putLong(CHAVE_DONO_BAIXO, dono.getLeastSignificantBits());
        // A null name is stored as an empty string, so the tooltip shows the phone as unlinked
        // even though an owner UUID is set.
        nbt.putString(CHAVE_DONO_NOME, nome == null ? "" : nome);
        // Setting the component again is what persists the change; mutating the copy alone would
        // be lost.
        pilha.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
    }

    // --- uso -------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> use(Level mundo, Player jogador, InteractionHand mao) {
        ItemStack pilha = jogador.getItemInHand(mao);

        // A lógica de verdade só roda no servidor.
        if (!mundo.isClientSide && jogador instanceof ServerPlayer dono) {
            // Stats are awarded on the server only, once per use.
            jogador.awardStat(Stats.ITEM_USED.get(this));

            // The first use stamps the stack before the phone opens, so openPhoneFor always
            // receives a non-null owner.
            UUID alvo = resolverDono(pilha, dono);
            DeviceService.openPhoneFor(dono, mao, alvo);
        }
        // Returns success on both sides; the client gets the swing animation without running any
        // of the logic.
        return InteractionResultHolder.sidedSuccess(pilha, mundo.isClientSide);
    }

    /**
     * Decide de quem é o aparelho na mão. O primeiro a usá-lo vira o dono
     * carimbado no NBT; quem usar o aparelho de outra pessoa é avisado de quem ele é.
     */
    private static UUID resolverDono(ItemStack pilha, ServerPlayer quemClicou) {
        UUID dono = readOwner(pilha);
        String apelido = quemClicou.getGameProfile().getName();

        if (dono == null) {
            writeOwner(pilha, quemClicou.getUUID(), apelido);
            quemClicou.displayClientMessage(
                    Component.literal("\uD83D\uDCF1 Linked to " + apelido)
                            .withStyle(ChatFormatting.AQUA),
                    true);
            return quemClicou.getUUID();
        }

        // The owner still gets the phone opened; a player who is not the owner only sees a notice
        // and then opens the owner's phone.
        if (!dono.equals(quemClicou.getUUID())) {
            quemClicou.displayClientMessage(
                    Component.literal("\uD83D\uDCF1 " + readOwnerName(pilha) + "'s phone")
                            .withStyle(ChatFormatting.YELLOW),
                    true);
        }
        return dono;
    }

    // --- keep-alive -----------------------------------------------------

    @Override
    public void inventoryTick(ItemStack pilha, Level mundo, Entity portador, int slot, boolean naMao) {
        if (!mundo.isClientSide && portador instanceof ServerPlayer jogador) {
            // Runs every tick while the item sits in any inventory slot, not only in the hand, so
            // the holder stays registered.
            DeviceService.ensureRegistered(jogador);
        }
    }

    @Override
    public void appendHoverText(ItemStack pilha, TooltipContext contexto, List<Component> linhas, TooltipFlag detalhe) {
        linhas.add(Component.translatable("tooltip.celular.aparelho.servidor").withStyle(ChatFormatting.AQUA));

        String nome = readOwnerName(pilha);
        // An empty name is read as unlinked, so a stack whose name was stored empty shows the link
        // prompt.
        linhas.add(nome.isEmpty()
                ? Component.literal("Right-click to link").withStyle(ChatFormatting.DARK_GRAY)
                : Component.literal("Linked: " + nome).withStyle(ChatFormatting.GRAY));

        linhas.add(Component.literal("Modern Phone · by rafaelnunes").withStyle(ChatFormatting.DARK_GRAY));
    }
}
