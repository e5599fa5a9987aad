package com.lanvotro.client;

import com.lanvotro.data.DeviceView;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.gui.CelularScreen;

import net.minecraft.client.Minecraft;

/**
 * Avisos de xadrez viram pushes na central e toast na tela do celular.
 *
 * <p>O aviso embarca no próprio estado do dispositivo. A sequência deduplica, e a
 * primeira recepção é pulada, pra histórico velho não estourar a central.</p>
 */
public final class ChessAlerts {
    private static int ultimoSeqVisto = -1;

    private ChessAlerts() {}

    public static void reset() {
        ultimoSeqVisto = -1;
    }

    public static void aoReceber(DeviceView estado) {
        if (estado == null || estado.xadrez() == null) return;
        int seq = estado.xadrez().avisoSeq();
        String texto = estado.xadrez().aviso();
        // A negative last sequence means nothing has been received yet this session, so the first
        // payload only records its sequence.
        boolean estreia = ultimoSeqVisto < 0;
        if (seq == ultimoSeqVisto) return; // mesmo aviso remandado
        ultimoSeqVisto = seq;
        // Sequence zero, or empty text, means there is no alert to show. The sequence is still
        // recorded, so a later repeat is recognized.
        if (estreia || seq == 0 || texto == null || texto.isBlank()) return;

        // Sem a origem no DTO, a referência é a primeira partida em andamento — assim a
        // central agrupa os avisos da mesma partida.
        NotificationCenter.push("Chess", "Chess", texto, referencia(estado));
        if (Minecraft.getInstance().screen instanceof CelularScreen tela) tela.toast(texto);
    }

    /**
     * An empty string comes back when every match is over, so those alerts share one empty
     * reference.
     */
    private static String referencia(DeviceView estado) {
        for (ChessGameView jogo : estado.xadrez().partidas()) {
            if (!jogo.acabou()) return jogo.id().toString();
        }
        return "";
    }
}
