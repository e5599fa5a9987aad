package com.lanvotro.calls;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * A camada entre as chamadas e o audio de verdade.
 *
 * <p>As chamadas decidem quem esta na linha; a ponte so leva a voz. Sem mod de
 * voz, a ponte muda responde com os padroes daqui.
 */
public interface AudioBridge {

    /** Ha um mod de voz real respondendo do outro lado? */
    boolean available();

    /** Abre a linha na voz. */
    default void abrirLinha(MinecraftServer servidor, UUID linhaId, String titulo,
                            Set<UUID> participantes) {}

    /** Fecha a linha e desmonta o canal, se houver. */
    default void fecharLinha(MinecraftServer servidor, UUID linhaId,
                             Set<UUID> participantes) {}

    /** Esquece tudo o que a ponte guardava sobre o jogador. */
    default void esquecer(UUID jogador) {}

    /** Calou ou tirou o mudo na voz. */
    default void mudo(UUID jogador, boolean calado) {}

    /**
     * O jogador ja tem canal de voz aberto? Por padrao, sim sempre que ha voz;
     * com a resposta "nao" numa linha ativa, o coordenador reabre a voz.
     */
    default boolean temCanal(UUID jogador) {
        // Every default here is a no-op, so a backend that overrides only available() still takes
        // part in calls without opening or closing anything.
        return available();
    }

    /** Esta falando agora? Vai para o icone do celular. */
    default boolean falando(UUID jogador) {
        // Without a real voice backend nobody is ever shown as speaking.
        return false;
    }
}
