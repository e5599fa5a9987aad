package com.lanvotro.client;

import com.lanvotro.data.social.SocialView;

/**
 * Tudo que a rede ja entregou, mas o jogador ainda nao viu: reacoes nos
 * posts dele e mensagens privadas esperando resposta.
 */
public final class SocialLeitura {

    /** Limite dos alertas contados no selo. */
    public static final int TETO_ALERTAS = 16;

    /** O snapshot de marcado pertence a quem estava conectado quando viu. */
    private static java.util.UUID dono = null;
    /** Postid -&gt; quantas reacoes alheias o alerta ja resolveu. */
    private static java.util.Map<java.util.UUID, Integer> alertasVistos = null;
    /** Remote -&gt; ultima DM ja marcada como vista. */
    private static java.util.Map<java.util.UUID, java.util.UUID> conversasVistas = null;

    /**
     * Holds only static state, so it is never instantiated.
     */
    private SocialLeitura() {
    }

    /** Limpa as marcas: o proximo login nao herda a marca do anterior. */
    public static synchronized void esquecer() {
        dono = null;
        alertasVistos = null;
        conversasVistas = null;
    }

    /** Descarta o marcado quando quem conectou mudou, para uma conta nova
     *  nao herdar o que a anterior ja viu. */
    private static void garantirDono(SocialView rede) {
        // A null view or a missing profile counts as "no owner", and moving to or from null also
        // clears the marks.
        java.util.UUID agora = rede == null || rede.profile() == null
                ? null : rede.profile().ownerId();
        // Comparing with Objects.equals lets both sides be null without throwing.
        if (!java.util.Objects.equals(agora, dono)) {
            dono = agora;
            alertasVistos = null;
            conversasVistas = null;
        }
    }

    /** Quem eh a conta, ou null se nao ha conta nenhuma. */
    private static java.util.UUID eu(SocialView rede) {
        // Unlike garantirDono, this assumes rede itself is not null; every caller checks that
        // first.
        return rede.profile() == null ? null : rede.profile().ownerId();
    }

    /** Reacoes no post (comentarios, curtidas e reposts) que nao foram minhas. */
    public static int atividadeAlheia(com.lanvotro.data.social.SocialPost post,
                                      java.util.UUID eu) {
        // Only comments already loaded in post.comments() can be recognised as mine, so if the
        // list is partial, some of my comments still count as someone else's.
        int minhas = 0;
        for (com.lanvotro.data.social.SocialComment c : post.comments()) {
            if (eu != null && eu.equals(c.authorId())) minhas++;
        }
        // Clamped at zero so a count below the loaded list never gives a negative value; for
        // example 3 comments with 4 of mine loaded gives 0.
        int outros = Math.max(0, post.commentCount() - minhas);
        // My own like or repost is removed once; for example 5 likes including mine gives 4.
        outros += Math.max(0, post.likeCount() - (post.likedByMe() ? 1 : 0));
        outros += Math.max(0, post.repostCount() - (post.repostedByMe() ? 1 : 0));
        return outros;
    }

    /** Reacoes alheias novas nos seus posts. Teto = {@link #TETO_ALERTAS}. */
    public static synchronized int alertasNaoLidos(SocialView rede) {
        if (rede == null || rede.feed() == null) return 0;
        garantirDono(rede);
        java.util.UUID eu = eu(rede);
        int total = 0;
        for (com.lanvotro.data.social.SocialPost p : rede.feed()) {
            if (eu == null || !eu.equals(p.authorId())) continue;
            // A post with no mark counts all of its outside activity as unread.
            int visto = alertasVistos == null ? 0
                    : alertasVistos.getOrDefault(p.id(), 0);
            // Activity can drop below the mark when reactions are removed, so the difference is
            // clamped at zero instead of cancelling other posts.
            total += Math.max(0, atividadeAlheia(p, eu) - visto);
            // Stops early at the cap, so the result is never above TETO_ALERTAS.
            if (total >= TETO_ALERTAS) return TETO_ALERTAS;
        }
        return total;
    }

    /** Marca as reacoes atuais como resolvidas. O que chegar depois volta
     *  a contar. */
    public static synchronized void marcarAlertas(SocialView rede) {
        if (rede == null || rede.feed() == null) return;
        garantirDono(rede);
        java.util.UUID eu = eu(rede);
        java.util.Map<java.util.UUID, Integer> marca =
                alertasVistos == null ? new java.util.HashMap<>() : alertasVistos;
        for (com.lanvotro.data.social.SocialPost p : rede.feed()) {
            if (eu != null && eu.equals(p.authorId())) {
                // Stores the absolute count, so only reactions that arrive later show up as
                // unread.
                marca.put(p.id(), atividadeAlheia(p, eu));
            }
        }
        alertasVistos = marca;
    }

    /**
     * Conversas cuja ultima DM veio do outro lado e ainda nao foi marcada
     * como vista.
     */
    public static synchronized int conversasNaoLidas(SocialView rede) {
        if (rede == null || rede.dms() == null) return 0;
        garantirDono(rede);
        java.util.UUID eu = eu(rede);
        int total = 0;
        for (com.lanvotro.data.social.SocialDmThread t : rede.dms()) {
            com.lanvotro.data.social.SocialDm ultima = ultima(t.messages());
            // An empty thread or one without a sender does not count as unread.
            if (ultima == null || ultima.senderId() == null) continue;
            // When eu is null the equals check is false, so every thread with a sender counts.
            if (ultima.senderId().equals(eu)) continue; // a bola ta com voce
            if (conversasVistas != null
                    && ultima.id().equals(conversasVistas.get(t.otherUserId()))) {
                continue;
            }
            total++;
        }
        return total;
    }

    /** Marca as DMs abertas como vistas. Uma resposta nova nasce de outro
     *  id e o alerta volta sozinho. */
    public static synchronized void marcarConversas(SocialView rede) {
        if (rede == null || rede.dms() == null) return;
        garantirDono(rede);
        java.util.Map<java.util.UUID, java.util.UUID> marca =
                conversasVistas == null ? new java.util.HashMap<>() : conversasVistas;
        for (com.lanvotro.data.social.SocialDmThread t : rede.dms()) {
            com.lanvotro.data.social.SocialDm ultima = ultima(t.messages());
            // The mark is keyed by the other user, so one thread per contact is assumed.
            if (ultima != null) marca.put(t.otherUserId(), ultima.id());
        }
        conversasVistas = marca;
    }

    /** Soma de alertas e conversas nao lidas, para o badge do app. */
    public static int selo(SocialView rede) {
        // With no account the badge is zero without touching or resetting the marks.
        if (rede == null || !rede.hasAccount()) return 0;
        // The two counts are taken under separate locks, so a mark made between them can make the
        // sum mix states.
        return alertasNaoLidos(rede) + conversasNaoLidas(rede);
    }

    private static com.lanvotro.data.social.SocialDm ultima(
            java.util.List<com.lanvotro.data.social.SocialDm> mensagens) {
        // Assumes the list is in send order, with the newest message last.
        return mensagens == null || mensagens.isEmpty()
                ? null : mensagens.get(mensagens.size() - 1);
    }
}
