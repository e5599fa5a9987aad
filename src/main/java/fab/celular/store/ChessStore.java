/*
 * Keeps every chess game, rating record and latest per-player notice in memory, and reads and
 * writes them to a saved root under two list keys. Commands such as challenge, accept, move,
 * resign and draw check that the game is in the right state and that the caller is the right
 * player. They change the game, and return the set of player ids whose view should refresh; an
 * empty set means the command was ignored. A periodic sweep handles bot acceptance and bot moves,
 * expired challenges, fallen flags and abandonment. All endings go through one path that updates
 * ratings and tallies, notifies both players and trims old finished games. The view builder turns
 * this state into one snapshot per player.
 */
package fab.celular.store;

import fab.celular.data.ContactEntry;
import fab.celular.data.UserProfile;
import fab.celular.data.games.chess.ChessBot;
import fab.celular.data.games.chess.ChessGameView;
import fab.celular.data.games.chess.ChessRules;
import fab.celular.data.games.chess.ChessView;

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

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3222;

/**
 * Server side of the chess client: challenges, moves, clocks, draws,
 * rematches, ratings and the latest notice for each player.
 *
 * A challenge expires after a minute without an answer; an active game with
 * no move for a week ends as abandoned without touching the ratings; a player
 * keeps at most eight open games and only one against any given person;
 * finished games stay visible while they are among a player's eight most
 * recently finished. The computer answers and moves after a short random delay.
 */
public final class ChessStore {
    /**
     * Root keys for the saved game list and the saved rating list, shared by the load and save
     * methods.
     */
    private static final String K_PARTIDAS = "xadrez.partidas";
    private static final String K_FICHAS = "xadrez.fichas";

    /** A challenge nobody answers within a minute expires. */
    private static final long PRAZO_DO_CONVITE_MS = 60_000L;
    /** An active game with no move for a week has been abandoned. */
    private static final long PRAZO_DO_ABANDONO_MS = 604_800_000L;
    /** Open (active or challenged) games a single player may have at once. */
    private static final int MAX_ABERTAS = 8;

    /** Minimum delay before the bot answers. */
    private static final long ATRASO_BOT_MIN_MS = 1_000L;
    /** Random spread on top of the minimum. */
    private static final long ATRASO_BOT_EXTRA_MS = 1_000L;

    /** Settled games a player keeps visible before the older ones leave. */
    private static final int HISTORICO_NO_RETRATO = 8;

    /** Elo K-factor. */
    private static final int K_ELO = 24;

    /**
     * Passed to every position evaluation, so the fifty-move ending is always checked.
     */
    private static final boolean REGRA_DOS_50 = true;

    /**
     * Looks up profiles, whether an id is a bot, and a player's contacts; it is never written
     * here.
     */
    private final ProfileStore perfis;
    /**
     * Insertion-ordered by game id; every open and retained finished game lives here until it is
     * declined, expires or is trimmed.
     */
    private final Map<UUID, Partida> partidas = new LinkedHashMap<>();
    /**
     * One rating record per player; created the first time a player finishes a game.
     */
    private final Map<UUID, Ficha> fichas = new LinkedHashMap<>();
    /**
     * Only the newest notice per player is kept; each new one replaces the old.
     */
    private final Map<UUID, Aviso> avisos = new HashMap<>();
    /**
     * A single counter shared by creation order and end order, so both kinds of order compare on
     * one scale.
     */
    private int proximaOrdem = 1;

    ChessStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    /**
     * Rating and win/loss/draw tallies; a new record starts at 1200 with all tallies at zero.
     */
    private static final class Ficha {
        private int rating = 1200;
        private int vitorias, derrotas, empates;
    }

    /**
     * The sequence number grows with every notice for the same player, so two notices with equal
     * text still differ.
     */
    private record Aviso(int seq, String texto) {}

    /**
     * Mutable state of one game, touched only by the outer store.
     */
    private static final class Partida {
        private final UUID id;
        private UUID brancas, pretas;
        private UUID convidou, convidado;
        /** Challenge ("convite"), then active ("ativo"), then over ("fim"). */
        private String estado = "convite";
        /**
         * Replaced, not mutated, on each move; it is reset to the start when the game begins.
         */
        private ChessRules.Posicao posicao = ChessRules.inicial();
        /** Moves in algebraic notation, shown in the move list. */
        private final List<String> san = new ArrayList<>();
        /** Position keys of the running game, for repetition. */
        private final List<String> chaves = new ArrayList<>();
        /**
         * Squares of the last move, -1 until a move is made, for highlighting in the view.
         */
        private int ultimoDe = -1, ultimoPara = -1;
        /**
         * resultado is 0 until the end, then 1 for a white win, 2 for a black win and 3 for a
         * draw; minutos 0 means no clock.
         */
        private int resultado, minutos;
        private String motivo = "";
        /** Clock, written at the moment of each move. */
        private long msBrancas, msPretas, marcoMs = System.currentTimeMillis(), botMs;
        /**
         * Id of whoever has a draw offer standing, or null; cleared on any ending.
         */
        private UUID empateOferecidoPor;
        /**
         * Rating change each side got from this game; both stay 0 for bot games and abandoned
         * games.
         */
        private int deltaBrancas, deltaPretas;
        /**
         * ordem sorts open games by creation; fimOrdem is set again at the end so finished games
         * sort by when they ended.
         */
        private int ordem, fimOrdem;
        /**
         * Drives the one-week abandonment check; it is updated on start and on each move, not on
         * other commands.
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

        /**
         * A null id never matches, so callers can pass unknown ids safely.
         */
        private boolean envolve(UUID quem) {
            return quem != null && (quem.equals(brancas) || quem.equals(pretas));
        }

        private UUID daVez() {
            return posicao.vezDasBrancas() ? brancas : pretas;
        }

        /**
         * Any id that is not white's gets white back, so callers must pass one of the two players.
         */
        private UUID adversarioDe(UUID quem) {
            return quem.equals(brancas) ? pretas : brancas;
        }

        /**
         * Skips null sides, so the result has at most two ids.
         */
        private Set<UUID> ambos() {
            Set<UUID> saida = new HashSet<>(4);
            if (brancas != null) saida.add(brancas);
            if (pretas != null) saida.add(pretas);
            return saida;
        }
    }

    void carregar(class_2487 raiz) {
        // Entries that are not compounds or have no id are skipped. The counter moves past both
        // the order and the end order, so new numbers never collide with loaded ones.
        for (class_2520 bruto : raiz.method_10554(K_PARTIDAS, 10)) {
            if (!(bruto instanceof class_2487 c) || !c.method_25928("id")) continue;
            Partida partida = lerPartida(c);
            partidas.put(partida.id, partida);
            proximaOrdem = Math.max(proximaOrdem, Math.max(partida.ordem, partida.fimOrdem) + 1);
        }
        for (class_2520 bruto : raiz.method_10554(K_FICHAS, 10)) {
            if (!(bruto instanceof class_2487 c) || !c.method_25928("dono")) continue;
            Ficha ficha = new Ficha();
            // A missing rating falls back to the same 1200 a new record starts with.
            ficha.rating = c.method_10545("rating") ? c.method_10550("rating") : 1200;
            ficha.vitorias = c.method_10550("v");
            ficha.derrotas = c.method_10550("d");
            ficha.empates = c.method_10550("e");
            fichas.put(c.method_25926("dono"), ficha);
        }
    }

    /**
     * Writes every game and rating record in map order; the bot timer and the clock mark are not
     * written.
     */
    void gravar(class_2487 raiz) {
        class_2499 lista = new class_2499();
        for (Partida partida : partidas.values()) lista.add(gravarPartida(partida));
        raiz.method_10566(K_PARTIDAS, lista);

        class_2499 fichasLista = new class_2499();
        for (Map.Entry<UUID, Ficha> entrada : fichas.entrySet()) {
            class_2487 c = new class_2487();
            c.method_25927("dono", entrada.getKey());
            c.method_10569("rating", entrada.getValue().rating);
            c.method_10569("v", entrada.getValue().vitorias);
            c.method_10569("d", entrada.getValue().derrotas);
            c.method_10569("e", entrada.getValue().empates);
            fichasLista.add(c);
        }
        raiz.method_10566(K_FICHAS, fichasLista);
    }

    /**
     * Null ids are left out, and the read side maps a missing key back to null.
     */
    private static class_2487 gravarPartida(Partida partida) {
        class_2487 c = new class_2487();
        c.method_25927("id", partida.id);
        gravarId(c, "brancas", partida.brancas);
        gravarId(c, "pretas", partida.pretas);
        gravarId(c, "convidou", partida.convidou);
        gravarId(c, "convidado", partida.convidado);
        gravarId(c, "empate", partida.empateOferecidoPor);
        c.method_10582("estado", partida.estado);
        c.method_10582("pos", ChessRules.codificar(partida.posicao));
        c.method_10566("san", textos(partida.san));
        c.method_10566("chaves", textos(partida.chaves));
        c.method_10569("de", partida.ultimoDe);
        c.method_10569("para", partida.ultimoPara);
        c.method_10569("res", partida.resultado);
        c.method_10582("motivo", partida.motivo);
        c.method_10569("min", partida.minutos);
        c.method_10544("msB", partida.msBrancas);
        c.method_10544("msP", partida.msPretas);
        c.method_10569("dB", partida.deltaBrancas);
        c.method_10569("dP", partida.deltaPretas);
        c.method_10569("ordem", partida.ordem);
        c.method_10569("fimOrd", partida.fimOrdem);
        c.method_10544("ult", partida.ultimoLanceMs);
        return c;
    }

    /**
     * Older saves without the de, para, fimOrd or ult keys get -1, the order, or the load time.
     */
    private Partida lerPartida(class_2487 c) {
        Partida partida = new Partida(c.method_25926("id"));
        partida.brancas = lerId(c, "brancas");
        partida.pretas = lerId(c, "pretas");
        partida.convidou = lerId(c, "convidou");
        partida.convidado = lerId(c, "convidado");
        partida.empateOferecidoPor = lerId(c, "empate");
        partida.estado = c.method_10558("estado");
        partida.posicao = ChessRules.decodificar(c.method_10558("pos"));
        lerTextos(c, "san", partida.san);
        // The move list goes through ChessRules.migrarSanAntigo right after reading and before the
        // repetition keys are loaded.
        ChessRules.migrarSanAntigo(partida.san);
        lerTextos(c, "chaves", partida.chaves);
        partida.ultimoDe = c.method_10545("de") ? c.method_10550("de") : -1;
        partida.ultimoPara = c.method_10545("para") ? c.method_10550("para") : -1;
        partida.resultado = c.method_10550("res");
        partida.motivo = c.method_10558("motivo");
        partida.minutos = c.method_10550("min");
        partida.msBrancas = c.method_10537("msB");
        partida.msPretas = c.method_10537("msP");
        partida.deltaBrancas = c.method_10550("dB");
        partida.deltaPretas = c.method_10550("dP");
        partida.ordem = c.method_10550("ordem");
        partida.fimOrdem = c.method_10545("fimOrd") ? c.method_10550("fimOrd") : partida.ordem;
        partida.ultimoLanceMs = c.method_10545("ult") ? c.method_10537("ult") : System.currentTimeMillis();
        // The clock mark restarts at load time, so time the server was down is not charged to the
        // side to move. ultimoLanceMs keeps its saved value, so downtime does count toward
        // abandonment.
        partida.marcoMs = System.currentTimeMillis();
        return partida;
    }

    private static void gravarId(class_2487 alvo, String chave, UUID valor) {
        if (valor != null) alvo.method_25927(chave, valor);
    }

    private static UUID lerId(class_2487 fonte, String chave) {
        return fonte.method_25928(chave) ? fonte.method_25926(chave) : null;
    }

    private static class_2499 textos(List<String> valores) {
        class_2499 lista = new class_2499();
        for (String valor : valores) lista.add(class_2519.method_23256(valor));
        return lista;
    }

    private static void lerTextos(class_2487 fonte, String chave, List<String> destino) {
        class_2499 lista = fonte.method_10554(chave, 8);
        for (int i = 0; i < lista.size(); i++) destino.add(lista.method_10608(i));
    }

    // Playing commands (server side)

    public Set<UUID> desafiar(class_3222 autor, String alvoBruto, int minutos) {
        // Runs the same challenge logic on the player's id.
        return desafiar(autor.method_5667(), alvoBruto, minutos);
    }

    /**
     * Refuses self-challenges, unknown names, a second open game with the same person, and either
     * side being at eight open games. Each refusal only notifies the challenger and returns just
     * that id. On success both ids are returned.
     */
    Set<UUID> desafiar(UUID eu, String alvoBruto, int minutos) {
        Optional<UserProfile> resolvido = perfis.resolver(alvoBruto);
        if (resolvido.isEmpty() || resolvido.get().ownerId().equals(eu)) {
            avisar(eu, "Couldn't find that player to challenge.");
            return Set.of(eu);
        }
        UUID outro = resolvido.get().ownerId();
        // Only one open game per pair of players; count my open games meanwhile.
        int minhasAbertas = 0;
        for (Partida existente : partidas.values()) {
            if (existente.acabou() || !existente.envolve(eu)) continue;
            if (existente.envolve(outro)) {
                avisar(eu, "You already have an open game with " + resolvido.get().ownerName() + ".");
                return Set.of(eu);
            }
            minhasAbertas++;
        }
        if (minhasAbertas >= MAX_ABERTAS) {
            avisar(eu, "You already have " + MAX_ABERTAS + " open games. Finish one first.");
            return Set.of(eu);
        }
        if (abertas(outro) >= MAX_ABERTAS) {
            avisar(eu, resolvido.get().ownerName() + " has too many open games.");
            return Set.of(eu);
        }
        Partida partida = new Partida(UUID.randomUUID());
        partida.ordem = proximaOrdem++;
        partida.fimOrdem = partida.ordem;
        // Colors are drawn at random; about half the challenges put the challenger on black.
        boolean euDeBrancas = Math.random() < 0.5;
        partida.brancas = euDeBrancas ? eu : outro;
        partida.pretas = euDeBrancas ? outro : eu;
        partida.convidou = eu;
        partida.convidado = outro;
        // The clock length is clamped to 0..60 minutes. For example -5 becomes 0 (no clock) and 90
        // becomes 60.
        partida.minutos = Math.max(0, Math.min(60, minutos));
        partida.marcoMs = System.currentTimeMillis();
        // The bot timer is set even for human opponents; the sweep only reads it when the invitee
        // is a bot.
        partida.botMs = partida.marcoMs + atrasoDoBot();
        partidas.put(partida.id, partida);
        String nomeDoAutor = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(outro, nomeDoAutor + " challenged you to a game.");
        return partida.ambos();
    }

    public Set<UUID> aceitar(class_3222 jogador, UUID partidaId) {
        return aceitar(jogador.method_5667(), partidaId);
    }

    Set<UUID> aceitar(UUID eu, UUID partidaId) {
        Partida partida = partidas.get(partidaId);
        // Only the invited player may accept, and only while the game is still a challenge;
        // anything else is ignored with an empty set.
        if (partida == null || !partida.convite() || !eu.equals(partida.convidado)) return Set.of();
        return comecar(partida, eu);
    }

    /**
     * Counts both challenges and active games, since any state other than over counts as open.
     */
    private int abertas(UUID quem) {
        int contagem = 0;
        for (Partida partida : partidas.values()) {
            if (!partida.acabou() && partida.envolve(quem)) contagem++;
        }
        return contagem;
    }

    private String nomeDe(UUID quem) {
        return perfis.porId(quem).map(UserProfile::ownerName).orElse("Someone");
    }

    /**
     * Shared by accepting, bot acceptance and rematch acceptance. It resets the position and seeds
     * the repetition keys with the start position so that repeats of it count. It gives each side
     * minutos×60000 ms; for example 5 minutes gives 300000 ms each.
     */
    private Set<UUID> comecar(Partida partida, UUID quemAceitou) {
        partida.estado = "ativo";
        partida.posicao = ChessRules.inicial();
        partida.chaves.clear();
        partida.chaves.add(partida.posicao.chave());
        partida.marcoMs = System.currentTimeMillis();
        partida.ultimoLanceMs = partida.marcoMs;
        partida.msBrancas = partida.minutos * 60_000L;
        partida.msPretas = partida.msBrancas;
        // A bot playing white waits this new delay before its first move.
        partida.botMs = partida.marcoMs + atrasoDoBot();
        String nome = perfis.porId(quemAceitou).map(UserProfile::ownerName).orElse("Someone");
        avisar(partida.adversarioDe(quemAceitou), nome + " accepted the challenge. Have a good game!");
        return partida.ambos();
    }

    /**
     * Either side may call this: the invitee declines and the inviter cancels, and the notice text
     * tells which.
     */
    public Set<UUID> recusar(class_3222 jogador, UUID partidaId) {
        Partida partida = partidas.get(partidaId);
        UUID eu = jogador.method_5667();
        if (partida == null || !partida.convite() || !partida.envolve(eu)) return Set.of();
        // The ids are taken before removal so both views still refresh.
        Set<UUID> afetados = partida.ambos();
        partidas.remove(partidaId); // nothing was played: it leaves, not a 0-0
        String nome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        UUID outro = partida.adversarioDe(eu);
        avisar(outro, eu.equals(partida.convidado)
                ? nome + " declined the challenge."
                : nome + " canceled the challenge.");
        return afetados;
    }

    public Set<UUID> mover(class_3222 jogador, UUID partidaId, int de, int para, char promocao) {
        return mover(jogador.method_5667(), partidaId, de, para, promocao);
    }

    /**
     * Ignored unless the game is active and the caller is the side to move.
     */
    Set<UUID> mover(UUID eu, UUID partidaId, int de, int para, char promocao) {
        Partida partida = partidas.get(partidaId);
        if (partida == null || !partida.ativa() || !eu.equals(partida.daVez())) return Set.of();
        return aplicarLance(partida, de, para, promocao);
    }

    /**
     * Charges the clock first; if the flag has fallen, the move is dropped and the game ends on
     * time. The clock is charged and the mark reset even when the move then turns out to be
     * illegal. This way no time is charged twice on the next try.
     */
    private Set<UUID> aplicarLance(Partida partida, int de, int para, char promocao) {
        long agora = System.currentTimeMillis();
        if (cobrarRelogio(partida, agora)) return partida.ambos();
        ChessRules.Lance lance = ChessRules.procurar(partida.posicao, de, para, promocao);
        if (lance == null) return Set.of();
        UUID quemJogou = partida.daVez();
        // Notation is made from the position before the move is applied.
        String nota = ChessRules.san(partida.posicao, lance);
        partida.san.add(nota);
        partida.posicao = ChessRules.aplicar(partida.posicao, lance);
        // The new position key is appended before the position is judged, so the count in julgar
        // includes the current position.
        partida.chaves.add(partida.posicao.chave());
        partida.ultimoDe = lance.de();
        partida.ultimoPara = lance.para();
        // Moving is declining: a draw offered by the opponent no longer stands.
        if (partida.empateOferecidoPor != null && !partida.empateOferecidoPor.equals(quemJogou)) {
            partida.empateOferecidoPor = null;
        }
        partida.marcoMs = agora;
        partida.ultimoLanceMs = agora;
        // Resets the bot timer so a bot answering this move waits its delay again.
        partida.botMs = agora + atrasoDoBot();
        julgar(partida);
        // Only an ongoing game gets a your-turn notice, since an ending has already notified both
        // players.
        if (partida.ativa()) {
            avisar(partida.daVez(), nomeDe(quemJogou) + " played " + nota + ". Your turn.");
        }
        return partida.ambos();
    }

    /** True if the flag fell — the game is already settled then. */
    private boolean cobrarRelogio(Partida partida, long agora) {
        // Untimed games and games that are not active never flag.
        if (partida.minutos <= 0 || !partida.ativa()) return false;
        long decorrido = Math.max(0L, agora - partida.marcoMs);
        boolean eraDasBrancas = partida.posicao.vezDasBrancas();
        // Only the side to move loses time. For example, with 300000 ms saved and 12000 ms since
        // the mark, 288000 ms remain.
        long restante = (eraDasBrancas ? partida.msBrancas : partida.msPretas) - decorrido;
        if (eraDasBrancas) partida.msBrancas = Math.max(0L, restante);
        else partida.msPretas = Math.max(0L, restante);
        partida.marcoMs = agora;
        // Exactly zero remaining counts as a fallen flag, and the stored value is clamped at 0.
        if (restante > 0) return false;
        encerrar(partida, eraDasBrancas ? 2 : 1, "Out of time");
        return true;
    }

    /**
     * Counts how often the current position key appears in this game's keys and passes that count
     * to ChessRules.avaliar along with the fifty-move setting.
     */
    private void julgar(Partida partida) {
        int repeticoes = 0;
        String chaveAtual = partida.posicao.chave();
        for (String vista : partida.chaves) {
            if (vista.equals(chaveAtual)) repeticoes++;
        }
        ChessRules.Fim fim = ChessRules.avaliar(partida.posicao, repeticoes, REGRA_DOS_50);
        switch (fim) {
            // After a mating move the mated side is the one to move, so white to move means black
            // wins (2).
            case XEQUE_MATE -> encerrar(partida, partida.posicao.vezDasBrancas() ? 2 : 1, "Checkmate");
            case AFOGAMENTO -> encerrar(partida, 3, "Stalemate");
            case REPETICAO -> encerrar(partida, 3, "Threefold repetition");
            case CINQUENTA_LANCES -> encerrar(partida, 3, "Fifty-move rule");
            case MATERIAL_INSUFICIENTE -> encerrar(partida, 3, "Insufficient material");
            default -> { }
        }
    }

    public Set<UUID> desistir(class_3222 jogador, UUID partidaId) {
        return desistir(jogador.method_5667(), partidaId);
    }

    /**
     * Either player may resign at any time in an active game; the resigning side's color decides
     * whether the result is 1 or 2.
     */
    Set<UUID> desistir(UUID eu, UUID partidaId) {
        Partida partida = partidas.get(partidaId);
        if (partida == null || !partida.ativa() || !partida.envolve(eu)) return Set.of();
        encerrar(partida, eu.equals(partida.brancas) ? 2 : 1, "Resignation");
        return partida.ambos();
    }

    public Set<UUID> oferecerEmpate(class_3222 jogador, UUID partidaId) {
        return oferecerEmpate(jogador.method_5667(), partidaId);
    }

    /**
     * A repeat offer by the same player changes nothing and returns an empty set.
     */
    Set<UUID> oferecerEmpate(UUID eu, UUID partidaId) {
        Partida partida = partidas.get(partidaId);
        if (partida == null || !partida.ativa() || !partida.envolve(eu)) return Set.of();
        if (eu.equals(partida.empateOferecidoPor)) return Set.of();
        if (partida.empateOferecidoPor != null) {
            // The other player already offered: offering back is agreeing.
            encerrar(partida, 3, "Draw agreed");
            return partida.ambos();
        }
        partida.empateOferecidoPor = eu;
        String nome = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(partida.adversarioDe(eu), nome + " offered a draw.");
        return partida.ambos();
    }

    public Set<UUID> aceitarEmpate(class_3222 jogador, UUID partidaId) {
        Partida partida = partidas.get(partidaId);
        UUID eu = jogador.method_5667();
        if (partida == null || !partida.ativa() || !partida.envolve(eu)) return Set.of();
        // Accepting needs a standing offer from the other player; a player cannot accept their own
        // offer.
        if (partida.empateOferecidoPor == null || partida.empateOferecidoPor.equals(eu)) return Set.of();
        encerrar(partida, 3, "Draw agreed");
        return partida.ambos();
    }

    /**
     * Challenges the opponent of a finished game again, with the colors swapped.
     * If a game against that person is already open, a challenge waiting for
     * this player is accepted in place; anything else is only pointed at.
     */
    public Set<UUID> revanche(class_3222 jogador, UUID partidaId) {
        return revanche(jogador.method_5667(), partidaId);
    }

    /**
     * A finished game that has been trimmed, or that does not involve the caller, gets a notice
     * instead.
     */
    Set<UUID> revanche(UUID eu, UUID partidaId) {
        Partida anterior = partidas.get(partidaId);
        if (anterior == null || !anterior.acabou() || !anterior.envolve(eu)) {
            avisar(eu, "That game is no longer available.");
            return Set.of(eu);
        }
        UUID outro = anterior.adversarioDe(eu);
        // At most one open game per pair exists, so the first match decides the outcome.
        for (Partida aberta : partidas.values()) {
            if (aberta.acabou() || !aberta.envolve(eu) || !aberta.envolve(outro)) continue;
            // O outro já pediu a revanche: apertar o botão aceita o convite dele.
            if (aberta.convite() && eu.equals(aberta.convidado)) {
                return comecar(aberta, eu);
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
        // Colors swap from the earlier game no matter who asks for the rematch.
        nova.brancas = anterior.pretas;
        nova.pretas = anterior.brancas;
        nova.convidou = eu;
        nova.convidado = outro;
        // The rematch keeps the earlier clock length.
        nova.minutos = anterior.minutos;
        nova.marcoMs = System.currentTimeMillis();
        nova.botMs = nova.marcoMs + atrasoDoBot();
        partidas.put(nova.id, nova);
        String nomeDoAutor = perfis.porId(eu).map(UserProfile::ownerName).orElse("Someone");
        avisar(outro, nomeDoAutor + " wants a rematch.");
        return nova.ambos();
    }

    private void encerrar(Partida partida, int resultado, String motivo) {
        encerrar(partida, resultado, motivo, true);
    }

    /**
     * valeRating false only skips the rating change; wins, losses and draws are still tallied.
     */
    private void encerrar(Partida partida, int resultado, String motivo, boolean valeRating) {
        partida.estado = "fim";
        partida.resultado = resultado;
        partida.motivo = motivo;
        partida.empateOferecidoPor = null;
        // Repetition keys are cleared because a finished game no longer needs them; they are
        // written empty from then on.
        partida.chaves.clear();
        // Ended games are evicted from the screen by the games that END after
        // them, so the one that just ended cannot age out while people watch it.
        partida.fimOrdem = proximaOrdem++;
        // Records are created here for both sides, bots included, so bots also build up tallies.
        Ficha fichaDasBrancas = ficha(partida.brancas);
        Ficha fichaDasPretas = ficha(partida.pretas);

        if (valeRating && !perfis.ehBot(partida.brancas) && !perfis.ehBot(partida.pretas)) {
            // The score for white comes from the result code: 1 gives 1.0, 2 gives 0.0 and 3 gives
            // 0.5. Black's score is the rest, so both updates use the old ratings.
            double pontoDasBrancas = resultado == 1 ? 1.0 : resultado == 2 ? 0.0 : 0.5;
            int antigoB = fichaDasBrancas.rating;
            int antigoP = fichaDasPretas.rating;
            fichaDasBrancas.rating = novoRating(antigoB, antigoP, pontoDasBrancas);
            fichaDasPretas.rating = novoRating(antigoP, antigoB, 1.0 - pontoDasBrancas);
            partida.deltaBrancas = fichaDasBrancas.rating - antigoB;
            partida.deltaPretas = fichaDasPretas.rating - antigoP;
        }
        // White is color 1 and black is color 2, matching the result codes.
        contabilizar(fichaDasBrancas, resultado, 1);
        contabilizar(fichaDasPretas, resultado, 2);

        avisar(partida.brancas, "Game over: " + motivo + ".");
        avisar(partida.pretas, "Game over: " + motivo + ".");
        // Trimming runs after every ending, so the number of finished games kept stays bounded.
        podar();
    }

    /**
     * Result 3 is a draw for both; otherwise a result equal to the player's color is a win and
     * anything else a loss.
     */
    private static void contabilizar(Ficha ficha, int resultado, int minhaCor) {
        if (resultado == 3) ficha.empates++;
        else if (resultado == minhaCor) ficha.vitorias++;
        else ficha.derrotas++;
    }

    /**
     * Standard Elo with K=24. At 1200 vs 1200 a win gives 1212. At 1200 vs 1400 the expected score
     * is about 0.240, so a win gives round(1218.24)=1218 and a loss gives 1194.
     */
    private static int novoRating(int meu, int dele, double ponto) {
        double esperado = 1.0 / (1.0 + Math.pow(10.0, (dele - meu) / 400.0));
        return (int) Math.round(meu + K_ELO * (ponto - esperado));
    }

    private Ficha ficha(UUID dono) {
        return fichas.computeIfAbsent(dono, id -> new Ficha());
    }

    /** Keeps each player's most recent settled games (8) — older ones leave the table. */
    private void podar() {
        List<Partida> encerradas = new ArrayList<>();
        for (Partida partida : partidas.values()) {
            if (partida.acabou()) encerradas.add(partida);
        }
        // Newest endings come first, so each player's count reaches eight on their eight most
        // recent games.
        encerradas.sort(Comparator.comparingInt((Partida partida) -> partida.fimOrdem).reversed());
        Map<UUID, Integer> vezesVistas = new HashMap<>();
        for (Partida partida : encerradas) {
            boolean caberiaAlguem = false;
            for (UUID dono : partida.ambos()) {
                // The merge counts this game for each participant. The game stays if at least one
                // of them has it within their first eight. For example, it may be A's ninth but
                // B's third, and then it stays.
                caberiaAlguem |= vezesVistas.merge(dono, 1, Integer::sum) <= HISTORICO_NO_RETRATO;
            }
            if (!caberiaAlguem) partidas.remove(partida.id);
        }
    }

    /** Driven by the server tick: bot answers and moves, expiries, flags and abandonment. */
    public Set<UUID> varrer() {
        if (partidas.isEmpty()) return Set.of();
        long agora = System.currentTimeMillis();
        // Nada que possa mudar ainda: sai sem tocar em nada.
        if (!algoPodeMudar(agora)) return Set.of();
        Set<UUID> afetados = new HashSet<>();
        List<UUID> expirados = new ArrayList<>();
        // Iteração sobre cópia: encerrar pode apagar partidas do mapa.
        for (Partida partida : new ArrayList<>(partidas.values())) {
            if (partida.convite()) {
                // A bot invitee accepts once its timer passes, even before the minute runs out.
                if (perfis.ehBot(partida.convidado) && agora >= partida.botMs) {
                    // The computer accepts every challenge after its delay.
                    afetados.addAll(comecar(partida, partida.convidado));
                } else if (agora - partida.marcoMs > PRAZO_DO_CONVITE_MS) {
                    // Challenges do not pile up forever: a minute unanswered dies.
                    expirados.add(partida.id);
                    afetados.addAll(partida.ambos());
                    avisar(partida.convidou, "The challenge expired with no reply.");
                }
                continue;
            }
            if (!partida.ativa()) continue;
            // Checks are done in order: flag, then abandonment, then bot move. A fallen flag
            // therefore ends the game before a bot could move.
            if (partida.minutos > 0 && restante(partida, partida.posicao.vezDasBrancas(), agora) <= 0) {
                // The flag fell also between moves: it settles here, not on the next move.
                cobrarRelogio(partida, agora);
                afetados.addAll(partida.ambos());
            } else if (agora - partida.ultimoLanceMs > PRAZO_DO_ABANDONO_MS) {
                // A week without a move: abandoned, a draw that does not count for rating.
                encerrar(partida, 3, "Abandoned", false);
                afetados.addAll(partida.ambos());
            } else if (perfis.ehBot(partida.daVez()) && agora >= partida.botMs) {
                // The bot picks its move synchronously on this tick.
                ChessRules.Lance jogada = ChessBot.escolher(partida.posicao);
                if (jogada != null) afetados.addAll(aplicarLance(partida, jogada.de(), jogada.para(), jogada.promocao()));
            }
        }
        // Removal happens after the loop so the map is not changed while challenges are still
        // being checked.
        for (UUID morto : expirados) partidas.remove(morto);
        return afetados;
    }

    /**
     * O espelho barato do laço acima: diz se alguma partida mudaria agora,
     * sem copiar a lista nem mexer no mapa.
     */
    private boolean algoPodeMudar(long agora) {
        for (Partida partida : partidas.values()) {
            if (partida.convite()) {
                if (agora - partida.marcoMs > PRAZO_DO_CONVITE_MS
                        || (perfis.ehBot(partida.convidado) && agora >= partida.botMs)) {
                    return true;
                }
                continue;
            }
            if (!partida.ativa()) continue;
            if (agora - partida.ultimoLanceMs > PRAZO_DO_ABANDONO_MS
                    || (partida.minutos > 0 && restante(partida, partida.posicao.vezDasBrancas(), agora) <= 0)
                    || (perfis.ehBot(partida.daVez()) && agora >= partida.botMs)) {
                return true;
            }
        }
        return false;
    }

    /** Time left for a side, discounting time already spent if it is their turn. */
    private static long restante(Partida partida, boolean deBrancas, long agora) {
        long salvo = deBrancas ? partida.msBrancas : partida.msPretas;
        boolean eraVez = partida.ativa() && partida.posicao.vezDasBrancas() == deBrancas;
        return eraVez ? salvo - Math.max(0L, agora - partida.marcoMs) : salvo;
    }

    /**
     * Gives a delay from 1000 up to just under 2000 ms.
     */
    private static long atrasoDoBot() {
        return ATRASO_BOT_MIN_MS + (long) (Math.random() * ATRASO_BOT_EXTRA_MS);
    }

    /**
     * Notices for a null id are dropped.
     */
    private void avisar(UUID dono, String texto) {
        if (dono == null) return;
        Aviso anterior = avisos.get(dono);
        avisos.put(dono, new Aviso(anterior == null ? 1 : anterior.seq() + 1, texto));
    }

    // View

    public ChessView painel(UUID dono) {
        long agora = System.currentTimeMillis();
        List<Partida> convites = new ArrayList<>();
        List<Partida> ativas = new ArrayList<>();
        List<Partida> encerradas = new ArrayList<>();
        for (Partida partida : partidas.values()) {
            if (!partida.envolve(dono)) continue;
            (partida.convite() ? convites : partida.ativa() ? ativas : encerradas).add(partida);
        }
        Comparator<Partida> maisNova = Comparator.comparingInt((Partida partida) -> partida.ordem).reversed();
        convites.sort(maisNova);
        ativas.sort(maisNova);
        encerradas.sort(Comparator.comparingInt((Partida partida) -> partida.fimOrdem).reversed());
        // At most eight finished games; challenges fill what is left of the 16 slots.
        if (encerradas.size() > HISTORICO_NO_RETRATO) encerradas = new ArrayList<>(encerradas.subList(0, HISTORICO_NO_RETRATO));
        // Sixteen slots in all. For example, 5 active and 8 finished games leave 3 challenge
        // slots; active games are never cut.
        int vagasDeConvite = Math.max(0, 2 * HISTORICO_NO_RETRATO - ativas.size() - encerradas.size());
        if (convites.size() > vagasDeConvite) convites = new ArrayList<>(convites.subList(0, vagasDeConvite));
        List<ChessGameView> saida = new ArrayList<>(convites.size() + ativas.size() + encerradas.size());
        for (Partida partida : convites) saida.add(retratoDe(partida, dono, agora));
        for (Partida partida : ativas) saida.add(retratoDe(partida, dono, agora));
        for (Partida partida : encerradas) saida.add(retratoDe(partida, dono, agora));
        Ficha ficha = fichas.get(dono);
        Aviso aviso = avisos.get(dono);
        return new ChessView(
                ficha == null ? 1200 : ficha.rating,
                ficha == null ? 0 : ficha.vitorias,
                ficha == null ? 0 : ficha.derrotas,
                ficha == null ? 0 : ficha.empates,
                saida,
                aviso == null ? 0 : aviso.seq(),
                aviso == null ? "" : aviso.texto(),
                ratingsDaAgenda(dono));
    }

    /** Ratings of this player's contacts only, as "id=rating;" entries. */
    private String ratingsDaAgenda(UUID dono) {
        UserProfile perfil = perfis.porId(dono).orElse(null);
        if (perfil == null) return "";
        StringBuilder saida = new StringBuilder();
        for (ContactEntry contato : perfil.contacts()) {
            Ficha concorrente = fichas.get(contato.contactId());
            // Room for a full entry (44 chars) must remain under the 2816-char cap.
            if (concorrente == null || saida.length() + 44 > 2816) continue;
            saida.append(contato.contactId()).append('=').append(concorrente.rating).append(';');
        }
        return saida.toString();
    }

    /**
     * Builds one game from this player's side: the opponent's profile, the color, whether they
     * sent the challenge, both clocks, the draw-offer state in each direction, and their own
     * rating change.
     */
    private ChessGameView retratoDe(Partida partida, UUID dono, long agora) {
        boolean euSouAsBrancas = dono.equals(partida.brancas);
        UUID outro = partida.adversarioDe(dono);
        UserProfile perfilDoOutro = perfis.porId(outro).orElse(null);
        // Whole seconds left on a challenge. For example, 25000 ms after sending,
        // (60000−25000)/1000 gives 35; it never goes below 0.
        int expirando = partida.convite()
                ? (int) Math.max(0, (PRAZO_DO_CONVITE_MS - (agora - partida.marcoMs)) / 1000)
                : 0;
        return new ChessGameView(
                partida.id,
                outro,
                perfilDoOutro == null ? "Player" : perfilDoOutro.ownerName(),
                perfilDoOutro == null ? "" : perfilDoOutro.phoneNumber(),
                perfilDoOutro == null ? "" : perfilDoOutro.profilePhoto(),
                euSouAsBrancas,
                partida.estado,
                dono.equals(partida.convidou),
                ChessRules.codificar(partida.posicao),
                List.copyOf(partida.san),
                partida.resultado,
                partida.motivo,
                (int) Math.max(0, restante(partida, true, agora)),
                (int) Math.max(0, restante(partida, false, agora)),
                partida.ultimoDe,
                partida.ultimoPara,
                expirando,
                dono.equals(partida.empateOferecidoPor),
                partida.empateOferecidoPor != null && !dono.equals(partida.empateOferecidoPor),
                euSouAsBrancas ? partida.deltaBrancas : partida.deltaPretas);
    }
}
