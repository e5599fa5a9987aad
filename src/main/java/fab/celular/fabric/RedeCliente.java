package fab.celular.fabric;

import fab.celular.CelularMod;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_8710;

/**
 * A parte da rede que só existe no cliente do Fabric, separada para que o
 * servidor dedicado não carregue classes do cliente.
 */
final class RedeCliente {
    private RedeCliente() {}

    static void enviar(class_8710 payload) {
        // Only called on the client; the dedicated server never loads this class.
        ClientPlayNetworking.send(payload);
    }

    /** Registra o receptor; uma falha no handler só vai para o log. */
    static <T extends class_8710> void receber(class_8710.class_9154<T> tipo, Consumer<T> acao) {
        // Any Throwable from the action is caught and logged with the channel id, so a failing
        // handler does not propagate into the network code.
        ClientPlayNetworking.registerGlobalReceiver(tipo, (payload, context) -> {
            try {
                acao.accept(payload);
            } catch (Throwable t) {
                CelularMod.LOGGER.error("[Modern Phone] channel {} blew up on the client", tipo.comp_2242(), t);
            }
        });
    }
}
