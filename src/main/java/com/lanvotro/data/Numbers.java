/*
 * Phone number utilities: generating a free 11-digit number, validating and normalizing typed
 * input, and formatting stored digits for display. Generation takes a two-character prefix from
 * CODIGOS and an 8-digit suffix, then steps through suffixes until it finds one that is not in the
 * caller's occupied set. Display formatting handles 11-, 9- and 6-digit strings, the same lengths
 * valido accepts.
 */
package com.lanvotro.data;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public final class Numbers {
    public static final int DIGITOS = 11;

    /**
     * Read as two-character pairs at even offsets, so its length must stay even.
     */
    private static final String CODIGOS = "111213141516171819212224272831323334353738414243444546474849515354"
            + "556162646566676869717374757779818283848586878889919293949596979899";

    private static final int FAIXA_SUFIXO = 100_000_000;
    private static final int PASSO = 7_654_321;
    private static final int TENTATIVAS_DDD = 24;

    private Numbers() {}

    /**
     * Runs up to TENTATIVAS_DDD rounds of 512 suffixes each from a random start, which is 12,288
     * candidates before it throws. Each step adds PASSO modulo FAIXA_SUFIXO, so 99,000,000 is
     * followed by 6,654,321. The set must be non-null, and nothing is reserved here, so the caller
     * has to record the returned number itself.
     */
    public static String gerar(Set<String> ocupados) {
        ThreadLocalRandom sorteio = ThreadLocalRandom.current();
        for (int rodada = 0; rodada < TENTATIVAS_DDD; rodada++) {
            String ddd = sorteioDdd(sorteio);
            int sufixo = sorteio.nextInt(FAIXA_SUFIXO);
            for (int passo = 0; passo < 512; passo++) {
                String candidato = montar(ddd, sufixo);
                if (!ocupados.contains(candidato)) {
                    return candidato;
                }
                sufixo = (int) ((sufixo + (long) PASSO) % FAIXA_SUFIXO);
            }
        }
        throw new IllegalStateException("Modern Phone: no free number after trying "
                + TENTATIVAS_DDD + " area codes");
    }

    /**
     * Accepts only strings of 11, 9 or 6 characters that are all ASCII digits; null is invalid.
     */
    public static boolean valido(String linha) {
        if (linha == null) {
            return false;
        }
        int tamanho = linha.length();
        if (tamanho != DIGITOS && tamanho != 9 && tamanho != 6) {
            return false;
        }
        return somenteDigitos(linha);
    }

    /**
     * Keeps only ASCII digits and stops at DIGITOS, so "(12) 93456-78901x9" yields "12934567890".
     * Null or empty input gives "".
     */
    public static String normalizar(String bruto) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        StringBuilder puro = new StringBuilder(DIGITOS);
        for (int i = 0; i < bruto.length() && puro.length() < DIGITOS; i++) {
            char c = bruto.charAt(i);
            if (c >= '0' && c <= '9') {
                puro.append(c);
            }
        }
        return puro.toString();
    }

    /**
     * Read once, when the class loads, from the JVM system property celular.tour; when it is true,
     * every number that has digits is shown as NUMERO_DE_VITRINE.
     */
    private static final boolean VITRINE = Boolean.getBoolean("celular.tour");
    private static final String NUMERO_DE_VITRINE = "(00) 00000-0000";

    /**
     * Unlike normalizar, this uses uncapped digit extraction. "12934567890" becomes "(12)
     * 93456-7890", "123456789" becomes "123-456-789" and "123456" becomes "000-123-456"; digits of
     * any other length are returned bare.
     */
    public static String formatar(String linha) {
        if (linha == null || linha.isBlank()) {
            return "";
        }
        String puro = apenasDigitos(linha);
        if (VITRINE && !puro.isEmpty()) {
            return NUMERO_DE_VITRINE;
        }
        return switch (puro.length()) {
            case DIGITOS -> "(" + puro.substring(0, 2) + ") "
                    + puro.substring(2, 7) + "-" + puro.substring(7);
            case 9 -> puro.substring(0, 3) + "-"
                    + puro.substring(3, 6) + "-" + puro.substring(6);
            case 6 -> "000-" + puro.substring(0, 3) + "-" + puro.substring(3);
            default -> puro;
        };
    }

    public static String formatarInternacional(String linha) {
        String mascarado = formatar(linha);
        if (mascarado.isBlank()) {
            return "";
        }
        // "+55 " is added only when the input has exactly 11 digits, even if the showcase mask
        // replaced them.
        return apenasDigitos(linha).length() == DIGITOS ? "+55 " + mascarado : mascarado;
    }

    /**
     * Same as normalizar, including the 11-digit cap.
     */
    public static String soDigitos(String bruto) {
        return normalizar(bruto);
    }

    private static String sorteioDdd(ThreadLocalRandom sorteio) {
        int indice = sorteio.nextInt(CODIGOS.length() / 2) * 2;
        return CODIGOS.substring(indice, indice + 2);
    }

    /**
     * Builds the prefix, then '9', then the suffix left-padded with zeros to 8 digits: prefix "12"
     * with suffix 6,654,321 gives "12906654321". sufixo must stay below FAIXA_SUFIXO so that the
     * tail has at most 8 characters.
     */
    private static String montar(String ddd, int sufixo) {
        StringBuilder numero = new StringBuilder(DIGITOS).append(ddd).append('9');
        String cauda = Integer.toString(sufixo);
        numero.append("00000000", 0, 8 - cauda.length()).append(cauda);
        return numero.toString();
    }

    private static String apenasDigitos(String valor) {
        if (valor == null) {
            return "";
        }
        StringBuilder puro = new StringBuilder(valor.length());
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c >= '0' && c <= '9') {
                puro.append(c);
            }
        }
        return puro.toString();
    }

    private static boolean somenteDigitos(String valor) {
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
