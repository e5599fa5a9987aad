package com.lanvotro.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ContactEntry;
import com.lanvotro.data.ContactView;
import com.lanvotro.gui.apps.ContactsApp;
import com.lanvotro.gui.widgets.TextField;
import com.lanvotro.store.DeviceStore;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Contacts as a user runs it: the phone opened with the item, the app's FAB, fields, card and menu. */
class ContactsAppTest {

    /** Makes a bot with /phone bot and returns its number (digits). */
    private static String bot(String nome) {
        List<String> linhas = Jogo.digitar("/phone bot " + nome);
        // The two tokens after "number " are taken from the last line, and only their digits are
        // kept. For example, "number (11) 91234-5678" gives "11912345678".
        return linhas.get(linhas.size() - 1).replaceAll(".*number ([^ ]+ [^ ]+).*", "$1").replaceAll("\\D", "");
    }

    private static Optional<ContactView> noAparelho(String numero) {
        // This reads the server's saved profile, not the client snapshot, so it shows what was
        // actually stored.
        return DeviceStore.get(Jogo.servidor()).profile(Minecraft.getInstance().player.getUUID()).orElseThrow()
                .contacts().stream().map(ContactEntry::snapshot).filter(c -> numero.equals(c.number())).findFirst();
    }

    /** Taps the middle of a text field the app mounted on the screen. */
    private static void tocarCampo(CelularScreen tela, ContactsApp app, String campo) {
        TextField caixa = (TextField) TelaDoCelular.campo(app, campo);
        // The tap lands 10 px inside the left edge, halfway down the field.
        TelaDoCelular.tocar(tela, caixa.getX() + 10, caixa.getY() + caixa.getHeight() / 2.0);
    }

    /** Taps a zone the roster recorded in its last frame (kind and number), as drawn. */
    private static void tocarZona(CelularScreen tela, ContactsApp app, String tipo, String numero) {
        for (Object zona : (List<?>) TelaDoCelular.campo(app, "zones")) {
            // Zones are matched by their toString form, so this depends on kind being the first
            // component and key the last.
            if (!zona.toString().startsWith("Zone[kind=" + tipo + ",") || !zona.toString().endsWith("key=" + numero + "]")) continue;
            int x = (int) TelaDoCelular.chamar(zona, "x"), y = (int) TelaDoCelular.chamar(zona, "y");
            TelaDoCelular.tocar(tela, x + (int) TelaDoCelular.chamar(zona, "w") / 2.0, y + (int) TelaDoCelular.chamar(zona, "h") / 2.0);
            return;
        }
        fail("No " + tipo + " zone for " + numero);
    }

    /** FAB, number, name, "Add contact". */
    private static void adicionar(CelularScreen tela, ContactsApp app, String numero, String nome) {
        // Taps use fixed screen coordinates. A change to the app's layout moves these targets.
        TelaDoCelular.tocar(tela, 270, 474);                       // "+ New contact"
        TelaDoCelular.escrever(tela, numero);                      // the number field has the focus
        tocarCampo(tela, app, "nameField");
        TelaDoCelular.escrever(tela, nome);
        TelaDoCelular.tocar(tela, 180, 469);                       // "Add contact"
    }

    @Test
    void lookUpAddEditFavouriteCallAndRemove() {
        CelularScreen tela = TelaDoCelular.abrir();
        String bia = bot("Bia"), caio = bot("Caio");
        if (tela.isLocked()) TelaDoCelular.tecla(tela, 257);
        TelaDoCelular.tocarIcone(tela, 0);
        ContactsApp app = (ContactsApp) tela.activeAppInstance();

        // substring(1) drops the first digit, leaving the number one digit short.
        adicionar(tela, app, bia.substring(1), "Bia");             // one digit short: refused
        assertTrue(noAparelho(bia.substring(1)).isEmpty() && noAparelho(bia).isEmpty());
        TelaDoCelular.foto("contacts-short-number");
        tocarCampo(tela, app, "numberField");
        for (int i = 0; i < 10; i++) TelaDoCelular.tecla(tela, 259);
        TelaDoCelular.escrever(tela, bia);
        // Typing the full number starts a lookup. The test waits until the snapshot's search
        // result carries that number.
        assertTrue(Jogo.ate(() -> bia.equals(DeviceClient.lastSnapshot().searchResult().number()), 20));
        assertEquals("Bia", DeviceClient.lastSnapshot().searchResult().ownerName());   // the lookup found the bot
        TelaDoCelular.foto("contacts-lookup");
        TelaDoCelular.tocar(tela, 180, 469);
        assertTrue(Jogo.ate(() -> noAparelho(bia).isPresent(), 20));
        adicionar(tela, app, caio, "Caio");
        assertTrue(Jogo.ate(() -> noAparelho(caio).isPresent(), 20));
        TelaDoCelular.foto("contacts-list");

        tocarZona(tela, app, "GO_CARD", bia);                      // Bia's row in the list opens her card
        TelaDoCelular.tocar(tela, 279, 56);                        // favourite
        // PINNED maps each player's UUID to that player's set of pinned numbers.
        assertTrue(((java.util.Map<?, Set<String>>) TelaDoCelular.campo(app, "PINNED")).get(Minecraft.getInstance().player.getUUID()).contains(bia));
        TelaDoCelular.tocar(tela, 180, 303);                       // "Edit"
        for (int i = 0; i < 3; i++) TelaDoCelular.tecla(tela, 259);
        TelaDoCelular.escrever(tela, "Beatriz");
        TelaDoCelular.tocar(tela, 180, 469);                       // "Save changes"
        assertTrue(Jogo.ate(() -> "Beatriz".equals(noAparelho(bia).get().customName()), 20));
        TelaDoCelular.foto("contacts-card");

        TelaDoCelular.tocar(tela, 70, 210);                        // "Call": the dialer asks the server, which answers a bot is offline
        // The dialer's reply shows up in the screen's legendaDaFoto field.
        assertTrue(Jogo.ate(() -> "Bia is offline.".equals(TelaDoCelular.campo(tela, "legendaDaFoto")), 20));

        TelaDoCelular.tocar(tela, 313, 56);                        // "⋯" menu
        TelaDoCelular.tocar(tela, 180, 470);                       // "Delete"
        assertTrue(Jogo.ate(() -> noAparelho(bia).isEmpty(), 20));
        assertTrue(noAparelho(caio).isPresent());

        TelaDoCelular.tocar(tela, 333, 57);                        // the search lens
        // The search bar grows over several ticks, so this wait allows up to 200.
        assertTrue(Jogo.ate(() -> TelaDoCelular.campo(app, "findField") != null, 200));   // the bar has grown
        Jogo.ticks(1);                                             // typing starts a frame later
        TelaDoCelular.escrever(tela, "Cai");
        assertEquals("Cai", ((TextField) TelaDoCelular.campo(app, "findField")).getValue());
    }
}
