package com.lanvotro.client;

import java.util.List;

import net.minecraft.client.KeyMapping;

/**
 * As teclas que controlam uma chamada sem abrir o celular, registradas no
 * sistema de controles do jogo.
 */
public final class TeclasDaChamada {

    /**
     * Translation key for the group these keys appear under in the controls screen.
     */
    public static final String CATEGORIA = "key.categories.celular";

    public static final KeyMapping ATENDER =
            new KeyMapping("key.celular.call.answer", 79, CATEGORIA);
    public static final KeyMapping RECUSAR =
            new KeyMapping("key.celular.call.decline", 75, CATEGORIA);
    public static final KeyMapping MUDO =
            new KeyMapping("key.celular.call.mute", 85, CATEGORIA);
    public static final KeyMapping ABRIR =
            new KeyMapping("key.celular.call.open", 73, CATEGORIA);
    public static final KeyMapping DESLIGAR =
            new KeyMapping("key.celular.call.hang_up", 74, CATEGORIA);

    private TeclasDaChamada() {
    }

    public static List<KeyMapping> todas() {
        // Fixed, immutable list for registering all five keys in one place.
        return List.of(ATENDER, RECUSAR, MUDO, ABRIR, DESLIGAR);
    }

    /**
     * Consome todos os cliques acumulados da tecla e diz se houve algum.
     */
    public static boolean apertou(KeyMapping tecla) {
        // Keeps reading until no presses are left, so several presses in one tick act as one and
        // none are left over for the next tick.
        boolean houve = false;
        while (tecla.consumeClick()) houve = true;
        return houve;
    }

    /** Nome traduzido da tecla atual, para os avisos acompanharem a troca. */
    public static String nome(KeyMapping tecla) {
        // Reads the current binding on each call, so a remap shows up right away.
        return tecla.getTranslatedKeyMessage().getString();
    }
}
