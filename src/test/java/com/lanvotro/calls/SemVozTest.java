/*
 * Starts a dedicated server and two clients, Ana and Bia, all with -Dhost.voicechat=false. Chat
 * replies and steps run inside the clients then check two things: the /phone commands report that
 * voice chat is missing, and a call from Ana to Bia is refused with a toast while neither side
 * ends up in a call.
 */
package com.lanvotro.calls;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The server and both clients without the voice chat mod (-Dhost.voicechat=false): calls are refused. */
class SemVozTest {

    @Test
    void semOModDeVoz() {
        // The folder name includes this JVM's process id, so separate runs never share worlds or
        // logs.
        Path pasta = Path.of("target", "semvoz", String.valueOf(ProcessHandle.current().pid())).toAbsolutePath();
        List<String> semVoz = List.of("-Dhost.voicechat=false");
        int porta = Processo.portaLivre();
        // Ana and Bia are passed as operators, which the /give in pegarCelular relies on. The
        // resources close in reverse order, so the clients are stopped before the server.
        try (Processo servidor = Processo.servidor(pasta.resolve("server"), porta, semVoz, "Ana", "Bia");
             Processo ana = Processo.cliente(pasta.resolve("ana"), porta, "Ana", semVoz);
             Processo bia = Processo.cliente(pasta.resolve("bia"), porta, "Bia", semVoz)) {
            ana.digitar("/phone");
            assertTrue(ana.ate("noChat", 100, "[Modern Phone] SVC=missing activeGroups=0."));
            ana.pegarCelular();
            bia.pegarCelular();

            ana.passo("usarItem");
            assertTrue(ana.ate("celularAberto", 100));
            ana.passo("ligarPelosContatos", bia.passo("numero"));
            // Arguments are evaluated left to right, so the toast text for the failure message is
            // read only after ate has finished waiting.
            assertTrue(ana.ate("toastTem", 100, "Voice chat mod missing on the server."), ana.passo("toast"));
            assertEquals("idle", ana.passo("chamada"));
            assertEquals("false", bia.passo("tocandoParaMim"));

            ana.digitar("/phone calls");
            assertTrue(ana.ate("noChat", 100, "[Modern Phone] SVC backend not active."));
            ana.digitar("/phone testvoice");
            assertTrue(ana.ate("noChat", 100, "[Modern Phone] No Simple Voice Chat on the server: no voice path to test."));
        }
    }
}
