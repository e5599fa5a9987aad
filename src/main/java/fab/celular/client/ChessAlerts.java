package fab.celular.client;

import fab.celular.data.DeviceView;
import fab.celular.data.games.chess.ChessGameView;
import fab.celular.gui.CelularScreen;

import net.minecraft.class_310;

/**
 * Vigia o sync do celular e avisa quando algo acontece com as suas partidas de
 * xadrez.
 *
 * Funciona tambem com a tela fechada: e chamado no mesmo ponto onde o celular
 * recebe o estado do servidor, e quando nada novo aconteceu nao faz nada.
 *
 * O texto do aviso chega pronto no sync ({@code xadrez().aviso()}). O contador
 * de sequencia garante que um aviso so e emitido uma vez, mesmo que o mesmo
 * estado chegue duas vezes.
 */
public final class ChessAlerts {

    /** Ultimo sequencial visto. -1 = ainda nao vimos nada. */
    private static int ultimoSeqVisto = -1;

    private ChessAlerts() {}

    /** Zera o sequencial memorizado. */
    public static void reset() {
        ultimoSeqVisto = -1;
    }

    /** Ponto de entrada: chamado a cada sync recebido do servidor. */
    public static void aoReceber(DeviceView estado) {
        if (estado == null || estado.xadrez() == null) return;
        int seq = estado.xadrez().avisoSeq();
        String texto = estado.xadrez().aviso();

        // primeira leitura: so o baseline, para nao repetir avisos antigos.
        boolean estreia = ultimoSeqVisto < 0;
        // This runs before the baseline check, so a replayed sequence number never counts as new,
        // not even on the first read.
        if (seq == ultimoSeqVisto) return;          // ja tratado (replay)
        ultimoSeqVisto = seq;
        // The sequence number is stored before this check. The first read, sequence 0 or a blank
        // text marks the state as seen but raises no alert.
        if (estreia || seq == 0 || texto == null || texto.isBlank()) return;

        // The alert goes to the center even when the phone screen is closed. The toast below only
        // adds to it.
        NotificationCenter.push("Chess", "Chess", texto, referencia(estado));
        // dentro do celular aberto: toast extra.
        if (class_310.method_1551().field_1755 instanceof CelularScreen tela) tela.toast(texto);
    }

    /**
     * Referencia da partida para o clique no centro de notificacoes: a id da
     * primeira partida ainda em andamento. Sem partida ativa, a referencia vai
     * vazia.
     */
    private static String referencia(DeviceView estado) {
        // List order decides which game a click opens: the first unfinished one wins. With none,
        // an empty reference is sent.
        for (ChessGameView p : estado.xadrez().partidas()) {
            if (!p.acabou()) return p.id().toString();
        }
        return "";
    }
}
