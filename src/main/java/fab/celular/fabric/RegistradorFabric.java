/*
 * Binds each network channel to Fabric: the payload type and its codec are registered for one
 * direction, then a receiver is attached for that direction. Server receivers run the handler with
 * the sending player and catch any Throwable, so a failure only reaches the log. Client receivers
 * are attached only in the client environment, through RedeCliente. aoAmbos chains both
 * registrations for a channel that travels both ways.
 */
package fab.celular.fabric;

import fab.celular.CelularMod;
import fab.celular.net.Registrador;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Os canais no Fabric, via {@code PayloadTypeRegistry},
 * {@code ServerPlayNetworking} e, no cliente, {@code ClientPlayNetworking}.
 */
final class RegistradorFabric implements Registrador {

    /** Só o cliente registra receptores de pacotes vindos do servidor. */
    private static final boolean CLIENTE = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;

    @Override
    public <T extends class_8710> void aoCliente(class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec, Consumer<T> acao) {
        // The codec is registered in every environment, while the receiver on the next line is
        // skipped outside the client.
        PayloadTypeRegistry.playS2C().register(tipo, codec);
        if (CLIENTE) RedeCliente.receber(tipo, acao);
    }

    @Override
    public <T extends class_8710> void aoServidor(class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec, BiConsumer<class_3222, T> acao) {
        PayloadTypeRegistry.playC2S().register(tipo, codec);
        ServerPlayNetworking.registerGlobalReceiver(tipo, (payload, context) -> {
            class_3222 remetente = context.player();
            // A payload that arrives without a player is dropped, and the handler is never called.
            if (remetente == null) return;
            try {
                acao.accept(remetente, payload);
            } catch (Throwable t) {
                // falha num handler não derruba a thread do servidor
                CelularMod.LOGGER.error("[Modern Phone] channel {} blew up on the server", tipo.comp_2242(), t);
            }
        });
    }

    @Override
    public <T extends class_8710> void aoAmbos(class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec,
            Consumer<T> noCliente, BiConsumer<class_3222, T> noServidor) {
        // The client direction is registered first, then the server direction, so the same codec
        // ends up registered once in each direction's registry.
        aoCliente(tipo, codec, noCliente);
        aoServidor(tipo, codec, noServidor);
    }
}
