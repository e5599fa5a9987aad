package com.lanvotro.client;

import com.lanvotro.data.social.SocialView;

import java.util.ArrayList;
import java.util.List;

/**
 * Que avisos a rede merece: posts alheios, DMs, respostas nos seus posts e
 * gente nova te seguindo, de quando o jogador logou para frente.
 *
 * <p>Puro: calcula a lista e nao toca som nem mostra nada.
 */
public final class TriagemSocial {

    /**
     * Kinds of alert the screen tells apart.
     */
    public enum Tipo { POST, DM, RESPOSTA, SEGUIDOR }

    /** O que a tela precisa para montar o aviso. */
    public record Aviso(Tipo tipo, String titulo, String corpo, String ref) {
    }

    /** Conta e seguidores da ultima triagem. Trocou de conta, recomeca. */
    private java.util.UUID donoDosSeguidores = null;
    /**
     * -1 means no count has been taken yet, so the first reading never counts as new followers.
     */
    private int seguidoresAntes = -1;

    /** Gametime do post mais novo ja visto. */
    private long postMaisNovo = Long.MIN_VALUE;

    /** Volta ao estado inicial. */
    public void esquecer() {
        donoDosSeguidores = null;
        seguidoresAntes = -1;
        postMaisNovo = Long.MIN_VALUE;
    }

    /**
     * A proxima leva de avisos e seguidores novos.
     *
     * @param eu o jogador logado, para nao se aplaudir por post, resposta ou DM
     *           de si mesmo. Pode ser null se ainda nao entrou na rede.
     * @param jaVisto se uma notificacao daquele id ja bateu aqui, para nao
     *                repetir a mesma coisa a cada atualizacao da rede
     */
    public List<Aviso> triar(SocialView rede, java.util.UUID eu, boolean estreia,
                             java.util.function.Predicate<java.util.UUID> jaVisto) {
        List<Aviso> avisos = new ArrayList<>();
        if (rede == null) return avisos;

        if (rede.feed() != null) {
            // The threshold is fixed before the loop, since postMaisNovo moves forward while it
            // runs.
            long antes = postMaisNovo;
            for (com.lanvotro.data.social.SocialPost post : rede.feed()) {
                if (post.gameTime() > postMaisNovo) postMaisNovo = post.gameTime();
                // Post alheio, com id e mais novo que a ultima triagem.
                if (post.id() != null && !jaVisto.test(post.id())) {
                    // A strict greater-than means a post in the same tick as the newest one
                    // already seen is not reported.
                    if (!estreia && post.gameTime() > antes
                            && post.authorId() != null && !post.authorId().equals(eu)) {
                        String corpo = post.text() != null && !post.text().isBlank()
                                ? post.text() : post.title();
                        avisos.add(new Aviso(Tipo.POST,
                                "@" + post.username() + " posted",
                                corpo == null ? "" : corpo, post.id().toString()));
                    }
                }
                // Resposta NOVA no post que eh seu. O proprio autor nao conta.
                boolean meu = eu != null && eu.equals(post.authorId());
                for (com.lanvotro.data.social.SocialComment c : post.comments()) {
                    // jaVisto is checked even on the first run; a comment is skipped only if the
                    // screen has already seen it.
                    if (c.id() == null || jaVisto.test(c.id())) continue;
                    if (!estreia && meu
                            && c.authorId() != null && !c.authorId().equals(eu)) {
                        avisos.add(new Aviso(Tipo.RESPOSTA,
                                "@" + c.username() + " replied",
                                c.text() == null ? "" : c.text(),
                                post.id().toString()));
                    }
                }
            }
        }

        if (rede.dms() != null) {
            for (com.lanvotro.data.social.SocialDmThread t : rede.dms()) {
                for (com.lanvotro.data.social.SocialDm dm : t.messages()) {
                    // Every message in the thread is checked, so several new DMs give several
                    // alerts.
                    if (dm.id() == null || jaVisto.test(dm.id())) continue;
                    // DM nova vinda do outro lado.
                    if (!estreia && dm.senderId() != null
                            && !dm.senderId().equals(eu)) {
                        avisos.add(new Aviso(Tipo.DM,
                                "@" + t.otherUsername(),
                                dm.text() == null ? "" : dm.text(),
                                t.otherUsername()));
                    }
                }
            }
        }

        if (rede.hasAccount() && rede.profile() != null) {
            java.util.UUID dono = rede.profile().ownerId();
            int agora = rede.profile().followers();
            // After switching account, the first reading only sets the baseline; it gives no
            // alert.
            boolean mesmoDono = dono != null && dono.equals(donoDosSeguidores);
            if (!estreia && mesmoDono && seguidoresAntes >= 0
                    && agora > seguidoresAntes) {
                // For example, going from 10 to 13 gives "3 new followers"; a drop gives no alert.
                int novos = agora - seguidoresAntes;
                avisos.add(new Aviso(Tipo.SEGUIDOR,
                        novos == 1 ? "New follower" : novos + " new followers",
                        "You have " + agora
                                + (agora == 1 ? " follower" : " followers"),
                        ""));
            }
            // The baseline is updated even on the first run or with no alert, so a later
            // comparison uses the newest count.
            donoDosSeguidores = dono;
            seguidoresAntes = agora;
        }
        return avisos;
    }
}
