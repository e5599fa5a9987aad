package fab.celular.data;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Números de telefone do jogo, guardados como dígitos puros, sem máscara: a máscara é
 * visual e fica por conta da formatação de exibição.
 *
 * <p>Os números gerados seguem DDD + 9 + 8 dígitos (ver {@link #gerar(Set)}).
 */
public final class Numbers {
    // Dígitos de um número completo: DDD + 9 + 8.
    public static final int DIGITOS = 11;

    /**
     * DDDs sorteáveis, em pares de dígitos.
     */
    private static final String CODIGOS =
            "111213141516171819"
                    + "2122242728313233343537384142434445464748495153"
                    + "5455616264656667686971737475777981828384858687"
                    + "8889919293949596979899";

    /**
     * Passo ímpar e sem fator 5, logo coprimo com 10^8: os saltos não repetem sufixo
     * dentro do mesmo DDD antes de percorrer a faixa inteira.
     */
    private static final int FAIXA_SUFIXO = 100_000_000;
    /**
     * 7,654,321 is odd and does not end in 5, so it shares no factor with 10^8; 10^8 steps would
     * visit every suffix exactly once.
     */
    private static final int PASSO = 7_654_321;

    /**
     * Tentativas de DDD antes de desistir.
     */
    private static final int TENTATIVAS_DDD = 24;

    private Numbers() {
    }

    /**
     * Sorteia um número que não está em {@code ocupados}.
     *
     * <p>O DDD é sorteado de novo a cada rodada; dentro dela o sufixo avança em saltos de
     * {@link #PASSO}.
     */
    public static String gerar(Set<String> ocupados) {
        ThreadLocalRandom sorteio = ThreadLocalRandom.current();

        for (int rodada = 0; rodada < TENTATIVAS_DDD; rodada++) {
            String ddd = sorteioDdd(sorteio);
            // The starting suffix is random in 0..99,999,999, so it fits the eight digits montar
            // pads.
            int sufixo = sorteio.nextInt(FAIXA_SUFIXO);

            // Each area code gets only 512 tries before a new one is drawn.
            for (int passo = 0; passo < 512; passo++) {
                String candidato = montar(ddd, sufixo);
                if (!ocupados.contains(candidato)) {
                    return candidato;
                }
                // Avança em saltos coprimos com a faixa: não repete sufixo.
                sufixo = (int) ((sufixo + (long) PASSO) % (long) FAIXA_SUFIXO);
            }
            // 512 ocupados seguidos neste DDD: troca de área.
        }

        // After 24 area codes of 512 busy numbers each, that is 12,288 tries, it gives up with an
        // exception instead of looping forever.
        throw new IllegalStateException(
                "Modern Phone: no free number after trying " + TENTATIVAS_DDD + " area codes");
    }

    /** Número de 11, 9 ou 6 dígitos, só com algarismos. */
    public static boolean valido(String number) {
        if (number == null) {
            return false;
        }
        int n = number.length();
        // Only lengths 11, 9 and 6 are accepted, the same ones formatar masks.
        if (n != DIGITOS && n != 9 && n != 6) {
            return false;
        }
        return somenteDigitos(number);
    }

    /** Só os dígitos, recortados no tamanho do formato. */
    public static String normalizar(String bruto) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        StringBuilder digitos = new StringBuilder(DIGITOS);
        // Extra digits past DIGITOS are dropped: "+55 11 91234-5678" keeps "55119123456".
        for (int i = 0; i < bruto.length() && digitos.length() < DIGITOS; i++) {
            char c = bruto.charAt(i);
            if (c >= '0' && c <= '9') {
                digitos.append(c);
            }
        }
        return digitos.toString();
    }

    /**
     * Modo vitrine, ligado pela propriedade de sistema {@code celular.tour}: a exibição
     * esconde todos os números.
     */
    private static final boolean VITRINE = Boolean.getBoolean("celular.tour");

    /** Número mostrado no modo vitrine, para qualquer formato. */
    private static final String NUMERO_DE_VITRINE = "(00) 00000-0000";

    /** Formata só para exibição. Em 9 dígitos vira XXX-XXX-XXX; em 6 vira 000-XXX-XXX; em 11 vira (XX) XXXXX-XXXX. */
    public static String formatar(String number) {
        if (number == null || number.isBlank()) {
            return "";
        }
        String digitos = apenasDigitos(number);
        // Modo vitrine: nenhum número real aparece.
        if (VITRINE && !digitos.isEmpty()) {
            return NUMERO_DE_VITRINE;
        }
        return switch (digitos.length()) {
            // For example "11912345678" becomes "(11) 91234-5678".
            case 11 -> "(" + digitos.substring(0, 2) + ") " + digitos.substring(2, 7) + "-" + digitos.substring(7);
            // Números curtos: sem código de área.
            case 9 -> digitos.substring(0, 3) + "-" + digitos.substring(3, 6) + "-" + digitos.substring(6);
            // For example "123456" becomes "000-123-456".
            case 6 -> "000-" + digitos.substring(0, 3) + "-" + digitos.substring(3);
            // Other lengths are shown as bare digits with no mask.
            default -> digitos;
        };
    }

    /**
     * Formato com código do país: "+55 (XX) XXXXX-XXXX".
     *
     * <p>O +55 aparece só para número de onze dígitos. Os menores saem sem nada na frente.
     */
    public static String formatarInternacional(String number) {
        String mascarado = formatar(number);
        if (mascarado.isBlank()) {
            return "";
        }
        // The +55 is decided by the digit count of the input, even in demo mode, where the mask
        // itself is fixed.
        boolean temPais = apenasDigitos(number).length() == DIGITOS;
        return temPais ? "+55 " + mascarado : mascarado;
    }

    /** Só os dígitos do número, recortados no tamanho do formato. */
    public static String soDigitos(String bruto) {
        return normalizar(bruto);
    }

    private static String sorteioDdd(ThreadLocalRandom sorteio) {
        // The index is always even, so each draw takes a full two-digit pair and never straddles
        // two codes.
        int indice = sorteio.nextInt(CODIGOS.length() / 2) * 2;
        return CODIGOS.substring(indice, indice + 2);
    }

    /** DDD + '9' + sufixo preenchido à esquerda: sempre com {@link #DIGITOS} dígitos. */
    private static String montar(String ddd, int sufixo) {
        StringBuilder numero = new StringBuilder(DIGITOS).append(ddd).append('9');
        String cauda = Integer.toString(sufixo);
        // Left padding with zeros: suffix 42 makes the tail "00000042", so the result always has 2
        // + 1 + 8 = 11 digits.
        numero.append("00000000", 0, 8 - cauda.length()).append(cauda);
        return numero.toString();
    }

    /**
     * Unlike normalizar, this keeps every digit without cutting, so formatar can see lengths over
     * 11 and fall back to bare digits.
     */
    private static String apenasDigitos(String valor) {
        if (valor == null) {
            return "";
        }
        StringBuilder digitos = new StringBuilder(valor.length());
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c >= '0' && c <= '9') {
                digitos.append(c);
            }
        }
        return digitos.toString();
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
