package fab.celular.store;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

// Texto de localização das fotos: dimensão do jogador e, para a câmera, as coordenadas do bloco.
final class Coord {

    private Coord() {}

    /**
     * Format is "<dimension id> x y z", taken from the player's block position, so the numbers are
     * whole block coordinates rather than the exact position.
     */
    static String de(class_3222 jogador) {
        class_2338 onde = jogador.method_24515();
        return jogador.method_51469().method_27983().method_29177() + " "
                + onde.method_10263() + " " + onde.method_10264() + " " + onde.method_10260();
    }

    // Telas arquivadas levam só a dimensão, sem coordenadas.
    static String pintura(class_3222 jogador) {
        return jogador.method_51469().method_27983().method_29177() + " paint";
    }
}
