package fab.celular.item;

import fab.celular.server.DeviceService;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * The phone item. The item only remembers who the phone belongs to (the owner's UUID) and their
 * display name (for the tooltip); the device itself is handled by {@link DeviceService}.
 */
public class CelularItem extends class_1792 {

    private static final String CHAVE_DONO_ALTO = "PhoneOwnerMsb";
    private static final String CHAVE_DONO_BAIXO = "PhoneOwnerLsb";
    private static final String CHAVE_DONO_NOME = "PhoneOwnerName";

    public CelularItem(class_1792.class_1793 propriedades) {
        super(propriedades);
    }

    /**
     * Returns a fresh empty compound when the stack has no custom-data component, so readers see
     * "no keys" rather than null.
     */
    private static class_2487 dados(class_1799 pilha) {
        class_9279 componente = pilha.method_57824(class_9334.field_49628);
        if (componente == null) {
            return new class_2487();
        }
        return componente.method_57461();
    }

    /** Read the owner's UUID from the stack (null if unbound). */
    public static UUID readOwner(class_1799 pilha) {
        class_2487 nbt = dados(pilha);
        // Both halves must be present; a stack with only one half counts as unbound rather than
        // yielding a half-zero UUID.
        boolean completo = nbt.method_10545(CHAVE_DONO_ALTO) && nbt.method_10545(CHAVE_DONO_BAIXO);
        if (!completo) {
            return null;
        }
        return new UUID(nbt.method_10537(CHAVE_DONO_ALTO), nbt.method_10537(CHAVE_DONO_BAIXO));
    }

    /** Read the owner's display name from the stack (empty if unbound). */
    public static String readOwnerName(class_1799 pilha) {
        // Reads through the same compound as readOwner, so an unbound stack gives the empty string
        // the tooltip treats as "not linked".
        return dados(pilha).method_10558(CHAVE_DONO_NOME);
    }

    /** Bind the phone to a player: store UUID + display name. */
    public static void writeOwner(class_1799 pilha, UUID dono, String nomeDoDono) {
        // Edits the compound from dados and then stores a new component built from it, so other
        // custom-data keys already on the stack are kept.
        class_2487 nbt = dados(pilha);
        // Split the UUID into two longs to fit NBT.
        nbt.method_10544(CHAVE_DONO_ALTO, dono.getMostSignificantBits());
        nbt.method_10544(CHAVE_DONO_BAIXO, dono.getLeastSignificantBits());
        // A null name is stored as empty, which the tooltip then shows as unbound even though the
        // UUID is set.
        nbt.method_10582(CHAVE_DONO_NOME, nomeDoDono == null ? "" : nomeDoDono);
        // The component is replaced on the stack; changing the compound alone would not reach the
        // stack.
        pilha.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
    }

    /** Right-click: bind the phone to the owner (or open it) and ask the client to show it. */
    @Override
    public class_1271<class_1799> method_7836(class_1937 mundo, class_1657 jogador, class_1268 mao) {
        class_1799 pilha = jogador.method_5998(mao);

        // Only do the work server-side.
        if (!mundo.field_9236 && jogador instanceof class_3222 dono) {
            jogador.method_7259(class_3468.field_15372.method_14956(this));
            DeviceService.openPhoneFor(dono, mao, resolverDono(pilha, dono));
        }
        // The result flag is the world's client-side flag, so it differs between the client and
        // server calls.
        return class_1271.method_29237(pilha, mundo.field_9236);
    }

    /** Resolve the owner: bind on first use, tell a stranger whose phone it is. */
    private static UUID resolverDono(class_1799 pilha, class_3222 quemClicou) {
        // A stack that already has an owner keeps it: only an unbound phone gets bound, and only
        // to whoever clicks it first.
        UUID dono = readOwner(pilha);
        String apelido = quemClicou.method_7334().getName();

        if (dono == null) {
            writeOwner(pilha, quemClicou.method_5667(), apelido);
            quemClicou.method_7353(
                    class_2561.method_43470("\uD83D\uDCF1 Linked to " + apelido).method_27692(class_124.field_1075), true);
            // Returns the clicker's UUID directly instead of reading it back from the stack.
            return quemClicou.method_5667();
        }
        // The stranger is only told whose phone it is; the stored owner is still returned and
        // opened, and the item is not rebound.
        if (!dono.equals(quemClicou.method_5667())) {
            quemClicou.method_7353(
                    class_2561.method_43470("\uD83D\uDCF1 " + readOwnerName(pilha) + "'s phone")
                            .method_27692(class_124.field_1054), true);
        }
        return dono;
    }

    /** Keeps the holder registered with the device service while the phone sits in an inventory. */
    @Override
    public void method_7888(class_1799 pilha, class_1937 mundo, class_1297 portador, int slot, boolean naMao) {
        // Runs on every inventory tick for a server player carrying the phone, so ensureRegistered
        // is called repeatedly and must tolerate repeat calls.
        if (!mundo.field_9236 && portador instanceof class_3222 jogador) {
            DeviceService.ensureRegistered(jogador);
        }
    }

    /** Tooltip lines: server label, link state and credit. */
    @Override
    public void method_7851(class_1799 pilha, class_1792.class_9635 contexto, List<class_2561> linhas, class_1836 detalhe) {
        linhas.add(class_2561.method_43471("tooltip.celular.aparelho.servidor").method_27692(class_124.field_1075));
        // The second line depends on whether the phone has an owner.
        String nomeDoDono = readOwnerName(pilha);
        // "Linked" depends only on the stored name, not the UUID; an owner saved with an empty
        // name shows "Right-click to link".
        boolean vinculado = !nomeDoDono.isEmpty();
        class_2561 segunda = vinculado
                ? class_2561.method_43470("Linked: " + nomeDoDono).method_27692(class_124.field_1080)
                : class_2561.method_43470("Right-click to link").method_27692(class_124.field_1063);
        linhas.add(segunda);
        linhas.add(class_2561.method_43470("Modern Phone \u00b7 by modmaker").method_27692(class_124.field_1063));
    }
}
