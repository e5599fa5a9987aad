package com.lanvotro.gui.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Regras PURAS dos apps sociais, sem Minecraft: a busca por @handle e as duas decisões de
 * rolagem (conversa e publicação).
 */
final class SocialRegras {

    private SocialRegras() {}

    /**
     * Se a conversa deve colar no fim ao mudar de {@code antes} para {@code agora}.
     */
    static boolean colarConversa(String antes, String agora, boolean estavaNoFim) {
        // Also false when agora is null, which covers a conversation being closed.
        if (agora == null || agora.equals(antes)) return false; // sem mudança
        if (antes == null) return true;                          // primeira chave da conversa
        // Keys compare by the part before '|'; "chat|5" to "chat|6" is the same screen, so scroll
        // position is kept.
        if (!tela(antes).equals(tela(agora))) return true;       // outra tela: recomeça de baixo
        return estavaNoFim;
    }

    /** {@link #colarConversa} para publicações: só cola na mesma tela, se estava no fim ou se enviou. */
    static boolean colarPublicacao(String antes, String agora, boolean estavaNoFim, boolean enviei) {
        // Unlike colarConversa, the first key (antes null) or a new screen never sticks to the
        // end.
        if (antes == null || agora == null || agora.equals(antes)) return false;
        if (!tela(antes).equals(tela(agora))) return false;
        return estavaNoFim || enviei;
    }

    /**
     * Handles que contêm o texto digitado (normalizado); digitado vazio devolve todos.
     */
    static List<String> filtrar(List<String> handles, String digitado) {
        String q = normalizarBusca(digitado);
        // A fresh copy, so the caller may modify the result without touching handles.
        if (q.isEmpty()) return new ArrayList<>(handles);
        List<String> achados = new ArrayList<>();
        for (String h : handles) {
            if (h != null && h.toLowerCase(Locale.ROOT).contains(q)) achados.add(h);
        }
        return achados;
    }

    /**
     * O handle que a busca abre, ou {@code null} para não abrir nenhum.
     * <ul>
     *   <li>um handle igual ao digitado (sem diferenciar maiúsculas): abre esse;
     *   <li>senão, o único resultado de {@link #filtrar}, se houver exatamente um;
     *   <li>senão {@code null}.
     * </ul>
     */
    static String escolherHandle(List<String> handles, String digitado) {
        String q = normalizarBusca(digitado);
        if (q.isEmpty()) return null;
        // The exact match wins even when several handles contain q, e.g. "ana" opens "ana" over
        // "anabela".
        for (String h : handles) if (h != null && h.equalsIgnoreCase(q)) return h;
        List<String> achados = filtrar(handles, digitado);
        return achados.size() == 1 ? achados.get(0) : null;
    }

    /**
     * O texto digitado em forma de handle: sem os {@code @} iniciais, aparado, espaços trocados por
     * {@code "_"} e em minúsculas. Devolve {@code ""} quando não restou nome.
     */
    static String normalizarBusca(String digitado) {
        if (digitado == null) return "";
        String limpo = digitado.trim();
        while (limpo.startsWith("@")) limpo = limpo.substring(1).trim();
        // Example: "  @Ana  Lima " becomes "ana_lima".
        return limpo.replaceAll("\\s+", "_").toLowerCase(Locale.ROOT);
    }

    /** A parte da chave antes do primeiro {@code '|'} (a chave inteira se não houver). */
    private static String tela(String chave) {
        int corte = chave.indexOf('|');
        return corte < 0 ? chave : chave.substring(0, corte);
    }
}
