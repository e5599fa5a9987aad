package fab.celular.fabric;

import fab.celular.CelularMod;
import fab.celular.item.CelularItem;
import fab.celular.net.Packets;
import fab.celular.plataforma.CelularItens;
import fab.celular.plataforma.Ganchos;
import fab.celular.plataforma.Plataforma;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Ponto de entrada do Fabric: instala os serviços da plataforma, registra o
 * item, a aba criativa, os canais e os eventos do ciclo de vida. O resto vem
 * do núcleo comum.
 */
public final class CelularFabric implements ModInitializer {

    /** A aba "Ferramentas e utilidades" do inventário criativo. */
    private static final class_5321<class_1761> ABA_UTILIDADES =
            class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("tools_and_utilities"));

    @Override
    public void onInitialize() {
        // The platform services must be installed first, because the steps below may depend on
        // them.
        Plataforma.instalar(new ServicosFabric());

        // The item is registered once here. CelularItens only receives a supplier that returns
        // this same instance.
        class_1792 celular = (class_1792) class_2378.method_10230(class_7923.field_41178, CelularItens.ID_CELULAR,
                new CelularItem(CelularItens.propriedades()));
        CelularItens.instalar(() -> celular);

        // o cabeamento comum do mod
        CelularMod.montar();

        registrarAbaCriativa();
        Packets.registrarCanais(new RegistradorFabric());

        // On join, the player from the connection handler is passed straight to the hook.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> Ganchos.aoEntrar(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The player is captured before the hook is scheduled, so the deferred task does not
            // read the handler later.
            class_3222 jogador = handler.field_14140;
            // The disconnect event may not fire on the server thread, so the exit hook is posted
            // there with execute.
            server.execute(() -> Ganchos.aoSair(jogador)); // adiado para a thread do servidor
        });
        // The server hook runs at the end of every tick.
        ServerTickEvents.END_SERVER_TICK.register(Ganchos::tickServidor);
        // Runs when the server begins shutting down.
        ServerLifecycleEvents.SERVER_STOPPING.register(Ganchos::aoPararServidor);

        // Only the dispatcher is passed on; the registry context and environment are ignored.
        CommandRegistrationCallback.EVENT.register((d, registros, ambiente) -> CelularMod.registrarComandos(d));
    }

    /**
     * Registra a aba própria do celular e põe os mesmos itens também na aba
     * de utilidades.
     */
    private void registrarAbaCriativa() {
        // Registers the mod's own tab: title, icon, and entries taken from
        // CelularItens.itensDaAba.
        class_2378.method_10230(class_7923.field_44687, CelularItens.ID_ABA,
                FabricItemGroup.builder()
                        .method_47321(CelularItens.tituloDaAba())
                        .method_47320(CelularItens::iconeDaAba)
                        .method_47317((params, saida) -> CelularItens.itensDaAba(saida::method_45420))
                        .method_47324());
        // The same item list is also appended to the vanilla utilities tab, so the items appear in
        // both.
        ItemGroupEvents.modifyEntriesEvent(ABA_UTILIDADES)
                .register(entradas -> CelularItens.itensDaAba(entradas::method_45420));
    }
}
