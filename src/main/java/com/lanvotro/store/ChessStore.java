/*
 * Keeps every chess game and each player's rating record on the server, stored as NBT compound
 * tags, and moves each game through challenge, play and finish. The public actions (challenge,
 * accept, decline, move, resign, draw, rematch) check who may act, change the game and its clocks,
 * and return the UUIDs of the players involved. A periodic sweep expires challenges, flags clocks,
 * closes idle games and plays the bot's moves. A shared order counter sorts games by creation and
 * by finish, and a per-player notice carries the latest message into the panel view built for each
 * player.
 */
package com.lanvotro.store;

import com.lanvotro.data.ContactEntry;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.games.chess.ChessBot;
import com.lanvotro.data.games.chess.ChessGameView;
import com.lanvotro.data.games.chess.ChessRules;
import com.lanvotro.data.games.chess.ChessView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Servidor de partidas de xadrez. A partida fica no servidor inteira: tabuleiro, lances e relógio.
 */
public final class ChessStore {
    /**
     * Top-level NBT list keys; carregar and gravar must use the same names or saved games and
     * records load empty.
     */
    private static final String K_PARTIDAS = "xadrez.partidas";
    private static final String K_FICHAS = "xadrez.fichas";

    /**
     * Challenges expire after 60 s without a reply; active games with no move for 7 days (7 × 24 ×
     * 3,600,000 ms) are closed as abandoned.
     */
    private static final long PRAZO_DO_CONVITE_MS = 60_000L;
    private static final long PRAZO_DO_ABANDONO_MS = 7L * 24L * 3_600_000L;
    /**
     * Caps unfinished games per player, challenges included, both for the challenger and the
     * target.
     */
    private static final int MAX_ABERTAS = 8;
    private static final long ATRASO_BOT_MIN_MS = 1_000L;
    private static final long ATRASO_BOT_EXTRA_MS = 1_000L;
    /**
     * Finished games kept per player, used both when pruning and when trimming the panel.
     */
    private static final int HISTORICO_NO_RETRATO = 8;
    /**
     * Elo K-factor; the largest possible change per game is 24 points, reached when the winner was
     * expected to score zero.
     */
    private static final int K_ELO = 24;
    private static final boolean REGRA_DOS_50 = true;
    private final ProfileStore perfis;
    /**
     * Insertion order is kept, so gravar writes games and records in the order they were added.
     */
    private final Map<UUID, Partida> partidas = new LinkedHashMap<>();
    private final Map<UUID, Ficha> fichas = new LinkedHashMap<>();
    private final Map<UUID, Aviso> avisos = new HashMap<>();
    /**
     * One counter feeds both Partida.ordem and Partida.fimOrdem, so creation and finishing share
     * one scale; it only grows.
     */
    private int proximaOrdem = 1;

    ChessStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    /** A ficha de cada jogador: o rating e o retrospecto de partidas. */
    private static final class Ficha {
        private int rating = ChessView.RATING_INICIAL;
        private int vitorias;
        private int derrotas;
        private int empates;
    }

    /** O recado mais recente de cada pessoa. A sequência permite avisar do mesmo texto duas vezes. */
    private record Aviso(int seq, String texto) {
    }

    /**
     * One game from challenge to finish; estado is "convite", "ativo" or "fim", and most fields
     * only matter in some of those states.
     */
    private static final class Partida {
        private final UUID id;
        private UUID brancas;
        private UUID pretas;
        /**
         * Who sent the challenge and who must answer it, kept apart from the colours, which are
         * assigned separately.
         */
        private UUID convidou;
        private UUID convidado;
        private String estado = "convite";
        private ChessRules.Posicao posicao = ChessRules.inicial();
        private final List<String> san = new ArrayList<>();
        /**
         * Position keys seen since the game started, the current one included, used to count
         * repetitions; encerrar empties it.
         */
        private final List<String> chaves = new ArrayList<>();
        /**
         * Squares of the last move, -1 while no move has been made.
         */
        private int ultimoDe = -1;
        private int ultimoPara = -1;
        // 1 = vitória das brancas, 2 = vitória das pretas, 3 = empate
        private int resultado;
        private String motivo = "";
        /**
         * Minutes per side; 0 means no clock, and cobrarRelogio then never charges time.
         */
        private int minutos;
        private long msBrancas;
        private long msPretas;
        /**
         * Moment from which the side to move has been using time; each charge or move resets it so
         * elapsed time is never counted twice.
         */
        private long marcoMs = System.currentTimeMillis();
        private UUID empateOferecidoPor;
        /**
         * Earliest time the bot may act, whether that is accepting a challenge or moving.
         */
        private long botMs;
        /**
         * Rating change from this game per colour; stays 0 when the game was not rated.
         */
        private int deltaBrancas;
        private int deltaPretas;
        /**
         * ordem sorts games by creation; fimOrdem takes a new counter value when the game ends, so
         * recently finished games sort first.
         */
        private int ordem;
        private int fimOrdem;
        /**
         * Used only for the abandonment deadline; unlike marcoMs it is not reset when a clock is
         * charged.
         */
        private long ultimoLanceMs = System.currentTimeMillis();

        private Partida(UUID id) {
            this.id = id;
        }

        private boolean ativa() {
            return "ativo".equals(estado);
        }

        private boolean convite() {
            return "convite".equals(estado);
        }

        private boolean acabou() {
            return "fim".equals(estado);
        }

        private boolean envolve(UUID quem) {
            return quem != null && (quem.equals(brancas) || quem.equals(pretas));
        }

        /**
         * Relies on the position's turn flag, so it is only meaningful once both seats are filled.
         */
        private UUID daVez() {
            return posicao.vezDasBrancas() ? brancas : pretas;
        }

        /** A outra cadeira. Quem não é as brancas é sempre as pretas. */
        private UUID adversarioDe(UUID quem) {
            return quem.equals(brancas) ? pretas : brancas;
        }

        /**
         * Skips empty seats; the result is the set of players every action returns.
         */
        private Set<UUID> ambos() {
            Set<UUID> saida = new HashSet<>(4);
            if (brancas != null) {
                saida.add(brancas);
            }
            if (pretas != null) {
                saida.add(pretas);
            }
            return saida;
        }
    }

    /**
     * Adds entries on top of what the maps already hold; items without an id or owner UUID are
     * skipped.
     */
    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_PARTIDAS, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID("id")) {
                Partida jogo = lerPartida(item);
                partidas.put(jogo.id, jogo);
                // Raises the counter past every saved ordem and fimOrdem, so new games and new
                // finishes sort after loaded ones; e.g. loaded values 5 and 9 make it 10.
                proximaOrdem = Math.max(proximaOrdem, Math.max(jogo.ordem, jogo.fimOrdem) + 1);
            }
        }
        for (Tag bruto : raiz.getList(K_FICHAS, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID("dono")) {
                Ficha ficha = new Ficha();
                // A record without a rating tag starts at the initial rating instead of zero.
                ficha.rating = item.contains("rating") ? item.getInt("rating") : ChessView.RATING_INICIAL;
                ficha.vitorias = item.getInt("v");
                ficha.derrotas = item.getInt("d");
                ficha.empates = item.getInt("e");
                fichas.put(item.getUUID("dono"), ficha);
            }
        }
    }

    void gravar(CompoundTag raiz) {
        ListTag jogos = new ListTag();
        for (Partida jogo : partidas.values()) {
            jogos.add(gravarPartida(jogo));
        }
        raiz.put(K_PARTIDAS, jogos);

        ListTag lista = new ListTag();
        for (Map.Entry<UUID, Ficha> entrada : fichas.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("dono", entrada.getKey());
            item.putInt("rating", entrada.getValue().rating);
            item.putInt("v", entrada.getValue().vitorias);
            item.putInt("d", entrada.getValue().derrotas);
            item.putInt("e", entrada.getValue().empates);
            lista.add(item);
        }
        raiz.put(K_FICHAS, lista);
    }

    /**
     * Null player fields are left out entirely; lerId turns the missing tag back into null.
     */
    private static CompoundTag gravarPartida(Partida jogo) {
        CompoundTag item = new CompoundTag();
        item.putUUID("id", jogo.id);
        gravarId(item, "brancas", jogo.brancas);
        gravarId(item, "pretas", jogo.pretas);
        gravarId(item, "convidou", jogo.convidou);
        gravarId(item, "convidado", jogo.convidado);
        gravarId(item, "empate", jogo.empateOferecidoPor);
        item.putString("estado", jogo.estado);
        item.putString("pos", ChessRules.codificar(jogo.posicao));
        item.put("san", textos(jogo.san));
        item.put("chaves", textos(jogo.chaves));
        item.putInt("de", jogo.ultimoDe);
        item.putInt("para", jogo.ultimoPara);
        item.putInt("res", jogo.resultado);
        item.putString("motivo", jogo.motivo);
        item.putInt("min", jogo.minutos);
        item.putLong("msB", jogo.msBrancas);
        item.putLong("msP", jogo.msPretas);
        item.putInt("dB", jogo.deltaBrancas);
        item.putInt("dP", jogo.deltaPretas);
        item.putInt("ordem", jogo.ordem);
        item.putInt("fimOrd", jogo.fimOrdem);
        item.putLong("ult", jogo.ultimoLanceMs);
        return item;
    }

    /**
     * Missing "de", "para", "fimOrd" and "ult" tags are replaced with the same defaults a new game
     * would have.
     */
    private Partida lerPartida(CompoundTag item) {
        Partida jogo = new Partida(item.getUUID("id"));
        jogo.brancas = lerId(item, "brancas");
        jogo.pretas = lerId(item, "pretas");
        jogo.convidou = lerId(item, "convidou");
        jogo.convidado = lerId(item, "convidado");
        jogo.empateOferecidoPor = lerId(item, "empate");
        jogo.estado = item.getString("estado");
        jogo.posicao = ChessRules.decodificar(item.getString("pos"));
        lerTextos(item, "san", jogo.san);
        // Runs on the loaded move list before the position keys are read; the two lists are
        // independent.
        ChessRules.migrarSanAntigo(jogo.san);
        lerTextos(item, "chaves", jogo.chaves);
        jogo.ultimoDe = item.contains("de") ? item.getInt("de") : -1;
        jogo.ultimoPara = item.contains("para") ? item.getInt("para") : -1;
        jogo.resultado = item.getInt("res");
        jogo.motivo = item.getString("motivo");
        jogo.minutos = item.getInt("min");
        jogo.msBrancas = item.getLong("msB");
        jogo.msPretas = item.getLong("msP");
        jogo.deltaBrancas = item.getInt("dB");
        jogo.deltaPretas = item.getInt("dP");
        jogo.ordem = item.getInt("ordem");
        jogo.fimOrdem = item.contains("fimOrd") ? item.getInt("fimOrd") : jogo.ordem;
        // Without a stored last-move time the game counts as just moved, so the abandonment
        // deadline starts over.
        jogo.ultimoLanceMs = item.contains("ult") ? item.getLong("ult") : System.currentTimeMillis();
        jogo.marcoMs = System.currentTimeMillis(); // o relógio recomeça a descontar a partir de agora
        return jogo;
    }

    private static void gravarId(CompoundTag alvo, String chave, UUID valor) {
        if (valor != null) {
            alvo.putUUID(chave, valor);
        }
    }

    private static UUID lerId(CompoundTag fonte, String chave) {
        return fonte.hasUUID(chave) ? fonte.getUUID(chave) : null;
    }

    private static ListTag textos(List<String> valores) {
        ListTag lista = new ListTag();
        for (String valor : valores) {
            lista.add(StringTag.valueOf(valor));
        }
        return lista;
    }

    private static void lerTextos(CompoundTag fonte, String chave, List<String> destino) {
        ListTag lista = fonte.getList(chave, Tag.TAG_STRING);
        for (int i = 0; i < lista.size(); i++) {
            destino.add(lista.getString(i));
        }
    }

    /**
     * Public entry points take the ServerPlayer and pass its UUID to the package-private
     * overloads, which hold the logic.
     */
    public Set<UUID> desafiar(ServerPlayer autor, String alvoBruto, int minutos) {
        return desafiar(autor.getUUID(), alvoBruto, minutos);
    }

    /**
     * Returns only the challenger when the challenge is refused, so only that player's notice
     * changes.
     */
    Set<UUID> desafiar(UUID eu, String alvoBruto, int minutos) {
        Optional<UserProfile> alvo = perfis.resolver(alvoBruto);
        // An unknown name and a challenge to oneself get the same message.
        if (alvo.isEmpty() || alvo.get().ownerId().equals(eu)) {
            avisar(eu, "Couldn't find that player to challenge.");
            return Set.of(eu);
        }
        UUID outro = alvo.get().ownerId();

        int abertas = 0;
        // One pass counts the challenger's unfinished games and stops at once if any of them is
        // already against the target.
        for (Partida jogo : partidas.values()) {
            if (jogo.acabou() || !jogo.envolve(eu)) {
                continue;
            }
            if (jogo.envolve(outro)) {
                avisar(eu, "You already have an open game with " + alvo.get().ownerName() + ".");
                return Set.of(eu);
            }
            abertas++;
        }
        if (abertas >= MAX_ABERTAS) {
            avisar(eu, "You already have " + MAX_ABERTAS + " open games. Finish one first.");
            return Set.of(eu);
        }
        if (abertas(outro) >= MAX_ABERTAS) {
            avisar(eu, alvo.get().ownerName() + " has too many open games.");
            return Set.of(eu);
        }

        Partida jogo = new Partida(UUID.randomUUID());
        jogo.ordem = proximaOrdem++;
        jogo.fimOrdem = jogo.ordem;
        // Colours are drawn at random, so the challenger plays white about half the time.
        boolean euDeBrancas = Math.random() < 0.5;
        jogo.brancas = euDeBrancas ? eu : outro;
        jogo.pretas = euDeBrancas ? outro : eu;
        jogo.convidou = eu;
        jogo.convidado = outro;
        // Clamps the clock to 0–60 minutes: 90 becomes 60, -5 becomes 0 (no clock).
        jogo.minutos = Math.max(0, Math.min(60, minutos));
        jogo.marcoMs = System.currentTimeMillis();
        // Set even for human opponents; varrer only reads it when the invitee or the side to move
        // is a bot.
        jogo.botMs = jogo.marcoMs + atrasoDoBot();
        partidas.put(jogo.id, jogo);

        String meuNome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(outro, meuNome + " challenged you to a game.");
        return jogo.ambos();
    }

    public Set<UUID> aceitar(ServerPlayer jogador, UUID partidaId) {
        return aceitar(jogador.getUUID(), partidaId);
    }

    Set<UUID> aceitar(UUID eu, UUID partidaId) {
        Partida jogo = partidas.get(partidaId);
        // Only the invitee of a still-pending challenge can accept; anyone else gets an empty set
        // and nothing changes.
        if (jogo == null || !jogo.convite() || !eu.equals(jogo.convidado)) {
            return Set.of();
        }
        return comecar(jogo, eu);
    }

    private int abertas(UUID quem) {
        int total = 0;
        for (Partida jogo : partidas.values()) {
            if (!jogo.acabou() && jogo.envolve(quem)) {
                total++;
            }
        }
        return total;
    }

    private String nomeDe(UUID quem) {
        return perfis.porId(quem).map(UserProfile::ownerName).orElse("Someone");
    }

    /**
     * Resets position, repetition keys and both clocks, so a challenge started later still begins
     * from zero; the initial key is stored so the first position counts toward repetition.
     */
    private Set<UUID> comecar(Partida jogo, UUID quemAceitou) {
        jogo.estado = "ativo";
        jogo.posicao = ChessRules.inicial();
        jogo.chaves.clear();
        jogo.chaves.add(jogo.posicao.chave());
        jogo.marcoMs = System.currentTimeMillis();
        jogo.ultimoLanceMs = jogo.marcoMs;
        // Both sides get the full budget, e.g. 5 minutes gives 300,000 ms each; with 0 minutes
        // both stay 0.
        jogo.msBrancas = jogo.minutos * 60_000L;
        jogo.msPretas = jogo.msBrancas;
        jogo.botMs = jogo.marcoMs + atrasoDoBot();

        String nome = perfis.porId(quemAceitou).map(UserProfile::ownerName).orElse("Someone");
        avisar(jogo.adversarioDe(quemAceitou), nome + " accepted the challenge. Have a good game!");
        return jogo.ambos();
    }

    /**
     * Either player may withdraw a pending challenge; the message depends on whether it was the
     * invitee declining or the challenger canceling.
     */
    public Set<UUID> recusar(ServerPlayer jogador, UUID partidaId) {
        Partida jogo = partidas.get(partidaId);
        UUID eu = jogador.getUUID();
        if (jogo == null || !jogo.convite() || !jogo.envolve(eu)) {
            return Set.of();
        }

        // The player set is taken before the game leaves the map, and the opponent still gets a
        // notice afterward.
        Set<UUID> afetados = jogo.ambos();
        partidas.remove(partidaId);

        String nome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        UUID outro = jogo.adversarioDe(eu);
        avisar(outro, eu.equals(jogo.convidado)
                ? nome + " declined the challenge."
                : nome + " canceled the challenge.");
        return afetados;
    }

    public Set<UUID> mover(ServerPlayer jogador, UUID partidaId, int de, int para, char promocao) {
        return mover(jogador.getUUID(), partidaId, de, para, promocao);
    }

    Set<UUID> mover(UUID eu, UUID partidaId, int de, int para, char promocao) {
        Partida jogo = partidas.get(partidaId);
        // Only the player whose turn it is can move, and only in an active game.
        if (jogo == null || !jogo.ativa() || !eu.equals(jogo.daVez())) {
            return Set.of();
        }
        return aplicarLance(jogo, de, para, promocao);
    }

    /**
     * Charges the mover's clock first; if it has run out the game ends on time and the move is
     * ignored.
     */
    private Set<UUID> aplicarLance(Partida jogo, int de, int para, char promocao) {
        long agora = System.currentTimeMillis();
        if (cobrarRelogio(jogo, agora)) {
            return jogo.ambos();
        }

        // An illegal move returns an empty set, but the time charged just before stays deducted
        // because cobrarRelogio has already moved marcoMs.
        ChessRules.Lance lance = ChessRules.procurar(jogo.posicao, de, para, promocao);
        if (lance == null) {
            return Set.of();
        }

        UUID quemJoga = jogo.daVez();
        // SAN is built from the position before the move, which it needs to describe it.
        String san = ChessRules.san(jogo.posicao, lance);
        jogo.san.add(san);
        jogo.posicao = ChessRules.aplicar(jogo.posicao, lance);
        jogo.chaves.add(jogo.posicao.chave());
        jogo.ultimoDe = lance.de();
        jogo.ultimoPara = lance.para();
        // Only the opponent's offer is withdrawn; an offer made by the mover stays on the table.
        if (jogo.empateOferecidoPor != null && !jogo.empateOferecidoPor.equals(quemJoga)) {
            jogo.empateOferecidoPor = null; // andar é recusar o acordo que estava na mesa
        }
        jogo.marcoMs = agora;
        jogo.ultimoLanceMs = agora;
        // Each move delays the bot again, so a bot reply comes one to two seconds after the
        // human's move.
        jogo.botMs = agora + atrasoDoBot();

        julgar(jogo);
        if (jogo.ativa()) {
            // The next player is only told it is their turn if the move did not end the game.
            avisar(jogo.daVez(), nomeDe(quemJoga) + " played " + san + ". Your turn.");
        }
        return jogo.ambos();
    }

    /**
     * Returns true only when the side to move ran out and the game was just ended; games without a
     * clock or not active are left alone.
     */
    private boolean cobrarRelogio(Partida jogo, long agora) {
        if (jogo.minutos <= 0 || !jogo.ativa()) {
            return false;
        }
        long gasto = Math.max(0L, agora - jogo.marcoMs);
        boolean brancasPensando = jogo.posicao.vezDasBrancas();
        // Example: white to move with 300,000 ms and 12,000 ms passed since marcoMs leaves
        // 288,000; a negative result is stored as 0 and ends the game.
        long restante = (brancasPensando ? jogo.msBrancas : jogo.msPretas) - gasto;
        if (brancasPensando) {
            jogo.msBrancas = Math.max(0L, restante);
        } else {
            jogo.msPretas = Math.max(0L, restante);
        }
        jogo.marcoMs = agora;
        if (restante > 0L) {
            return false;
        }
        // The side whose time ran out loses: white flagging gives result 2, black flagging gives
        // result 1.
        encerrar(jogo, brancasPensando ? 2 : 1, "Out of time");
        return true;
    }

    private void julgar(Partida jogo) {
        // The key list already holds the current position, so the count includes it; three means
        // the position appeared for the third time.
        int repeticoes = 0;
        String chave = jogo.posicao.chave();
        for (String vista : jogo.chaves) {
            if (vista.equals(chave)) {
                repeticoes++;
            }
        }
        ChessRules.Fim fim = ChessRules.avaliar(jogo.posicao, repeticoes, REGRA_DOS_50);
        switch (fim) {
            case XEQUE_MATE:
                // The mated side is the one to move, so white to move means black wins.
                encerrar(jogo, jogo.posicao.vezDasBrancas() ? 2 : 1, "Checkmate");
                break;
            case AFOGAMENTO:
                encerrar(jogo, 3, "Stalemate");
                break;
            case REPETICAO:
                encerrar(jogo, 3, "Threefold repetition");
                break;
            case CINQUENTA_LANCES:
                encerrar(jogo, 3, "Fifty-move rule");
                break;
            case MATERIAL_INSUFICIENTE:
                encerrar(jogo, 3, "Insufficient material");
                break;
            default:
                break;
        }
    }

    public Set<UUID> desistir(ServerPlayer jogador, UUID partidaId) {
        return desistir(jogador.getUUID(), partidaId);
    }

    Set<UUID> desistir(UUID eu, UUID partidaId) {
        Partida jogo = partidas.get(partidaId);
        if (jogo == null || !jogo.ativa() || !jogo.envolve(eu)) {
            return Set.of();
        }
        // The resigning player's colour loses.
        encerrar(jogo, eu.equals(jogo.brancas) ? 2 : 1, "Resignation");
        return jogo.ambos();
    }

    public Set<UUID> oferecerEmpate(ServerPlayer jogador, UUID partidaId) {
        return oferecerEmpate(jogador.getUUID(), partidaId);
    }

    /**
     * A repeated offer by the same player is ignored; an offer while the opponent's is still
     * standing counts as agreement and ends the game drawn.
     */
    Set<UUID> oferecerEmpate(UUID eu, UUID partidaId) {
        Partida jogo = partidas.get(partidaId);
        if (jogo == null || !jogo.ativa() || !jogo.envolve(eu)) {
            return Set.of();
        }
        if (eu.equals(jogo.empateOferecidoPor)) {
            return Set.of();
        }
        if (jogo.empateOferecidoPor != null) {
            encerrar(jogo, 3, "Draw agreed");
            return jogo.ambos();
        }
        jogo.empateOferecidoPor = eu;
        String nome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(jogo.adversarioDe(eu), nome + " offered a draw.");
        return jogo.ambos();
    }

    /**
     * Needs a standing offer from the opponent; accepting one's own offer or with no offer does
     * nothing.
     */
    public Set<UUID> aceitarEmpate(ServerPlayer jogador, UUID partidaId) {
        Partida jogo = partidas.get(partidaId);
        UUID eu = jogador.getUUID();
        if (jogo == null || !jogo.ativa() || !jogo.envolve(eu)) {
            return Set.of();
        }
        if (jogo.empateOferecidoPor == null || jogo.empateOferecidoPor.equals(eu)) {
            return Set.of();
        }
        encerrar(jogo, 3, "Draw agreed");
        return jogo.ambos();
    }

    public Set<UUID> revanche(ServerPlayer jogador, UUID partidaId) {
        return revanche(jogador.getUUID(), partidaId);
    }

    /**
     * Needs a finished game that included this player; otherwise only the caller gets a notice.
     */
    Set<UUID> revanche(UUID eu, UUID partidaId) {
        Partida anterior = partidas.get(partidaId);
        if (anterior == null || !anterior.acabou() || !anterior.envolve(eu)) {
            avisar(eu, "That game is no longer available.");
            return Set.of(eu);
        }
        UUID outro = anterior.adversarioDe(eu);

        // If the pair already has an unfinished game and it is a challenge addressed to this
        // player, that challenge is started, so two players who both ask for a rematch get one
        // game.
        for (Partida jogo : partidas.values()) {
            if (jogo.acabou() || !jogo.envolve(eu) || !jogo.envolve(outro)) {
                continue;
            }

            if (jogo.convite() && eu.equals(jogo.convidado)) {
                return comecar(jogo, eu);
            }
            avisar(eu, "You already have an open game with " + nomeDe(outro) + ".");
            return Set.of(eu);
        }

        if (abertas(eu) >= MAX_ABERTAS) {
            avisar(eu, "You already have " + MAX_ABERTAS + " open games. Finish one first.");
            return Set.of(eu);
        }
        if (abertas(outro) >= MAX_ABERTAS) {
            avisar(eu, nomeDe(outro) + " has too many open games.");
            return Set.of(eu);
        }

        Partida nova = new Partida(UUID.randomUUID());
        nova.ordem = proximaOrdem++;
        nova.fimOrdem = nova.ordem;
        // Colours swap from the previous game and the clock setting carries over.
        nova.brancas = anterior.pretas;
        nova.pretas = anterior.brancas;
        nova.convidou = eu;
        nova.convidado = outro;
        nova.minutos = anterior.minutos;
        nova.marcoMs = System.currentTimeMillis();
        nova.botMs = nova.marcoMs + atrasoDoBot();
        partidas.put(nova.id, nova);
        String nome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(outro, nome + " wants a rematch.");
        return nova.ambos();
    }

    private void encerrar(Partida jogo, int resultado, String motivo) {
        encerrar(jogo, resultado, motivo, true);
    }

    /**
     * The four-argument form lets abandonment end a game without touching ratings; every other
     * ending goes through the three-argument form and is rated.
     */
    private void encerrar(Partida jogo, int resultado, String motivo, boolean valeRating) {
        jogo.estado = "fim";
        jogo.resultado = resultado;
        jogo.motivo = motivo;
        jogo.empateOferecidoPor = null;
        // As chaves só servem para contar repetições enquanto a partida anda.
        jogo.chaves.clear();
        // Takes a new counter value, so this game now sorts as the most recently finished.
        jogo.fimOrdem = proximaOrdem++;

        // Records are created on demand for both seats, bots included, so win/loss/draw totals are
        // always counted.
        Ficha brancas = ficha(jogo.brancas);
        Ficha pretas = ficha(jogo.pretas);
        if (valeRating && !perfis.ehBot(jogo.brancas) && !perfis.ehBot(jogo.pretas)) {
            // O bot não tem rating: jogar contra ele não mexe com o seu.
            double pontoDasBrancas = resultado == 1
                    ? 1.0
                    : resultado == 2 ? 0.0 : 0.5;
            int antesB = brancas.rating;
            int antesP = pretas.rating;
            // Both new ratings are computed from the ratings before the game, so black's change
            // does not see white's update.
            brancas.rating = novoRating(antesB, antesP, pontoDasBrancas);
            pretas.rating = novoRating(antesP, antesB, 1.0 - pontoDasBrancas);
            jogo.deltaBrancas = brancas.rating - antesB;
            jogo.deltaPretas = pretas.rating - antesP;
        }
        contabilizar(brancas, resultado, 1);
        contabilizar(pretas, resultado, 2);

        avisar(jogo.brancas, "Game over: " + motivo + ".");
        avisar(jogo.pretas, "Game over: " + motivo + ".");
        // Pruning runs after the result is stored; this game has just become the newest finished
        // one for both players, so it is always kept.
        podar();
    }

    /** Soma a vitória, a derrota ou o empate na ficha de quem jogou com a cor dada. */
    private static void contabilizar(Ficha ficha, int resultado, int minhaCor) {
        if (resultado == 3) {
            ficha.empates++;
        } else if (resultado == minhaCor) {
            ficha.vitorias++;
        } else {
            ficha.derrotas++;
        }
    }

    /**
     * Example: equal ratings give an expected score of 0.5, so a 1200 win becomes 1212 and the
     * loss 1188; 1200 beating 1600 expects about 0.091 and gains round(24 × 0.909) = 22.
     */
    private static int novoRating(int meu, int dele, double ponto) {
        double esperado = 1.0 / (1.0 + Math.pow(10.0, (dele - meu) / 400.0));
        return (int) Math.round(meu + K_ELO * (ponto - esperado));
    }

    private Ficha ficha(UUID dono) {
        return fichas.computeIfAbsent(dono, qualquer -> new Ficha());
    }

    /**
     * Keeps a finished game while it is among the eight newest for at least one of its players;
     * one that has dropped past eight for both is removed.
     */
    private void podar() {
        List<Partida> encerradas = new ArrayList<>();
        for (Partida jogo : partidas.values()) {
            if (jogo.acabou()) {
                encerradas.add(jogo);
            }
        }
        // Newest finish first, so each player's running count reaches 8 on their eighth-newest
        // game.
        encerradas.sort(Comparator.comparingInt((Partida jogo) -> jogo.fimOrdem).reversed());

        Map<UUID, Integer> vistas = new HashMap<>();
        for (Partida jogo : encerradas) {
            boolean guarda = false;
            for (UUID dono : jogo.ambos()) {
                // merge runs for every player before the decision, so each game advances both
                // counters even when the first player already keeps it.
                guarda |= vistas.merge(dono, 1, Integer::sum) <= HISTORICO_NO_RETRATO;
            }
            if (!guarda) {
                partidas.remove(jogo.id);
            }
        }
    }

    /**
     * Ends challenges, charges clocks, closes idle games and plays bot moves; returns the UUIDs of
     * every player whose game changed.
     */
    public Set<UUID> varrer() {
        if (partidas.isEmpty()) {
            return Set.of();
        }
        long agora = System.currentTimeMillis();
        // Cheap read-only scan first, so calls where nothing is due allocate nothing.
        if (!algoPodeMudar(agora)) {
            return Set.of();
        }
        Set<UUID> afetados = new HashSet<>();
        List<UUID> expirados = new ArrayList<>();
        // Iterates a copy because ending a game calls podar, which can remove entries from the map
        // during this loop.
        for (Partida jogo : new ArrayList<>(partidas.values())) {
            if (jogo.convite()) {

                // A challenge to a bot is accepted automatically once its delay has passed; human
                // challenges expire after the deadline and are removed after the loop.
                if (perfis.ehBot(jogo.convidado) && agora >= jogo.botMs) {
                    afetados.addAll(comecar(jogo, jogo.convidado));
                } else if (agora - jogo.marcoMs > PRAZO_DO_CONVITE_MS) {
                    expirados.add(jogo.id);
                    afetados.addAll(jogo.ambos());
                    avisar(jogo.convidou, "The challenge expired with no reply.");
                }
                continue;
            }
            if (!jogo.ativa()) {
                continue;
            }
            // Checked in order: clock first, then abandonment, then the bot's move, with at most
            // one of these per game per sweep.
            if (jogo.minutos > 0 && restante(jogo, jogo.posicao.vezDasBrancas(), agora) <= 0L) {
                cobrarRelogio(jogo, agora);
                afetados.addAll(jogo.ambos());
                continue;
            }
            if (agora - jogo.ultimoLanceMs > PRAZO_DO_ABANDONO_MS) {

                // Abandonment ends in a draw without touching ratings, though the draw is still
                // added to both records.
                encerrar(jogo, 3, "Abandoned", false);
                afetados.addAll(jogo.ambos());
                continue;
            }
            if (perfis.ehBot(jogo.daVez()) && agora >= jogo.botMs) {
                ChessRules.Lance lance = ChessBot.escolher(jogo.posicao);
                if (lance != null) {
                    // Goes through the same path as a human move, so the bot's clock and the
                    // repetition checks apply; a null choice leaves the game as it is.
                    afetados.addAll(aplicarLance(jogo, lance.de(), lance.para(), lance.promocao()));
                }
            }
        }
        for (UUID morto : expirados) {
            partidas.remove(morto);
        }
        return afetados;
    }

    /** Diz, sem mexer em nada, se algum convite venceu, algum relógio zerou, alguém abandonou ou é a vez do bot. */
    private boolean algoPodeMudar(long agora) {
        for (Partida jogo : partidas.values()) {
            if (jogo.convite()) {
                if (agora - jogo.marcoMs > PRAZO_DO_CONVITE_MS
                        || perfis.ehBot(jogo.convidado) && agora >= jogo.botMs) {
                    return true;
                }
                continue;
            }
            if (!jogo.ativa()) {
                continue;
            }
            if (agora - jogo.ultimoLanceMs > PRAZO_DO_ABANDONO_MS
                    || jogo.minutos > 0 && restante(jogo, jogo.posicao.vezDasBrancas(), agora) <= 0L
                    || perfis.ehBot(jogo.daVez()) && agora >= jogo.botMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works for either colour: only the side to move in an active game has the time since marcoMs
     * subtracted. Example: 60,000 ms with 15,000 ms passed gives 45,000; the other side gets its
     * stored value unchanged.
     */
    private static long restante(Partida jogo, boolean brancas, long agora) {
        long base = brancas ? jogo.msBrancas : jogo.msPretas;
        boolean pensando = jogo.ativa() && jogo.posicao.vezDasBrancas() == brancas;
        return pensando ? base - Math.max(0L, agora - jogo.marcoMs) : base;
    }

    /** O bot espera de um a dois segundos antes de agir. */
    private static long atrasoDoBot() {
        // Math.random() is below 1, so the delay ranges from 1,000 ms up to, but not including,
        // 2,000 ms.
        return ATRASO_BOT_MIN_MS + (long) (Math.random() * ATRASO_BOT_EXTRA_MS);
    }

    /**
     * Keeps only the latest notice per person, each with a number one higher than the previous
     * one; e.g. the same text sent twice gets numbers 3 and 4, so a client comparing numbers sees
     * both.
     */
    private void avisar(UUID dono, String texto) {
        if (dono == null) {
            return;
        }
        Aviso anterior = avisos.get(dono);
        avisos.put(dono, new Aviso(anterior == null ? 1 : anterior.seq() + 1, texto));
    }

    /**
     * Builds one player's view: challenges, then active games, then finished ones, each newest
     * first, plus the record, the latest notice and contact ratings.
     */
    public ChessView painel(UUID dono) {
        long agora = System.currentTimeMillis();
        List<Partida> convites = new ArrayList<>();
        List<Partida> ativas = new ArrayList<>();
        List<Partida> encerradas = new ArrayList<>();
        for (Partida jogo : partidas.values()) {
            if (!jogo.envolve(dono)) {
                continue;
            }
            (jogo.convite() ? convites : jogo.ativa() ? ativas : encerradas).add(jogo);
        }
        Comparator<Partida> maisNovaPrimeiro = Comparator.comparingInt((Partida j) -> j.ordem).reversed();
        convites.sort(maisNovaPrimeiro);
        ativas.sort(maisNovaPrimeiro);
        encerradas.sort(Comparator.comparingInt((Partida j) -> j.fimOrdem).reversed());

        // Only the eight most recent finished games are shown, even when pruning has kept more for
        // the opponent's sake.
        if (encerradas.size() > HISTORICO_NO_RETRATO) {
            encerradas = new ArrayList<>(encerradas.subList(0, HISTORICO_NO_RETRATO));
        }
        // Challenges fill what is left of 16 slots: 5 active and 8 finished leave 3 challenges;
        // too many games to fit leave 0.
        int vagasConvite = Math.max(0, 16 - ativas.size() - encerradas.size());
        if (convites.size() > vagasConvite) {
            convites = new ArrayList<>(convites.subList(0, vagasConvite));
        }

        List<ChessGameView> saida = new ArrayList<>(convites.size() + ativas.size() + encerradas.size());
        for (Partida jogo : convites) {
            saida.add(retratoDe(jogo, dono, agora));
        }
        for (Partida jogo : ativas) {
            saida.add(retratoDe(jogo, dono, agora));
        }
        for (Partida jogo : encerradas) {
            saida.add(retratoDe(jogo, dono, agora));
        }

        Ficha ficha = fichas.get(dono);
        Aviso aviso = avisos.get(dono);
        // A player with no record yet sees the initial rating and zero totals; with no notice,
        // sequence 0 and an empty text.
        return new ChessView(
                ficha == null ? ChessView.RATING_INICIAL : ficha.rating,
                ficha == null ? 0 : ficha.vitorias,
                ficha == null ? 0 : ficha.derrotas,
                ficha == null ? 0 : ficha.empates,
                saida,
                aviso == null ? 0 : aviso.seq(),
                aviso == null ? "" : aviso.texto(),
                ratingsDaAgenda(dono));
    }

    /** Junta, num texto só, o rating dos contatos que já têm ficha. */
    private String ratingsDaAgenda(UUID dono) {
        UserProfile perfil = perfis.porId(dono).orElse(null);
        if (perfil == null) {
            return "";
        }
        StringBuilder linha = new StringBuilder();
        // Contacts without a record are skipped; once the text nears the limit, every later
        // contact is skipped too, since the length never shrinks.
        for (ContactEntry contato : perfil.contacts()) {
            Ficha ficha = fichas.get(contato.contactId());
            // 44 reserva espaço para mais uma entrada "uuid=rating;"
            if (ficha == null || linha.length() + 44 > ChessView.TETO_RATINGS) {
                continue;
            }
            linha.append(contato.contactId()).append('=').append(ficha.rating).append(';');
        }
        return linha.toString();
    }

    /**
     * Builds the view from the viewer's side: opponent, viewer's colour, and the rating change of
     * the viewer's colour.
     */
    private ChessGameView retratoDe(Partida jogo, UUID dono, long agora) {
        boolean souBrancas = dono.equals(jogo.brancas);
        UUID outro = jogo.adversarioDe(dono);
        UserProfile perfil = perfis.porId(outro).orElse(null);
        // Whole seconds left on a pending challenge, e.g. 60,000 − 15,500 = 44,500 ms shows as 44;
        // 0 outside the challenge state.
        int prazo = jogo.convite()
                ? (int) Math.max(0L, (PRAZO_DO_CONVITE_MS - (agora - jogo.marcoMs)) / 1000L)
                : 0;
        return new ChessGameView(jogo.id,
                outro,
                perfil == null ? "Player" : perfil.ownerName(),
                perfil == null ? "" : perfil.phoneNumber(),
                perfil == null ? "" : perfil.profilePhoto(),
                souBrancas,
                jogo.estado,
                dono.equals(jogo.convidou),
                ChessRules.codificar(jogo.posicao),
                List.copyOf(jogo.san),
                jogo.resultado,
                jogo.motivo,
                (int) Math.max(0L, restante(jogo, true, agora)),
                (int) Math.max(0L, restante(jogo, false, agora)),
                jogo.ultimoDe,
                jogo.ultimoPara,
                prazo,
                dono.equals(jogo.empateOferecidoPor),
                jogo.empateOferecidoPor != null && !dono.equals(jogo.empateOferecidoPor),
                souBrancas ? jogo.deltaBrancas : jogo.deltaPretas);
    }
}
