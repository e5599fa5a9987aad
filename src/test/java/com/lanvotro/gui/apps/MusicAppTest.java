/*
 * Drives the phone's music app end to end: it writes two generated MIDI files and one file that is
 * not MIDI into the game directory's phone_midi folder, then taps the MIDI tab and the file
 * import. It checks that only the two valid files become songs, listed by name with their note
 * counts. It then plays the second song, checks the notices and the server relay's broadcast back
 * to the player, and checks the note-block sounds that were played afterwards.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.midi.MidiSongs;
import com.lanvotro.client.midi.SongPlayer;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import org.junit.jupiter.api.Test;

class MusicAppTest {

    @Test
    void aMidiFileFromThePhoneMidiFolderIsImportedAndPlayedThroughTheServerRelay() throws Exception {
        CelularScreen tela = Aparelho.ligar();
        Minecraft mc = Minecraft.getInstance();
        Path pasta = Files.createDirectories(mc.gameDirectory.toPath().resolve("phone_midi"));
        midi(pasta.resolve("Chord.mid"), 0, 60, 64, 67);                   // three notes at once
        midi(pasta.resolve("Scale.mid"), 2, 60, 62, 64, 65, 67, 69, 71, 72);  // eight notes, one every 2 MIDI ticks
        Files.write(pasta.resolve("broken.mid"), new byte[] {1, 2, 3});     // not a MIDI: skipped

        Aparelho.abrirApp(tela, AppIds.MUSIC, MusicApp.class);
        DeviceLayout m = Aparelho.medidas(tela);
        // Every tap below is a fixed offset from the app area, which starts 22 pixels under
        // screenY. The play row is derived from the nav bar: with navBarY 400, play is 400 - 4 -
        // 78 + 30 = 348.
        int x = m.screenX, y = m.screenY + 22, w = m.screenW, play = m.navBarY - 4 - 78 + 30;
        // With w = 200, the tap lands at x + 16 + 168 * 3 / 4 = x + 142, three quarters of the way
        // across the inner tab strip.
        Aparelho.tocar(tela, x + 16 + (w - 32) * 3 / 4, y + 56);            // the MIDI tab
        Aparelho.tocar(tela, x + w - 49, y + 122);                          // "From file"
        assertTrue(Jogo.ate(() -> !MidiSongs.ocupado() && !MidiSongs.lista().isEmpty(), 200));
        assertEquals("2 song(s) imported.", MidiSongs.recado());
        assertEquals(List.of("Chord", "Scale"), MidiSongs.lista().stream().map(MidiSongs.Song::nome).toList());
        // Index 1 is Scale, following the order asserted above, and its count matches the eight
        // pitches passed to midi.
        assertEquals(8, MidiSongs.lista().get(1).notas());

        Aparelho.tocar(tela, x + 40, play);                                 // play, with no song picked
        assertEquals("Pick a song from the list.", Aparelho.aviso(tela));
        Aparelho.tocar(tela, x + w / 2, y + 218);                           // the second card: Scale
        // The sound list is sampled before playing so that the check below only counts sounds from
        // this song.
        int antes = mc.getSoundManager().played().size();
        Aparelho.tocar(tela, x + 40, play);                                 // "Play for people nearby"
        assertEquals("Playing Scale within 48 blocks.", Aparelho.aviso(tela));
        assertTrue(Jogo.ate(() -> SongPlayer.minha() != null, 60));         // the relay's broadcast, back to the player
        assertEquals("Scale", SongPlayer.minha().musica());
        Aparelho.foto("music");
        assertTrue(Jogo.ate(() -> SongPlayer.minha() == null, 200));        // played to the end
        List<SoundInstance> sons = mc.getSoundManager().played().subList(antes, mc.getSoundManager().played().size()).stream()
                .filter(s -> s.getLocation().getPath().startsWith("block.note_block")).toList();
        // Scale's eight pitches rise from 60 to 72 with one note each, so eight note-block sounds
        // are expected, each higher in pitch than the one before.
        assertEquals(8, sons.size());
        for (int i = 1; i < sons.size(); i++) assertTrue(sons.get(i).getPitch() > sons.get(i - 1).getPitch());
    }

    /** A one-track MIDI file: the notes, {@code passo} MIDI ticks apart, each held one tick. */
    private static void midi(Path arquivo, int passo, int... notas) throws Exception {
        // PPQ with resolution 4 gives four ticks per quarter note, so Scale's step of 2 ticks is
        // an eighth note.
        Sequence sequencia = new Sequence(Sequence.PPQ, 4);
        Track faixa = sequencia.createTrack();
        for (int i = 0; i < notas.length; i++) {
            // Note i starts at tick i * passo and ends one tick later. With passo 0, all three
            // notes of Chord start together at tick 0.
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notas[i], 100), (long) i * passo));
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notas[i], 0), (long) i * passo + 1));
        }
        // A type 0 file holds exactly one track, which is the only track this sequence has.
        MidiSystem.write(sequencia, 0, arquivo.toFile());
    }
}
