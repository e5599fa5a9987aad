package com.lanvotro.client;

import com.lanvotro.data.ContactView;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.chat.ThreadView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Que avisos uma caixa de entrada merece:
 * mensagem nova, e alheia, de depois do login.
 *
 * <p>Puro: calcula o aviso e nao toca som nem mostra nada.
 */
public final class TriagemDeAlertas {

    /** Um aviso pronto para sair na tela. */
    public record Aviso(String titulo, String corpo, String chave,
                        String remetente, UUID origem) {
    }

    /** Conversas ja vistas pela triagem. Numa que surge agora, so a ultima
     *  mensagem inedita vira aviso. */
    private final java.util.Set<String> conhecidas = new java.util.HashSet<>();

    /** Onde anda a caixa. Garante que nada que nasceu ANTES do login apite. */
    private long relogio = Long.MIN_VALUE;

    /**
     * Clears the conversations it knows and the clock, so after this the next triage treats every
     * conversation as new.
     */
    public void esquecer() {
        conhecidas.clear();
        relogio = Long.MIN_VALUE;
    }

    /**
     * @param eu      quem sou, para nao avisar das minhas mensagens. Pode ser null.
     * @param calada  conversas que nao podem apitar
     */
    public List<Aviso> triar(MessagesView caixa, List<ContactView> agenda, UUID eu,
                             boolean estreia, Predicate<UUID> jaVisto, Predicate<String> calada) {
        List<Aviso> avisos = new ArrayList<>();
        if (caixa == null) return avisos;
        // The threshold is taken before the loop; relogio moves forward while messages are read,
        // and messages in later conversations must not be filtered by that moving value.
        long antes = relogio;
        for (ThreadView conversa : caixa.privateThreads()) {
            // O titulo eh o nome salvo na agenda. Conversa com numero "op:"
            // nunca apita.
            boolean autoridade = conversa.otherNumber() != null
                    && conversa.otherNumber().startsWith("op:");
            String titulo = nomeNaAgenda(agenda, conversa.otherNumber(),
                    conversa.otherName());
            triarConversa("p:" + conversa.otherNumber(), conversa.messages(),
                    eu, estreia, antes, jaVisto,
                    autoridade ? c -> true : calada,
                    m -> new Aviso(titulo, resumo(m), conversa.otherNumber(),
                            titulo, m.id()), avisos);
        }
        for (GroupView grupo : caixa.groups()) {
            // Grupo de que nao sou membro nunca apita.
            boolean alheio = eu == null || !grupo.members().contains(eu);
            triarConversa("g:" + grupo.groupId(), grupo.messages(), eu, estreia,
                    antes, jaVisto, alheio ? c -> true : calada,
                    m -> new Aviso(grupo.name(),
                            m.senderName() + ": " + resumo(m),
                            grupo.groupId().toString(),
                            "[" + grupo.name() + "] " + m.senderName(),
                            m.id()),
                    avisos);
        }
        return avisos;
    }

    private void triarConversa(String chave, List<ChatMessage> janela, UUID eu,
                               boolean estreia, long antes, Predicate<UUID> jaVisto,
                               Predicate<String> calada, java.util.function.Function<ChatMessage, Aviso> montar,
                               List<Aviso> avisos) {
        // Set.add returns true only the first time a key is seen, which marks a conversation that
        // has just appeared.
        boolean nova = conhecidas.add(chave);
        ChatMessage ultimaInedita = null;
        for (ChatMessage m : janela) {
            // Moves the clock forward even for skipped messages, so on the first run (estreia) the
            // clock still reaches the newest message.
            if (m.gameTime() > relogio) relogio = m.gameTime(); // corre a caixa
            // On the first run nothing alerts; it only moves the clock forward.
            if (m.id() == null || jaVisto.test(m.id()) || estreia || m.deleted()) continue;
            if (m.senderId() == null || m.senderId().equals(eu)) continue; // minha
            // So conta o que chegou desde a ultima triagem.
            if (m.gameTime() < antes) continue;
            if (nova) {
                // Keeps overwriting, so only the newest message that qualifies in a new
                // conversation gives an alert.
                ultimaInedita = m; // conversa que SURGIU: so a ultima fala vale
                continue;
            }
            if (!calada.test(chave)) avisos.add(montar.apply(m));
        }
        // Silence is checked again here because the loop skipped that check for new conversations.
        if (ultimaInedita != null && !calada.test(chave)) {
            avisos.add(montar.apply(ultimaInedita));
        }
    }

    /**
     * O que resolveu sozinho nesta caixa: apagada, ou lida por mim.
     */
    public static void resolvidas(MessagesView caixa, UUID eu,
                                  Set<UUID> apagadas, Set<UUID> lidas) {
        if (caixa == null) return;
        List<List<ChatMessage>> janelas = new ArrayList<>();
        for (ThreadView t : caixa.privateThreads()) {
            janelas.add(t.messages());
        }
        for (GroupView g : caixa.groups()) {
            janelas.add(g.messages());
        }
        for (List<ChatMessage> janela : janelas) {
            for (ChatMessage m : janela) {
                if (m.id() == null) continue;
                // Deleted wins over read; one message is never put in both sets.
                if (m.deleted()) {
                    apagadas.add(m.id());
                } else if (eu != null && m.isReadBy(eu)) {
                    lidas.add(m.id());
                }
            }
        }
    }

    /** Nome salvo na agenda vence o nome do jogo. */
    static String nomeNaAgenda(List<ContactView> agenda, String numero, String nomeDoJogo) {
        if (agenda != null && numero != null) {
            for (ContactView c : agenda) {
                // Blank custom names are ignored, so the search goes on to the next contact.
                if (numero.equals(c.number()) && c.customName() != null && !c.customName().isBlank()) {
                    return c.customName();
                }
            }
        }
        // Falls back to the game name and then to the number, which may itself be null.
        return nomeDoJogo != null && !nomeDoJogo.isBlank() ? nomeDoJogo : numero;
    }

    /** Texto curto da mensagem; foto e localizacao viram marcador. */
    static String resumo(ChatMessage m) {
        if ("photo".equalsIgnoreCase(m.type())) return "[photo]";
        if ("location".equalsIgnoreCase(m.type())) return "[location]";
        return m.body() == null ? "" : m.body();
    }
}
