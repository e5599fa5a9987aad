package com.lanvotro.store;

import java.util.UUID;

/**
 * Duas pontas sem ordem intrínseca, em ordem canônica. Serve para a chave de
 * uma conversa ser a MESMA vista dos dois lados: A→B e B→A chegam no mesmo
 * bucket, sem montagens de string que possam errar.
 */
record Dupla(UUID um, UUID outro) {

    /**
     * The lower UUID always comes first, so de(a, b) equals de(b, a); when x equals y both ends
     * are the same.
     */
    static Dupla de(UUID x, UUID y) {
        return x.compareTo(y) <= 0 ? new Dupla(x, y) : new Dupla(y, x);
    }

    /** A ponta que não é {@code quem}, ou null se {@code quem} não está na dupla. */
    UUID oposto(UUID quem) {
        if (um.equals(quem)) {
            return outro;
        }
        // When both ends are equal, asking about that id returns the same id.
        return outro.equals(quem) ? um : null;
    }
}
