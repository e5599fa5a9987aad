/*
 * Wires the client side of the mod into Forge, and is reached only from CelularForge on the
 * physical client. montar subscribes the mod-bus handlers (client setup, extra models, the HUD
 * layer, the reload listener and key mappings) and the game-bus handlers (client tick, world
 * rendering and logout). Each handler forwards to GanchosCliente, PhoneItemRenderer or
 * TeclasDaChamada. extensoesDoItem supplies the phone item's custom renderer.
 */
package com.lanvotro.forge;

import com.lanvotro.client.PhoneItemRenderer;
import com.lanvotro.client.TeclasDaChamada;
import com.lanvotro.plataforma.GanchosCliente;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

final class CelularForgeCliente {

    /**
     * Identifies the phone's HUD layer as celular:hud.
     */
    private static final ResourceLocation CAMADA_DO_CELULAR =
            ResourceLocation.fromNamespaceAndPath("celular", "hud");

    /**
     * The same variant is used both to register the extra models and to look them up, so the two
     * keys must match or lookups find nothing.
     */
    private static final String VARIANTE_EXTRA = "standalone";

    private CelularForgeCliente() {}

    static void montar(IEventBus barramentoDoMod) {
        barramentoDoMod.addListener(CelularForgeCliente::aoPrepararCliente);
        barramentoDoMod.addListener(CelularForgeCliente::aoRegistrarModelos);
        barramentoDoMod.addListener(CelularForgeCliente::aoMontarCamadasDoHud);
        barramentoDoMod.addListener(CelularForgeCliente::aoRegistrarRecarga);
        barramentoDoMod.addListener(CelularForgeCliente::aoRegistrarTeclas);

        MinecraftForge.EVENT_BUS.addListener(CelularForgeCliente::aoTicar);
        MinecraftForge.EVENT_BUS.addListener(CelularForgeCliente::aoDesenharMundo);
        MinecraftForge.EVENT_BUS.addListener(CelularForgeCliente::aoSairDaSessao);
    }

    private static void aoRegistrarTeclas(RegisterKeyMappingsEvent evento) {
        TeclasDaChamada.todas().forEach(evento::register);
    }

    private static void aoPrepararCliente(FMLClientSetupEvent evento) {
        // FMLClientSetupEvent can run off the main thread, so enqueueWork defers the setup hook to
        // the main thread.
        evento.enqueueWork(GanchosCliente::aoPrepararCliente);
    }

    /**
     * Each extra model id is registered under the standalone variant so that it gets baked. The
     * lookup installed next resolves the same key against the model manager each time it is
     * called, not now.
     */
    private static void aoRegistrarModelos(ModelEvent.RegisterAdditional evento) {
        PhoneItemRenderer.modelosExtras().forEach(id ->
                evento.register(new ModelResourceLocation(id, VARIANTE_EXTRA)));

        PhoneItemRenderer.instalarBusca(id -> Minecraft.getInstance().getModelManager()
                .getModel(new ModelResourceLocation(id, VARIANTE_EXTRA)));
    }

    private static void aoMontarCamadasDoHud(AddGuiOverlayLayersEvent evento) {
        // Inserts the phone layer directly above the hotbar in the pre-sleep stack, and passes the
        // frame's partial tick on to the HUD drawing.
        evento.getLayeredDraw().addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK, CAMADA_DO_CELULAR,
                ForgeLayeredDraw.HOTBAR,
                (grafico, relogio) ->
                        GanchosCliente.desenharHud(grafico, relogio.getGameTimeDeltaPartialTick(false)));
    }

    private static void aoRegistrarRecarga(RegisterClientReloadListenersEvent evento) {
        // The cast selects ResourceManagerReloadListener, so the hook runs on every resource
        // reload. The resource manager argument is ignored.
        evento.registerReloadListener((ResourceManagerReloadListener) recursos ->
                GanchosCliente.aoRecarregarRecursos());
    }

    private static void aoTicar(TickEvent.ClientTickEvent.Post evento) {
        GanchosCliente.tickCliente();
    }

    private static void aoDesenharMundo(RenderLevelStageEvent evento) {
        // The event fires once per render stage, so without this filter the world drawing would
        // run several times a frame. Only AFTER_LEVEL draws.
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        GanchosCliente.desenharNoMundo(evento);
    }

    private static void aoSairDaSessao(ClientPlayerNetworkEvent.LoggingOut evento) {
        GanchosCliente.aoSairDaSessao();
    }

    /**
     * Called from the item's initializeClient. The renderer handed out is the shared
     * PhoneItemRenderer.instancia().
     */
    static void extensoesDoItem(Consumer<IClientItemExtensions> saida) {
        saida.accept(new IClientItemExtensions() {

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return PhoneItemRenderer.instancia();
            }

        });
    }
}
