package fab.celular.data.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

 // As contas puras do chat, fora da tela.
public final class ChatRegras {

    private ChatRegras() {}

    public static final String PREFIXO_ESPIADA = "op:";

    // Quantas na janela sao de outros e voce ainda nao leu.
    public static int devidas(List<ChatMessage> janela, UUID eu, UUID lidoAte) {
        if (janela == null || eu == null) return 0;
        int devidas = 0;
        for (ChatMessage m : janela) {
            // A marca zera a conta: so conta o que vem depois dela
            if (lidoAte != null && lidoAte.equals(m.id())) {
                devidas = 0;
                continue;
            }
            // Autor nulo nao conta
            if (m.deleted() || m.senderId() == null || m.senderId().equals(eu)
                    || m.isReadBy(eu)) continue;
            devidas++;
        }
        return devidas;
    }

    //Ultimo id da janela ou nulo
    public static UUID ultimoId(List<ChatMessage> janela) {
        return janela == null || janela.isEmpty() ? null : janela.get(janela.size() - 1).id();
    }

    // Primeiro id da janela ou nulo
    public static UUID primeiroId(List<ChatMessage> janela) {
        return janela == null || janela.isEmpty() ? null : janela.get(0).id();
    }

    // Degraus da escada. A ordem importa, do menor pro maior.
    private static final long[] DEGRAUS = {60L, 3600L, 86400L};
    private static final String[] SUFIXOS = {"m", "h", "d"};

    // Um dia real em ticks, a 20 ticks por segundo
    public static final long DIA_REAL_TICKS = 60L * 60L * 24L * 20L;

    // Formata o atraso: now, 5m, 2h, 3d, truncando pro maior degrau que cabe.
    public static String idade(long atrasoTicks) {
        // Integer division truncates: 7199 s gives "1h" and 59 s gives "now". Example: 144000
        // ticks is 7200 s, which is "2h".
        long segundos = atrasoTicks / 20L;
        for (int i = DEGRAUS.length - 1; i >= 0; i--) {
            long unidades = segundos / DEGRAUS[i];
            if (unidades > 0) return unidades + SUFIXOS[i];
        }
        return "now";
    }


    // Quebra manual por palavra mais o corte em palavra maior que a linha; o \n quebra na hora
    public static List<String> dobrar(String texto, int largura, ToIntFunction<String> medir) {
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isEmpty()) { linhas.add(""); return linhas; }
        // The -1 keeps trailing empty pieces, so "a\n" produces two lines and the second one is
        // empty.
        for (String trecho : texto.split("\n", -1)) {
            if (trecho.isEmpty()) { linhas.add(""); continue; }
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
                // Palavra maior que a linha inteira e cortada por letra.
                if (medir.applyAsInt(palavra) > largura) {
                    for (int i = 0; i < palavra.length(); i++) {
                        String mais = linha.toString() + palavra.charAt(i);
                        // A character that overflows starts a new line. On an empty line it is
                        // placed anyway, so a single wide character can't loop forever.
                        if (medir.applyAsInt(mais) > largura && linha.length() != 0) {
                            linhas.add(linha.toString());
                            linha.setLength(0);
                            linha.append(palavra.charAt(i));
                        } else {
                            linha.append(palavra.charAt(i));
                        }
                    }
                } else {
                    linha.append(palavra);
                }
            }
            if (linha.length() > 0) linhas.add(linha.toString());
        }
        return linhas;
    }

    // Altura da bolha pra caber as linhas.
    public static int alturaDaBolha(int linhas) {
        // A 31-pixel base plus 11 pixels per extra line. Example: 3 lines gives 53. Zero or
        // negative input gives 31.
        return 31 + 11 * Math.max(0, linhas - 1);
    }
}
