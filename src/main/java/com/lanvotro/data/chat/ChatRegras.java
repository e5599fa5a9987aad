/*
 * Stateless helpers for the chat. They count unread messages against a read anchor, give the first
 * and last ids of a message window, turn tick delays into short age labels, wrap text by a
 * caller-supplied width measure and size bubbles from line counts.
 */
package com.lanvotro.data.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Regras auxiliares do chat.
 */
public final class ChatRegras {

    private ChatRegras() {}

    public static final String PREFIXO_ESPIADA = "op:";

    /**
     * Conta mensagens alheias ainda não lidas por eu, recomeçando a conta na âncora lidoAte.
     */
    public static int devidas(List<ChatMessage> janela, UUID eu, UUID lidoAte) {
        // A null window or user gives zero. Deleted messages, messages with no sender and your own
        // messages are skipped. Example: unread A and B from others, then the anchor, then unread
        // C gives 1, because the anchor resets the count before C.
        if (janela == null || eu == null) return 0;
        int devidas = 0;
        for (ChatMessage m : janela) {
            // A âncora zera a conta: tudo antes dela já foi lido.
            if (lidoAte != null && lidoAte.equals(m.id())) {
                devidas = 0;
                continue;
            }
            if (m.deleted())                                  continue;
            if (m.senderId() == null || m.senderId().equals(eu)) continue;
            if (!m.isReadBy(eu))                              devidas++;
        }
        return devidas;
    }

    /** Id da última mensagem da janela, ou null. */
    public static UUID ultimoId(List<ChatMessage> janela) {
        return janela == null || janela.isEmpty() ? null : janela.get(janela.size() - 1).id();
    }
    /**
     * Id of the first message in the window, or null when the window is null or empty.
     */
    public static UUID primeiroId(List<ChatMessage> janela) {
        return janela == null || janela.isEmpty() ? null : janela.get(0).id();
    }


    /**
     * Step sizes in seconds for minutes, hours and days, tried from largest to smallest.
     */
    private static final long[]   DEGRAUS  = {60, 3_600, 86_400};
    private static final String[] SUFIXOS  = {"m", "h", "d"};

    /** Um dia real em ticks (86400 segundos a 20 ticks por segundo). */
    public static final long DIA_REAL_TICKS = 24_000L * 72L;

    /**
     * Converts ticks to seconds at 20 per second and returns the largest whole unit. Example:
     * 180000 ticks is 9000 seconds; 9000/86400 is 0 and 9000/3600 is 2, giving 2h. Anything under
     * 60 seconds gives now.
     */
    public static String idade(long atrasoTicks) {
        long segundos = atrasoTicks / 20L;
        for (int i = DEGRAUS.length - 1; i >= 0; i--) {
            long unidades = segundos / DEGRAUS[i];
            if (unidades > 0) return unidades + SUFIXOS[i];
        }
        return "now";
    }

    /**
     * Splits on newlines, keeping empty lines, then packs space-separated words while the measured
     * text fits the width. A word wider than the whole width is broken character by character, and
     * a line always keeps its first character even when that character alone is too wide. Null or
     * empty text gives one empty line.
     */
    public static List<String> dobrar(String texto, int largura, ToIntFunction<String> medir) {
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isEmpty()) {
            linhas.add("");
            return linhas;
        }
        for (String trecho : texto.split("\n", -1)) {
            if (trecho.isEmpty()) {
                linhas.add("");
                continue;
            }
            StringBuilder linha = new StringBuilder();
            for (String palavra : trecho.split(" ")) {
                String tentativa = linha.length() == 0 ? palavra : linha + " " + palavra;
                if (medir.applyAsInt(tentativa) <= largura) {
                    linha.setLength(0);
                    linha.append(tentativa);
                    continue;
                }
                if (linha.length() > 0) linhas.add(linha.toString());
                linha.setLength(0);
                if (medir.applyAsInt(palavra) <= largura) {
                    linha.append(palavra);
                } else {
                    // Palavra maior que a largura inteira: quebra caractere a caractere.
                    for (int i = 0; i < palavra.length(); i++) {
                        String mais = linha.toString() + palavra.charAt(i);
                        if (medir.applyAsInt(mais) > largura && linha.length() != 0) {
                            linhas.add(linha.toString());
                            linha.setLength(0);
                            linha.append(palavra.charAt(i));
                        } else {
                            linha.append(palavra.charAt(i));
                        }
                    }
                }
            }
            if (linha.length() > 0) linhas.add(linha.toString());
        }
        return linhas;
    }

    /**
     * Base height of 31 plus 11 for each extra line: zero or one line gives 31, and three lines
     * give 53.
     */
    public static int alturaDaBolha(int linhas) {
        return 31 + 11 * Math.max(0, linhas - 1);
    }
}
