package fab.celular.gui.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Regras puras do app Social (busca de handles e quando rolar pro fim),
 * sem dependência de Minecraft.
 */
final class SocialRegras {

    private SocialRegras() {}

    // ── Busca de handles ────────────────────────────────────────────────────

    /** Texto digitado normalizado pra matching: minúsculo, espaços viram "_"
     *  e sem os @ iniciais. */
    static String normalizarBusca(String digitado) {
        if (digitado == null) return "";
        String limpo = digitado.trim();
        while (limpo.startsWith("@")) limpo = limpo.substring(1).trim();
        // Only leading @ signs are stripped, so "@@Ana Bia" becomes "ana_bia" while an inner @ is
        // kept.
        return limpo.replaceAll("\\s+", "_").toLowerCase(Locale.ROOT);
    }

    /** Filtro por substring, sem diferenciar maiúsculas; query vazia casa tudo. */
    static List<String> filtrar(List<String> handles, String digitado) {
        String q = normalizarBusca(digitado);
        // An empty or null query returns a copy of the whole list, null entries included.
        if (q.isEmpty()) return new ArrayList<>(handles);
        List<String> achados = new ArrayList<>();
        for (String h : handles) {
            if (h != null && h.toLowerCase(Locale.ROOT).contains(q)) achados.add(h);
        }
        return achados;
    }

    /** Auto-seleção de handle. Precedência:
     *   1) igualdade exata sem diferenciar maiúsculas;
     *   2) o filtro deu exatamente um nome.
     *  Sem nada disso, null. */
    static String escolherHandle(List<String> handles, String digitado) {
        String q = normalizarBusca(digitado);
        if (q.isEmpty()) return null;
        for (String h : handles) {
            // An exact match wins even when other handles also contain the query, e.g. "ana" beats
            // "anabela".
            if (h != null && h.equalsIgnoreCase(q)) return h;
        }
        List<String> achados = filtrar(handles, digitado);
        return achados.size() == 1 ? achados.get(0) : null;
    }

    // ── Colar no fim da lista ───────────────────────────────────────────────

    /** A parte da chave que identifica a tela: tudo antes do primeiro '|'. */
    private static String tela(String chave) {
        // Only the first pipe splits the key, so "chat|a|b" belongs to the screen "chat".
        int corte = chave.indexOf('|');
        return corte < 0 ? chave : chave.substring(0, corte);
    }

    /** Cola no fim da conversa quando a chave muda: sempre ao trocar de tela
     *  (ou sem chave anterior); na mesma tela, só se já estava no fim. */
    static boolean colarConversa(String lastKey, String novaKey, boolean estavaNoFim) {
        if (novaKey == null || novaKey.equals(lastKey)) return false;
        // Switching screens always sticks to the bottom; staying on the same screen depends on the
        // previous scroll position.
        return lastKey == null || !tela(lastKey).equals(tela(novaKey))
                || estavaNoFim;
    }

    /** Cola no fim do feed quando a chave muda, só na mesma tela e se já
     *  estava no fim ou acabou de enviar. */
    static boolean colarPublicacao(String lastKey, String novaKey,
                                   boolean estavaNoFim, boolean enviei) {
        // Unlike conversations, a missing previous key never sticks, and neither does a screen
        // change.
        if (lastKey == null || novaKey == null || novaKey.equals(lastKey)) return false;
        return tela(lastKey).equals(tela(novaKey)) && (estavaNoFim || enviei);
    }
}
