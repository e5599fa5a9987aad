package com.lanvotro;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.gui.CelularScreen;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void phoneCommandsAnswer() {
        Jogo.abrir();
        List<String> versao = Jogo.digitar("/phone version");
        assertEquals(List.of("[Modern Phone] v1.0.0 — Minecraft 1.21.1 · NeoForge + Simple Voice Chat 2.6.x"), versao);
        assertEquals(5, Jogo.digitar("/phone help").size());
        assertEquals(List.of("[Modern Phone] No active calls."), Jogo.digitar("/phone calls"));
    }

    @Test
    void firstUseLinksThePhoneAndOpensTheLockScreen() {
        Minecraft mc = Jogo.abrir();
        Jogo.digitar("/give @s celular:celular");
        Jogo.usarItem();
        assertTrue(Jogo.ate(() -> mc.screen instanceof CelularScreen, 20));
        CelularScreen tela = (CelularScreen) mc.screen;
        assertTrue(tela.isLocked());
        tela.keyPressed(257, 0, 0);
        assertTrue(Jogo.ate(() -> !tela.isLocked(), 40));
    }
}
