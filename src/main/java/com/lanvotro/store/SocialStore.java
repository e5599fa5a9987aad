package com.lanvotro.store;

import com.lanvotro.data.UserProfile;
import com.lanvotro.data.Wire;
import com.lanvotro.data.social.SocialComment;
import com.lanvotro.data.social.SocialDm;
import com.lanvotro.data.social.SocialDmThread;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.data.social.SocialProfile;
import com.lanvotro.data.social.SocialView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The social network. A {@code SocialProfile} per account, a global public
 * feed, follows and 1-to-1 direct messages.
 *
 * <ul>
 *   <li>One public feed, newest first, shared by everyone. The feed always
 *       shows the newest posts and, beyond those, only posts by followed
 *       accounts or reposted by them.</li>
 *   <li>Direct messages are private 1-to-1 threads, each delivered only to its
 *       two parties (via {@link #enviarDm}'s return).</li>
 * </ul>
 * The store returns UI snapshots ({@link SocialView}) and never touches the
 * wire; callers map it to the player's devices.
 */
public final class SocialStore {

    /** Raw posts kept. */
    private static final int GUARDA_MURAL = 256;
    /** Newest posts always shown in the feed. */
    private static final int JANELA_MURAL = 32;
    /** DMs kept per 1-to-1 thread. */
    private static final int HISTORICO_DM = 200;
    /** Bound for auto-generated username suffixing. */
    private static final int MAX_SUFIXO = 100;

    private static final String K_CONTAS = "social.perfis";
    private static final String K_MURAL = "social.posts";
    private static final String K_SEGUINDO = "social.seguindo";
    /** Lista de conversas 1-a-1, cada uma com o par de participantes e o fio. */
    private static final String K_DM = "social.dm";
    private static final String K_DONO = "dono";
    private static final String K_ALVOS = "alvos";
    private static final String K_LADO_A = "a";
    private static final String K_LADO_B = "b";
    private static final String K_MSGS = "msgs";

    private final ProfileStore perfis;
    /** ownerId -> social profile. */
    private final Map<UUID, SocialProfile> contas = new LinkedHashMap<>();
    /** All raw posts, newest first. */
    private final List<SocialPost> mural = new ArrayList<>();
    /** ownerId -> ids of the accounts they follow. */
    private final Map<UUID, Set<UUID>> seguindo = new LinkedHashMap<>();
    /** Conversas 1-a-1 indexadas pelo par não-ordenado — ver {@link Dupla}. */
    private final Map<Dupla, List<SocialDm>> conversas = new LinkedHashMap<>();

    SocialStore(ProfileStore perfis) {
        this.perfis = perfis;
    }

    // ---- Persistência ---------------------------------------------------

    /**
     * Lê a rede do save. Cada registro passa sozinho pela {@link DeviceStore#tentar}:
     * um blob que deixou de parsar perde apenas aquele post/mensagem/conta, nunca a
     * rede inteira.
     */
    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_CONTAS, Tag.TAG_COMPOUND)) {
            // Entries that are not compounds or lack an owner UUID are skipped before parsing.
            if (!(bruto instanceof CompoundTag item) || !item.hasUUID(K_DONO)) continue;
            // DeviceStore.tentar returns null when a record fails to parse, so a bad record loses
            // only itself.
            SocialProfile conta = DeviceStore.tentar("social account", () -> SocialProfile.load(item));
            if (conta != null) contas.put(conta.ownerId(), conta);
        }

        for (Tag bruto : raiz.getList(K_MURAL, Tag.TAG_COMPOUND)) {
            if (!(bruto instanceof CompoundTag item) || !item.hasUUID("id")) continue;
            SocialPost publicacao = DeviceStore.tentar("social post", () -> SocialPost.load(item));
            if (publicacao != null) mural.add(publicacao);
        }
        // Trimming right after loading keeps the stored posts within GUARDA_MURAL even when the
        // save holds more.
        podarMural();

        for (Tag bruto : raiz.getList(K_SEGUINDO, Tag.TAG_COMPOUND)) {
            if (!(bruto instanceof CompoundTag item) || !item.hasUUID(K_DONO)) continue;
            Set<UUID> alvos = new LinkedHashSet<>();
            Wire.lerIdsNbt(item, K_ALVOS, alvos);
            seguindo.put(item.getUUID(K_DONO), alvos);
        }

        for (Tag bruto : raiz.getList(K_DM, Tag.TAG_COMPOUND)) {
            if (!(bruto instanceof CompoundTag item) || !item.hasUUID(K_LADO_A) || !item.hasUUID(K_LADO_B)) continue;
            List<SocialDm> fio = new ArrayList<>();
            for (Tag msg : item.getList(K_MSGS, Tag.TAG_COMPOUND)) {
                if (!(msg instanceof CompoundTag conteudo) || !conteudo.hasUUID("id")) continue;
                SocialDm mensagem = DeviceStore.tentar("social message", () -> SocialDm.load(conteudo));
                if (mensagem != null) fio.add(mensagem);
            }
            // Loaded threads are trimmed too, so a save holding more than HISTORICO_DM messages
            // per thread is cut back to the newest ones.
            podarFio(fio);
            // Dupla.de takes an unordered pair, so a thread saved as (a, b) and one saved as (b,
            // a) map to the same key, and the later entry replaces the earlier one.
            conversas.put(Dupla.de(item.getUUID(K_LADO_A), item.getUUID(K_LADO_B)), fio);
        }
    }

    /** Grava a rede inteira. */
    void gravar(CompoundTag raiz) {
        ListTag listaContas = new ListTag();
        for (SocialProfile conta : contas.values()) listaContas.add(conta.save());
        raiz.put(K_CONTAS, listaContas);

        ListTag listaMural = new ListTag();
        for (SocialPost publicacao : mural) listaMural.add(publicacao.save());
        raiz.put(K_MURAL, listaMural);

        ListTag listaSeguindo = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> laco : seguindo.entrySet()) {
            // Owners with an empty or null follow set are not saved; loading leaves them absent,
            // and seguidosDe treats that the same as empty.
            if (laco.getValue() == null || laco.getValue().isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putUUID(K_DONO, laco.getKey());
            item.put(K_ALVOS, Wire.idsNbt(laco.getValue()));
            listaSeguindo.add(item);
        }
        raiz.put(K_SEGUINDO, listaSeguindo);

        ListTag listaDm = new ListTag();
        for (Map.Entry<Dupla, List<SocialDm>> conversa : conversas.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putUUID(K_LADO_A, conversa.getKey().um());
            item.putUUID(K_LADO_B, conversa.getKey().outro());
            ListTag mensagens = new ListTag();
            for (SocialDm mensagem : conversa.getValue()) mensagens.add(mensagem.save());
            item.put(K_MSGS, mensagens);
            listaDm.add(item);
        }
        raiz.put(K_DM, listaDm);
    }

    // ---- Contas ---------------------------------------------------------

    /**
     * Cria a conta social do jogador. Foto e apelido vazios caem nos do
     * cadastro, e o username vira um livre derivado do apelido pedido.
     * Retorna {@code false} se a conta já existia (não sobrescreve).
     */
    public boolean criarConta(ServerPlayer jogador, String apelido, String foto, String bio) {
        UUID quem = jogador.getUUID();
        // An existing account is never overwritten; the caller gets false.
        if (contas.containsKey(quem)) return false;

        UserProfile cadastro = perfis.paraJogador(jogador);
        String retrato = (foto != null && !foto.isBlank()) ? foto : cadastro.profilePhoto();
        String desejado = (apelido != null && !apelido.isBlank())
                ? apelido : cadastro.ownerName();
        // The requested nickname only seeds the username; apelidoLivre may return a cleaned or
        // suffixed form instead.
        contas.put(quem, SocialProfile.create(quem, apelidoLivre(desejado, quem), retrato, bio == null ? "" : bio));
        return true;
    }

    /**
     * Atualiza a biografia (e, se informada, a foto) da conta do jogador. A
     * biografia substitui inteira; a foto só muda quando vem não-vazia.
     * Retorna {@code true} se algo de fato mudou.
     */
    public boolean editarPerfil(ServerPlayer jogador, String novaBio, String novaFoto) {
        SocialProfile atual = contas.get(jogador.getUUID());
        if (atual == null) return false;

        String bio = novaBio == null ? "" : novaBio;
        String foto = (novaFoto != null && !novaFoto.isBlank()) ? novaFoto : atual.photo();
        // The username is carried over unchanged; only the photo and bio can be edited here.
        SocialProfile proxima = SocialProfile.create(atual.ownerId(), atual.username(), foto, bio);
        // A stored null bio is compared as "", so replacing a null bio with an empty one counts as
        // no change.
        if (proxima.photo().equals(atual.photo())
                && proxima.bio().equals(atual.bio() == null ? "" : atual.bio())) {
            return false;
        }
        contas.put(atual.ownerId(), proxima);
        return true;
    }

    /**
     * Apelido livre e derivado do pedido: base limpa, {@code base_2}, {@code base_3}…
     * e, esgotados os sufixos, a base com o início do UUID do dono.
     */
    private String apelidoLivre(String desejado, UUID quem) {
        String base = SocialProfile.cleanUsername(desejado);
        // The check ignores case and skips the owner's own account, so an existing name that
        // differs only in case counts as taken.
        if (!ocupado(base, quem)) return base;
        // The base is cut to 20 characters before suffixing, so "base_99" stays short; the loop
        // runs over suffixes 2 through 99.
        String raiz = Wire.cortar(base, 20);
        for (int sufixo = 2; sufixo < MAX_SUFIXO; sufixo++) {
            String tentativa = raiz + "_" + sufixo;
            if (!ocupado(tentativa, quem)) return tentativa;
        }
        // Fallback once every suffix from 2 to 99 is taken: base cut to 19 characters plus "_" and
        // the first four characters of the owner's UUID, for example "maria_1a2b". This name is
        // not checked against existing accounts.
        return Wire.cortar(base, 19) + "_" + quem.toString().substring(0, 4);
    }

    /** Se o apelido já está em uso por alguém além do próprio dono. */
    private boolean ocupado(String apelido, UUID quem) {
        for (SocialProfile conta : contas.values()) {
            if (!conta.ownerId().equals(quem)
                    && conta.username().equalsIgnoreCase(apelido)) return true;
        }
        return false;
    }

    /** O {@code @username} da conta do dono, ou {@code null} sem conta. */
    public String apelidoDe(UUID dono) {
        SocialProfile conta = contas.get(dono);
        return conta == null ? null : conta.username();
    }

    /** Donos com conta social (para o servidor achar a quem empurrar a rede). */
    public Set<UUID> assinantes() {
        return new HashSet<>(contas.keySet());
    }

    // ---- Mural ----------------------------------------------------------

    /**
     * Publica um post no mural público (texto ± foto ± título). Guarda o apelido
     * do autor no post. Retorna {@code false} sem conta ou post vazio de tudo.
     */
    public boolean publicar(ServerPlayer jogador, String titulo, String texto, String foto) {
        SocialProfile conta = contas.get(jogador.getUUID());
        // A post needs at least one of title, text or photo to be non-blank. The three strings are
        // read without null checks.
        if (conta == null || (titulo.isBlank() && texto.isBlank() && foto.isBlank())) return false;
        mural.add(SocialPost.create(conta.ownerId(), conta.username(), titulo, texto, foto,
                jogador.serverLevel().getGameTime()));
        podarMural();
        return true;
    }

    /** Apaga um post do próprio jogador, ou qualquer post se ele for moderador. */
    public boolean apagarPublicacao(ServerPlayer jogador, UUID postId, boolean moderador) {
        if (postId == null) return false;
        // Without moderator rights, only the author's own post matches, so someone else's id just
        // returns false.
        return mural.removeIf(post -> post.id().equals(postId)
                && (moderador || post.authorId().equals(jogador.getUUID())));
    }

    /** Remove o post sem checar autoria. */
    public boolean arrancarPublicacao(UUID postId) {
        // Deletes whatever post has that id, with no permission check, so callers must authorize
        // before calling.
        return postId != null && mural.removeIf(post -> post.id().equals(postId));
    }

    /**
     * Interage com um post do mural: curtir, descurtir ou comentar. Cada ação
     * devolve {@code true} quando algo de fato mudou (para o caller re-sincronizar
     * o painel só quando preciso). Post inexistente ou conta ausente → {@code false}.
     */
    public boolean curtir(ServerPlayer jogador, UUID postId) {
        return comConta(jogador, conta -> publicacao(postId).map(p -> p.like(jogador.getUUID())).orElse(false));
    }

    public boolean descurtir(ServerPlayer jogador, UUID postId) {
        return comConta(jogador, conta -> publicacao(postId).map(p -> p.dislike(jogador.getUUID())).orElse(false));
    }

    /** Reposta o post no Feed de quem segue o jogador. */
    public boolean repostar(ServerPlayer jogador, UUID postId) {
        return comConta(jogador, conta -> publicacao(postId).map(p -> p.repost(jogador.getUUID())).orElse(false));
    }

    public boolean comentar(ServerPlayer jogador, UUID postId, String texto) {
        return comConta(jogador, conta -> publicacao(postId)
                .map(p -> p.comment(jogador.getUUID(), conta.username(), texto, jogador.serverLevel().getGameTime()))
                .orElse(false));
    }

    /** Alterna o seguimento de um {@code @usuario}; devolve os assinantes a atualizar. */
    public Set<UUID> seguir(ServerPlayer jogador, String apelidoAlvo) {
        SocialProfile conta = contas.get(jogador.getUUID());
        if (conta == null) return Set.of();
        UUID alvo = porApelido(apelidoAlvo);
        if (alvo == null || alvo.equals(jogador.getUUID())) return Set.of();
        Set<UUID> lista = seguindo.computeIfAbsent(jogador.getUUID(), k -> new LinkedHashSet<>());
        // Each call flips the follow: it removes the target if followed and adds it otherwise. The
        // followed account does not need to approve.
        if (!lista.remove(alvo)) lista.add(alvo); // sem grafo de aprovação.
        // Every follow change returns all subscribers, because follower counts appear in
        // everyone's snapshot.
        return assinantes();
    }

    /**
     * Envia um 1-a-1 ao {@code @usuario}. Devolve os dois participantes (donos
     * que devem receber a rede atualizada), ou vazio se inválido.
     */
    public Set<UUID> enviarDm(ServerPlayer jogador, String apelidoAlvo, String texto) {
        SocialProfile conta = contas.get(jogador.getUUID());
        if (conta == null || texto == null) return Set.of();
        // The body is passed through Wire.texto with a limit of 256 before the blank check, so the
        // check applies to the processed text.
        String corpo = Wire.texto(texto, 256);
        UUID alvo = porApelido(apelidoAlvo);
        // Messages to an unknown username or to oneself are refused, and so are messages whose
        // body is blank.
        if (corpo.isBlank() || alvo == null || alvo.equals(jogador.getUUID())) return Set.of();
        // Both directions of a conversation share one thread, because the key does not depend on
        // which party sends.
        List<SocialDm> fio = conversas.computeIfAbsent(
                Dupla.de(jogador.getUUID(), alvo), k -> new ArrayList<>());
        fio.add(SocialDm.create(jogador.getUUID(), conta.username(), corpo, jogador.serverLevel().getGameTime()));
        podarFio(fio);
        return Set.of(jogador.getUUID(), alvo);
    }

    // ---- Painel (snapshot) ----------------------------------------------

    /** O snapshot da UI da rede social para um assinante. */
    public SocialView painel(UUID donoId) {
        SocialProfile guardada = contas.get(donoId);
        boolean temConta = guardada != null;
        SocialProfile minhaConta = temConta ? guardada : contaProvisoria(donoId);
        Set<UUID> queSigo = seguidosDe(donoId);
        minhaConta = minhaConta.withCounts(quantosSeguem(donoId), queSigo.size(), false);
        List<SocialPost> feed = feedPara(donoId, queSigo);
        List<SocialDmThread> dms = conversasDe(donoId);
        Map<String, SocialProfile> autores = autoresDo(feed, queSigo);
        // Followed accounts are listed right after the feed authors, so they come first if the map
        // fills up.
        incluirContas(autores, queSigo, queSigo);
        List<UUID> parceiros = new ArrayList<>();
        for (SocialDmThread fio : dms) parceiros.add(fio.otherUserId());
        incluirContas(autores, parceiros, queSigo);
        List<UUID> comentaristas = new ArrayList<>();
        for (SocialPost post : feed) {
            for (SocialComment comentario : post.comments()) comentaristas.add(comentario.authorId());
        }
        incluirContas(autores, comentaristas, queSigo);
        return new SocialView(temConta, minhaConta, feed, apelidosSeguidos(queSigo), autores, dms);
    }

    private void incluirContas(Map<String, SocialProfile> autores,
                               Iterable<UUID> ids, Set<UUID> queSigo) {
        for (UUID id : ids) {
            // The author map is capped at 64 entries across every incluirContas call and
            // autoresDo; once it holds 64, the remaining ids are skipped.
            if (autores.size() >= SocialView.TETO_AUTORES) return;
            SocialProfile conta = contas.get(id);
            if (conta != null && conta.username() != null) {
                // putIfAbsent lets the first entry for a key win, so a profile added by an earlier
                // step is not overwritten.
                autores.putIfAbsent(SocialView.chave(conta.username()),
                        conta.withCounts(quantosSeguem(id),
                                seguidosDe(id).size(), queSigo.contains(id)));
            }
        }
    }

    /** Perfil de vitrine para quem ainda não criou conta social (nome + foto do cadastro). */
    private SocialProfile contaProvisoria(UUID donoId) {
        return perfis.porId(donoId)
                .map(p -> SocialProfile.create(donoId, p.ownerName(), p.profilePhoto()))
                .orElseGet(() -> SocialProfile.create(donoId, "user", ""));
    }

    /**
     * Os {@link #JANELA_MURAL} posts mais recentes e, depois deles, os de contas
     * seguidas ou repostados por elas, até 48 no total.
     */
    private List<SocialPost> feedPara(UUID donoId, Set<UUID> queSigo) {
        List<SocialPost> ordenado = new ArrayList<>(mural);
        ordenado.sort(Comparator.comparingLong(SocialPost::gameTime).reversed());
        List<SocialPost> feed = new ArrayList<>(Math.min(SocialView.TETO_FEED, ordenado.size()));
        // The newest JANELA_MURAL posts always appear, whoever wrote them.
        for (int i = 0; i < Math.min(JANELA_MURAL, ordenado.size()); i++) {
            SocialPost post = ordenado.get(i);
            feed.add(post.paraQuemVe(donoId)
                    .comRepostador(repostadorSeguido(post, donoId, queSigo)));
        }
        // Beyond that window, a post appears only if its author is followed or a followed account
        // reposted it, and the feed stops at 48 posts.
        for (int i = JANELA_MURAL; i < ordenado.size() && feed.size() < SocialView.TETO_FEED; i++) {
            SocialPost post = ordenado.get(i);
            String repostador = repostadorSeguido(post, donoId, queSigo);
            if (queSigo.contains(post.authorId()) || !repostador.isEmpty()) {
                feed.add(post.paraQuemVe(donoId).comRepostador(repostador));
            }
        }
        return feed;
    }

    private String repostadorSeguido(SocialPost post, UUID donoId, Set<UUID> queSigo) {
        if (queSigo.isEmpty()) return "";
        List<UUID> quem = new ArrayList<>(post.reposters());
        // Reposters are walked from the end of the list, so the first qualifying one found is the
        // last in the list. The viewer and the post's author are skipped.
        for (int i = quem.size() - 1; i >= 0; i--) {
            UUID id = quem.get(i);
            if (id.equals(donoId) || id.equals(post.authorId()) || !queSigo.contains(id)) continue;
            SocialProfile conta = contas.get(id);
            if (conta != null && conta.username() != null) return conta.username();
        }
        return "";
    }

    private Map<String, SocialProfile> autoresDo(List<SocialPost> feed, Set<UUID> queSigo) {
        Map<String, SocialProfile> autores = new LinkedHashMap<>();
        for (SocialPost post : feed) {
            String apelido = post.username();
            if (apelido == null || apelido.isBlank() || autores.size() >= SocialView.TETO_AUTORES) continue;
            String chave = SocialView.chave(apelido);
            if (autores.containsKey(chave)) continue;
            UUID autorId = porApelido(apelido);
            SocialProfile conta = autorId == null ? null : contas.get(autorId);
            // A post whose username no longer matches any account gets a placeholder profile keyed
            // by the post id, with zero counts.
            if (conta == null) conta = SocialProfile.create(
                    autorId == null ? post.id() : autorId, apelido, "");
            int seguidos = autorId == null ? 0 : seguidosDe(autorId).size();
            int seguidores = autorId == null ? 0 : quantosSeguem(autorId);
            autores.put(chave, conta.withCounts(seguidores, seguidos,
                    autorId != null && queSigo.contains(autorId)));
        }
        return autores;
    }

    /** As conversas 1-a-1 das quais o dono participa, ativas (mais recentes) primeiro. */
    private List<SocialDmThread> conversasDe(UUID donoId) {
        List<SocialDmThread> retratos = new ArrayList<>();
        for (Map.Entry<Dupla, List<SocialDm>> conversa : conversas.entrySet()) {
            // oposto returns null when the owner is not part of the pair, and those threads are
            // skipped.
            UUID outroLado = conversa.getKey().oposto(donoId);
            if (outroLado == null) continue;
            SocialProfile conta = contas.get(outroLado);
            String apelido;
            String retrato;
            if (conta != null) {
                apelido = conta.username();
                retrato = conta.photo();
            } else {
                Optional<UserProfile> cadastro = perfis.porId(outroLado);
                apelido = cadastro.map(UserProfile::ownerName).orElse("user");
                retrato = cadastro.map(UserProfile::profilePhoto).orElse("");
            }
            retratos.add(new SocialDmThread(outroLado, apelido, retrato, new ArrayList<>(conversa.getValue())));
        }
        // Threads are sorted by the game time of their last message, most recent first; an empty
        // thread counts as time 0 and sorts last.
        retratos.sort(Comparator.comparingLong((SocialDmThread fio) -> fio.messages().isEmpty() ? 0L
                : fio.messages().get(fio.messages().size() - 1).gameTime()).reversed());
        // Only the 16 most recent threads are sent.
        return retratos.size() <= SocialView.TETO_CONVERSAS ? retratos : new ArrayList<>(retratos.subList(0, SocialView.TETO_CONVERSAS));
    }

    private Set<UUID> seguidosDe(UUID quem) {
        // Falls back to an immutable empty set for accounts that follow nobody, so callers must
        // not add to the result.
        return seguindo.getOrDefault(quem, Set.of());
    }

    /**
     * Followers are counted by scanning every follow set, so the cost grows with the number of
     * players who follow anyone.
     */
    private int quantosSeguem(UUID quem) {
        int total = 0;
        for (Set<UUID> lista : seguindo.values()) {
            if (lista.contains(quem)) total++;
        }
        return total;
    }

    private Set<String> apelidosSeguidos(Set<UUID> queSigo) {
        Set<String> apelidos = new LinkedHashSet<>();
        List<UUID> ordem = new ArrayList<>(queSigo);
        // The follow set keeps insertion order, so reversing it lists the most recently followed
        // accounts first.
        Collections.reverse(ordem);
        for (UUID alvo : ordem) {
            SocialProfile conta = contas.get(alvo);
            if (conta != null) apelidos.add(conta.username());
        }
        return apelidos;
    }

    // ---- Internos -------------------------------------------------------

    /** Resolve um {@code @usuario} (com ou sem o {@code @}) para o dono da conta. */
    UUID porApelido(String apelido) {
        if (apelido == null) return null;
        String limpo = apelido.trim();
        while (limpo.startsWith("@")) limpo = limpo.substring(1).trim();
        if (limpo.isBlank()) return null;
        // The lookup is cleaned the same way usernames are at creation, then compared ignoring
        // case.
        limpo = SocialProfile.cleanUsername(limpo);
        for (Map.Entry<UUID, SocialProfile> par : contas.entrySet()) {
            if (par.getValue() != null && limpo.equalsIgnoreCase(par.getValue().username())) return par.getKey();
        }
        return null;
    }

    /** A publicação com o id do post, ou vazio. */
    private Optional<SocialPost> publicacao(UUID postId) {
        if (postId == null) return Optional.empty();
        for (SocialPost post : mural) {
            if (post.id().equals(postId)) return Optional.of(post);
        }
        return Optional.empty();
    }

    /** Aplica {@code acao} à conta do jogador se existir; {@code false} sem conta. */
    private boolean comConta(ServerPlayer jogador, Predicate<SocialProfile> acao) {
        SocialProfile conta = contas.get(jogador.getUUID());
        return conta != null && acao.test(conta);
    }

    /** Mantém os {@link #GUARDA_MURAL} posts mais recentes. */
    private void podarMural() {
        // Posts are appended at the end when published or loaded, so this sort is what keeps the
        // list newest first for every reader of mural.
        mural.sort(Comparator.comparingLong(SocialPost::gameTime).reversed());
        int excedente = mural.size() - GUARDA_MURAL;
        // Sorting newest first before cutting makes the tail the oldest posts; with 300 posts,
        // positions 256 to 299 are dropped and the newest 256 stay.
        if (excedente > 0) mural.subList(GUARDA_MURAL, mural.size()).clear();
    }

    /** Mantém as {@link #HISTORICO_DM} mensagens mais recentes do fio. */
    private static void podarFio(List<SocialDm> fio) {
        int excedente = fio.size() - HISTORICO_DM;
        // The thread is kept oldest first with new messages appended at the end, so trimming drops
        // the front; with 205 messages, the 5 oldest go and the newest 200 stay.
        if (excedente > 0) fio.subList(0, excedente).clear();
    }
}
