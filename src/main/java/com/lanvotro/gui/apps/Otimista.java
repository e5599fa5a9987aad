package com.lanvotro.gui.apps;

import java.util.HashMap;
import java.util.Map;

/**
 * Ledor OTIMISTA de um flag ligado/desligado: a UI reflete a escolha NA HORA, sem esperar o
 * servidor. A {@link #tocar mão} anota QUAL novo valor o jogador escolheu e QUANDO.
 * {@link #aplicar} sobrepõe essa escolha ao valor que chegou do servidor; sem escolha pendente (ou já
 * expirada) vale o dado do servidor.
 *
 * <p><b>Expiração:</b> passado {@link #VALIDADE_MS}, a escolha é esquecida e o valor volta a seguir
 * o servidor sozinho. Genérico na chave.
 */
final class Otimista<K> {

    /** Tempo após o qual um clique sem eco do servidor volta a valer a fonte de verdade. */
    static final long VALIDADE_MS = 1500L;

    /* A mão: QUAL valor foi escolhido e QUANDO. */
    private record Desejo(boolean valor, long quando) {}

    private final Map<K, Desejo> desejos = new HashMap<>();

    /** Valor a pintar: o da mão se houver, senão o {@code doServidor}. */
    boolean aplicar(K chave, boolean doServidor) {
        // Entries older than VALIDADE_MS still win here until expirar runs; the caller must call
        // expirar first for expiry to take effect.
        Desejo d = desejos.get(chave);
        return d == null ? doServidor : d.valor();
    }

    /**
     * Anota o clique: a tela mostrava {@code naTela}, então o valor desejado é o OPOSTO.
     */
    void tocar(K chave, boolean naTela, long agora) {
        // A second click on the same key overwrites the first, so the wish always follows the
        // latest screen state and restarts the timer.
        desejos.put(chave, new Desejo(!naTela, agora));
    }

    /** Esquece as escolhas anotadas há mais de {@link #VALIDADE_MS}. */
    void expirar(long agora) {
        // Strictly greater: a wish exactly VALIDADE_MS old survives this pass. Example: quando
        // 1000, agora 2500 keeps it; agora 2501 drops it.
        desejos.values().removeIf(d -> agora - d.quando() > VALIDADE_MS);
    }

    /** Zera todas as escolhas pendentes. */
    void limpar() {
        desejos.clear();
    }
}
