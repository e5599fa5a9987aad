/*
 * Stateless helpers for the phone's contact list screen: filtering contacts by a typed query,
 * choosing which number lookup result to keep showing, resolving a player's display name from the
 * list, and checking editor input. Each method takes all its state as arguments, so the caller
 * owns both the list and the last stored SearchResult.
 */
package com.lanvotro.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AgendaRegras {
    private AgendaRegras() {}

    /**
     * A null or blank query returns the same list instance, not a copy. Otherwise a contact
     * matches if its lowercased name contains the whole query, or if its number contains the
     * query's digits. For "Ana 12" the name must contain "ana 12", while any number containing
     * "12" also matches.
     */
    public static List<ContactView> filtrar(List<ContactView> agenda, String busca) {
        String agulha = busca == null ? "" : busca.trim().toLowerCase(Locale.ROOT);
        if (agulha.isEmpty()) {
            return agenda;
        }
        String digitos = Numbers.soDigitos(agulha);
        List<ContactView> saida = new ArrayList<>();
        for (ContactView c : agenda) {
            String nome = c.customName() == null ? "" : c.customName().toLowerCase(Locale.ROOT);
            String numero = c.number() == null ? "" : c.number();
            if (nome.contains(agulha) || (!digitos.isEmpty() && numero.contains(digitos))) {
                saida.add(c);
            }
        }
        return saida;
    }

    /**
     * Prefers the newly arrived result when it matches the typed digits, then falls back to the
     * stored one. It returns null when neither matches, so a lookup for a different number is
     * dropped.
     */
    public static SearchResult lembrarBusca(SearchResult guardado, SearchResult chegou, String digitos) {
        if (casa(chegou, digitos)) {
            return chegou;
        }
        return casa(guardado, digitos) ? guardado : null;
    }

    /**
     * Matches only a found result whose number, reduced to digits, equals a non-empty digit string
     * exactly; SearchResult.EMPTY never matches.
     */
    private static boolean casa(SearchResult r, String digitos) {
        return r != null
                && r.found()
                && digitos != null
                && !digitos.isEmpty()
                && digitos.equals(Numbers.soDigitos(r.number()));
    }

    /**
     * Returns the first contact with this id and a non-blank name; with a null player, a null list
     * or no such contact it returns reserva.
     */
    public static String nomeDeExibicao(UUID jogador, List<ContactView> agenda, String reserva) {
        if (jogador != null && agenda != null) {
            for (ContactView c : agenda) {
                if (jogador.equals(c.contactId()) && c.customName() != null && !c.customName().isBlank()) {
                    return c.customName();
                }
            }
        }
        return reserva;
    }

    /**
     * Null counts as all digits and returns true; only '0' to '9' pass, so other Unicode digits
     * fail.
     */
    public static boolean soDigitosAscii(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Editing an existing contact needs only a non-blank nickname; a new one also needs exactly
     * DIGITOS characters, checked by length only.
     */
    public static boolean editorPronto(boolean editando, String apelido, String digitos) {
        if (apelido == null || apelido.isBlank()) {
            return false;
        }
        return editando || (digitos != null && digitos.length() == Numbers.DIGITOS);
    }
}
