/*
 * Starts a dedicated server and two client subprocesses, Ana and Bia, through Processo, then
 * checks between them voice calls, the /phone call commands, video calls, messages with social and
 * chess notifications, music heard by nearby players, an unanswered call and a player leaving
 * mid-call. A client step is named after a Passos method: passo runs it once and returns its
 * result, ate polls it up to a limit, and esperarLinha waits for a process's log line. The tests
 * run in @Order because they share the processes, the saved contacts and whatever state the
 * previous test left.
 */
package com.lanvotro.calls;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two players on the dedicated server, each client in its own JVM on loopback, both with phones:
 * calls, the /phone call commands, video, messages and music between them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChamadasTest {

    /**
     * Named after this JVM's pid so concurrent runs use separate folders for the server and both
     * clients.
     */
    private static final Path PASTA = Path.of("target", "chamadas", String.valueOf(ProcessHandle.current().pid())).toAbsolutePath();
    /** The call keys of TeclasDaChamada (GLFW codes): answer, mute, hang up. */
    private static final int O = 79, U = 85, J = 74;

    private static Processo servidor;
    private static Processo ana;
    private static Processo bia;
    private static String numeroDaAna;
    private static String numeroDaBia;

    @BeforeAll
    static void subir() {
        // One free port is shared by the server and both clients; the server is also given both
        // player names.
        int porta = Processo.portaLivre();
        servidor = Processo.servidor(PASTA.resolve("server"), porta, List.of(), "Ana", "Bia");
        ana = Processo.cliente(PASTA.resolve("ana"), porta, "Ana", List.of());
        bia = Processo.cliente(PASTA.resolve("bia"), porta, "Bia", List.of());
        // Each client gets a phone, reads its number, and saves the other's number as a contact;
        // waiting for Ana's contact to appear ensures the saves reached the server before any test
        // runs.
        ana.pegarCelular();
        bia.pegarCelular();
        numeroDaAna = ana.passo("numero");
        numeroDaBia = bia.passo("numero");
        ana.passo("salvarContato", numeroDaBia, "Bia");
        bia.passo("salvarContato", numeroDaAna, "Ana");
        assertTrue(ana.ate("temContato", 100, numeroDaBia));
    }

    @AfterAll
    static void descer() {
        // Clients close before the server; the null checks cover a setup that failed partway.
        for (Processo p : new Processo[] {bia, ana, servidor}) if (p != null) p.close();
    }

    /** Ana dials Bia from Contacts; Bia's HUD rings and she answers with the answer key. */
    private static void anaLigaBiaAtende() {
        // Used by the tests that need a call already answered.
        ana.passo("usarItem");
        assertTrue(ana.ate("celularAberto", 100));
        ana.passo("ligarPelosContatos", numeroDaBia);
        assertTrue(bia.ate("tocandoParaMim", 100), "Bia's phone did not ring");
        // Ana's screen is closed so her later call keys are pressed with no screen open, as in
        // chamadaDeVoz.
        ana.passo("fecharTela");
        bia.passo("tecla", O);
        assertTrue(bia.ate("emChamadaAtiva", 100), "Bia's answer did not make the call active");
        assertTrue(ana.ate("emChamadaAtiva", 100));
    }

    @Test
    @Order(1)
    void chamadaDeVoz() {
        ana.passo("usarItem");
        assertTrue(ana.ate("celularAberto", 100));
        ana.passo("ligarPelosContatos", numeroDaBia);
        assertTrue(bia.ate("tocandoParaMim", 100), "Bia's phone did not ring");
        assertTrue(bia.ate("faixaDaChamadaNaHud", 20), "no incoming-call banner on Bia's HUD");
        // The format is state, kind, then participants sorted by name: Ana placed the call so she
        // counts as accepted, while Bia has not answered yet.
        assertEquals("ringing voice Ana:accepted Bia", ana.passo("chamada"));
        bia.passo("tecla", O);
        assertTrue(bia.ate("emChamadaAtiva", 100), "Bia's answer did not make the call active");
        assertTrue(ana.ate("emChamadaAtiva", 100));
        // The server log confirms that both players joined the call's voice line.
        servidor.esperarLinha("Ana joined line");
        servidor.esperarLinha("Bia joined line");

        ana.passo("fecharTela");
        ana.passo("tecla", U);
        // The failure message shows Bia's view of the call to help diagnose a mismatch.
        assertTrue(bia.ate("chamadaTem", 100, "Ana:accepted:muted"), bia.passo("chamada"));
        assertTrue(ana.ate("chamadaTem", 100, "Ana:accepted:muted"));
        bia.passo("tecla", J);
        assertTrue(ana.ate("semChamada", 100), ana.passo("chamada"));
        assertTrue(bia.ate("semChamada", 100));
        // The line's id is not known here, so the log line is matched by prefix and suffix.
        servidor.esperarLinha(l -> l.contains("[Modern Phone] line ") && l.endsWith(" closed"), "the line closed");

        // Declined on the phone's in-call overlay.
        Processo.dormir(1000);
        ana.passo("usarItem");
        assertTrue(ana.ate("celularAberto", 100));
        ana.passo("ligarPelosContatos", numeroDaBia);
        bia.passo("usarItem");
        assertTrue(bia.ate("celularAberto", 100));
        // With Bia's phone open, the ringing call shows as an overlay on the phone screen, where
        // she taps decline.
        assertTrue(bia.ate("telaTocando", 100), "no incoming call on Bia's phone screen");
        bia.passo("tocarBotaoDaChamada", "decline");
        assertTrue(ana.ate("semChamada", 100), ana.passo("chamada"));
        assertTrue(bia.ate("semChamada", 100));
        ana.passo("fecharTela");
        bia.passo("fecharTela");
    }

    @Test
    @Order(2)
    void comandosDaChamada() {
        // With no active call the test tone is refused.
        ana.digitar("/phone testvoice");
        assertTrue(ana.ate("noChat", 100, "Join an ACTIVE call before testing voice."));
        Processo.dormir(1000);
        anaLigaBiaAtende();

        ana.digitar("/phone calls");
        assertTrue(ana.ate("noChat", 100, "1 active call(s):"));
        // The last chat line containing "(2): " is the call's entry listing two participants;
        // neither may be marked muted yet.
        String linha = ana.passo("linhaDoChat", "(2): ");
        assertTrue(linha.contains("Ana") && linha.contains("Bia") && !linha.contains("[muted]"), linha);
        ana.passo("tecla", U);
        assertTrue(ana.ate("chamadaTem", 100, "Ana:accepted:muted"));
        ana.digitar("/phone calls");
        assertTrue(ana.ate("noChat", 100, "Ana[muted]"));
        ana.passo("tecla", U);
        // After the second U unmutes her, Bia sees "Ana:accepted Bia:accepted", which contains
        // this text only when Ana is not muted.
        assertTrue(bia.ate("chamadaTem", 100, "Ana:accepted Bia"));

        ana.digitar("/phone testvoice");
        // 100 packets of 20 ms make the 2 s tone; Bia must count at least 100 received, and the
        // peak she measured must equal 12000.
        assertTrue(ana.ate("noChat", 100, "Test tone: 100 packets of 20 ms sent through your voice (440 Hz, 2 s)."));
        assertTrue(bia.ate("vozRecebidaAte", 100, 100), "Bia received " + bia.passo("vozRecebida") + " packets");
        assertEquals("12000", bia.passo("picoRecebido"));
        bia.esperarLinha("[Modern Phone][voice] received 100 packets");

        // Reset ends every call, so both sides go idle and the calls list is empty.
        ana.digitar("/phone reset");
        assertTrue(ana.ate("noChat", 100, "All active calls cleared."));
        assertTrue(ana.ate("semChamada", 100));
        assertTrue(bia.ate("semChamada", 100));
        ana.digitar("/phone calls");
        assertTrue(ana.ate("noChat", 100, "No active calls."));
    }

    @Test
    @Order(3)
    void videochamada() {
        Processo.dormir(1000);
        ana.passo("usarItem");
        assertTrue(ana.ate("celularAberto", 100));
        ana.passo("videochamadaPelosContatos", numeroDaBia);
        bia.passo("usarItem");
        assertTrue(bia.ate("celularAberto", 100));
        assertTrue(bia.ate("telaTocando", 100));
        // Bia answers from the phone's overlay, so Ana's call becomes active as a video call.
        bia.passo("tocarBotaoDaChamada", "answer");
        assertTrue(ana.ate("emChamadaAtiva", 100), ana.passo("chamada"));
        assertTrue(ana.passo("chamada").startsWith("active video"), ana.passo("chamada"));
        Processo.dormir(3500);                                     // Ana's video controls fade out
        ana.passo("tocarBotaoDoVideo", 2);                         // a tap on the faded shrink button only wakes them
        assertEquals("true", ana.passo("chamadaEmTelaCheia"));
        // The controls are awake now, so this second tap shrinks the video and leaves fullscreen.
        ana.passo("tocarBotaoDoVideo", 2);
        assertEquals("false", ana.passo("chamadaEmTelaCheia"));
        // The slow drag goes from corner 1 to corner 3; pip() then reports corner 3 with the back
        // camera.
        bia.passo("arrastarPipDevagar");
        assertEquals("3 back", bia.passo("pip"));
        ana.passo("fecharTela");
        bia.passo("fecharTela");
        // Frames are checked on the HUD once both screens are closed, with up to 200 polls.
        assertTrue(bia.ate("quadroDoOutro", 200), "no frame of Ana's camera on Bia's HUD; Ana sent " + ana.passo("quadrosEnviados"));
        assertTrue(ana.ate("quadroDoOutro", 200), "no frame of Bia's camera on Ana's HUD");
        ana.passo("tecla", J);
        assertTrue(bia.ate("semChamada", 100));
    }

    @Test
    @Order(4)
    void mensagensSocialXadrez() {
        // Marks the sound count so sonsDesde lists only sounds played after this point, here the
        // message alert.
        bia.passo("marcarSons");
        ana.passo("mensagem", numeroDaBia, "Oi Bia");
        assertTrue(bia.ate("conversaTem", 100, numeroDaAna, "Oi Bia"));
        assertTrue(bia.ate("notificado", 100, "Messages: "), bia.passo("notificacoes"));
        assertTrue(bia.passo("notificacoes").contains("Oi Bia"), bia.passo("notificacoes"));
        assertEquals("\ud83d\udcf1 Ana sent you a message", bia.passo("barra"));
        assertFalse(bia.passo("sonsDesde").isEmpty());

        ana.passo("contaSocial", "ana");
        bia.passo("contaSocial", "bia");
        // Half-second pauses separate account creation, the follow and the post, since the post
        // notification needs Bia to already follow Ana.
        Processo.dormir(500);
        bia.passo("seguir", "ana");
        Processo.dormir(500);
        ana.passo("publicar", "Hello", "first post");
        assertTrue(bia.ate("notificado", 100, "Social: @ana posted: first post"), bia.passo("notificacoes"));

        // Bia's number and 10 make the challenge's action payload; she must get a chess
        // notification.
        ana.passo("desafiarNoXadrez", numeroDaBia);
        assertTrue(bia.ate("notificado", 100, "Chess: "), bia.passo("notificacoes"));
    }

    @Test
    @Order(5)
    void musicaParaQuemEstaPerto() throws Exception {
        // A 480-ticks-per-quarter sequence of 24 notes climbing 60 to 71 twice, each on for 400 of
        // its 480 ticks; for example i = 13 plays note 61 from tick 6240 to 6640.
        Sequence midi = new Sequence(Sequence.PPQ, 480);
        Track faixa = midi.createTrack();
        for (int i = 0; i < 24; i++) {
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i % 12, 90), i * 480L));
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i % 12, 0), i * 480L + 400));
        }
        Files.createDirectories(PASTA.resolve("ana/phone_midi"));
        // Written as a type 0 file into Ana's phone_midi folder; the import must find at least one
        // song.
        MidiSystem.write(midi, 0, PASTA.resolve("ana/phone_midi/escala.mid").toFile());
        ana.passo("importarMidi");
        assertTrue(ana.ate("acervoTem", 100, 1));

        // Bia is moved 1000 blocks away; after 3 seconds she must have no song from others and no
        // notes sounded.
        servidor.digitar("tp Bia 1000 64 0");
        servidor.esperarLinha("Teleported Bia");
        bia.passo("marcarSons");
        ana.passo("tocarParaTodos");
        Processo.dormir(3000);
        assertEquals("", bia.passo("musicaDeOutros"), "Bia, 1000 blocks away, got the song");
        assertEquals("0", bia.passo("notasTocadas"));

        servidor.digitar("tp Bia Ana");
        // Next to Ana she must get the song named after the file, sound at least 3 notes as note
        // block sounds, and see the music notification.
        assertTrue(bia.ate("musicaDeOutrosTem", 100, "escala"), "Bia, beside Ana, did not get the song");
        assertTrue(bia.ate("notasAte", 100, 3), "Bia sounded " + bia.passo("notasTocadas") + " notes");
        assertTrue(bia.passo("sonsDesde").contains("note_block"), bia.passo("sonsDesde"));
        assertTrue(bia.passo("notificacoes").contains("Music: Ana is playing: escala"), bia.passo("notificacoes"));
    }

    @Test
    @Order(6)
    void chamadaSemResposta() {
        Processo.dormir(1000);
        bia.passo("marcarSons");
        ana.passo("usarItem");
        assertTrue(ana.ate("celularAberto", 100));
        ana.passo("ligarPelosContatos", numeroDaBia);
        ana.passo("fecharTela");
        // Ana's screen is closed and Bia's phone is not opened, so the ring can only come from the
        // phone in her pocket.
        assertTrue(bia.ate("tocandoParaMim", 100));
        Processo.dormir(3000);
        assertFalse(bia.passo("sonsDesde").isEmpty(), "no ringtone in Bia's pocket");
        // About 40 seconds pass in total before polling whether the unanswered call ended on both
        // sides, counting as one missed call for Bia.
        Processo.dormir(37_000);
        assertTrue(bia.ate("semChamada", 200), "the unanswered call did not time out: " + bia.passo("chamada"));
        assertTrue(ana.ate("semChamada", 100));
        assertEquals("1", bia.passo("chamadasPerdidas"));
        assertTrue(bia.passo("notificacoes").contains("Contacts: Missed call: from Ana"), bia.passo("notificacoes"));
    }

    @Test
    @Order(7)
    void quemSaiEncerraAChamada() {
        Processo.dormir(1000);
        anaLigaBiaAtende();
        // Closing Bia's client mid-call must end Ana's call; the server logs Bia leaving the game
        // and Ana leaving the line.
        bia.close();
        assertTrue(ana.ate("semChamada", 100), ana.passo("chamada"));
        servidor.esperarLinha("Bia left the game");
        servidor.esperarLinha("Ana left line");
    }
}
