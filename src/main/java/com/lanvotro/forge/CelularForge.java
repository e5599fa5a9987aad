/*
 * Acts as the Forge entry point for the mod. The constructor installs the Forge services and the
 * network channel, declares the phone item and its creative tab, runs the shared CelularMod setup,
 * and then subscribes listeners. Mod-bus listeners cover registration and tab contents, while
 * game-bus listeners forward commands, login, logout, server stop and server ticks to the
 * loader-neutral Ganchos and CelularMod. Client-only wiring is delegated to CelularForgeCliente,
 * and only on the physical client.
 */
package com.lanvotro.forge;

import com.lanvotro.CelularMod;
import com.lanvotro.item.CelularItem;
import com.lanvotro.plataforma.CelularItens;
import com.lanvotro.plataforma.Ganchos;
import com.lanvotro.plataforma.Plataforma;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("celular")
public final class CelularForge {

    /**
     * Deferred registers create their entries later, when the registry event fires on the mod bus,
     * which is why they are attached to that bus further down.
     */
    private static final DeferredRegister<Item> ITENS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "celular");
    private static final DeferredRegister<CreativeModeTab> ABAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "celular");

    public CelularForge(FMLJavaModLoadingContext contexto) {
        IEventBus barramentoDoMod = contexto.getModEventBus();

        Plataforma.instalar(new ServicosForge());
        RegistradorForge.montar();

        // The registry path comes from CelularItens.ID_CELULAR, and novoAparelho runs only when
        // the registry fires, not here.
        RegistryObject<Item> celular = ITENS.register(CelularItens.ID_CELULAR.getPath(),
                CelularForge::novoAparelho);
        ABAS.register(CelularItens.ID_ABA.getPath(), CelularForge::novaAba);
        // The item does not exist yet at this point, so CelularItens receives a supplier that
        // resolves it once registration has run.
        CelularItens.instalar(celular::get);

        CelularMod.montar();

        // Without these two calls the deferred entries are never handed to the mod bus, and
        // neither the item nor the tab gets registered.
        ITENS.register(barramentoDoMod);
        ABAS.register(barramentoDoMod);
        // The tab-contents event goes on the mod bus, while the gameplay events below go on the
        // global game bus.
        barramentoDoMod.addListener(CelularForge::aoMontarAbaVanilla);

        MinecraftForge.EVENT_BUS.addListener(CelularForge::aoRegistrarComandos);
        MinecraftForge.EVENT_BUS.addListener(CelularForge::aoEntrar);
        MinecraftForge.EVENT_BUS.addListener(CelularForge::aoSair);
        MinecraftForge.EVENT_BUS.addListener(CelularForge::aoPararServidor);
        MinecraftForge.EVENT_BUS.addListener(CelularForge::aoTicarServidor);

        // Keeps the client-side class and the client types it references out of dedicated-server
        // startup.
        if (FMLEnvironment.dist.isClient()) {
            CelularForgeCliente.montar(barramentoDoMod);
        }
    }

    /**
     * The anonymous subclass exists only to override initializeClient, through which Forge obtains
     * the item's client extensions, including the custom renderer from CelularForgeCliente.
     */
    private static Item novoAparelho() {
        return new CelularItem(CelularItens.propriedades()) {

            @Override
            public void initializeClient(Consumer<IClientItemExtensions> saida) {
                CelularForgeCliente.extensoesDoItem(saida);
            }
        };
    }

    /**
     * Places the mod's own tab after the vanilla tools tab, and fills it with whatever stacks
     * CelularItens.itensDaAba emits.
     */
    private static CreativeModeTab novaAba() {
        return CreativeModeTab.builder()
                .title(CelularItens.tituloDaAba())
                .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .icon(CelularItens::iconeDaAba)
                .displayItems((parametros, saida) ->
                        CelularItens.itensDaAba(pilha -> saida.accept(pilha)))
                .build();
    }

    /**
     * Adds the same stacks to the vanilla tools tab as well, so the phone shows up in both tabs.
     */
    private static void aoMontarAbaVanilla(BuildCreativeModeTabContentsEvent evento) {
        if (evento.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            CelularItens.itensDaAba(pilha -> evento.accept(pilha));
        }
    }

    private static void aoRegistrarComandos(RegisterCommandsEvent evento) {
        CelularMod.registrarComandos(evento.getDispatcher());
    }

    private static void aoEntrar(PlayerEvent.PlayerLoggedInEvent evento) {
        // Only server-side players reach Ganchos; any other entity type in the event is ignored.
        if (evento.getEntity() instanceof ServerPlayer jogador) {
            Ganchos.aoEntrar(jogador);
        }
    }

    private static void aoSair(PlayerEvent.PlayerLoggedOutEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer jogador) {
            Ganchos.aoSair(jogador);
        }
    }

    private static void aoPararServidor(ServerStoppingEvent evento) {
        Ganchos.aoPararServidor(evento.getServer());
    }

    /**
     * Uses the Post phase, so Ganchos ticks once per server tick, after that tick's work.
     */
    private static void aoTicarServidor(TickEvent.ServerTickEvent.Post evento) {
        Ganchos.tickServidor(evento.getServer());
    }
}
