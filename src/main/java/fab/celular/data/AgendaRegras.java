package fab.celular.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Regras da agenda que não dependem do mundo para rodar.
 */
public final class AgendaRegras {
    private AgendaRegras() {
    }

    /**
     * Filtra a agenda por nome ou número, do jeito que o texto foi digitado.
     *
     * <p>O nome casa sem diferenciar maiúsculas; o número casa pelos dígitos da busca,
     * sem máscara e em qualquer trecho.
     */
    public static List<ContactView> filtrar(List<ContactView> agenda, String busca) {
        // A null search is treated like an empty one, and lowercasing with the root locale keeps
        // the name match independent of the device language.
        String texto = busca == null ? "" : busca.trim().toLowerCase(Locale.ROOT);
        if (texto.isEmpty()) {
            // Nothing typed returns the same list instance, not a copy; callers must not modify
            // the result expecting the agenda to stay untouched.
            return agenda;
        }
        // Digits are taken from the search text, so "(11) 98" searches the number by "1198"; a
        // search with no digits never matches on number.
        String digitos = Numbers.soDigitos(texto);
        List<ContactView> saida = new ArrayList<>();
        for (ContactView contato : agenda) {
            String nome = contato.customName() == null ? "" : contato.customName().toLowerCase(Locale.ROOT);
            String numero = contato.number() == null ? "" : contato.number();
            // The number test is skipped when the search has no digits, because every string
            // contains the empty string and would match every contact.
            if (nome.contains(texto) || (!digitos.isEmpty() && numero.contains(digitos))) {
                saida.add(contato);
            }
        }
        return saida;
    }

    /**
     * A resposta de busca que vale para os dígitos dados: a que chegou, se casar; senão a
     * guardada, se casar; senão nenhuma.
     */
    public static SearchResult lembrarBusca(SearchResult guardado, SearchResult chegou, String digitos) {
        // The incoming answer wins only if it was found and its number equals the digits asked
        // for; a late answer for an older query falls through to the stored one.
        if (casa(chegou, digitos)) {
            return chegou;
        }
        return casa(guardado, digitos) ? guardado : null;
    }

    private static boolean casa(SearchResult r, String digitos) {
        // Comparison is on normalized digits, so a masked number in the result still matches the
        // plain digits typed.
        return r != null && r.found()
                && digitos != null && !digitos.isEmpty()
                && digitos.equals(Numbers.soDigitos(r.number()));
    }

    /**
     * O nome com que se chama alguém: o apelido da agenda, se houver; senão a reserva.
     */
    public static String nomeDeExibicao(UUID jogador, List<ContactView> agenda, String reserva) {
        if (jogador != null && agenda != null) {
            for (ContactView contato : agenda) {
                if (jogador.equals(contato.contactId())
                        && contato.customName() != null && !contato.customName().isBlank()) {
                    return contato.customName();
                }
            }
        }
        return reserva;
    }

    /**
     * Só algarismos ASCII, do jeito que a fonte do jogo desenha.
     */
    public static boolean soDigitosAscii(String s) {
        if (s == null) {
            // Null counts as valid here, so an absent value never blocks input.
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
     * O editor só guarda com apelido preenchido e, fora da edição, com número completo.
     */
    public static boolean editorPronto(boolean mudou, String apelido, String numero) {
        if (apelido == null || apelido.isBlank()) {
            return false;
        }
        // While editing (mudou true) the number length is not checked; otherwise it must have
        // exactly DIGITOS digits, which rejects the 9- and 6-digit forms.
        return mudou || (numero != null && numero.length() == Numbers.DIGITOS);
    }
}
