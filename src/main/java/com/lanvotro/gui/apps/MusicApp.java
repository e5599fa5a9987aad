/*
 * Runs a phone-style music app with two tabs: a Discs tab that plays the built-in record sounds
 * locally, with a queue, shuffle and a sleep timer, and a MIDI tab that downloads or imports songs
 * and plays one for nearby players. Playback state lives in static fields so it outlives the
 * screen: the current track, its start mark, the sound instance, the sleep deadline and the
 * shuffle flag. tickGlobalSleepTimer is the outside hook that checks the timer and advances the
 * queue, and render also stops playback when the timer expires or the sound has been dropped. Each
 * frame, render paints the background gradient first and stores its colors, because every later
 * cover-corner rounding repaints the background from them through fundoEm. Input follows a press,
 * drag, release pattern: mouseClicked resets gesture state and records a pending target,
 * mouseDragged turns it into scrolling past 6 px, and mouseReleased commits taps, seeks, volume
 * and flings.
 */
package com.lanvotro.gui.apps;

import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.midi.MidiSongs;
import com.lanvotro.client.midi.SongPlayer;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;
import com.mojang.math.Axis;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Music player with vanilla discs and downloadable MIDI songs.
 */
public final class MusicApp extends AppScreen {

    /**
     * One disc entry: a display name in the form "Artist - Title", which tituloDe and artistaDe
     * split at the first " - ", paired with the record sound played when the disc is chosen.
     */
    private record Disco(String nome, Holder<SoundEvent> som) {}

    /**
     * The disc catalogue. Its index is the track number held in faixaAtual and is also used by
     * SEGUNDOS, the mosaic tiles and the queue order. The first four entries also form the collage
     * shown when nothing is playing.
     */
    private static final Disco[] ACERVO = {
            new Disco("C418 - 13",     SoundEvents.MUSIC_DISC_13),
            new Disco("C418 - Cat",    SoundEvents.MUSIC_DISC_CAT),
            new Disco("C418 - Blocks", SoundEvents.MUSIC_DISC_BLOCKS),
            new Disco("C418 - Chirp",  SoundEvents.MUSIC_DISC_CHIRP),
            new Disco("C418 - Far",    SoundEvents.MUSIC_DISC_FAR),
            new Disco("C418 - Mall",   SoundEvents.MUSIC_DISC_MALL),
            new Disco("C418 - Mellohi",SoundEvents.MUSIC_DISC_MELLOHI),
            new Disco("C418 - Stal",   SoundEvents.MUSIC_DISC_STAL),
            new Disco("C418 - Strad",  SoundEvents.MUSIC_DISC_STRAD),
            new Disco("C418 - Ward",   SoundEvents.MUSIC_DISC_WARD),
            new Disco("C418 - 11",     SoundEvents.MUSIC_DISC_11),
            new Disco("C418 - Wait",   SoundEvents.MUSIC_DISC_WAIT),
            new Disco("Lena Raine - Otherside", SoundEvents.MUSIC_DISC_OTHERSIDE),
            new Disco("Lena Raine - Pigstep",  SoundEvents.MUSIC_DISC_PIGSTEP)
    };

    /**
     * Track lengths in seconds, kept parallel to ACERVO. duracaoSeg returns 180 for any index
     * outside this array. The queue advances only by comparing elapsed wall-clock time against
     * these values, not by listening for the sound to end.
     */
    private static final int[] SEGUNDOS = {178, 185, 345, 185, 174, 197, 96, 150, 188, 251, 71, 238, 195, 148};

    /** Cover gradients, picked by the hash of the disc name. */
    private static final int[][] PALETAS = {
            {0xFF7C3AED, 0xFFDB2777}, {0xFF0EA5E9, 0xFF22D3EE},
            {0xFFF59E0B, 0xFFEF4444}, {0xFF10B981, 0xFF0EA5E9},
            {0xFFEC4899, 0xFFF59E0B}, {0xFF6366F1, 0xFF10B981}
    };

    /** Name of the disc playing now, or null. */
    public static volatile String NOW_PLAYING_NAME;
    /**
     * Writes the volatile static field so that readers outside the screen see the change; every
     * stop path writes null here through pararAudioLocal.
     */
    private static void anunciar(String nome) { NOW_PLAYING_NAME = nome; }

    /**
     * Checks the sleep timer and advances the disc queue; works without the
     * Music app being open.
     */
    public static void tickGlobalSleepTimer() {
        // Stops when the sleep timer has just expired (venceuOSono clears it, so this fires once)
        // or when mute was switched on while a disc plays. pararAudioLocal clears vozAtual but
        // keeps faixaAtual; avancarFila then finds vozAtual null and resets faixaAtual to -1.
        if (venceuOSono() || (vozAtual != null && ClientPrefs.semSom())) pararAudioLocal();
        // The disc queue keeps advancing while the app is closed.
        avancarFila();
    }
    /**
     * Absolute wall-clock deadline of the sleep timer in ms; 0, or any time already past, means
     * the timer is off. It is static so the timer keeps running after the app closes.
     */
    private static long fimDoSonoMs = 0;

    /** Tabs shown above the player. */
    private static final String[] ABAS = {"Discs", "MIDI"};

    // ---- Player tab geometry -------------------------------------------

    /** Square cover, leaving space for the record to peek out from behind it. */
    private static final int CAPA_LADO = 104;
    /**
     * Vertical offsets measured from the stage top (Palco.y). TRILHA_Y, FILEIRA_Y and MOSAICO_Y
     * are read by both the drawing and the hit tests, so changing one moves the element and its
     * click area together.
     */
    private static final int CAPA_Y = 74;
    private static final int SOB_CAPA = 178;
    private static final int TITULO_Y = 190;
    private static final int TRILHA_Y = 226;
    private static final int FILEIRA_Y = 268;
    private static final int RUBRICA_Y = 300;
    private static final int MOSAICO_Y = 316;

    /**
     * Gap between mosaic tiles, used both between the two columns and between rows.
     */
    private static final int VAO = 12;
    /**
     * Cover height inside a tile. The title and artist lines sit below it, at ARTE_H + 8 and
     * ARTE_H + 20.
     */
    private static final int ARTE_H = 92;
    /**
     * Full tile height. It sets the row pitch (LADRILHO_H + VAO = 134) in linhaY and the hit box
     * in ladrilhoEm.
     */
    private static final int LADRILHO_H = 122;

    // Press-animation ids; the bases keep tiles and cards apart from the buttons.
    private static final int BASE_LADRILHO = 100;
    /**
     * Each pressable element has one id for escalaAfundada: the command buttons use their ordinals
     * 0 to 4, tile i uses 100 + i and MIDI card i uses 200 + i. Because only one id is held at a
     * time, only one element shrinks at once.
     */
    private static final int BASE_CARTAO = 200;
    /**
     * Press ids for the MIDI tab's play button, Download button and "From file" button.
     */
    private static final int ALVO_TOCAR_MIDI = 60;
    private static final int ALVO_BAIXAR = 61;
    private static final int ALVO_PASTA = 62;

    // ---- MIDI tab geometry ---------------------------------------------

    private static final int ABAS_Y = 42;
    /**
     * Tab bar height. mouseClicked uses the same value, so the tab hit area matches the drawn
     * pill.
     */
    private static final int ABAS_H = 28;
    private static final int URL_Y = 78;
    private static final int URL_H = 32;
    /**
     * The message row sits 40 px below the link field's top, which is 8 px under the 32-px field.
     * The list starts 14 px further down, at 78 + 40 + 14 = 132 from the stage top.
     */
    private static final int RECADO_Y = URL_Y + 40;
    private static final int LISTA_Y = RECADO_Y + 14;
    /**
     * Card height. The list pitch is CARTAO_H + 8 = 60, and listaDeMusicas and cartaoEm must both
     * use that same pitch.
     */
    private static final int CARTAO_H = 52;
    /**
     * Height of the "playing near you" card. While it shows, topoDaLista pushes the list down by
     * VIZINHO_H + 8 = 64.
     */
    private static final int VIZINHO_H = 56;
    /**
     * Footer height, reserved at the stage bottom for the play button and volume slider. The list
     * ends 8 px above it.
     */
    private static final int RODAPE_H = 78;
    /**
     * Button widths. The link field takes what is left: w - 32 - 58 - 8.
     */
    private static final int BOTAO_BAIXAR_W = 58;
    private static final int BOTAO_PASTA_W = 66;

    // ---- Estado --------------------------------------------------------

    private enum Comando {
        /**
         * dx is each button's horizontal offset from the row center, and raio is its drawn radius.
         * Clicks hit within raio + 3. The ordinal doubles as the button's press-animation id.
         */
        ALEATORIO(-118, 17), ANTERIOR(-64, 19), TOCAR(0, 26), PROXIMA(64, 19), SONO(118, 17);

        private final int dx;
        private final int raio;

        Comando(int dx, int raio) { this.dx = dx; this.raio = raio; }
    }

    /**
     * FILEIRA holds every command in declaration order, which is the order the click test tries
     * them. PULOS holds the two drawn as plain skip buttons rather than toggles.
     */
    private static final Comando[] FILEIRA = Comando.values();
    private static final Comando[] PULOS = {Comando.ANTERIOR, Comando.PROXIMA};

    /** Durações do ciclo do timer de sono; zero desliga. */
    private static final long[] SONO_PASSOS = {10L * 60_000, 30L * 60_000, 60L * 60_000, 0L};
    /**
     * Labels parallel to SONO_PASSOS. girarSono toasts the label at the same index as the chosen
     * duration.
     */
    private static final String[] SONO_ROTULOS = {"10 min", "30 min", "60 min", "off"};
    /** Tempo restante mínimo para cada passo do ciclo seguir ao próximo. */
    private static final long[] SONO_LIMIARES = {1L, 11L * 60_000, 31L * 60_000};

    /** App area below the status bar, down to the navigation bar. */
    private record Palco(int x, int y, int w, int h) {
        /**
         * The stage starts 22 px below the screen top, under the status bar, and ends at the
         * navigation bar, with a height of at least 80. Example: screenY 10 and navBarY 400 give y
         * 32 and h 368.
         */
        static Palco de(AppContext ctx) {
            DeviceLayout l = ctx.layout();
            int topo = l.screenY + 22;
            return new Palco(l.screenX, topo, l.screenW, Math.max(80, l.navBarY - topo));
        }
        /**
         * meio is the horizontal center. pe is the bottom with a 4-px margin; it is the lower
         * limit of the mosaic and the anchor of the MIDI footer.
         */
        int meio() { return x + w / 2; }
        int pe() { return y + h - 4; }
    }

    /**
     * Index into ACERVO of the disc playing, or -1. It is static, like marcaInicioMs (the
     * wall-clock ms at which the track counts as started, shifted by seeking) and aleatorio, so
     * the queue survives closing and reopening the app.
     */
    private static int faixaAtual = -1;
    private static long marcaInicioMs = 0;
    private static boolean aleatorio = false;
    /**
     * The track this instance last saw in render; a mismatch starts a background tint fade. It
     * starts at -1, so a freshly opened screen fades once to the current disc.
     */
    private int faixaDoFade = -1;
    /** Sound of the disc playing now, or null. */
    private static SimpleSoundInstance vozAtual;

    /**
     * Scroll state of the disc mosaic; its maximum is reset every frame from the row count.
     */
    private final Motion.Scroll rolagem = new Motion.Scroll();

    /** O vinil: gira enquanto toca e desacelera ao parar. */
    private final Motion.Value giro = new Motion.Value(0f, 600L, Motion.OUT_CUBIC);
    /**
     * Press depth from 0 to 1 with a 130-ms ease. afundar snaps it to 1, and soltar eases it back
     * to 0.
     */
    private final Motion.Value afundo = new Motion.Value(0f, 130L, Motion.OUT_CUBIC);

    /** Troca de glifo do TOCAR — o botão não pode trocar de desenho de um frame para o outro. */
    private final Motion.Timer trocaGlifo = new Motion.Timer();
    /** Onda do botão ALEATÓRIO ao ligar. */
    private final Motion.Timer anelAleatorio = new Motion.Timer();
    /** Onda do botão SONO ao armar. */
    private final Motion.Timer anelSono = new Motion.Timer();

    /**
     * Timer of the background tint fade.
     */
    private final Motion.Timer fade = new Motion.Timer();
    /**
     * corDe and corPara are the start and end colors of the fade; 0 means no color yet, and render
     * uses the accent in its place.
     */
    private int corDe = 0, corPara = 0;

    /** Gradiente do fundo do frame atual, usado para arredondar cantos; ângulo do vinil. */
    private int fundoTopo, fundoY0, fundoY1, fundoBase;
    /**
     * Rotation of the record in degrees, advanced by girarVinil from the frame time.
     */
    private float anguloVinil;
    /**
     * Time of the previous girarVinil call, used for the frame delta.
     */
    private long ultimoFrameMs = Motion.now();
    /** Ícone mostrado antes da última troca do botão central. */
    private boolean glifoEraTocando;

    // ---- Mosaic and tab state ------------------------------------------

    private int ladrilhoSobMouse = -1;
    /**
     * Press id that is currently shrunk, or -1. render clears it once the release animation has
     * settled, so no element keeps matching it.
     */
    private int alvoAfundado = -1;
    /** Press registered but still subject to conversion into drag or click on release. */
    private int ladrilhoPendente = -1;
    /**
     * Set when a press starts inside the mosaic band; mouseDragged then scrolls the mosaic.
     */
    private boolean arrastandoMosaico;
    /** Total drag since press: at 6 px it is drag; below that it is a tap. */
    private double arrastoY;
    /** Progress-bar drag in progress; also holds the queue from advancing. */
    private static boolean puxandoTrilha;
    /** Progress fraction held while dragging; keeps the handle where the finger stopped. */
    private float fracaoTrilha;
    /** Active tab: 0 = Discs, 1 = MIDI. */
    private int aba = 0;

    /** Link field, created on the first draw of the MIDI tab. */
    private TextField campoUrl;
    /**
     * Scroll state of the MIDI song list.
     */
    private final Motion.Scroll rolagemMidi = new Motion.Scroll();
    /**
     * Index into MidiSongs.lista(), or -1. Every use checks it against the current list size,
     * because the list can change under it.
     */
    private int midiSelecionada = -1;
    /**
     * Card pressed but not yet released. It becomes the selection on release unless the drag
     * passed 6 px first.
     */
    private int cartaoPendente = -1;
    private boolean arrastandoMidi;
    /**
     * Vertical drag accumulated since the press on the MIDI list.
     */
    private double arrastoMidiY;
    /** Volume drag: the slider follows the finger; the value is saved on release. */
    private boolean puxandoVolume;
    /**
     * Live slider value from 0 to 100 while dragging, or -1, in which case volumeAtual shows the
     * saved preference.
     */
    private int volumeArrastado = -1;

    public MusicApp() { super("Music", 10); }

    /**
     * Each frame: stops playback if needed, starts a tint fade when the track changes, advances
     * the record, then paints the background before the tab contents so that fundoEm has this
     * frame's colors.
     */
    @Override
    public void render(AppContext ctx, int mouseX, int mouseY, float partialTick) {
        Palco p = Palco.de(ctx);
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int accent = corDeDestaque(t);

        // Sleep timer expired, or the sound was dropped elsewhere: stop.
        if (venceuOSono() || (faixaAtual >= 0 && vozAtual == null)) parar();

        // A track change triggers this branch, including a change to -1, but only a real disc sets
        // a new target. After stopping, the last tint stays.
        if (faixaDoFade != faixaAtual) {
            faixaDoFade = faixaAtual;
            if (faixaAtual >= 0) iniciarFade(corDaCapa(ACERVO[faixaAtual].nome(), 0));
        }
        girarVinil(faixaAtual >= 0);
        // Once the release ease has reached 0 and stopped, the held id is dropped.
        if (alvoAfundado >= 0 && afundo.target() == 0f && !afundo.animating()) alvoAfundado = -1;

        // Before any disc has played, both ends are 0 and fall back to the accent, so the tint is
        // simply the accent.
        int de = corDe == 0 ? accent : corDe, para = corPara == 0 ? accent : corPara;
        // The fade takes 480 ms; a finished timer keeps returning the end color.
        int tinta = entreCores(de, para, fade.t(480, Motion.OUT_CUBIC));
        // The tint is mixed 34% into the background in dark themes and 20% in light ones. The
        // gradient covers the top 62% of the stage (228 px of a 368-px stage), then the base color
        // continues flat.
        fundoTopo = misturar(v2Bg(t), tinta, t.dark ? 0.34f : 0.20f);
        fundoY0 = p.y();
        fundoY1 = p.y() + Math.round(p.h() * 0.62f);
        fundoBase = v2Bg(t);
        g.fillGradient(p.x(), p.y(), p.x() + p.w(), fundoY1, fundoTopo, fundoBase);
        g.fill(p.x(), fundoY1, p.x() + p.w(), p.y() + p.h(), fundoBase);

        desenharCabecalho(ctx, p);
        desenharAbas(ctx, p, accent);
        // Tab 0 shows the player and the disc mosaic; tab 1 shows the MIDI view.
        if (aba == 0) {
            desenharPlayer(ctx, p, accent, mouseX, mouseY);
            desenharMosaico(ctx, p, accent, mouseX, mouseY);
        } else {
            desenharMidi(ctx, p, accent, mouseX, mouseY);
        }
    }

    // ---- Cabeçalho -----------------------------------------------------

    private void desenharCabecalho(AppContext ctx, Palco p) {
        DeviceTheme t = ctx.theme();
        drawScaled(ctx.graphics(), Fonts.bold(), "Music", p.x() + 16, p.y() + 12, 1.6f, t.onSurface);
        // The remaining sleep time, when set, takes priority over the subtitle of either tab.
        String sobra = restaDoSono();
        String legenda;
        if (!sobra.isEmpty()) legenda = "Stops in " + sobra;
        else if (aba == 0) legenda = "Your library · " + ACERVO.length + " discs";
        else {
            // Song count with the singular or plural wording; zero shows an import hint instead.
            int quantas = MidiSongs.lista().size();
            legenda = quantas == 0
                    ? "Import songs from .mid files"
                    : quantas + (quantas == 1 ? " song · heard 48 blocks away" : " songs · heard 48 blocks away");
        }
        draw(ctx, legenda, p.x() + 16, p.y() + 30, v2Muted(t));
    }

    // ---- Seleção de aba ------------------------------------------------

    private void desenharAbas(AppContext ctx, Palco p, int accent) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        // The tab bar is inset 16 px on each side, each tab takes half its width, and the active
        // pill is inset 2 px inside its half.
        int x = p.x() + 16, y = p.y() + ABAS_Y, w = p.w() - 32;
        pill(g, x, y, w, ABAS_H, withAlpha(t.onSurface, t.dark ? 18 : 14));
        int meia = w / 2;
        for (int i = 0; i < ABAS.length; i++) {
            boolean ativa = i == aba;
            int ix = x + i * meia;
            if (ativa) pill(g, ix + 2, y + 2, meia - 4, ABAS_H - 4, accent);
            drawCentered(g, ativa ? Fonts.bold() : ctx.font(), ABAS[i], ix, y + 9, meia,
                    ativa ? v2OnAccent(accent) : v2Muted(t));
        }
    }

    // ---- Player --------------------------------------------------------

    /** Avança o ângulo do vinil conforme o tempo do frame. */
    private void girarVinil(boolean tocando) {
        long agora = Motion.now();
        // The frame delta is capped at 0.1 s, so after a long gap between frames the record does
        // not jump ahead.
        float dt = Math.min(0.1f, (agora - ultimoFrameMs) / 1000f);
        ultimoFrameMs = agora;
        // giro eases between 0 and 1 over 600 ms, so the record speeds up and slows down instead
        // of starting or stopping at once.
        giro.set(tocando ? 1f : 0f);
        if (!Motion.reduced()) {
            // At full speed the record turns 54° per second. With reduced motion the angle stays
            // fixed, while giro still eases.
            anguloVinil = (anguloVinil + giro.get() * 54f * dt) % 360f;
        }
    }

    /** Escala do alvo pressionado; os demais ficam em 1. */
    private float escalaAfundada(int alvo) {
        // A fully pressed target draws at 93% size.
        return alvoAfundado == alvo ? 1f - 0.07f * afundo.get() : 1f;
    }

    /** Segura o alvo até o próximo toque; {@link #soltar} relaxa. */
    private void afundar(int alvo) {
        alvoAfundado = alvo;
        // Snapping shows the press on the same frame instead of easing in.
        afundo.snap(1f);
    }

    private void soltar() {
        // Eases back only while a target is held; render then clears the id.
        if (alvoAfundado >= 0) afundo.set(0f);
    }

    /** Capa, título, trilha e botões da faixa atual. */
    private void desenharPlayer(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        Font bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        // tocando also checks the bounds of ACERVO before any index below is used.
        boolean tocando = faixaAtual >= 0 && faixaAtual < ACERVO.length;
        int cx = p.meio();
        int capaX = cx - CAPA_LADO / 2, capaY = y + CAPA_Y;

        // O vinil segue visível enquanto desacelera.
        if (tocando || giro.get() > 0.01f) {
            // The record's center sits 2 px right of the cover's right edge, at mid height. With a
            // radius of 40 it reaches 42 px beyond the cover and 38 px under it.
            int vx = capaX + CAPA_LADO + 2, vy = capaY + CAPA_LADO / 2;
            g.pose().pushPose();
            // Translating to the center, rotating, then translating back turns the drawing around
            // the record's center rather than the screen origin.
            g.pose().translate(vx, vy, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(anguloVinil));
            g.pose().translate(-vx, -vy, 0);
            // While the record slows down after a stop, faixaAtual is -1, so the label takes disc
            // 0's color.
            String rotulo = ACERVO[tocando ? faixaAtual : 0].nome();
            fillCircle(g, vx, vy, 40, 0xFF20242E);
            ring(g, vx, vy, 40, 2, 0xFF2C313D);
            ring(g, vx, vy, 34, 1, 0x2EFFFFFF);
            ring(g, vx, vy, 27, 1, 0x22FFFFFF);
            ring(g, vx, vy, 21, 1, 0x1AFFFFFF);
            fillCircle(g, vx, vy, 13, corDaCapa(rotulo, 0));
            fillCircle(g, vx, vy, 4, v2Bg(t));
            // Desenhado antes da capa, que o cobre em parte.
            g.pose().popPose();
        }

        // Capa da faixa tocando; mosaico das quatro primeiras quando parado.
        if (tocando) capa(g, capaX, capaY, CAPA_LADO, ACERVO[faixaAtual].nome(), true);
        else {
            // q & 1 picks the column and q >> 1 the row, giving four 52-px quadrants taken from
            // the first four discs.
            for (int q = 0; q < 4; q++)
                capaChapada(g, capaX + (q & 1) * (CAPA_LADO / 2), capaY + (q >> 1) * (CAPA_LADO / 2),
                        CAPA_LADO / 2, CAPA_LADO / 2, ACERVO[q].nome());
            selo(g, capaX, capaY, CAPA_LADO);
            // The corners are rounded once, after all four quadrants, so the cut matches the
            // background behind them.
            arredondarSobreFundo(g, capaX, capaY, CAPA_LADO, CAPA_LADO, 16);
        }

        // ---- Título --------------------------------------------------------------------
        String titulo = tocando ? tituloDe(ACERVO[faixaAtual].nome()) : "Vanilla discs";
        String artista = tocando ? artistaDe(ACERVO[faixaAtual].nome()) : "Tap a cover to start";
        // The width is divided by 1.2 because the title is drawn at 1.2 scale.
        String tituloCurto = fit(bold, titulo, (int) ((w - 96) / 1.2f));
        textoEscaladoNoCentro(g, bold, tituloCurto, cx, y + TITULO_Y, 1.2f, t.onSurface);
        textoEscaladoNoCentro(g, ctx.font(), fit(ctx, artista, w - 60), cx, y + TITULO_Y + 18, 1.0f, v2Muted(t));

        // The VU bars go left of the scaled title: half of its drawn width, plus an 8-px gap, plus
        // 13 px for three 3-px bars at a 5-px pitch.
        if (tocando) barrasVU(g, cx - (int) (bold.width(tituloCurto) * 1.2f) / 2 - 8 - 13, y + TITULO_Y + 11, accent);

        // Trilha deslizável do andamento: a parte corrida leva o acento.
        int dur = tocando ? duracaoSeg(faixaAtual) : 0;
        // Elapsed time comes from the wall clock since marcaInicioMs, clamped to [0, dur]; it is
        // not read from the sound engine.
        float corridos = tocando ? Math.max(0f, Math.min(dur, (System.currentTimeMillis() - marcaInicioMs) / 1000f)) : 0f;
        int trilhaX = x + 36, trilhaY = y + TRILHA_Y, trilhaW = w - 72;
        // Ao puxar, a fração segue o dedo.
        float frac = puxandoTrilha ? fracaoTrilha : (dur > 0 ? corridos / dur : 0f);
        pill(g, trilhaX, trilhaY, trilhaW, 6, withAlpha(t.onSurface, t.dark ? 40 : 30));
        if (dur > 0) {
            int cheio = Math.round(trilhaW * frac);
            if (cheio > 6) pill(g, trilhaX, trilhaY, cheio, 6, accent);
            // The handle is kept 6 px inside both ends so it never hangs past the track.
            int puxadorX = Math.min(trilhaX + trilhaW - 6, Math.max(trilhaX + 6, trilhaX + cheio));
            // Puxador cresce sob o cursor e ao puxar, com o halo do acento
            // enquanto o dedo segura a faixa.
            boolean perto = puxandoTrilha || inside(mouseX, mouseY, trilhaX - 6, trilhaY - 10, trilhaW + 12, 20);
            // The handle radius is 6 at rest, 7 on hover and 8 while dragging; the drag also adds
            // an accent halo 4 px wider.
            int raio = puxandoTrilha ? 8 : (perto ? 7 : 6);
            if (puxandoTrilha) fillCircle(g, puxadorX, trilhaY + 3, raio + 4, withAlpha(accent, 60));
            fillCircle(g, puxadorX, trilhaY + 3, raio, 0xFFFFFFFF);
        }
        // Elapsed label: a duration of 185 s at a fraction of 0.5 rounds 92.5 up to 93 and shows
        // "1:33".
        drawScaled(g, ctx.font(), mmss(Math.round(dur * frac)), trilhaX, trilhaY + 11, 0.85f, v2Muted(t));
        drawScaledRight(g, ctx.font(), mmss(dur), trilhaX + trilhaW, trilhaY + 11, 0.85f, v2Muted(t));

        int cy = y + FILEIRA_Y;
        // The timer button shows as on while the deadline is still in the future.
        boolean sonoLigado = fimDoSonoMs > System.currentTimeMillis();
        botaoDeEstado(g, t, cx + Comando.ALEATORIO.dx, cy, aleatorio, accent, anelAleatorio, Comando.ALEATORIO, true);
        botaoDeEstado(g, t, cx + Comando.SONO.dx, cy, sonoLigado, accent, anelSono, Comando.SONO, false);

        // Pular: leve, recuado dos botões de verdade.
        for (Comando salto : PULOS) {
            int bx = cx + salto.dx;
            g.pose().pushPose();
            Motion.scaleAround(g, bx, cy, escalaAfundada(salto.ordinal()));
            fillCircle(g, bx, cy, salto.raio, withAlpha(t.onSurface, t.dark ? 26 : 20));
            glifoPular(g, bx, cy, salto == Comando.PROXIMA, t.onSurface);
            g.pose().popPose();
        }

        // TOCAR: único preenchido, com fade+pop ao trocar o ícone.
        g.pose().pushPose();
        // The play button pops to 1.12 and eases back to 1 over 300 ms after each toggle.
        float pulo = trocaGlifo.running(300)
                ? 1f + 0.12f * (1f - trocaGlifo.t(300, Motion.OUT_CUBIC)) : 1f;
        Motion.scaleAround(g, cx, cy, escalaAfundada(Comando.TOCAR.ordinal()) * pulo);
        fillCircle(g, cx, cy, Comando.TOCAR.raio, accent);
        int sobreAccent = v2OnAccent(accent);
        boolean noAr = tocando;
        // Crossfade over 180 ms: the previous glyph (glifoEraTocando) fades out while the current
        // one fades in. A timer that was never started counts as finished.
        float gt = trocaGlifo.started() ? trocaGlifo.t(180) : 1f;
        if (gt < 1f) {
            float f = gt;
            Motion.withAlpha(g, 1f - f, () -> glifoTocar(g, cx, cy, glifoEraTocando, sobreAccent));
            Motion.withAlpha(g, f, () -> glifoTocar(g, cx, cy, noAr, sobreAccent));
        } else glifoTocar(g, cx, cy, noAr, sobreAccent);
        g.pose().popPose();
    }

    /** Botão de alternar: acento inteiro quando ligado. */
    private void botaoDeEstado(GuiGraphics g, DeviceTheme t, int cx, int cy, boolean ligado,
                               int accent, Motion.Timer pulso, Comando cmd, boolean sorteio) {
        // After a toggle is switched on, a ring grows by up to 12 px and fades out over 520 ms.
        if (pulso.running(520)) { // onda que se expande ao ligar
            float rt = pulso.t(520, Motion.OUT_CUBIC);
            ring(g, cx, cy, cmd.raio + Math.round(rt * 12f), 2, Motion.alpha(accent, 1f - rt));
        }
        g.pose().pushPose();
        Motion.scaleAround(g, cx, cy, escalaAfundada(cmd.ordinal()));
        fillCircle(g, cx, cy, cmd.raio, ligado ? accent : withAlpha(t.onSurface, t.dark ? 20 : 16));
        int fg = ligado ? v2OnAccent(accent) : v2Muted(t);
        if (sorteio) glifoAleatorio(g, cx, cy, fg);
        else glifoRelogio(g, cx, cy, fg);
        g.pose().popPose();
    }

    private static void glifoTocar(GuiGraphics g, int cx, int cy, boolean emReproducao, int cor) {
        // Draws a play triangle when stopped and two rounded pause bars when playing.
        if (!emReproducao) {
            seta(g, cx + 2, cy, 14, 9, true, cor); // triângulo de play
            return;
        }
        roundedPanel(g, cx - 8, cy - 9, 6, 18, 2, cor, 0);
        roundedPanel(g, cx + 2, cy - 9, 6, 18, 2, cor, 0);
    }

    /** “Stops in 9:42”, or empty when the timer is at “off”. */
    private static String restaDoSono() {
        // Remaining time, or empty once the deadline has passed. Example: 582000 ms is 582 s,
        // shown as "9:42".
        long falta = fimDoSonoMs - System.currentTimeMillis();
        if (falta <= 0) return "";
        long seg = falta / 1000;
        return (seg / 60) + ":" + (seg % 60 < 10 ? "0" : "") + (seg % 60);
    }

    /**
     * Tile width for two columns with 16-px outer margins and VAO between them; w = 200 gives (200
     * - 32 - 12) / 2 = 78.
     */
    private static int larguraLadrilho(int w) { return (w - 32 - VAO) / 2; }

    /**
     * i & 1 picks the column here, and i >> 1 picks the row in linhaY, which subtracts the rounded
     * scroll.
     */
    private static int colunaX(int x, int w, int i) {
        return x + 16 + (i & 1) * (larguraLadrilho(w) + VAO);
    }

    private static int linhaY(int y, int i, float rolado) {
        return y + MOSAICO_Y + (i >> 1) * (LADRILHO_H + VAO) - Math.round(rolado);
    }

    // ---- Mosaico -------------------------------------------------------

    private void desenharMosaico(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        Font bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        int topo = y + MOSAICO_Y, fundo = p.pe();
        // Rows are the disc count divided by two, rounded up: 14 discs make 7 rows.
        int linhas = (ACERVO.length + 1) / 2;
        // Maximum scroll is the content height minus the visible band: 7 × 134 = 938, minus the
        // space between MOSAICO_Y and the stage bottom, and never below 0.
        rolagem.setMax(Math.max(0, linhas * (LADRILHO_H + VAO) - (fundo - topo)));
        float rolado = rolagem.get();

        draw(ctx, "Up next", x + 16, y + RUBRICA_Y, v2Muted(t));
        // Queue order: shuffled or in order.
        drawScaledRight(g, ctx.font(), aleatorio ? "Shuffle" : "In order", x + w - 16, y + RUBRICA_Y, 0.85f,
                aleatorio ? accent : v2Muted(t));

        // Hover target follows the scroll drawn this frame.
        ladrilhoSobMouse = ladrilhoEm(x, y, w, topo, fundo, mouseX, mouseY, rolado);

        int lw = larguraLadrilho(w);
        // Clips drawing to the mosaic band. The finally block removes the clip even if drawing
        // throws, so later parts are not clipped.
        scissorLogical(ctx, x, topo, x + w, fundo);
        try {
            for (int i = 0; i < ACERVO.length; i++) {
                int tx = colunaX(x, w, i), ty = linhaY(y, i, rolado);
                // Tiles fully outside the band are skipped.
                if (ty > fundo || ty + LADRILHO_H < topo) continue;
                boolean noAr = i == faixaAtual;
                boolean sob = i == ladrilhoSobMouse;
                g.pose().pushPose();
                // Scales around the tile center, combining the press shrink with a 2% hover
                // enlargement.
                Motion.scaleAround(g, tx + lw / 2f, ty + LADRILHO_H / 2f,
                        escalaAfundada(BASE_LADRILHO + i) * (sob ? 1.02f : 1f));
                capa(g, tx, ty, lw, ARTE_H, ACERVO[i].nome(), false);
                if (noAr) {
                    // Soft veil that keeps the cover visible.
                    roundedPanel(g, tx, ty, lw, ARTE_H, 12, withAlpha(0, 120), 0);
                    // The playing tile shows an accent disc with VU bars over a dimmed cover.
                    fillCircle(g, tx + lw / 2, ty + ARTE_H / 2, 16, accent);
                    barrasVU(g, tx + lw / 2 - 6, ty + ARTE_H / 2 + 5, v2OnAccent(accent));
                } else if (sob) {
                    // Hover: dark veil and a play hint.
                    roundedPanel(g, tx, ty, lw, ARTE_H, 12, withAlpha(0, 90), 0);
                    fillCircle(g, tx + lw / 2, ty + ARTE_H / 2, 14, withAlpha(0xFFFFFF, 220));
                    seta(g, tx + lw / 2 + 2, ty + ARTE_H / 2, 10, 6, true, 0xFF10141C);
                }
                draw(g, bold, fit(bold, tituloDe(ACERVO[i].nome()), lw - 30), tx, ty + ARTE_H + 8,
                        noAr ? accent : t.onSurface);
                drawScaled(g, ctx.font(), fit(ctx, artistaDe(ACERVO[i].nome()), lw - 40),
                        tx, ty + ARTE_H + 20, 0.85f, v2Muted(t));
                drawScaledRight(g, ctx.font(), mmss(duracaoSeg(i)),
                        tx + lw, ty + ARTE_H + 20, 0.85f, v2Muted(t));
                g.pose().popPose();
            }
        } finally {
            semRecorte(ctx);
        }

        // Fades tiles scrolling under the top edge into the background.
        int veu = fundoEm(topo);
        // An 8-px strip from the background color at the band top down to transparent.
        g.fillGradient(x, topo, x + w, topo + 8, veu, withAlpha(veu, 0));
    }

    /** Célula do mosaico sob o cursor; -1 fora da grade. */
    private static int ladrilhoEm(int x, int y, int w, int topo, int fundo,
                                   double mx, double my, float rolado) {
        // Points outside the visible band return -1, so tiles clipped from view cannot be hit.
        if (my < topo || my >= fundo) return -1;
        int lw = larguraLadrilho(w);
        // Linear scan over all tiles; the gaps between tiles return -1.
        for (int i = 0; i < ACERVO.length; i++) {
            int tx = colunaX(x, w, i), ty = linhaY(y, i, rolado);
            if (mx >= tx && mx < tx + lw && my >= ty && my < ty + LADRILHO_H) return i;
        }
        return -1;
    }

    /** Triangle drawn as horizontal strips. */
    private static void seta(GuiGraphics g, int cx, int cy, int largura, int meiaAltura,
                             boolean direita, int cor) {
        for (int dy = -meiaAltura; dy <= meiaAltura; dy++) {
            // Each row's length shrinks linearly with its distance from the center row. With
            // largura 14 and meiaAltura 9, dy 0 gives 14 and dy ±9 gives 0, which is skipped.
            // Math.max(1, …) avoids dividing by zero when meiaAltura is 0.
            int comp = largura - (Math.abs(dy) * largura / Math.max(1, meiaAltura));
            if (comp <= 0) continue;
            // A right-pointing arrow anchors every row at the left edge so the tip points right; a
            // left-pointing one anchors at the right edge.
            if (direita) g.fill(cx - largura / 2, cy + dy, cx - largura / 2 + comp, cy + dy + 1, cor);
            else g.fill(cx + largura / 2 - comp, cy + dy, cx + largura / 2, cy + dy + 1, cor);
        }
    }

    /** Seta e barra: lê como “pular”. */
    private static void glifoPular(GuiGraphics g, int cx, int cy, boolean proxima, int cor) {
        // The arrow is offset 1 px away from the bar side, and the 2-px bar is drawn at the tip.
        seta(g, cx + (proxima ? -1 : 1), cy, 8, 5, proxima, cor);
        if (proxima) g.fill(cx + 4, cy - 5, cx + 6, cy + 5, cor);
        else g.fill(cx - 6, cy - 5, cx - 4, cy + 5, cor);
    }

    /** Nota musical sem fonte: cabeça, haste e bandeirola. */
    private static void glifoNota(GuiGraphics g, int cx, int cy, int cor) {
        // A rounded head, a 2-px stem rising from it, and a flag at the top.
        roundedPanel(g, cx - 8, cy + 1, 10, 8, 4, cor, 0);
        g.fill(cx, cy - 9, cx + 2, cy + 5, cor);
        g.fill(cx + 2, cy - 9, cx + 7, cy - 5, cor);
    }

    /** Dois traços cruzados com pontas: “fora de ordem”. */
    private static void glifoAleatorio(GuiGraphics g, int cx, int cy, int cor) {
        // Two crossing diagonals drawn with risco; the filled blocks below add the arrow tips at
        // their right ends.
        risco(g, cx - 8, cy - 5, cx + 6, cy + 5, cor);
        risco(g, cx - 8, cy + 5, cx + 6, cy - 5, cor);
        // Ponta de cada traço, em uma única direção para ficar limpa.
        g.fill(cx + 3, cy + 2, cx + 9, cy + 4, cor);
        g.fill(cx + 7, cy - 1, cx + 9, cy + 4, cor);
        g.fill(cx + 3, cy - 6, cx + 9, cy - 4, cor);
        g.fill(cx + 7, cy - 6, cx + 9, cy - 1, cor);
    }

    /** Relógio desenhado, para o botão de SONO. */
    private static void glifoRelogio(GuiGraphics g, int cx, int cy, int cor) {
        // A 2-px clock ring, a button on top and two hands from the center.
        ring(g, cx, cy + 1, 8, 2, cor);
        g.fill(cx - 3, cy - 10, cx + 3, cy - 8, cor); // botão do cronômetro
        g.fill(cx - 1, cy - 4, cx + 1, cy + 2, cor);   // ponteiro ao centro
        g.fill(cx, cy, cx + 5, cy + 2, cor);
    }

    private static void risco(GuiGraphics g, int x1, int y1, int x2, int y2, int cor) {
        // The step count is the larger axis distance, so consecutive 2×2 dots touch with no gaps.
        // Math.max guards a zero-length line.
        int passos = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= passos; i++) {
            int px = x1 + (x2 - x1) * i / Math.max(1, passos);
            int py = y1 + (y2 - y1) * i / Math.max(1, passos);
            g.fill(px - 1, py - 1, px + 1, py + 1, cor);
        }
    }

    /** Barras que pulsam: o player está vivo; paradas no modo de economia de bateria. */
    private static void barrasVU(GuiGraphics g, int x, int baseY, int cor) {
        // In battery saver mode the bars hold fixed heights of 3, 5 and 7.
        boolean congelado = ClientPrefs.batterySaver();
        double relogio = Motion.now() / 1000.0;
        for (int b = 0; b < 3; b++) {
            // Each bar has its own frequency and phase, giving heights from 3 to 9 px.
            double onda = Math.sin(relogio * (4.4 + b * 1.1) + b * 1.7);
            int altura = congelado ? 3 + b * 2 : 3 + (int) Math.round(6.0 * Math.abs(onda));
            int bx = x + b * 5;
            g.fill(bx, baseY - altura, bx + 3, baseY, cor);
        }
    }

    // ---- Arte da capa --------------------------------------------------

    private static int corDaCapa(String nome, int extremo) {
        // floorMod keeps a negative hashCode inside the palette range, and the same name always
        // gets the same palette. extremo picks the gradient start (0) or end (1).
        return PALETAS[Math.floorMod(nome.hashCode(), PALETAS.length)][extremo];
    }

    /** Cor do fundo na linha dada, pelo gradiente do frame. */
    private int fundoEm(int linha) {
        // Rows below the gradient return the flat base; rows above it are interpolated by
        // position. The result matches what render painted this frame.
        if (linha >= fundoY1) return fundoBase;
        float f = Motion.clamp((float) (linha - fundoY0) / Math.max(1, fundoY1 - fundoY0));
        return entreCores(fundoTopo, fundoBase, f);
    }

    /** Capa quadrada. */
    private void capa(GuiGraphics g, int x, int y, int lado, String nome, boolean grande) {
        // Square case of the cover drawing.
        capa(g, x, y, lado, lado, nome, grande);
    }

    private void capa(GuiGraphics g, int x, int y, int w, int h, String nome, boolean grande) {
        capaChapada(g, x, y, w, h, nome);
        selo(g, x, y, w);
        // Only the large player cover gets the faint note glyph.
        if (grande) glifoNota(g, x + w / 2, y + h / 2, 0x66FFFFFF);
        // Rounding comes last so it also trims the seal and glyph at the corners.
        arredondarSobreFundo(g, x, y, w, h, grande ? 16 : 12);
    }

    /** Selo de disco no canto superior direito. */
    private static void selo(GuiGraphics g, int x, int y, int w) {
        // Seal radius is w / 7 clamped to 6..16: 104 gives 14, and 78 gives 11.
        int r = Math.max(6, Math.min(16, w / 7));
        ring(g, x + w - r - 6, y + r + 6, r, 2, 0x40FFFFFF);
        fillCircle(g, x + w - r - 6, y + r + 6, Math.max(2, r / 4), 0x40FFFFFF);
    }

    /** Pinta o fundo sobre os quatro cantos, recortando o quadrado. */
    private void arredondarSobreFundo(GuiGraphics g, int x, int y, int w, int h, int r) {
        for (int i = 0; i < r; i++) {
            // Inset of row i for a corner of radius r. With r = 12, row 0 gives 12 - sqrt(144 -
            // 121) ≈ 7.2, so 7 px; row 11 gives 0 and is skipped.
            int recuo = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (recuo <= 0) continue;
            // Top and bottom corners take the background color of their own row, so the cut blends
            // into the gradient.
            int cima = fundoEm(y + i), baixo = fundoEm(y + h - i - 1);
            g.fill(x, y + i, x + recuo, y + i + 1, cima);
            g.fill(x + w - recuo, y + i, x + w, y + i + 1, cima);
            g.fill(x, y + h - i - 1, x + recuo, y + h - i, baixo);
            g.fill(x + w - recuo, y + h - i - 1, x + w, y + h - i, baixo);
        }
    }

    private static void capaChapada(GuiGraphics g, int x, int y, int w, int h, String nome) {
        g.fillGradient(x, y, x + w, y + h,
                corDaCapa(nome, 0), corDaCapa(nome, 1));
        // A faint 1-px line every 8 px over the gradient.
        for (int linha = 0; linha < h; linha += 8) {
            g.fill(x, y + linha, x + w, y + linha + 1, 0x0EFFFFFF);
        }
    }

    private static int entreCores(int a, int b, float t) {
        // Interpolates each of red, green and blue linearly; alpha is set to 255. t is not clamped
        // here, which misturar adds.
        int vm = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int vd = (int) (((a >> 8) & 0xFF)  + (((b >> 8) & 0xFF)  - ((a >> 8) & 0xFF))  * t);
        int az = (int) ((a & 0xFF)         + (((b & 0xFF) - (a & 0xFF)) * t));
        return (0xFF << 24) | (vm << 16) | (vd << 8) | az;
    }

    private static int misturar(int a, int b, float t) { return entreCores(a, b, Motion.clamp(t)); }

    // ---- Helpers -------------------------------------------------------

    private static String tituloDe(String nome) {
        // The text after the first " - ", or the whole name when there is no separator.
        int corte = nome.indexOf(" - ");
        return corte < 0 ? nome : nome.substring(corte + 3);
    }

    /**
     * The text before the first " - ", or "Unknown" when there is none.
     */
    private static String artistaDe(String nome) {
        int corte = nome.indexOf(" - ");
        return corte < 0 ? "Unknown" : nome.substring(0, corte);
    }

    private static int duracaoSeg(int i) { return i >= 0 && i < SEGUNDOS.length ? SEGUNDOS[i] : 180; }

    private static String mmss(int segundos) {
        // Negative values show as 0:00; 71 shows as "1:11".
        int s = Math.max(0, segundos);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    // ---- Input ---------------------------------------------------------

    @Override
    public boolean mouseClicked(AppContext ctx, double mouseX, double mouseY, int button) {
        // All gesture state is reset first, so a release that never arrived cannot leave a stale
        // drag or pending tap.
        Palco p = Palco.de(ctx);
        int cx = p.meio();
        ladrilhoPendente = -1;
        arrastandoMosaico = false;
        arrastoY = 0;
        puxandoTrilha = false;
        cartaoPendente = -1;
        arrastandoMidi = false;
        puxandoVolume = false;

        // Tab switch, available on both tabs.
        int abasX = p.x() + 16, abasW = p.w() - 32;
        if (inside(mouseX, mouseY, abasX, p.y() + ABAS_Y, abasW, ABAS_H)) {
            // The left half of the tab bar selects tab 0 and the right half tab 1. Clicking the
            // active tab does nothing but is still consumed.
            int alvo = mouseX < abasX + abasW / 2 ? 0 : 1;
            if (alvo != aba) {
                aba = alvo;
                if (alvo == 0) soltarCampoUrl(); // o campo não fica na aba de discos
            }
            return true;
        }
        // On the MIDI tab, every click after the tab bar goes to cliqueMidi.
        if (aba == 1) return cliqueMidi(ctx, p, mouseX, mouseY);

        // Progress bar jumps and drags. Keep a broad hit area to avoid requiring surgical aim.
        int trilhaX = p.x() + 36, trilhaY = p.y() + TRILHA_Y, trilhaW = p.w() - 72;
        // Seeking only works while a disc plays. The hit area reaches 6 px past each end and 10 px
        // above the track.
        if (faixaAtual >= 0 && inside(mouseX, mouseY, trilhaX - 6, trilhaY - 10, trilhaW + 12, 20)) {
            puxandoTrilha = true;
            // Fraction along the track: with a 128-px track, a click 32 px in gives 0.25. It is
            // clamped to 0..1 when the click lands in the padding.
            fracaoTrilha = Motion.clamp((float) ((mouseX - trilhaX) / Math.max(1, trilhaW)));
            return true;
        }

        int cy = p.y() + FILEIRA_Y;
        for (Comando cmd : FILEIRA) {
            // Circular hit test with a 3-px margin; the first match in FILEIRA wins.
            if (Math.hypot(mouseX - (cx + cmd.dx), mouseY - cy) > cmd.raio + 3) continue;
            afundar(cmd.ordinal());
            acionar(ctx, cmd);
            return true;
        }

        // Separate drag from tap: press, then decide on release depending on distance.
        int topo = p.y() + MOSAICO_Y, fundo = p.pe();
        // A press inside the band may become a scroll or a tap; the tile under it is held and
        // decided on release.
        if (mouseY >= topo && mouseY < fundo) {
            arrastandoMosaico = true;
            int i = ladrilhoEm(p.x(), p.y(), p.w(), topo, fundo, mouseX, mouseY, rolagem.target());
            if (i >= 0) { ladrilhoPendente = i; afundar(BASE_LADRILHO + i); }
        }
        // Every click on this tab is reported as handled, even on empty space.
        return true;
    }

    private void acionar(AppContext ctx, Comando cmd) {
        switch (cmd) {
            case ALEATORIO -> {
                // Toggles shuffle; only switching it on starts the ring.
                aleatorio = !aleatorio;
                if (aleatorio) anelAleatorio.start();
                ctx.screen().toast("Shuffle: " + (aleatorio ? "on" : "off"));
                // Switching shuffle on while idle starts a random disc; Math.random() × 14
                // truncates to 0..13.
                if (aleatorio && faixaAtual < 0) tocar(ctx, (int) (Math.random() * ACERVO.length));
            }
            // Skip buttons act only while a disc plays.
            case ANTERIOR -> { if (faixaAtual >= 0) tocar(ctx, vizinha(-1)); }
            case TOCAR -> {
                // Records which glyph was showing before the state changes, for the crossfade in
                // desenharPlayer.
                glifoEraTocando = faixaAtual >= 0;
                trocaGlifo.start();
                if (faixaAtual >= 0) parar();
                else tocar(ctx, 0);
            }
            case PROXIMA -> { if (faixaAtual >= 0) tocar(ctx, vizinha(1)); }
            case SONO -> girarSono(ctx);
        }
    }

    private void girarSono(AppContext ctx) {
        // The loop counts how many thresholds the remaining time reaches, which gives the next
        // duration. Timer off (0 or less left): step 0, 10 min. 9 min left: step 1, 30 min. 25 min
        // left: step 2, 60 min. 45 min left: step 3, off.
        long agora = System.currentTimeMillis();
        long falta = fimDoSonoMs - agora;
        int passo = 0;
        while (passo < SONO_LIMIARES.length && falta >= SONO_LIMIARES[passo]) passo++;
        fimDoSonoMs = SONO_PASSOS[passo] == 0 ? 0 : agora + SONO_PASSOS[passo];
        // A positive deadline means the timer was armed, so only arming starts the ring.
        if (fimDoSonoMs > agora) anelSono.start(); // só pulsa ao ARMAR, não ao desarmar
        ctx.screen().toast("Timer: " + SONO_ROTULOS[passo]);
    }

    /**
     * Drag handling is tried in order: volume, MIDI list, progress track, mosaic. Only one of them
     * is active per press.
     */
    @Override
    public boolean mouseDragged(AppContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Volume slider: map the X position to 0..100 right away.
        if (puxandoVolume) {
            Palco p = Palco.de(ctx);
            // Same slider geometry as rodapeMidi. With vw 106, a finger 53 px past vx gives 0.5,
            // which is 50.
            int vx = p.x() + 34, vw = p.w() - 34 - 60;
            volumeArrastado = Math.round(Motion.clamp((float) ((mouseX - vx) / Math.max(1, vw))) * 100f);
            return true;
        }
        // Below ~6 px the press remains a tap; after that it becomes song-list scrolling.
        if (arrastandoMidi) {
            arrastoMidiY += dragY;
            // Past 6 px the press becomes a scroll: the pending card is dropped so the release
            // selects nothing, and the shrink eases back.
            if (Math.abs(arrastoMidiY) > 6) { cartaoPendente = -1; soltar(); }
            rolagemMidi.dragBy((float) dragY);
            return true;
        }
        // While seeking, only the fraction follows the finger; the track position is set on
        // release.
        if (puxandoTrilha) {
            Palco p = Palco.de(ctx);
            int trilhaX = p.x() + 36, trilhaW = p.w() - 72;
            fracaoTrilha = Motion.clamp((float) ((mouseX - trilhaX) / Math.max(1, trilhaW)));
            return true;
        }
        // Drags that did not start in the mosaic are not handled here.
        if (!arrastandoMosaico) return false;
        arrastoY += dragY;
        // Same 6-px rule as the MIDI list, applied to the pending tile.
        if (Math.abs(arrastoY) > 6) { ladrilhoPendente = -1; soltar(); }
        rolagem.dragBy((float) dragY);
        return true;
    }

    @Override
    public boolean mouseReleased(AppContext ctx, double mouseX, double mouseY, int button) {
        // Several of these commits can apply to one release; the result reports whether any did.
        boolean tratado = false;
        if (puxandoVolume) {
            // The volume is saved only on release; during the drag only volumeArrastado changes.
            ClientPrefs.setMidiVolume(volumeArrastado);
            volumeArrastado = -1;
            puxandoVolume = false;
            tratado = true;
        }
        if (cartaoPendente >= 0) {
            // Releasing on a card that never became a scroll selects it.
            midiSelecionada = cartaoPendente; // soltar no mesmo cartão seleciona
            cartaoPendente = -1;
            tratado = true;
        }
        if (arrastandoMidi) { rolagemMidi.fling(); arrastandoMidi = false; tratado = true; }
        // Moving the start mark back by fraction × duration makes elapsed time equal the chosen
        // point: 0.5 of 185 s sets it 92.5 s ago. avancarFila reads the same mark, so the
        // next-track time moves with it.
        if (puxandoTrilha) {
            // Só move a marca de tempo da faixa; o som não é reposicionado.
            marcaInicioMs = System.currentTimeMillis() - (long) (fracaoTrilha * duracaoSeg(faixaAtual) * 1000f);
            puxandoTrilha = false;
            tratado = true;
        }
        // Plays the tapped tile; a drag past 6 px has already cleared ladrilhoPendente, so
        // scrolling starts nothing.
        if (ladrilhoPendente >= 0) { tocar(ctx, ladrilhoPendente); ladrilhoPendente = -1; tratado = true; }
        // Hands the remaining drag speed to the scroll as momentum.
        if (arrastandoMosaico) { rolagem.fling(); arrastandoMosaico = false; tratado = true; }
        soltar(); // a anim relaxa vindo qualquer que seja o desfecho
        return tratado;
    }

    @Override
    public boolean mouseScrolled(AppContext ctx, double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls whichever list the active tab shows, 40 per notch.
        if (aba == 1) { rolagemMidi.wheel(scrollY, 40f); return true; } // mesma passada do mosaico
        rolagem.wheel(scrollY, 40f);
        return true;
    }

    /** Só o campo tem ENTER; sem foco ele não deve engolir atalhos do sistema. */
    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int varredura, int mods) {
        // Enter is consumed only while the link field has focus on the MIDI tab; every other key
        // is left to the caller.
        if (aba == 1 && campoUrl != null && campoUrl.isFocused()
                && (tecla == 257 || tecla == 335)) { // GLFW_KEY_ENTER / NUMPAD_ENTER
            baixarDoCampo(ctx);
            return true;
        }
        return false;
    }

    // ---- Reprodução ----------------------------------------------------

    private static int vizinha(int passo) {
        // Shuffle picks uniformly and ignores passo, so "previous" is random too. A pick equal to
        // the current disc moves to the next index when there is more than one disc, so a disc
        // does not repeat back to back.
        if (aleatorio) {
            int sorteio = (int) (Math.random() * ACERVO.length);
            if (sorteio == faixaAtual && ACERVO.length > 1) sorteio = (sorteio + 1) % ACERVO.length;
            return sorteio;
        }
        // In order, floorMod wraps both ways: from 0 with -1 it gives 13, and from 13 with +1 it
        // gives 0.
        return Math.floorMod(faixaAtual + passo, ACERVO.length);
    }

    /** Passa à próxima faixa quando a atual chega ao fim. */
    private static void avancarFila() {
        // The queue also waits while the track is being dragged, so a seek toward the end does not
        // skip mid-drag.
        if (faixaAtual < 0 || puxandoTrilha) return;
        // Som parado por fora: a fila para também.
        if (vozAtual == null) { faixaAtual = -1; return; }
        // Not at the end yet: elapsed wall-clock seconds are still below the listed length.
        if ((System.currentTimeMillis() - marcaInicioMs) / 1000f < duracaoSeg(faixaAtual)) return;
        int proxima = vizinha(1);
        // Stops the finished instance and clears the announced name before the next one starts.
        pararAudioLocal();
        // The next disc starts only when sound is not muted and the Records volume is above zero.
        if (!ClientPrefs.semSom()
                && !(Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.RECORDS) <= 0f)) {
            tocarFaixa(proxima);
            return;
        }
        // Sounds disabled or jukebox volume at zero: stop instead of advancing.
        faixaAtual = -1;
    }

    private void tocar(AppContext ctx, int i) {
        // Stops the current disc first, so a refused request still leaves things silent.
        parar();
        // Refusal toasts the reason and leaves faixaAtual at -1.
        if (recusarPorSilencio(ctx)) return;
        tocarFaixa(i);
    }

    private static void tocarFaixa(int i) {
        // faixaAtual is set before the try. If the sound cannot be created, vozAtual stays null,
        // and render and avancarFila reset the track on their next pass.
        faixaAtual = i;
        try {
            // Som do disco no canal RECORDS, sem atenuação por distância.
            vozAtual = new SimpleSoundInstance(ACERVO[i].som().value().getLocation(),
                    SoundSource.RECORDS, 1f, 1f, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            // Plays through the game's sound manager on the Records channel, so that volume slider
            // applies.
            Minecraft.getInstance().getSoundManager().play(vozAtual);
            anunciar(ACERVO[i].nome());
            // The start mark is taken after play, and the progress bar and queue count from it.
            marcaInicioMs = System.currentTimeMillis();
        } catch (Throwable ignored) {} // isolamento: som nunca derruba o celular
    }

    /**
     * True, after a toast, when the user has silenced jukeboxes, either through
     * the internal mute or the global Records slider.
     */
    private static boolean recusarPorSilencio(AppContext ctx) {
        // Checks the app's own mute first, then the game's Records volume.
        if (ClientPrefs.semSom()) { ctx.screen().toast("Sounds muted in Settings"); return true; }
        if (Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.RECORDS) <= 0f) {
            ctx.screen().toast("Jukebox volume is at 0");
            return true;
        }
        return false;
    }

    private void iniciarFade(int destino) {
        // The new start is the color showing right now, so changing the target mid-fade continues
        // from the current tint instead of jumping.
        corDe = entreCores(corDe == 0 ? destino : corDe, corPara == 0 ? destino : corPara, fade.t(480, Motion.OUT_CUBIC));
        corPara = destino;
        fade.start();
    }

    private void parar() {
        // Unlike pararTudo, this leaves the sleep timer running.
        pararAudioLocal();
        faixaAtual = -1;
    }

    /** Stops the disc and turns the sleep timer off. */
    public static void pararTudo() {
        pararAudioLocal();
        faixaAtual = -1;
        fimDoSonoMs = 0L;
    }

    private static void pararAudioLocal() {
        // The field is cleared before stopping, so playback reads as stopped even if the stop call
        // throws; failures there are swallowed.
        SimpleSoundInstance voz = vozAtual;
        vozAtual = null;
        if (voz != null) {
            try { Minecraft.getInstance().getSoundManager().stop(voz); } catch (Throwable ignored) {}
        }
        anunciar(null);
    }

    /**
     * Global sleep timer; zero means “off”. Returns true once, when the timer
     * expires, and turns it off.
     */
    private static boolean venceuOSono() {
        // Expiry turns the timer off, so only the first check after the deadline returns true.
        if (fimDoSonoMs > 0 && System.currentTimeMillis() >= fimDoSonoMs) {
            fimDoSonoMs = 0;
            return true;
        }
        return false;
    }

    // ---- MIDI tab ------------------------------------------------------

    private void desenharMidi(AppContext ctx, Palco p, int accent, int mouseX, int mouseY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        Font bold = Fonts.bold();
        int x = p.x(), y = p.y(), w = p.w();
        // World time from SongPlayer is the clock for both the neighbour's and this player's MIDI
        // progress.
        long agora = SongPlayer.tempoDoMundo();

        // Link field and download button.
        int campoY = y + URL_Y;
        // The field fills the width left of the Download button, with an 8-px gap.
        int campoW = w - 32 - BOTAO_BAIXAR_W - 8;
        pill(g, x + 16, campoY, campoW, URL_H, v2High(t));
        // The text widget sits inside the drawn pill, 12 px in and 10 px down.
        montarCampoUrl(ctx, x + 28, campoY + 10, campoW - 26, 12);

        int botaoX = x + w - 16 - BOTAO_BAIXAR_W;
        // While a download is running, the button is dimmed and labelled "..."; a click still
        // calls baixarDoCampo.
        boolean ocupado = MidiSongs.ocupado();
        g.pose().pushPose();
        Motion.scaleAround(g, botaoX + BOTAO_BAIXAR_W / 2f, campoY + URL_H / 2f, escalaAfundada(ALVO_BAIXAR));
        pill(g, botaoX, campoY, BOTAO_BAIXAR_W, URL_H, ocupado ? withAlpha(accent, 120) : accent);
        drawCentered(g, bold, ocupado ? "..." : "Download", botaoX, campoY + URL_H / 2 - 4, BOTAO_BAIXAR_W, v2OnAccent(accent));
        g.pose().popPose();

        // Message, if any, and a shortcut to the phone_midi folder.
        int recadoY = y + RECADO_Y;
        String recado = MidiSongs.recado();
        if (!recado.isEmpty()) {
            // The available width is divided by 0.85 because the message is drawn at that scale.
            int cabe = (int) ((w - 48 - BOTAO_PASTA_W) / 0.85f);
            drawScaled(g, ctx.font(), fit(ctx, recado, cabe), x + 16, recadoY, 0.85f,
                    MidiSongs.recadoEhErro() ? 0xFFFF5A5F : v2Muted(t));
        }
        int pastaX = x + w - 16 - BOTAO_PASTA_W;
        g.pose().pushPose();
        Motion.scaleAround(g, pastaX + BOTAO_PASTA_W / 2f, recadoY + 4f, escalaAfundada(ALVO_PASTA));
        pill(g, pastaX, recadoY - 5, BOTAO_PASTA_W, 18, withAlpha(t.onSurface, t.dark ? 26 : 20));
        textoEscaladoNoCentro(g, ctx.font(), "From file", pastaX + BOTAO_PASTA_W / 2, recadoY, 0.85f, t.onSurface);
        g.pose().popPose();

        // Card for a song someone nearby is playing.
        SongPlayer.Tocando alheia = SongPlayer.deOutros();
        // The neighbour card shows only when someone else is playing; topoDaLista shifts the list
        // to make room for it.
        if (alheia != null) cartaoVizinho(ctx, p, accent, alheia, agora);

        int topo = topoDaLista(p);
        int rodapeY = p.pe() - RODAPE_H;
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        // An empty list shows the hint screen instead of cards.
        if (acervo.isEmpty()) estadoVazio(ctx, p, topo, rodapeY - 8);
        else listaDeMusicas(ctx, p, accent, acervo, topo, rodapeY - 8, mouseX, mouseY);

        rodapeMidi(ctx, p, accent, agora);
    }

    /** Topo da lista, abaixo do cartão do vizinho quando ele aparece. */
    private static int topoDaLista(Palco p) {
        // Must match where cartaoVizinho draws the card and the list area used by cliqueMidi; both
        // derive from LISTA_Y.
        return p.y() + LISTA_Y + (SongPlayer.deOutros() != null ? VIZINHO_H + 8 : 0);
    }

    /** Cria o campo na primeira vez; depois só o reposiciona. */
    private void montarCampoUrl(AppContext ctx, int x, int y, int w, int h) {
        // After the first call the widget is only moved, so its typed text and focus survive
        // between frames.
        if (campoUrl != null) { campoUrl.setX(x); campoUrl.setY(y); return; }
        TextField campo = new TextField(ctx.font(), x, y, w, h,
                Component.literal("Link to a .mid file"), ctx.theme());
        // The pill drawn behind the field serves as its background.
        campo.transparentBg = true; // a pílula desenhada por trás serve de fundo
        campo.setMaxLength(200);
        this.campoUrl = campo;
        // Registering the field with the screen lets it receive input; soltarCampoUrl removes it
        // again.
        ctx.screen().porWidgetDeApp(campo);
    }

    /** Referência e foco descartados ao trocar de aba ou fechar o app. */
    private void soltarCampoUrl() {
        TextField campo = this.campoUrl;
        this.campoUrl = null;
        if (campo == null) return;
        try {
            // The field is removed and focus cleared only when the phone screen is the current
            // screen, so keys stop going to a detached field.
            if (Minecraft.getInstance().screen instanceof CelularScreen tela) {
                tela.removeAppWidget(campo);
                tela.setFocusedWidget(null);
            }
        } catch (Throwable ignored) {}
    }

    // ---- Tocando na região ---------------------------------------------

    /** Vizinho tocando até 48 blocos: quem, o que, o quanto, e “calar p/ mim”. */
    private void cartaoVizinho(AppContext ctx, Palco p, int accent, SongPlayer.Tocando alheia, long agora) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int x = p.x() + 16, w = p.w() - 32, cy = p.y() + LISTA_Y;
        // The card is tinted with 18% accent in dark themes and 12% in light ones.
        roundedPanel(g, x, cy, w, VIZINHO_H, 12, misturar(v2Card(t), accent, t.dark ? 0.18f : 0.12f), 0);
        drawScaled(g, ctx.font(), "PLAYING NEAR YOU", x + 12, cy + 8, 0.85f, accent);
        String linha = SongPlayer.nomeDe(alheia.fonte()) + " · "
                + blank(alheia.musica(), "MIDI song");
        draw(g, Fonts.bold(), fit(Fonts.bold(), linha, w - 66), x + 12, cy + 20, t.onSurface);
        int trilha = w - 66;
        // The neighbour song's progress at the current world time; the filled bar is at least 4 px
        // wide once progress is above 0.
        float frac = alheia.progresso(agora);
        pill(g, x + 12, cy + 36, trilha, 4, withAlpha(t.onSurface, 40));
        if (frac > 0f) pill(g, x + 12, cy + 36, Math.max(4, Math.round(trilha * frac)), 4, accent);

        // Silenciar só para mim: a música segue para todos, sai do meu som.
        boolean mudo = SongPlayer.silenciado(alheia.fonte());
        // The button sits 28 px from the card's right edge, which is p.x() + p.w() - 44, the same
        // center that cliqueMidi tests.
        int bx = x + w - 28, by = cy + VIZINHO_H / 2;
        fillCircle(g, bx, by, 14, mudo ? accent : withAlpha(t.onSurface, t.dark ? 26 : 20));
        glifoSom(g, bx, by, mudo, mudo ? v2OnAccent(accent) : t.onSurface);
    }

    // ---- Lista ---------------------------------------------------------

    private void listaDeMusicas(AppContext ctx, Palco p, int accent, List<MidiSongs.Song> acervo,
                                int topo, int fundo, int mouseX, int mouseY) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        Font bold = Fonts.bold();
        int x = p.x() + 16, w = p.w() - 32;
        // Maximum scroll is the count × 60 minus the visible height, never below 0.
        rolagemMidi.setMax(Math.max(0, acervo.size() * (CARTAO_H + 8) - (fundo - topo)));
        float rolado = rolagemMidi.get();

        scissorLogical(ctx, p.x(), topo, p.x() + p.w(), fundo);
        try {
            for (int i = 0; i < acervo.size(); i++) {
                // Card top from its index and the rounded scroll; cards outside the band are
                // skipped below.
                int cy = topo + i * (CARTAO_H + 8) - Math.round(rolado);
                if (cy > fundo || cy + CARTAO_H < topo) continue;
                MidiSongs.Song musica = acervo.get(i);
                // Hover counts only inside the visible band, so a card clipped out of view never
                // highlights.
                boolean sob = mouseY >= topo && mouseY < fundo && inside(mouseX, mouseY, x, cy, w, CARTAO_H);
                boolean escolhida = i == midiSelecionada;
                g.pose().pushPose();
                Motion.scaleAround(g, x + w / 2f, cy + CARTAO_H / 2f, escalaAfundada(BASE_CARTAO + i));
                roundedPanel(g, x, cy, w, CARTAO_H, 12,
                        escolhida ? misturar(v2Card(t), accent, t.dark ? 0.24f : 0.14f)
                                : (sob ? v2High(t) : v2Card(t)), 0);
                // The selected card gets an accent bar at the left, and its text moves 2 px right
                // to make room.
                if (escolhida) roundedPanel(g, x + 4, cy + 12, 3, CARTAO_H - 24, 1, accent, 0);
                int textoX = x + (escolhida ? 14 : 12);
                draw(g, bold, fit(bold, musica.nome(), w - 28), textoX, cy + 9, t.onSurface);
                drawScaled(g, ctx.font(), mmss(musica.duracaoSeg()) + " · " + musica.notas() + " notes",
                        textoX, cy + 23, 0.85f, v2Muted(t));
                // A short source line (host, path or "Imported"), dimmed and fitted at 0.85 scale.
                drawScaled(g, ctx.font(), fit(ctx, origemCurta(musica.origem()), (int) ((w - 30) / 0.85f)),
                        textoX, cy + 35, 0.85f, withAlpha(v2Muted(t), 170));
                g.pose().popPose();
            }
        } finally {
            semRecorte(ctx);
        }
    }

    private void estadoVazio(AppContext ctx, Palco p, int topo, int fundo) {
        DeviceTheme t = ctx.theme();
        int meio = p.meio();
        // The icon goes at least 40 px below the list top, or a third of the way down when the
        // area is taller.
        int cy = topo + Math.max(40, (fundo - topo) / 3);
        glifoNota(ctx.graphics(), meio, cy, withAlpha(t.onSurface, 70));
        textoEscaladoNoCentro(ctx.graphics(), Fonts.bold(), "No songs yet", meio, cy + 20, 1.2f, t.onSurface);
        textoEscaladoNoCentro(ctx, "Paste a .mid file link up top", meio, cy + 44, 1.0f, v2Muted(t));
        textoEscaladoNoCentro(ctx, "or drop .mid files in the phone_midi folder", meio, cy + 58, 1.0f, v2Muted(t));
        textoEscaladoNoCentro(ctx, "and tap From file.", meio, cy + 72, 1.0f, v2Muted(t));
    }

    // ---- Rodapé: envio e volume ----------------------------------------

    private void rodapeMidi(AppContext ctx, Palco p, int accent, long agora) {
        GuiGraphics g = ctx.graphics();
        DeviceTheme t = ctx.theme();
        int x = p.x(), w = p.w(), rodapeY = p.pe() - RODAPE_H;
        SongPlayer.Tocando minha = SongPlayer.minha();
        boolean tocando = minha != null;

        // A 10-px fade and then a solid fill hide cards scrolling under the footer.
        g.fillGradient(x, rodapeY - 10, x + w, rodapeY, withAlpha(v2Bg(t), 0), v2Bg(t));
        g.fill(x, rodapeY, x + w, p.y() + p.h(), v2Bg(t));

        int cx = x + 40, cy = rodapeY + 30;
        // The progress ring around the play button appears only while this player's song plays.
        if (tocando) anelProgresso(g, cx, cy, 24, minha.progresso(agora), accent);
        g.pose().pushPose();
        Motion.scaleAround(g, cx, cy, escalaAfundada(ALVO_TOCAR_MIDI));
        fillCircle(g, cx, cy, 20, accent);
        if (tocando) roundedPanel(g, cx - 7, cy - 7, 14, 14, 3, v2OnAccent(accent), 0);
        else seta(g, cx + 2, cy, 14, 9, true, v2OnAccent(accent));
        g.pose().popPose();

        Font bold = Fonts.bold();
        String titulo = tocando ? "Stop"
                : "Play for people nearby";
        draw(g, bold, fit(bold, titulo, w - 88), x + 70, rodapeY + 20, t.onSurface);
        // While playing, shows elapsed time, duration and song name. Otherwise it tells the user
        // to pick a song, or confirms the broadcast range once a valid song is selected.
        String detalhe = tocando
                ? mmss(minha.decorridoSeg(agora)) + " of " + mmss(minha.duracaoSeg())
                        + " · " + blank(minha.musica(), "MIDI")
                : midiSelecionada >= 0 && midiSelecionada < MidiSongs.lista().size()
                        ? "Everyone within 48 blocks will hear it"
                        : "Pick a song from the list";
        drawScaled(g, ctx.font(), fit(ctx, detalhe, (int) ((w - 88) / 0.85f)),
                x + 70, rodapeY + 34, 0.85f, v2Muted(t));

        // Volume do player de MIDI (arrastar para o número atualizar ao vivo).
        int volume = volumeAtual();
        // Slider geometry shared with mouseDragged and cliqueMidi, so the drawn handle and the
        // drag mapping agree.
        int vx = x + 34, vw = w - 34 - 60, vy = rodapeY + 60;
        glifoSom(g, x + 22, vy + 2, volume == 0, v2Muted(t));
        pill(g, vx, vy, vw, 4, withAlpha(t.onSurface, 40));
        // The filled part is at least 4 px once the volume is above 0.
        if (volume > 0) pill(g, vx, vy, Math.max(4, (vw * volume) / 100), 4, accent);
        // Puxador com contorno, que segue o número.
        int puxador = vx + (vw * volume) / 100;
        // The handle grows from 6 to 7 px while dragged, over an outline 1 px wider.
        int raio = puxandoVolume ? 7 : 6;
        fillCircle(g, puxador, vy + 2, raio + 1, withAlpha(t.onSurface, t.dark ? 60 : 90));
        fillCircle(g, puxador, vy + 2, raio, 0xFFFFFFFF);
        drawScaledRight(g, ctx.font(), volume + "%", x + w - 16, vy - 2, 0.85f, v2Muted(t));
    }

    private int volumeAtual() {
        // During a drag the live value wins over the stored preference.
        return volumeArrastado >= 0 ? volumeArrastado : ClientPrefs.midiVolume();
    }

    /** Anel de progresso feito de pontos, a partir do topo. */
    private static void anelProgresso(GuiGraphics g, int cx, int cy, int raio, float frac, int cor) {
        ring(g, cx, cy, raio, 2, withAlpha(cor, 60));
        // 72 dots at 5° steps starting from the top, advancing clockwise on screen since y grows
        // downward. A fraction of 0.25 draws 18 dots.
        int passos = 72, ate = Math.round(passos * Motion.clamp(frac));
        for (int i = 0; i < ate; i++) {
            double angulo = -Math.PI / 2 + i * (Math.PI * 2 / passos);
            fillCircle(g, cx + (int) Math.round(Math.cos(angulo) * raio),
                    cy + (int) Math.round(Math.sin(angulo) * raio), 1, cor);
        }
    }

    private static void glifoSom(GuiGraphics g, int cx, int cy, boolean mudo, int cor) {
        g.fill(cx - 6, cy - 2, cx - 3, cy + 2, cor);
        // Five widening 1-px columns form the speaker cone beside its box.
        for (int i = 0; i < 5; i++) g.fill(cx - 3 + i, cy - 1 - i, cx - 2 + i, cy + 2 + i, cor);
        // Muted shows a slash; otherwise two sound bars.
        if (mudo) risco(g, cx + 1, cy - 5, cx + 8, cy + 5, cor);
        else {
            g.fill(cx + 4, cy - 2, cx + 5, cy + 2, cor);
            g.fill(cx + 7, cy - 4, cx + 8, cy + 4, cor);
        }
    }

    // ---- Ações ---------------------------------------------------------

    /** Host of a link, other origins as they are, or “Imported” when empty. */
    private static String origemCurta(String origem) {
        // Null or blank gives "Imported", and non-http text comes back unchanged. For links, the
        // host is returned; a link URI.create cannot parse, or one with no host, comes back whole.
        if (origem == null || origem.isBlank()) return "Imported";
        if (!origem.startsWith("http")) return origem;
        try {
            String host = URI.create(origem).getHost();
            return host == null ? origem : host;
        } catch (Exception naoEhUrl) {
            return origem;
        }
    }

    private void baixarDoCampo(AppContext ctx) {
        // With no field yet, or only whitespace, a toast replaces the request.
        String endereco = campoUrl == null ? "" : campoUrl.getValue().trim();
        if (endereco.isEmpty()) {
            ctx.screen().toast("Paste a .mid file link.");
            return;
        }
        // The download itself runs in MidiSongs; its progress shows through MidiSongs.ocupado()
        // and recado() on later frames.
        MidiSongs.baixar(endereco);
    }

    /**
     * Toggles this player's broadcast: stops it if one is playing, otherwise plays the selected
     * song.
     */
    private void alternarEnvio(AppContext ctx) {
        // Já tocando a minha: parar.
        if (SongPlayer.minha() != null) {
            // Stops this owner's playback through SongPlayer.
            SongPlayer.pararTudo(ctx.ownerId());
            ctx.screen().toast("Music stopped.");
            return;
        }
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        // The selection is checked against the current list, which may have shrunk since it was
        // made.
        if (midiSelecionada < 0 || midiSelecionada >= acervo.size()) {
            ctx.screen().toast("Pick a song from the list.");
            return;
        }
        MidiSongs.Song musica = acervo.get(midiSelecionada);
        // Uses the live slider value if a drag is under way, else the saved volume.
        SongPlayer.tocarParaTodos(ctx.ownerId(), musica, volumeAtual());
        ctx.screen().toast("Playing " + musica.nome() + " within 48 blocks.");
    }

    /** Cartão da lista sob o cursor (filtra laterais e região de scroll). */
    private static int cartaoEm(Palco p, int topo, int fundo, double px, double py, float rolado) {
        if (py < topo || py >= fundo) return -1;
        // The index comes from arithmetic, not per-card boxes. With topo 132, py 200 and no
        // scroll, 68 / 60 gives 1. Points in the 8-px gap below a card count as that card.
        int indice = (int) ((py - topo + rolado) / (CARTAO_H + 8));
        if (indice < 0 || indice >= MidiSongs.lista().size()) return -1;
        // Clicks in the 16-px side margins select nothing.
        if (px < p.x() + 16 || px >= p.x() + p.w() - 16) return -1;
        return indice;
    }

    private boolean cliqueMidi(AppContext ctx, Palco p, double mouseX, double mouseY) {
        int x = p.x(), y = p.y(), w = p.w();

        // Download button; the field handles its own clicks.
        int campoY = y + URL_Y;
        // Same rectangle as the drawn Download button.
        if (inside(mouseX, mouseY, x + w - 16 - BOTAO_BAIXAR_W, campoY, BOTAO_BAIXAR_W, URL_H)) {
            afundar(ALVO_BAIXAR);
            baixarDoCampo(ctx);
            return true;
        }
        // Import from the phone_midi folder.
        int recadoY = y + RECADO_Y;
        // The hit area is 24 px tall, a little taller than the 18-px drawn pill.
        if (inside(mouseX, mouseY, x + w - 16 - BOTAO_PASTA_W, recadoY - 8, BOTAO_PASTA_W, 24)) {
            afundar(ALVO_PASTA);
            MidiSongs.importarPasta();
            ctx.screen().toast("Looking for .mid in the phone_midi folder…");
            return true;
        }
        // Silenciar o vizinho só para mim.
        SongPlayer.Tocando alheia = SongPlayer.deOutros();
        if (alheia != null) {
            int bx = x + w - 16 - 28, by = y + LISTA_Y + VIZINHO_H / 2;
            // Hit radius 16 around the drawn 14-px mute button.
            if (Math.hypot(mouseX - bx, mouseY - by) <= 16) {
                SongPlayer.alternarSilencio(alheia.fonte());
                ctx.screen().toast(SongPlayer.silenciado(alheia.fonte())
                        ? "Muted just for you." : "Unmuted.");
                return true;
            }
        }
        // Play/stop.
        int rodapeY = p.pe() - RODAPE_H;
        int cx = x + 40, cy = rodapeY + 30;
        // The play button hits within 22 px of its center, and the title area beside it also
        // counts.
        if (Math.hypot(mouseX - cx, mouseY - cy) <= 22 || inside(mouseX, mouseY, x + 70, rodapeY + 12, w - 86, 36)) {
            afundar(ALVO_TOCAR_MIDI);
            alternarEnvio(ctx);
            return true;
        }
        // Volume slider: the press already sets the value.
        int vx = x + 34, vw = w - 34 - 60;
        // A press on the slider sets the value at once, and the drag continues it; mouseReleased
        // saves it.
        if (inside(mouseX, mouseY, vx - 8, rodapeY + 50, vw + 16, 22)) {
            puxandoVolume = true;
            volumeArrastado = Math.round(Motion.clamp((float) ((mouseX - vx) / Math.max(1, vw))) * 100f);
            return true;
        }
        // Seleção atrasa até o soltar, para o arrasto de scroll não selecionar.
        int topo = topoDaLista(p);
        // A press in the list may become a scroll; the card under it is held, and selection waits
        // for the release.
        if (mouseY >= topo && mouseY < rodapeY - 8) {
            arrastandoMidi = true;
            arrastoMidiY = 0;
            int alvo = cartaoEm(p, topo, rodapeY - 8, mouseX, mouseY, rolagemMidi.target());
            if (alvo >= 0) { cartaoPendente = alvo; afundar(BASE_CARTAO + alvo); }
        }
        return true;
    }

    /**
     * Closing drops every held press, drag and slider value and detaches the link field. Static
     * playback state is left alone, so a disc keeps playing and the queue keeps advancing through
     * tickGlobalSleepTimer.
     */
    @Override
    public void onClose() {
        // Solta pressões, arrastos e o campo; o som continua tocando.
        alvoAfundado = -1;
        ladrilhoPendente = -1;
        arrastandoMosaico = false;
        puxandoTrilha = false;
        cartaoPendente = -1;
        arrastandoMidi = false;
        puxandoVolume = false;
        volumeArrastado = -1;
        soltarCampoUrl();
    }

    // ---- QA ------------------------------------------------------------

    /** Ganchos para testes automáticos da aba MIDI. */
    public void autotestAbaMidi() { aba = 1; }
    /**
     * Selects a MIDI song by index for tests; an index outside the list is rejected.
     */
    public boolean autotestSelecionar(int indice) {
        if (indice < 0 || indice >= MidiSongs.lista().size()) return false;
        midiSelecionada = indice;
        return true;
    }
    /**
     * Plays the selected song for the given owner without toasts; it returns false when no valid
     * song is selected.
     */
    public boolean autotestTocar(UUID dono) {
        List<MidiSongs.Song> acervo = MidiSongs.lista();
        if (midiSelecionada < 0 || midiSelecionada >= acervo.size()) return false;
        SongPlayer.tocarParaTodos(dono, acervo.get(midiSelecionada), volumeAtual());
        return true;
    }
}
