package com.lanvotro.neoforge;

import com.lanvotro.CelularMod;
import com.lanvotro.item.CelularItem;
import com.lanvotro.net.Packets;
import com.lanvotro.plataforma.CelularItens;
import com.lanvotro.plataforma.Ganchos;
import com.lanvotro.plataforma.Plataforma;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entrada do mod no NeoForge. Instala os serviços da plataforma, registra o
 * item e a aba, liga os eventos e delega o resto para o núcleo comum.
 */
@Mod("celular")
public final class CelularNeoForge {

    // Registro do item e da aba por DeferredRegister. O item é entregue ao
    // núcleo comum, que não sabe como foi registrado.
    private static final DeferredRegister.Items ITENS =
            DeferredRegister.createItems("celular");

    private static final DeferredRegister<CreativeModeTab> ABAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "celular");

    /**
     * The supplier runs later, during registration; CelularItens.propriedades() must be usable by
     * then.
     */
    private static final DeferredItem<CelularItem> CELULAR =
            ITENS.register(CelularItens.ID_CELULAR.getPath(),
                    () -> new CelularItem(CelularItens.propriedades()));

    static {
        // A aba só é montada depois que o item existe.
        ABAS.register(CelularItens.ID_ABA.getPath(), () -> CreativeModeTab.builder()
                .title(CelularItens.tituloDaAba())
                .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .icon(CelularItens::iconeDaAba)
                .displayItems((parametros, saida) ->
                        CelularItens.itensDaAba(saida::accept))
                .build());
    }

    /**
     * The order matters: the core and the item getter depend on the platform services and on the
     * registers already being attached.
     */
    public CelularNeoForge(IEventBus barramentoDoMod, ModContainer container) {
        // 1) A interface ANTES de tudo o mais.
        Plataforma.instalar(new ServicosNeoForge());

        // 2) Registros no barramento do mod e o item entregue ao núcleo.
        ITENS.register(barramentoDoMod);
        ABAS.register(barramentoDoMod);
        // Passes a getter instead of the item, because the item does not exist until registration
        // fires.
        CelularItens.instalar(CELULAR::get);

        // 3) Só então o núcleo pode montar o resto.
        CelularMod.montar();

        // --- canais de rede --------------------------------------------
        barramentoDoMod.addListener(RegisterPayloadHandlersEvent.class,
                evento -> Packets.registrarCanais(new RegistradorNeoForge(evento.registrar("cel-linha-2"))));

        // --- a aba de criativo vanilla ("Tools and Utilities") ----------
        barramentoDoMod.addListener(BuildCreativeModeTabContentsEvent.class,
                CelularNeoForge::aoMontarAbaVanilla);

        // --- comandos ----------------------------------------------------
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                evento -> CelularMod.registrarComandos(evento.getDispatcher()));

        // --- fiação do ciclo de vida -------------------------------------
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, evento -> {
            // The instanceof check keeps the hooks on server players only.
            if (evento.getEntity() instanceof ServerPlayer jogador) Ganchos.aoEntrar(jogador);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, evento -> {
            if (evento.getEntity() instanceof ServerPlayer jogador) Ganchos.aoSair(jogador);
        });

        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, evento -> Ganchos.aoPararServidor(evento.getServer()));

        // Post runs once per server tick, after the world has updated.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, evento -> Ganchos.tickServidor(evento.getServer()));
    }

    private static void aoMontarAbaVanilla(BuildCreativeModeTabContentsEvent evento) {
        // The item is added to the vanilla tab as well as to the mod's own tab.
        if (evento.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            CelularItens.itensDaAba(evento::accept);
        }
    }
}
