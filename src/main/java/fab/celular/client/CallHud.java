package fab.celular.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fab.celular.data.AgendaRegras;
import fab.celular.data.ContactView;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallParticipant;
import fab.celular.data.calls.CallView;
import fab.celular.gui.AppIcons;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.Fonts;
import fab.celular.gui.ImageCache;
import fab.celular.gui.Motion;
import fab.celular.gui.SceneMirror;
import fab.celular.gui.VideoTextures;
import fab.celular.gui.apps.ClockApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.item.CelularItem;

import java.awt.Color;
import java.time.LocalTime;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;

/*
 * HUD de chamada + aviso de alarme DESENHADO POR CIMA DO JOGO (NUNCA abre a tela).
 *
 * - Chamada de ENTRADA: tarja compacta no topo com nome/foto + atender/recusar.
 * - Chamada EM ANDAMENTO: faixa com o estado + janelinha do video do outro lado.
 * - Toast de notificacao vindo da borda esquerda.
 * A interacao vem de keybinds via aoTicar().
 */
public final class CallHud {

    private CallHud() {}

    // Cache das texturas de imagem (foto de contato e quadros de video) com teardown.
    private static final VideoTextures QUADROS = new VideoTextures();
    private static final ImageCache RETRATOS = new ImageCache();

    /** Descarta texturas de imagem cacheadas. */
    public static void limparCaches() {
        QUADROS.close();
        RETRATOS.close();
    }

    /**
     * Draws the call HUD over the world each frame. Returns before drawing anything while no local
     * player exists, and leaves all drawing to the phone screen when it is open.
     */
    public static void desenhar(class_332 g, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        g.method_51452();

        // Runs before the open-screen check so the selfie capture keeps updating even while the
        // phone screen is showing.
        SelfieCapture.atualizar();

        // Com o celular aberto a propria tela mostra a chamada.
        if (mc.field_1755 instanceof CelularScreen) return;

        toast(g);

        CallView c = DeviceClient.lastCallSnapshot();
        if (c == null || !c.inCall()) {
            // Clearing the seen id means the next call, or this one once it is accepted, replays
            // the slide-in animation.
            chamadaAtivaVista = null;
            return;
        }

        UUID eu = mc.field_1724.method_5667();
        boolean emCurso = "active".equalsIgnoreCase(c.state());

        // Antes de atender: so mostra a tarja se a chamada esta tocando para mim.
        if (!emCurso && !ChamadaRegras.liguei(c, eu)) {
            // While it is only ringing the active-call banner is not tracked, so when the call is
            // answered the active banner slides in fresh.
            chamadaAtivaVista = null;
            if (!ChamadaRegras.tocandoPara(c, eu)) return;
            faixaChamandoVoce(g, mc, c, ChamadaRegras.outroLado(c, eu));
            return;
        }
        // Restarts the entry animation only when the call id changes, so the banner slides in once
        // per call and then stays still.
        if (!Objects.equals(c.callId(), chamadaAtivaVista)) {
            chamadaAtivaVista = c.callId();
            ENTRADA_ATIVA.start();
        }
        faixaEmChamada(g, mc, c, !emCurso);
    }

    /** Estado da entrada das faixas, pra elas descerem do topo em vez de
     * aparecerem prontas. So a entrada: depois ficam paradas. */
    private static final Motion.Timer ENTRADA_ATIVA = new Motion.Timer();
    private static final Motion.Timer ENTRADA_TOCANDO = new Motion.Timer();
    private static UUID chamadaAtivaVista = null;
    private static UUID chamadaTocandoVista = null;

    /** Faixa discreta no topo durante uma chamada aceita ou enquanto chamo. */
    private static void faixaEmChamada(class_332 g, class_310 mc, CallView c, boolean chamando) {
        class_327 f = Fonts.ui();
        class_327 bold = Fonts.bold();
        int sw = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        CallParticipant outro = outroLado(c, mc.field_1724.method_5667());
        // Nome salvo na agenda, com `outro.name()` como reserva.
        String nome = outro != null
                ? AgendaRegras.nomeDeExibicao(outro.playerId(),
                        DeviceClient.lastSnapshot().contacts(), outro.name())
                : c.title();
        boolean semOMicro = c.selfMuted();
        // Video: minha camera compartilhando ou o outro lado com video ligado.
        boolean comVideo = DeviceClient.isVideoSharingActive()
                || (outro != null && outro.videoOn());

        int w = 152, h = 26;
        int x = sw / 2 - w / 2, y = 4;
        // Desce do topo ate a posicao com um overshoot leve (OUT_BACK).
        float entrou = ENTRADA_ATIVA.t(220, Motion.OUT_BACK);
        // With the timer at 0 the banner sits h+6 pixels above its final y of 4, fully off screen.
        // At 1 it rests at y=4, and OUT_BACK briefly pushes it a little past that.
        y = Math.round(4 - (1f - entrou) * (h + 6));
        Pincel.cartao(g, x, y, w, h, 0xE6111721);
        // Tarja colorida na borda: pulsa verde enquanto tudo vai bem; vermelha
        // avisa que o microfone esta mudo.
        float pulso = pulso(1400, 0.55f, 0.45f);
        int tarja = semOMicro ? 0xEF4444 : 0x22C55E;
        // The alpha swings between about 120 and 240, because the pulse goes from 0.10 to 1.00.
        // The alpha is shifted into the top byte over the 24-bit RGB stripe color.
        g.method_25294(x + 2, y + 5, x + 4, y + h - 5, (Math.round(120 + 120 * pulso) << 24) | tarja);

        Pincel.retrato(g, bold, outro == null ? null : outro.playerId(), nome, x + 7, y + 4, 18);

        String linha1 = (semOMicro ? "Muted · " : "") + (comVideo ? "Video · " : "") + nome;
        // The text column is the banner width minus the portrait column on the left (30) and the
        // timer column on the right (38).
        int largura = w - 30 - 38;
        g.method_51433(bold, f.method_27523(linha1, largura), x + 29, y + 5, 0xFFF5F7FB, false);
        String linha2 = chamando
                ? "Calling… · " + TeclasDaChamada.nome(TeclasDaChamada.DESLIGAR) + " cancels"
                : TeclasDaChamada.nome(TeclasDaChamada.ABRIR) + " opens · "
                        + TeclasDaChamada.nome(TeclasDaChamada.MUDO) + " mutes · "
                        + TeclasDaChamada.nome(TeclasDaChamada.DESLIGAR) + " ends";
        g.method_51433(f, f.method_27523(linha2, largura), x + 29, y + 15, 0xFF6B7484, false);

        // Cronometro: tempo chamando ou a duracao da chamada.
        long tocandoDesdeMs = DeviceClient.callRingingSinceMs();
        String quanto = chamando
                ? mmss(tocandoDesdeMs > 0 ? class_156.method_658() - tocandoDesdeMs : 0)
                : mmss(DeviceClient.callElapsedMs());
        g.method_51433(bold, quanto, x + w - bold.method_1727(quanto) - 8, y + 9,
                semOMicro ? 0xFFEF4444 : 0xFF9FE8BC, false);

        janelinhaDeVideo(g, f, outro, nome, sw, screenH);
    }

    /** Janelinha de VIDEO da chamada: quadros recebidos do outro lado. */
    private static void janelinhaDeVideo(class_332 g, class_327 f, CallParticipant outro, String nome,
                                         int sw, int screenH) {
        // So mostra se o outro lado mandou quadros.
        if (outro == null) return;
        String quadro = DeviceClient.remoteCameraFrame(outro.playerId());
        if (quadro == null || quadro.isEmpty()) return;

        // Textures are cached per player id. The cache can return null, for example when the frame
        // string cannot be turned into a texture, and then no window is drawn.
        class_2960 tex = QUADROS.getOrCreate(outro.playerId(), quadro);
        if (tex == null) return;

        int vw = 112, vh = 112; // quadrado 1:1 (o que a camera manda)
        int x = sw - vw - 10, y = screenH - vh - 40;
        g.method_25294(x - 2, y - 2, x + vw + 2, y + vh + 2, 0xCC0B1016);
        g.method_25290(tex, x, y, 0, 0, vw, vh, vw, vh);
        // arredonda os cantos ANTES da legenda.
        g.method_51452();
        Pincel.cantos(g, x - 2, y - 2, vw + 4, vh + 4, 12, 0xE60B1016);
        g.method_25294(x, y + vh - 12, x + vw, y + vh, 0xAA000000);
        g.method_51433(f, f.method_27523(nome, vw - 10), x + 4, y + vh - 10, 0xFFE9EDEF, false);
    }

    /** Tarja no topo enquanto o celular toca, mesmo no MUNDO. */
    private static void faixaChamandoVoce(class_332 g, class_310 mc, CallView c, CallParticipant quemLigou) {
        class_327 f = Fonts.ui();
        class_327 bold = Fonts.bold();
        int sw = mc.method_22683().method_4486();

        int w = 232, h = 48;
        int x = sw / 2 - w / 2;
        // Nasce uma vez por chamada: desce do topo com overshoot e fica.
        if (!Objects.equals(c.callId(), chamadaTocandoVista)) {
            chamadaTocandoVista = c.callId();
            ENTRADA_TOCANDO.start();
        }
        float entrou = ENTRADA_TOCANDO.t(260, Motion.OUT_BACK);
        // It starts h+12 pixels above its final y of 10, so it begins fully hidden.
        int y = Math.round(10 - (1f - entrou) * (h + 12));
        Pincel.cartao(g, x, y, w, h, 0xF0111721);
        float pulso = pulso(1200, 0.5f, 0.5f);
        g.method_25294(x + 6, y, x + w - 6, y + 1, (Math.round(60 + 140 * pulso) << 24) | 0x22D3EE);

        // Nome salvo na agenda, com o nome cru de quem ligou como reserva.
        String nome = quemLigou != null
                ? AgendaRegras.nomeDeExibicao(quemLigou.playerId(),
                        DeviceClient.lastSnapshot().contacts(), quemLigou.name())
                : c.title();
        boolean video = (quemLigou != null && quemLigou.videoOn())
                || "video".equalsIgnoreCase(c.kind());

        Pincel.retrato(g, bold, quemLigou == null ? null : quemLigou.playerId(),
                nome, x + 10, y + 10, 28);

        int tx = x + 46;
        int largura = w - 46 - 72;
        g.method_51433(bold, f.method_27523(nome, largura), tx, y + 9, 0xFFF5F7FB, false);
        g.method_51433(f, video ? "Video call" : "Voice call", tx, y + 21, 0xFFA3ACBC, false);
        g.method_51433(f, f.method_27523(TeclasDaChamada.nome(TeclasDaChamada.ABRIR)
                + " opens the phone", largura), tx, y + 33, 0xFF6B7484, false);

        // Dois botoes-circulo a direita: verde atende, vermelho recusa.
        int cy = y + h / 2;
        int bxAtender = x + w - 54;
        int bxRecusar = x + w - 22;
        Pincel.circulo(g, bxAtender, cy, 11, 0xFF22C55E);
        Pincel.circulo(g, bxRecusar, cy, 11, 0xFFEF4444);
        // Key names are trimmed to 20 pixels so they fit inside the 11-pixel-radius buttons.
        String al = bold.method_27523(TeclasDaChamada.nome(TeclasDaChamada.ATENDER), 20);
        String ro = bold.method_27523(TeclasDaChamada.nome(TeclasDaChamada.RECUSAR), 20);
        g.method_51433(bold, al, bxAtender - bold.method_1727(al) / 2, cy - 4, 0xFFFFFFFF, false);
        g.method_51433(bold, ro, bxRecusar - bold.method_1727(ro) / 2, cy - 4, 0xFFFFFFFF, false);

        // Barra da janela de atendimento: a cor vai do ciano ao ambar e ao vermelho.
        barraDaEspera(g, f, x, y, w, h);
    }

    /**
     * The wait window is 45 s. The bar turns amber after 20 s and red after 30 s, and the seconds
     * countdown appears once 15 s or fewer remain.
     */
    private static final long ESPERA_TOTAL_MS = 45000L;

    /** Fio do tempo restante para atender. */
    private static void barraDaEspera(class_332 g, class_327 f, int x, int y, int w, int h) {
        long tocandoDesdeMs = DeviceClient.callRingingSinceMs();
        long tocando = class_156.method_658() - tocandoDesdeMs;
        // Nothing is drawn when the ringing start is unknown (0 or less) or the clock reads
        // earlier than that start.
        if (tocando <= 0 || tocandoDesdeMs <= 0) return;
        int trilho = w - 20;
        // Clamped to the full track so the bar never overflows once the 45 s have passed. For
        // example, with a 212-pixel track, 22.5 s of ringing fills 106 pixels.
        int feito = (int) Math.min(trilho, trilho * tocando / ESPERA_TOTAL_MS);
        int cor = tocando > 30_000 ? 0xFFEF4444 : tocando > 20_000 ? 0xFFFB923C : 0xFF22D3EE;
        g.method_25294(x + 10, y + h - 3, x + 10 + trilho, y + h - 2, 0xFF2A3344);
        g.method_25294(x + 10, y + h - 3, x + 10 + feito, y + h - 2, cor);
        // Integer division rounds the remaining time down to whole seconds. The max keeps it from
        // going negative after the window ends.
        long restam = Math.max(0, (ESPERA_TOTAL_MS - tocando) / 1000);
        if (restam <= 15) {
            String secs = restam + "s";
            g.method_51433(f, secs, x + w - f.method_1727(secs) - 8, y + 3, cor, false);
        }
    }

    // Toast de notificacao: entra da borda, segura e recolhe.
    private static final long TOAST_MS = 4000;

    /** Sobe um toast do lado esquerdo da tela. Some sozinho ao fim da animacao. */
    private static void toast(class_332 g) {
        // Modo silencioso: sem toast.
        if (ClientPrefs.calado()) return;
        long idade = System.currentTimeMillis() - NotificationCenter.lastPushMs();
        // A negative age, meaning the clock went backwards, is dropped the same way as an expired
        // toast.
        if (idade < 0 || idade > TOAST_MS) return;
        NotificationCenter.Item t = NotificationCenter.latest();
        if (t == null) return;
        class_327 f = Fonts.ui();
        class_327 bold = Fonts.bold();
        int w = 164, h = 34;
        // Entrada (0-250ms), pausa, saida (ultimos 250ms), com ease-out quadratico.
        float f01;
        if (idade < 250) f01 = idade / 250f;
        else if (idade > TOAST_MS - 250) f01 = (TOAST_MS - idade) / 250f;
        else f01 = 1f;
        float eio = 1f - (1f - f01) * (1f - f01);
        // At eio 0 the toast sits at x=-w, just off the left edge. At eio 1 it sits at x=6.
        int x = -w + (int) ((w + 6) * eio), y = 6;
        Pincel.cartao(g, x, y, w, h, 0xF0141A24);
        AppIcons.blit(g, t.appId(), x + 7, y + 7, 20);
        int tx = x + 34;
        int largura = w - 34 - 8;
        g.method_51433(bold, f.method_27523(t.title(), largura), tx, y + 7, 0xFFF5F7FB, false);
        g.method_51433(f, f.method_27523(NotificationCenter.corpoDoToast(t), largura),
                tx, y + 19, 0xFFA3ACBC, false);
    }

    /** Onda suave no tempo da animacao (base + amp*sen), pra pulsar cores. */
    private static float pulso(long periodoMs, float base, float amp) {
        return base + amp * (float) Math.sin(
                (Motion.now() % periodoMs) / (double) periodoMs * Math.PI * 2);
    }

    private static String mmss(long ms) {
        // Negative durations are clamped to 0, and the fraction of a second is dropped.
        long s = Math.max(0, ms) / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /** O primeiro participante da chamada que nao sou eu. */
    private static CallParticipant outroLado(CallView c, UUID eu) {
        // This loop has no null checks, unlike ChamadaRegras.outroLado. It assumes participants
        // and their ids are present.
        for (CallParticipant part : c.participants()) {
            if (!part.playerId().equals(eu)) return part;
        }
        return null;
    }

    /**
     * Pincel interno do HUD da chamada: cantos arredondados a mao (scanline
     * por linha nas quinas) e o retrato circular. A foto do CONTATO vence a skin.
     */
    private static final class Pincel {

        /** Retangulo com quinas chanfradas pra cartao/tarja. */
        static void cartao(class_332 g, int x, int y, int w, int h, int cor) {
            g.method_25294(x + 3, y, x + w - 3, y + h, cor);
            g.method_25294(x + 1, y + 1, x + 3, y + h - 1, cor);
            g.method_25294(x + w - 3, y + 1, x + w - 1, y + h - 1, cor);
            g.method_25294(x, y + 3, x + 1, y + h - 3, cor);
            g.method_25294(x + w - 1, y + 3, x + w, y + h - 3, cor);
        }

        /** Circulo cheio por scanlines (botoes de atender/recusar). */
        static void circulo(class_332 g, int cx, int cy, int r, int cor) {
            for (int dy = -r; dy < r; dy++) {
                // This is the half-width at the middle of each row, (dy+0.5). It keeps the circle
                // symmetric across its 2r rows.
                int meio = (int) Math.round(Math.sqrt((double) r * r - (dy + 0.5) * (dy + 0.5)));
                g.method_25294(cx - meio, cy + dy, cx + meio, cy + dy + 1, cor);
            }
        }

        /**
         * Arredonda as 4 quinas de um retangulo (raio r) pintando a cor de
         * FUNDO por cima, linha a linha. Fundo transparente nao pinta nada.
         */
        static void cantos(class_332 g, int x, int y, int w, int h, int r, int fundo) {
            // When the alpha byte is 0, painting would change nothing, so the routine returns.
            if (fundo >>> 24 == 0) return;
            for (int i = 0; i < r; i++) {
                // This is the inset for row i, measured from the corner. Rows closer to the top or
                // bottom edge get a larger inset, and rows whose inset rounds to 0 are skipped.
                int cima = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
                if (cima <= 0) continue;
                g.method_25294(x, y + i, x + cima, y + i + 1, fundo);                       // topo-esq
                g.method_25294(x + w - cima, y + i, x + w, y + i + 1, fundo);             // topo-dir
                g.method_25294(x, y + h - 1 - i, x + cima, y + h - i, fundo);             // base-esq
                g.method_25294(x + w - cima, y + h - 1 - i, x + w, y + h - i, fundo);   // base-dir
            }
        }

        /**
         * Retrato CIRCULAR: se o lado tem foto no app Contatos usa a foto; senao
         * a cara da skin do jogador; sem o jogador conhecido, avatar com inicial
         * num tom gerado do nome.
         */
        static void retrato(class_332 g, class_327 bold, UUID quem, String nome,
                            int x, int y, int d) {
            desenharConteudo(g, bold, quem, nome, x, y, d);
            // Flushes the portrait before the corners are masked. The mask color is the banner
            // color, so on other backgrounds the masked corners will show.
            g.method_51452();
            cantos(g, x, y, d, d, d / 2, 0xF0111721);
        }

        private static void desenharConteudo(class_332 g, class_327 bold,
                                             UUID quem, String nome, int x, int y, int d) {
            if (quem != null && fotoDoContato(g, quem, x, y, d)) return;
            if (quem != null && caraDaSkin(g, quem, x, y, d)) return;
            inicial(g, bold, nome, x, y, d);
        }

        /** Foto salva no contato (pixels em texto), decodificada via cache de textura. */
        private static boolean fotoDoContato(class_332 g, UUID quem,
                                             int x, int y, int d) {
            DeviceView estado = DeviceClient.lastSnapshot();
            if (estado == null || estado.contacts() == null) return false;
            for (ContactView c : estado.contacts()) {
                if (!quem.equals(c.contactId())) continue;
                if (!ImageCache.isPixelsString(c.photo())) return false;
                class_2960 tex = RETRATOS.getOrCreate(c.contactId(), c.photo());
                if (tex == null) return false;
                RenderSystem.enableBlend();
                g.method_25290(tex, x, y, 0, 0, d, d, d, d);
                return true;
            }
            return false;
        }

        /** Cara da skin do jogador conhecido (false se nao esta na lista de jogadores). */
        private static boolean caraDaSkin(class_332 g, UUID quem,
                                          int x, int y, int d) {
            class_634 rede = class_310.method_1551().method_1562();
            class_640 perfil = rede == null ? null : rede.method_2871(quem);
            if (perfil == null) return false;
            RenderSystem.enableBlend();
            class_7532.method_52722(g, perfil.method_52810(), x, y, d);
            return true;
        }

        /** Avatar com inicial e tom gerado do nome - sempre funciona. */
        private static void inicial(class_332 g, class_327 bold, String nome, int x, int y, int d) {
            String n = nome == null || nome.isBlank() ? "?" : nome;
            // floorMod keeps the hue in 0..359 even when the hash code is negative. The same name
            // always gets the same hue.
            int hash = Math.floorMod(n.hashCode(), 360);
            int cor = 0xFF000000 | (Color.HSBtoRGB(hash / 360f, 0.55f, 0.85f) & 0xFFFFFF);
            circulo(g, x + d / 2, y + d / 2, d / 2, cor);
            String ini = String.valueOf(Character.toUpperCase(n.charAt(0)));
            g.method_51433(bold, ini, x + (d - bold.method_1727(ini)) / 2, y + (d - 8) / 2, 0xFFFFFFFF, false);
        }
    }

    // ── Alarme: checado ~1x por segundo; enquanto a janela de soar estiver
    // aberta, repete o toque no ritmo do toque escolhido.
    private static long ultimoAlarmeMs = 0;
    /** Relogio ate o qual o alarme continua soando (0 = quieto). */
    private static long alarmeAteMs = 0;
    private static long ultimoCicloAlarmeMs = 0;

    /** Tick do cliente: alarme e atalhos de chamada, com ou sem tela aberta. */
    public static void aoTicar() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if (mc.field_1755 instanceof CelularScreen) {
            calarAlarme(); // voce ja esta vendo o celular
        }
        alarme(mc);

        // ── Chamada: os keybinds atendem/recusam/desligam SEM abrir tela.
        boolean atenderTecla = TeclasDaChamada.apertou(TeclasDaChamada.ATENDER);
        boolean recusarTecla = TeclasDaChamada.apertou(TeclasDaChamada.RECUSAR);
        boolean mudoTecla    = TeclasDaChamada.apertou(TeclasDaChamada.MUDO);
        boolean abrirTecla   = TeclasDaChamada.apertou(TeclasDaChamada.ABRIR);
        boolean desligarTecla= TeclasDaChamada.apertou(TeclasDaChamada.DESLIGAR);
        CallView call = DeviceClient.lastCallSnapshot();
        if (call == null || !call.inCall()) {
            return;
        }
        UUID eu = mc.field_1724.method_5667();
        boolean emCurso = "active".equalsIgnoreCase(call.state());
        // Fui eu quem ligou e a chamada ainda toca: tom de retorno fora da tela.
        boolean liguei = ChamadaRegras.liguei(call, eu);
        if (liguei && !(mc.field_1755 instanceof CelularScreen)) {
            PocketRinger.tocarRetornoSeDeuTempo();
        }

        // Com a chamada no ar, manda os quadros da minha camera.
        if (emCurso) transmitirMeuVideo(mc, call);

        // ── Atalhos de CHAMADA: so sem nenhuma tela aberta.
        if (mc.field_1755 != null) return;
        // Qualquer tecla de chamada tambem cala o alarme.
        if (atenderTecla || recusarTecla || mudoTecla || abrirTecla || desligarTecla) calarAlarme();

        // Chamando VOCE -> atende / recusa.
        if (ChamadaRegras.tocandoPara(call, eu)) {
            // Accept and decline are exclusive. If both keys are pressed in the same tick, accept
            // wins.
            if (atenderTecla)        DeviceClient.acceptCall(eu, call.callId());
            else if (recusarTecla)   DeviceClient.endCall(eu, call.callId());
        } else if (emCurso || liguei) {
            // Em chamada (ou ligando) -> mudo / desliga.
            if (mudoTecla)     DeviceClient.setCallMuted(eu, call.callId(), !call.selfMuted());
            if (desligarTecla) DeviceClient.endCall(eu, call.callId());
        }

        // Abre o celular; desligando no mesmo apertar NAO abre.
        if (abrirTecla && !desligarTecla) abrirCelular(mc);
    }

    // Por quanto tempo o alarme segue soando depois de disparar.
    private static final long ALARME_DURACAO_MS = 15_000;

    /** Avisa o alarme (toque + mensagem) e arma a janela de soar.
     * Le do ClockApp se o alarme deve disparar agora. */
    private static void alarme(class_310 mc) {
        long agora = class_156.method_658();
        // Throttles to roughly one check per second. The sleep timer below shares this same rate.
        if (agora - ultimoAlarmeMs < 1000) return; // throttle: so age 1x/seg
        ultimoAlarmeMs = agora;

        // Sempre roda o timer de sono da musica, toque o alarme ou nao.
        MusicApp.tickGlobalSleepTimer();

        if (ClockApp.shouldFireAlarmNow()) {
            // Every time the clock app reports the alarm should fire, the 15 s ringing window is
            // pushed further out.
            alarmeAteMs = agora + ALARME_DURACAO_MS;
        }

        // Passou do tempo: cala sozinho.
        if (agora >= alarmeAteMs) return;

        // Repete enquanto soa, casado com a cadencia do toque escolhido.
        if (agora - ultimoCicloAlarmeMs < Ringtones.periodMs()) return;
        ultimoCicloAlarmeMs = agora;

        try {
            Ringtones.alarme();
            LocalTime now = LocalTime.now();
            mc.field_1705.method_1758(class_2561.method_43470(
                    String.format("⏰ Alarm %02d:%02d", now.getHour(), now.getMinute())), false);
        } catch (Throwable ignored) {}
    }

    /** Silencia o alarme no cliente. */
    private static void calarAlarme() {
        alarmeAteMs = 0;
    }

    /**
     * Abre o celular que estiver em uma das maos, pelo mesmo caminho de
     * {@link DeviceClient#openPhone}. Sem celular na mao, avisa na barra.
     */
    private static void abrirCelular(class_310 mc) {
        for (class_1268 m : class_1268.values()) {
            class_1799 st = mc.field_1724.method_5998(m);
            if (!(st.method_7909() instanceof CelularItem)) continue;
            UUID o = CelularItem.readOwner(st);
            // The phone opens with the owner recorded on the item. If the item has no owner, the
            // local player is used instead.
            DeviceClient.openPhone(o != null ? o : mc.field_1724.method_5667());
            return;
        }
        mc.field_1705.method_1758(class_2561.method_43471("message.celular.aparelho.sem_item"), false);
    }

    // ── Video da minha camera na chamada: captura o quadro e manda ao host,
    // no maximo a cada 200ms, e nunca com o celular aberto.
    private static long ultimoQuadroMs = 0;
    private static void transmitirMeuVideo(class_310 mc, CallView call) {
        if (mc.field_1755 instanceof CelularScreen) return;
        // So transmite quando o compartilhamento de video esta ligado.
        if (!DeviceClient.isVideoSharingActive()) return;
        long agora = class_156.method_658();
        // Frames are sent at most once every 200 ms, about 5 per second.
        if (agora - ultimoQuadroMs < 200) return; // ~5fps
        ultimoQuadroMs = agora;

        SceneMirror rec = SelfieCapture.buffer();
        if (rec == null || !rec.isReady()) return; // sem camera: a chamada segue so voz
        // Quadrado de 176px vindo da captura.
        String pixels = rec.grabSquare(176);
        DeviceClient.sendCameraFrameAsync(mc.field_1724.method_5667(), call.callId(), pixels);
    }

}
