/*
 * Starts the game with the host.loader property set to forge and checks that /phone version
 * reports Forge. It then gives and uses the phone item and sends a notes.create action, expecting
 * the note to come back in the client's last snapshot.
 */
package com.lanvotro.forge;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.gui.CelularScreen;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class ForgeStartTest {

    @Test
    void theForgeEntryStartsTheModAndItsChannelCarriesAnAction() {
        // Set before Jogo.abrir, so the property is in place when the game starts.
        System.setProperty("host.loader", "forge");
        Minecraft mc = Jogo.abrir();
        assertEquals(List.of("[Modern Phone] v1.0.0 — Minecraft 1.21.1 · Forge + Simple Voice Chat 2.6.x"), Jogo.digitar("/phone version"));

        Jogo.digitar("/give @s celular:celular");
        Jogo.usarItem();
        assertTrue(Jogo.ate(() -> mc.screen instanceof CelularScreen, 20));
        // The payload's fields are separated by pipes, and the first one is the title that the
        // check below looks for.
        DeviceClient.sendAction(mc.player.getUUID(), "notes.create", "Forge note|sent over the Forge channel||");
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().notes().notes().stream().anyMatch(nota -> "Forge note".equals(nota.title())), 20));
    }
}
