/*
 * Client-only NeoForge entry for the same "celular" mod id; its constructor does no work itself
 * and only attaches listeners. One-time registration events go on the mod bus: key mappings,
 * client setup, extra models, item extensions and reload listeners. Recurring events go on the
 * game bus: ticks, HUD layers, world rendering and logout. Every listener forwards to the shared
 * client code in TeclasDaChamada, PhoneItemRenderer or GanchosCliente, so the behavior lives there
 * and this class only decides when each part is called.
 */
package com.lanvotro.neoforge;

import com.lanvotro.client.PhoneItemRenderer;
import com.lanvotro.client.TeclasDaChamada;
import com.lanvotro.plataforma.CelularItens;
import com.lanvotro.plataforma.GanchosCliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Metade cliente do NeoForge: atalhos de teclado, o renderizador no item
 * e os ganchos de cliente do núcleo comum.
 */
@Mod(value = "celular", dist = Dist.CLIENT)
public final class CelularNeoForgeCliente {

    public CelularNeoForgeCliente(IEventBus barramentoDoMod, ModContainer container) {

        barramentoDoMod.addListener(RegisterKeyMappingsEvent.class,
                evento -> TeclasDaChamada.todas().forEach(evento::register));

        // enqueueWork defers aoPrepararCliente until setup hands control back to the main thread,
        // instead of running it on the parallel setup worker.
        barramentoDoMod.addListener(FMLClientSetupEvent.class, evento -> evento.enqueueWork(GanchosCliente::aoPrepararCliente));

        // Modelos extras do aparelho na mão, e a busca deles pelo renderizador.
        barramentoDoMod.addListener(ModelEvent.RegisterAdditional.class, evento -> {
            // Each id is registered as a standalone model, so it gets loaded and baked even though
            // no item or block refers to it. The lookup below wraps ids the same way, so both
            // places must use identical ids.
            PhoneItemRenderer.modelosExtras()
                    .forEach(id -> evento.register(ModelResourceLocation.standalone(id)));
            // Only the lookup function is installed here. It reaches the model manager when the
            // renderer calls it, by which time baking has finished.
            PhoneItemRenderer.instalarBusca(id ->
                    Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(id)));
        });

        // Gives the phone item a custom renderer, which is the one shared PhoneItemRenderer
        // instance. CelularItens.celular() must already resolve when this event fires.
        barramentoDoMod.addListener(RegisterClientExtensionsEvent.class, evento ->
                evento.registerItem(new IClientItemExtensions() {
                            @Override
                            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                                return PhoneItemRenderer.instancia();
                            }
                        },
                        CelularItens.celular()));

        barramentoDoMod.addListener(RegisterClientReloadListenersEvent.class,
                evento -> evento.registerReloadListener((ResourceManagerReloadListener)
                        recursos -> GanchosCliente.aoRecarregarRecursos()));

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, evento -> GanchosCliente.tickCliente());

        // The post event fires once per GUI layer; filtering on the hotbar makes the HUD draw once
        // per frame, just above the hotbar.
        NeoForge.EVENT_BUS.addListener(RenderGuiLayerEvent.Post.class, evento -> {
            if (VanillaGuiLayers.HOTBAR.equals(evento.getName())) {
                GanchosCliente.desenharHud(evento.getGuiGraphics(),
                        evento.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });

        // The event fires for every render stage; only AFTER_LEVEL passes, so the world overlay
        // draws once per frame after the level is rendered.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, evento -> {
            if (evento.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                GanchosCliente.desenharNoMundo(evento);
            }
        });

        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, evento -> GanchosCliente.aoSairDaSessao());
    }
}
