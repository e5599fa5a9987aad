package fab.celular.fabric;

import fab.celular.client.PhoneItemRenderer;
import fab.celular.client.TeclasDaChamada;
import fab.celular.plataforma.CelularItens;
import fab.celular.plataforma.GanchosCliente;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * A parte do cliente no Fabric: teclas de chamada, HUD, desenho no mundo,
 * modelos e renderização do item, e a limpeza do estado do cliente quando a
 * sessão acaba.
 */
public final class CelularFabricCliente implements ClientModInitializer {

    /** Avisa o cliente quando os recursos são recarregados. */
    private static final class RecargaDeRecursos implements SimpleSynchronousResourceReloadListener {
        /**
         * Fabric uses this id to identify the reload listener.
         */
        private static final class_2960 ID = class_2960.method_60655("celular", "recarga_de_recursos");

        @Override
        public class_2960 getFabricId() {
            return ID;
        }

        @Override
        public void method_14491(class_3300 resourceManager) {
            GanchosCliente.aoRecarregarRecursos();
        }
    }

    @Override
    public void onInitializeClient() {
        // Client preparation runs before keys and events are registered.
        GanchosCliente.aoPrepararCliente();

        // Each call key has to be registered with Fabric before the client starts reading key
        // presses.
        TeclasDaChamada.todas().forEach(KeyBindingHelper::registerKeyBinding);

        ClientTickEvents.END_CLIENT_TICK.register(cliente -> GanchosCliente.tickCliente());
        // The tick counter is read with false as the argument before being passed to the HUD hook.
        HudRenderCallback.EVENT.register((grafico, contador) ->
                GanchosCliente.desenharHud(grafico, contador.method_60637(false)));
        // LAST runs after the rest of the world has been drawn, so what the phone draws appears on
        // top.
        WorldRenderEvents.LAST.register(GanchosCliente::desenharNoMundo);

        // limpa o estado do cliente quando a sessão acaba, na thread do cliente
        ClientPlayConnectionEvents.DISCONNECT.register((handler, cliente) ->
                cliente.execute(GanchosCliente::aoSairDaSessao));

        // Listens for client resource reloads (field_14188), not server data.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new RecargaDeRecursos());

        // modelos extras do item entram no carregamento de modelos do Fabric
        ModelLoadingPlugin.register(ctx -> PhoneItemRenderer.modelosExtras().forEach(ctx::addModels));
        // Models are looked up at draw time through the client's current model manager, not
        // captured at startup.
        PhoneItemRenderer.instalarBusca(id ->
                ((FabricBakedModelManager) class_310.method_1551().method_1554()).getModel(id));
        // Every draw of the item goes to the single shared renderer.
        BuiltinItemRendererRegistry.INSTANCE.register(CelularItens.celular(),
                (estado, contexto, matriz, bufferFonte, luz, sobreposicao) ->
                        PhoneItemRenderer.instancia().method_3166(estado, contexto, matriz, bufferFonte, luz, sobreposicao));
    }
}
