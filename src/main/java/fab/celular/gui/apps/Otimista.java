package fab.celular.gui.apps;

import java.util.HashMap;
import java.util.Map;

/**
 * Atualização otimista de toggles, sem dependência de Minecraft. Depois de um
 * toque, a chave guarda o valor esperado (o oposto do que a tela mostrava) e a
 * tela pinta esse valor no lugar do que vem do servidor, até o desejo expirar.
 */
final class Otimista<K> {
    /** Tempo, em ms, que um desejo segura o valor antes de ser descartado. */
    static final long VALIDADE_MS = 1500;

    private record Desejo(boolean valor, long quando) {}

    private final Map<K, Desejo> desejos = new HashMap<>();

    /** Valor pra pintar: o desejado, se houver um pra chave; senão o do servidor. */
    boolean aplicar(K chave, boolean doServidor) {
        Desejo d = desejos.get(chave);
        return d == null ? doServidor : d.valor();
    }

    /** Toque: o valor esperado passa a ser o oposto do que está na tela. */
    void tocar(K chave, boolean naTela, long agora) {
        // A second tap before expiry replaces the wish and restarts its clock, since it reads what
        // the screen currently paints.
        desejos.put(chave, new Desejo(!naTela, agora));
    }

    /** Varrida periódica: descarta os desejos mais velhos que a validade. */
    void expirar(long agora) {
        // The strict greater-than keeps a wish alive at exactly 1500 ms; expiry happens only here,
        // so without periodic calls a wish holds its value indefinitely.
        desejos.values().removeIf(d -> agora - d.quando() > VALIDADE_MS);
    }

    void limpar() {
        desejos.clear();
    }
}
