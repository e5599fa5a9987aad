package fab.celular.store;

import java.util.UUID;

// Os dois lados da conversa na mesma ordem, para "A fala com B" e "B fala com A" virarem a
// mesma chave.
record Dupla(UUID um, UUID outro) {

    static Dupla de(UUID x, UUID y) {
        // Ties keep the given order, so de(x, x) gives a pair with both sides equal.
        return x.compareTo(y) <= 0 ? new Dupla(x, y) : new Dupla(y, x);
    }

    // A ponta que não é `quem`, ou null quando `quem` nem entra no meio.
    UUID oposto(UUID quem) {
        // When both sides are the same id, the result is that same id.
        if (um.equals(quem)) {
            return outro;
        }
        return outro.equals(quem) ? um : null;
    }
}
