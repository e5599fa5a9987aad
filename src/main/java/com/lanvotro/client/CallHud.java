package com.lanvotro.client;

import com.lanvotro.data.AgendaRegras;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.AppIcons;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.ImageCache;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.SceneMirror;
import com.lanvotro.gui.VideoTextures;
import com.lanvotro.gui.apps.ClockApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.item.CelularItem;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.time.LocalTime;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * HUD das chamadas, desenhado com o celular fechado: a faixa no topo durante
 * a chamada, o aviso de chamada recebida com as teclas de atender e recusar,
 * o toast da última notificação e a janelinha com o vídeo do outro lado.
 *
 * O tick cuida do alarme, das teclas da chamada e do envio da minha câmera.
 */
public final class CallHud {
    /**
     * Only static members; the HUD state is shared by the whole client and the class is never
     * instantiated.
     */
    private CallHud() {}

    /** Duração total do toque, usada na barra de espera. */
    private static final long ESPERA_TOTAL_MS = 45_000L;
    /**
     * How long a notification toast stays on screen, counting its slide in and slide out.
     */
    private static final long TOAST_MS = 4_000L;
    /**
     * How long a fired alarm keeps repeating its ring unless it is silenced.
     */
    private static final long ALARME_DURACAO_MS = 15_000L;

    /**
     * Remote camera frames are cached by player id, and portraits are cached by contact id. Both
     * caches are closed together in limparCaches.
     */
    private static final VideoTextures QUADROS = new VideoTextures();
    private static final ImageCache RETRATOS = new ImageCache();

    /**
     * Releases the textures held by both caches. The next draw recreates whatever it needs.
     */
    public static void limparCaches() {
        QUADROS.close();
        RETRATOS.close();
    }

    // ---- estado do HUD ----
    // Quais chamadas a HUD já animou. Compara-se pelo callId: chamada nova =
    // animação de entrada nova.
    private static final Motion.Timer ENTRADA_ATIVA = new Motion.Timer();
    /**
     * The incoming-call banner has its own timer and id. Entering and leaving the ringing state
     * therefore never restarts the active-call animation, and the reverse also holds.
     */
    private static final Motion.Timer ENTRADA_TOCANDO = new Motion.Timer();
    private static UUID chamadaAtivaVista = null;
    private static UUID chamadaTocandoVista = null;

    /**
     * Runs every frame. The toast is drawn even when there is no call, so it has to come before
     * the call checks.
     */
    public static void desenhar(GuiGraphics g, float parcial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Descarrega o que já foi desenhado antes de o HUD entrar.
        g.flush();
        // Refreshed on every frame, even with the phone open, so the selfie buffer is ready when
        // the video sender asks for it.
        SelfieCapture.atualizar();
        // Com o celular aberto a própria tela mostra a chamada.
        if (mc.screen instanceof CelularScreen) return;

        toast(g);

        // With no call, or a finished one, only the toast is shown.
        CallView c = DeviceClient.lastCallSnapshot();
        if (c == null || !c.inCall()) {
            // Sem chamada: a próxima anima a entrada de novo.
            chamadaAtivaVista = null;
            return;
        }
        UUID eu = mc.player.getUUID();
        boolean conectada = "active".equalsIgnoreCase(c.state());
        boolean liguei = ChamadaRegras.liguei(c, eu);

        if (!conectada && !liguei) {
            chamadaAtivaVista = null;
            if (!ChamadaRegras.tocandoPara(c, eu)) return; // não está tocando para mim
            // Ligando para você: aviso com as teclas de atender e recusar.
            faixaChamandoVoce(g, mc, c, ChamadaRegras.outroLado(c, eu));
            return;
        }
        // Daqui pra baixo só sobra chamada ATIVA (em curso ou discada por mim).
        if (!Objects.equals(c.callId(), chamadaAtivaVista)) {
            chamadaAtivaVista = c.callId();
            ENTRADA_ATIVA.start();
        }
        // The strip stays the same while dialing and while connected. Only the subtitle and the
        // clock change.
        faixaEmChamada(g, mc, c, /*discando*/ !conectada);
    }

    /** Faixa fina no topo durante a conversa (e enquanto você disca). */
    private static void faixaEmChamada(GuiGraphics g, Minecraft mc, CallView c,
                                       boolean discando) {
        Font fr = Fonts.ui();
        Font bold = Fonts.bold();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // Without another participant, the call title is used as the name. The portrait then falls
        // back to the initial.
        CallParticipant outro = outroLado(c, mc.player.getUUID());
        String nome = outro != null
                ? AgendaRegras.nomeDeExibicao(outro.playerId(),
                    DeviceClient.lastSnapshot().contacts(), outro.name())
                : c.title();
        boolean mudo = c.selfMuted();
        // The "Video" tag shows if either side has video on.
        boolean video = DeviceClient.isVideoSharingActive()
                || (outro != null && outro.videoOn());

        // ---- a faixa desce do topo ----
        int larg = 152;
        int alt = 26;
        // Width 152 and height 26, centred horizontally.
        int x = sw / 2 - larg / 2;
        float t = ENTRADA_ATIVA.t(220, Motion.OUT_BACK);
        // At t=0, y = 4 - 32 = -28, fully above the screen. At t=1 it rests at y=4. OUT_BACK
        // overshoots slightly before settling.
        int y = Math.round(4 - (1f - t) * (alt + 6)); // rebatendo de leve ao pousar
        Pincel.cartao(g, x, y, larg, alt, 0xE6111721);
        // ---- tarja pulsante: vermelha no mudo, verde em chamada ----
        float pulso = pulso(1400L, 0.55f, 0.45f);
        // Red when muted and green otherwise, so the state reads from the colour alone.
        int tarja = mudo ? 0xEF4444 : 0x22C55E;
        // With pulso between 0.10 and 1.00 (0.55 ± 0.45), the alpha swings between about 132 and
        // 240, so the strip never fully fades.
        g.fill(x + 2, y + 5, x + 4, y + alt - 5,
                (Math.round(120 + 120 * pulso) << 24) | tarja);

        // ---- retrato de quem está do outro lado ----
        Pincel.retrato(g, bold, outro == null ? null : outro.playerId(),
                nome, x + 7, y + 4, 18);

        // ---- linha de cima: estado e quem é; embaixo os atalhos; à direita o relógio ----
        String top = (mudo ? "Muted \u00b7 " : "") + (video ? "Video \u00b7 " : "") + nome;
        // 152 - 30 - 38 = 84 px. This is what remains between the 29 px text offset and the clock
        // on the right. Text is cut to fit.
        int cabe = larg - 30 - 38; // o espaço entre o retrato e o relógio, no máximo
        g.drawString(bold, fr.plainSubstrByWidth(top, cabe), x + 29, y + 5, 0xFFF5F7FB, false);
        String sub = discando
                ? "Calling\u2026 \u00b7 " + TeclasDaChamada.nome(TeclasDaChamada.DESLIGAR)
                    + " cancels"
                : TeclasDaChamada.nome(TeclasDaChamada.ABRIR) + " opens \u00b7 "
                    + TeclasDaChamada.nome(TeclasDaChamada.MUDO) + " mutes \u00b7 "
                    + TeclasDaChamada.nome(TeclasDaChamada.DESLIGAR) + " ends";
        g.drawString(fr, fr.plainSubstrByWidth(sub, cabe), x + 29, y + 15,
                0xFF6B7484, false);

        // While dialing, the clock counts from when ringing started. It shows 00:00 if that time
        // is unknown (0). Once connected, it shows elapsed call time.
        long desde = DeviceClient.callRingingSinceMs();
        String relogio = discando
                ? mmss(desde > 0 ? Util.getMillis() - desde : 0)
                : mmss(DeviceClient.callElapsedMs());
        g.drawString(bold, relogio, x + larg - bold.width(relogio) - 8, y + 9,
                mudo ? 0xFFEF4444 : 0xFF9FE8BC, false);

        // ---- vídeo do outro lado, no canto ----
        janelinhaDeVideo(g, fr, outro, nome, sw, sh);
    }

    /** A câmera remota (quando a ponte dá) num quadrado no canto inferior direito. */
    private static void janelinhaDeVideo(GuiGraphics g, Font fr, CallParticipant outro,
                                         String nome, int sw, int sh) {
        if (outro == null) return;
        // No frame, or an empty one, means the other side is not sending video, so no window is
        // drawn.
        String quadro = DeviceClient.remoteCameraFrame(outro.playerId());
        if (quadro == null || quadro.isEmpty()) return;
        ResourceLocation loc = QUADROS.getOrCreate(outro.playerId(), quadro);
        if (loc == null) return;
        // A 112 px square placed 10 px from the right edge and 40 px above the bottom.
        int lado = 112;
        int x = sw - lado - 10;
        int y = sh - lado - 40;
        g.fill(x - 2, y - 2, x + lado + 2, y + lado + 2, 0xCC0B1016);
        g.blit(loc, x, y, 0, 0, lado, lado, lado, lado);
        // The corners are painted over the frame. Without the flush, the frame could be drawn on
        // top of them.
        g.flush(); // descarrega o quadro antes de pintar os cantos por cima
        // ---- moldura com cantos arredondados e faixa com o nome ----
        Pincel.cantos(g, x - 2, y - 2, lado + 4, lado + 4, 12, 0xE60B1016);
        g.fill(x, y + lado - 12, x + lado, y + lado, 0xAA000000);
        g.drawString(fr, fr.plainSubstrByWidth(nome, lado - 10), x + 4, y + lado - 10,
                0xFFE9EDEF, false);
    }

    /** Aviso de chamada recebida: quem liga, o tipo e as teclas de atender e recusar. */
    private static void faixaChamandoVoce(GuiGraphics g, Minecraft mc, CallView c,
                                          CallParticipant quemLigou) {
        Font fr = Fonts.ui();
        Font bold = Fonts.bold();
        int sw = mc.getWindow().getGuiScaledWidth();
        int larg = 232;
        int alt = 48;
        int x = sw / 2 - larg / 2;
        // A new callId restarts the entrance animation, so a second incoming call slides in again.
        if (!Objects.equals(c.callId(), chamadaTocandoVista)) {
            chamadaTocandoVista = c.callId();
            ENTRADA_TOCANDO.start();
        }
        float t = ENTRADA_TOCANDO.t(260, Motion.OUT_BACK);
        // At t=0, y = 10 - 60 = -50, fully hidden. At t=1, y=10.
        int y = Math.round(10 - (1f - t) * (alt + 12));
        Pincel.cartao(g, x, y, larg, alt, 0xF0111721);
        // ---- brilho pulsante na borda de cima ----
        float pulso = pulso(1200L, 0.5f, 0.5f);
        // pulso runs from 0 to 1 here, so the top glow's alpha goes from 60 to 200.
        g.fill(x + 6, y, x + larg - 6, y + 1,
                (Math.round(60 + 140 * pulso) << 24) | 0x22D3EE);

        String nome = quemLigou != null
                ? AgendaRegras.nomeDeExibicao(quemLigou.playerId(),
                    DeviceClient.lastSnapshot().contacts(), quemLigou.name())
                : c.title();
        // Video if the caller has the camera on or the call kind is "video".
        boolean video = (quemLigou != null && quemLigou.videoOn())
                || "video".equalsIgnoreCase(c.kind());
        Pincel.retrato(g, bold, quemLigou == null ? null : quemLigou.playerId(),
                nome, x + 10, y + 10, 28);

        int tx = x + 46;
        // 232 - 46 - 72 = 114 px for text, leaving room for the two 22 px circles on the right.
        int cabe = larg - 46 - 72; // o espaço entre o retrato e os botões
        g.drawString(bold, fr.plainSubstrByWidth(nome, cabe), tx, y + 9, 0xFFF5F7FB, false);
        g.drawString(fr, video ? "Video call" : "Voice call", tx, y + 21, 0xFFA3ACBC, false);
        g.drawString(fr, fr.plainSubstrByWidth(
                TeclasDaChamada.nome(TeclasDaChamada.ABRIR) + " opens the phone", cabe), tx,
                y + 33, 0xFF6B7484, false);

        // ---- botões com o nome das teclas: verde atende, vermelho recusa ----
        int meio = y + alt / 2;
        // The two circles are 32 px apart and 22 px in diameter, so 10 px separate them.
        int atender = x + larg - 54;
        int recusar = x + larg - 22;
        Pincel.circulo(g, atender, meio, 11, 0xFF22C55E);
        Pincel.circulo(g, recusar, meio, 11, 0xFFEF4444);
        // Key names are cut to 20 px so they fit inside the 22 px circle.
        String teclaAtender = bold.plainSubstrByWidth(TeclasDaChamada.nome(TeclasDaChamada.ATENDER), 20);
        String teclaRecusar = bold.plainSubstrByWidth(TeclasDaChamada.nome(TeclasDaChamada.RECUSAR), 20);
        g.drawString(bold, teclaAtender, atender - bold.width(teclaAtender) / 2, meio - 4, 0xFFFFFFFF, false);
        g.drawString(bold, teclaRecusar, recusar - bold.width(teclaRecusar) / 2, meio - 4, 0xFFFFFFFF, false);

        barraDaEspera(g, fr, x, y, larg, alt);
    }

    /** Barra do tempo de toque; nos últimos 15 s mostra a contagem regressiva. */
    private static void barraDaEspera(GuiGraphics g, Font fr, int x, int y, int larg, int alt) {
        // The ringing start is read from the client. Zero or negative means unknown, and then no
        // bar is drawn.
        long desde = DeviceClient.callRingingSinceMs();
        long tocando = Util.getMillis() - desde;
        if (tocando <= 0 || desde <= 0) return;
        int trilho = larg - 20;
        // The track is 212 px for the 232 px banner. At 22.5 s, full = 212 * 22500 / 45000 = 106.
        // Past 45 s it stays capped at the full track.
        int cheio = (int) Math.min(trilho, trilho * tocando / ESPERA_TOTAL_MS);
        // The bar turns orange after 20 s and red after 30 s.
        int cor = tocando > 30_000L ? 0xFFEF4444 : tocando > 20_000L ? 0xFFFB923C : 0xFF22D3EE;
        g.fill(x + 10, y + alt - 3, x + 10 + trilho, y + alt - 2, 0xFF2A3344);
        g.fill(x + 10, y + alt - 3, x + 10 + cheio, y + alt - 2, cor);
        // Whole seconds left, truncated and never below 0. At 31.2 s in, it shows 13s. The
        // countdown only appears at 15 or less.
        long faltam = Math.max(0, (ESPERA_TOTAL_MS - tocando) / 1000);
        if (faltam > 15) return;
        String contagem = faltam + "s";
        g.drawString(fr, contagem, x + larg - fr.width(contagem) - 8, y + 3, cor, false);
    }

    /**
     * Toast da última notificação: entra pela esquerda, fica alguns segundos
     * e volta para fora.
     */
    private static void toast(GuiGraphics g) {
        long agoraMs = System.currentTimeMillis();
        long idade = agoraMs - NotificationCenter.lastPushMs();
        // The toast only appears in the first 4 s after a push. A negative age, from a clock going
        // back, hides it.
        if (idade < 0 || idade > TOAST_MS) return;
        // ---- modo silencioso: sem toast ----
        if (ClientPrefs.calado()) return;
        NotificationCenter.Item it = NotificationCenter.latest();
        if (it == null) return;

        Font fr = Fonts.ui();
        Font bold = Fonts.bold();
        int larg = 164;
        int alt = 34;
        // Escorrega de fora, fica, e volta para o lado de fora.
        float entrando = 250f;
        // t goes 0→1 over the first 250 ms, stays at 1, then returns 1→0 over the last 250 ms. At
        // 3900 ms, t = 100/250 = 0.4.
        float t = idade < entrando ? idade / entrando
                : idade > (TOAST_MS - entrando) ? (TOAST_MS - idade) / entrando : 1f;
        float ease = 1f - (1f - t) * (1f - t); // ease-out quadrático: pouso manso
        // At ease=0, x = -164, fully hidden on the left. At ease=1, x = 6.
        int x = -larg + (int) ((larg + 6) * ease);
        int y = 6;

        Pincel.cartao(g, x, y, larg, alt, 0xF0141A24);
        AppIcons.blit(g, it.appId(), x + 7, y + 7, 20);

        int tx = x + 34;
        int cabe = larg - 34 - 8;
        g.drawString(bold, fr.plainSubstrByWidth(it.title(), cabe), tx, y + 7,
                0xFFF5F7FB, false);
        g.drawString(fr, fr.plainSubstrByWidth(NotificationCenter.corpoDoToast(it), cabe), tx, y + 19,
                0xFFA3ACBC, false);
    }

    /** Pulso senoidal (base ± amplitude) num período em ms, via relógio. */
    private static float pulso(long periodoMs, float min, float ondulacao) {
        // Motion.now() modulo the period gives the phase. The result oscillates between min -
        // ondulacao and min + ondulacao.
        return min + ondulacao * (float) Math.sin(
                (double) (Motion.now() % periodoMs) / (double) periodoMs * Math.PI * 2.0);
    }

    /**
     * Negative times show as 00:00. For example, 75_000 ms gives "01:15". Minutes are not wrapped
     * into hours.
     */
    private static String mmss(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /** O primeiro participante que não sou eu. */
    private static CallParticipant outroLado(CallView c, UUID eu) {
        for (CallParticipant p : c.participants()) {
            if (!p.playerId().equals(eu)) return p;
        }
        return null;
    }

    /** Primitivas de desenho do HUD. */
    private static final class Pincel {
        /** Cartão com os cantos recortados. */
        static void cartao(GuiGraphics g, int x, int y, int larg, int alt, int cor) {
            // The middle rectangle plus two 2 px and two 1 px side columns round each corner in
            // steps of 3, 2 and 1 px.
            g.fill(x + 3, y, x + larg - 3, y + alt, cor);
            g.fill(x + 1, y + 1, x + 3, y + alt - 1, cor);
            g.fill(x + larg - 3, y + 1, x + larg - 1, y + alt - 1, cor);
            g.fill(x, y + 3, x + 1, y + alt - 3, cor);
            g.fill(x + larg - 1, y + 3, x + larg, y + alt - 3, cor);
        }

        /** Círculo preenchido, linha a linha pela corda. */
        static void circulo(GuiGraphics g, int cx, int cy, int raio, int cor) {
            for (int dy = -raio; dy < raio; dy++) {
                // The row is sampled at its centre (dy + 0.5), which keeps the circle symmetric
                // top to bottom. Rows run from -raio to raio-1, so the height is 2*raio.
                int meia = (int) Math.round(Math.sqrt(raio * (double) raio - (dy + 0.5) * (dy + 0.5)));
                g.fill(cx - meia, cy + dy, cx + meia, cy + dy + 1, cor);
            }
        }

        /**
         * Pinta os QUATRO cantos de um quadrado já desenhado com a cor de
         * fundo, arredondando a borda. Fundo transparente não pinta nada.
         */
        static void cantos(GuiGraphics g, int x, int y, int larg, int alt, int raio, int fundo) {
            // Painting with alpha 0 would change nothing, so it returns early.
            if ((fundo >>> 24) == 0) return;
            for (int i = 0; i < raio; i++) {
                // How far the curve falls inside the corner on row i. With raio 12 and i=0, 12 -
                // sqrt(144 - 121) ≈ 7.2, which rounds to 7. On the last row the inset is 0 and
                // nothing is painted.
                int recuo = (int) Math.round(raio - Math.sqrt(
                        raio * (double) raio - (double) (raio - 1 - i) * (raio - 1 - i)));
                if (recuo <= 0) continue;
                g.fill(x, y + i, x + recuo, y + i + 1, fundo); // cunha do topo esquerdo
                g.fill(x + larg - recuo, y + i, x + larg, y + i + 1, fundo); // direito
                g.fill(x, y + alt - 1 - i, x + recuo, y + alt - i, fundo); // de baixo
                g.fill(x + larg - recuo, y + alt - 1 - i, x + larg, y + alt - i, fundo);
            }
        }

        /**
         * O retrato: a foto do contato na agenda, a cara da skin da pessoa ou
         * a inicial colorida, nessa ordem. Depois {@link #cantos} arredonda a
         * imagem pintando os cantos com a cor do cartão.
         */
        static void retrato(GuiGraphics g, Font bold, UUID quem, String nome,
                            int x, int y, int lado) {
            desenharConteudo(g, bold, quem, nome, x, y, lado);
            g.flush(); // descarrega a imagem antes de pintar os cantos por cima
            // The corners are painted with the colour of the incoming-call card. Over the strip's
            // card, which has a different colour, they can differ slightly.
            cantos(g, x, y, lado, lado, lado / 2, 0xF0111721);
        }

        private static void desenharConteudo(GuiGraphics g, Font bold, UUID quem, String nome,
                                             int x, int y, int lado) {
            // The order is fixed: contact photo, then skin face, then initial. The first one that
            // draws wins.
            if (quem != null && fotoDoContato(g, quem, x, y, lado)) return;
            if (quem != null && caraDaSkin(g, quem, x, y, lado)) return;
            inicial(g, bold, nome, x, y, lado);
        }

        /** A foto do app Contacts, se a pessoa da chamada está na sua agenda com foto. */
        private static boolean fotoDoContato(GuiGraphics g, UUID player, int x, int y, int lado) {
            DeviceView snap = DeviceClient.lastSnapshot();
            if (snap == null || snap.contacts() == null) return false;
            for (ContactView c : snap.contacts()) {
                if (!player.equals(c.contactId())) continue;
                // A matching contact without a valid pixel photo stops the search. The skin is
                // tried instead.
                if (!ImageCache.isPixelsString(c.photo())) return false;
                ResourceLocation loc = RETRATOS.getOrCreate(c.contactId(), c.photo());
                if (loc == null) return false;
                RenderSystem.enableBlend();
                g.blit(loc, x, y, 0, 0, lado, lado, lado, lado);
                return true;
            }
            return false;
        }

        private static boolean caraDaSkin(GuiGraphics g, UUID player, int x, int y, int lado) {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // Without a connection, or with the player off the tab list, there is no skin, and the
            // initial is used.
            PlayerInfo info = conn == null ? null : conn.getPlayerInfo(player);
            if (info == null) return false;
            RenderSystem.enableBlend();
            PlayerFaceRenderer.draw(g, info.getSkin(), x, y, lado);
            return true;
        }

        private static void inicial(GuiGraphics g, Font bold, String nome,
                                    int x, int y, int lado) {
            // A null or blank name becomes "?", so charAt(0) always has a character.
            String n = nome == null || nome.isBlank() ? "?" : nome;
            // The hue comes from the name's hash, so the same name always gets the same colour.
            // floorMod avoids a negative hash.
            int matriz = Math.floorMod(n.hashCode(), 360);
            int cor = 0xFF000000 | (Color.HSBtoRGB(matriz / 360f, 0.55f, 0.85f) & 0xFFFFFF);
            circulo(g, x + lado / 2, y + lado / 2, lado / 2, cor);
            String letra = String.valueOf(Character.toUpperCase(n.charAt(0)));
            g.drawString(bold, letra, x + (lado - bold.width(letra)) / 2,
                    y + (lado - 8) / 2, 0xFFFFFFFF, false);
        }
    }

    // =========================================================================
    // Tick: alarme, teclas da chamada e envio da minha câmera.
    // =========================================================================

    private static long ultimoAlarmeMs = 0;
    /**
     * While now is below this value, the alarm keeps ringing. Zero silences it.
     */
    private static long alarmeAteMs = 0;
    private static long ultimoCicloAlarmeMs = 0;

    /**
     * Runs every client tick. The keys are read before any return, even with no call or with a
     * screen open.
     */
    public static void aoTicar() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Com o celular aberto o alarme se cala.
        if (mc.screen instanceof CelularScreen) calarAlarme();

        alarme(mc);

        boolean atender = TeclasDaChamada.apertou(TeclasDaChamada.ATENDER);
        boolean recusar = TeclasDaChamada.apertou(TeclasDaChamada.RECUSAR);
        boolean mudo = TeclasDaChamada.apertou(TeclasDaChamada.MUDO);
        boolean abrir = TeclasDaChamada.apertou(TeclasDaChamada.ABRIR);
        boolean desligar = TeclasDaChamada.apertou(TeclasDaChamada.DESLIGAR);

        CallView c = DeviceClient.lastCallSnapshot();
        if (c == null || !c.inCall()) return;
        UUID eu = mc.player.getUUID();
        boolean conectada = "active".equalsIgnoreCase(c.state());

        boolean liguei = ChamadaRegras.liguei(c, eu);

        // Chamada que eu disquei: toque de retorno com o celular fechado.
        if (liguei) {
            // The ringback sound only plays with the phone closed. The phone screen presumably
            // handles its own.
            if (!(mc.screen instanceof CelularScreen)) PocketRinger.tocarRetornoSeDeuTempo();
        }

        if (conectada) {
            transmitirMeuVideo(mc, c);
        }
        // As teclas só valem sem nenhuma tela aberta.
        if (mc.screen != null) return;

        // Any call key also stops a ringing alarm.
        if (atender || recusar || mudo || abrir || desligar) calarAlarme();

        if (ChamadaRegras.tocandoPara(c, eu)) {
            if (atender) DeviceClient.acceptCall(eu, c.callId());
            else if (recusar) DeviceClient.endCall(eu, c.callId());
        } else if (conectada || liguei) {
            if (mudo) DeviceClient.setCallMuted(eu, c.callId(), !c.selfMuted());
            if (desligar) DeviceClient.endCall(eu, c.callId());
        }

        // Pressing hang up and open together does not open the phone.
        if (abrir && !desligar) abrirCelular(mc);
    }

    private static long ultimoQuadroMs = 0;

    private static void calarAlarme() {
        // Zero makes now >= alarmeAteMs always true, so the next cycle no longer rings.
        alarmeAteMs = 0;
    }

    /**
     * Uma vez por segundo: avança o timer de sono da música e checa o
     * despertador. Disparado, o alarme repete o toque a cada
     * {@code Ringtones.periodMs()} durante {@link #ALARME_DURACAO_MS}.
     */
    private static void alarme(Minecraft mc) {
        long now = Util.getMillis();
        // Throttled to once per second, both for the music sleep timer and for the alarm check.
        if (now - ultimoAlarmeMs < 1000) return;
        ultimoAlarmeMs = now;

        MusicApp.tickGlobalSleepTimer();
        if (ClockApp.shouldFireAlarmNow()) {
            // A new trigger starts the 15 s window again from now.
            alarmeAteMs = now + ALARME_DURACAO_MS;
        }
        if (now >= alarmeAteMs) return;
        // Within the window, it rings again only after a full ringtone period since the last
        // cycle.
        if (now - ultimoCicloAlarmeMs < Ringtones.periodMs()) return;
        ultimoCicloAlarmeMs = now;
        try {
            Ringtones.alarme();
            LocalTime agora = LocalTime.now();
            mc.gui.setOverlayMessage(Component.literal(
                    String.format("⏰ Alarm %02d:%02d", agora.getHour(), agora.getMinute())), false);
        } catch (Throwable ignored) {
            // som não é essencial
        }
    }

    private static void abrirCelular(Minecraft mc) {
        UUID owner = mc.player.getUUID();
        // Tries the main hand first, then the off hand. The phone owner recorded on the item takes
        // precedence over the player.
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack st = mc.player.getItemInHand(h);
            if (st.getItem() instanceof CelularItem) {
                UUID dono = CelularItem.readOwner(st);
                DeviceClient.openPhone(dono != null ? dono : owner);
                return;
            }
        }
        // Sem o celular na mão, avisa em vez de não fazer nada.
        mc.gui.setOverlayMessage(Component.translatable(
                "message.celular.aparelho.sem_item"), false);
    }

    // =========================================================================
    // Vídeo: envio da minha câmera para o outro lado
    // =========================================================================

    /**
     * Com o celular fechado e o vídeo ligado, manda um quadro da minha câmera
     * no máximo a cada 200 ms.
     */
    private static void transmitirMeuVideo(Minecraft mc, CallView c) {
        if (mc.screen instanceof CelularScreen) return;
        if (!DeviceClient.isVideoSharingActive()) return;
        long now = Util.getMillis();
        // At most 5 frames per second. A skipped tick does not advance ultimoQuadroMs.
        if (now - ultimoQuadroMs < DeviceClient.VIDEO_FRAME_PERIOD_MS) return;
        ultimoQuadroMs = now;
        SceneMirror cam = SelfieCapture.buffer();
        // If the buffer is not ready, the frame is dropped, and the next one only comes 200 ms
        // later.
        if (cam == null || !cam.isReady()) return;
        DeviceClient.sendCameraFrameAsync(mc.player.getUUID(), c.callId(), cam.grabSquare(DeviceClient.VIDEO_FRAME_SIZE));
    }

}
