package com.lanvotro.gui;
import com.lanvotro.client.ClientPrefs;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.client.Ringtones;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.gui.apps.ChessApp;
import com.lanvotro.gui.apps.MessagesApp;
import com.lanvotro.gui.apps.MusicApp;
import com.lanvotro.gui.apps.SocialApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Tela do celular.
 */
public class CelularScreen extends Screen implements ScreenCallbacks {

    private static final DateTimeFormatter FMT_HORA = DateTimeFormatter.ofPattern("HH:mm");

    /** Dono do celular. */
    private final UUID dono;
    /**
     * May be null before the first sync. The central panel checks for null, but
     * juntarAvisosDaTrava does not.
     */
    private DeviceView estado;
    /** Estado da chamada em curso. */
    private CallView chamada;

    // ===== Controle central =====
    /** Brilho de hover de cada atalho da central. */
    private final Motion.Value[] luzCentral = valores(4, 100L);
    /** Quanto cada atalho está ligado (0..1), animado. */
    private final Motion.Value[] quantoAtalho = valores(4, 200L);
    /** Anel que parte do atalho ao LIGAR. */
    private final Motion.Timer[] anelAtalho = cronometros(4);
    private boolean centralPronta = false;
    /** Posição animada dos controles de brilho e volume. */
    private final Motion.Value polegarBrilho = new Motion.Value(1f, 90L, Motion.OUT_CUBIC);
    private final Motion.Value polegarVolume = new Motion.Value(1f, 90L, Motion.OUT_CUBIC);
    /** Chacoalhada do teclado ao errar a senha. */
    private final Motion.Timer tremeSenha = new Motion.Timer();

    /** Estado da lanterna. */
    private static boolean lanternaAcesa = false;
    /**
     * The array is sized to match LANCADOR, so an app position is also its index here.
     */
    private final DeviceApp[] instanciasApp = new DeviceApp[CelularScreen.LANCADOR.length];

    // ===== TELA DE SENHA (PIN) =====
    private final StringBuilder digitos = new StringBuilder();
    private int errosDeSenha = 0;
    /**
     * Holds the epoch ms until which input is locked. 0 or any past time means unlocked.
     */
    private long bloqueioAteMs = 0L;    // 3 erros seguidos travam 30 s
    private long bloqueioTotalMs = 30000L;
    private boolean senhaErrada = false;
    private int digitosAnterior = 0;                                  // p/ disparar a animaçãozinha do dot
    private final Motion.Timer popDigito = new Motion.Timer();
    private final Motion.Value[] luzTeclado = valores(12, 100L);
    /** Feedback de BOTÃO: a tecla apertada encolhe um pouco (animado). */
    private int teclaNoDedo = -1;
    private final Motion.Value afundaTecla = new Motion.Value(0f, 90L, Motion.OUT_CUBIC);

    /**
     * Geometria da tela de PIN; as teclas ficam numa grade 3x4 a partir de (padX, padY).
     */
    private record PinGeom(int x, int y, int w,
            int clockY, float clockScale, int titleY, int dotsX, int dotsY, int dotR, int dotGap, int msgY,
            int padX, int padY, int keyD, int gapX, int gapY) {
        /**
         * Key i sits at column i % 3 and row i / 3. For example, i = 10 is at column 1, row 3 (the
         * middle of the bottom row).
         */
        int keyX(int i) { return padX + (i % 3) * (keyD + gapX); }
        int keyY(int i) { return padY + (i / 3) * (keyD + gapY); }
        int keyCx(int i) { return keyX(i) + keyD / 2; }
        int keyCy(int i) { return keyY(i) + keyD / 2; }
    }

    private static final String[] LETRAS_TECLA = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    private void pintarTeclado(GuiGraphics tela, int mx, int my) {
        conferirRespostaDaSenha();
        DeviceTheme t = tema();
        PinGeom p = medidasTeclado();
        int sx = telaX(), sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        Font bold = Fonts.bold();

        // ---- fundo escuro (só cobre a área útil) ----
        tela.fill(sx, sy, sx + sw, sy + sh, comAlfa(0xFF05070C, 170));

        // Errar a senha CHACOALHA o teclado inteiro — translação horizontal na matriz basta.
        float shake = 0f;
        if (tremeSenha.running(360L)) {
            float st = tremeSenha.t(360L);
            // This is a decaying sine with 3 full swings (6π over t in 0..1), peaking at 5 px and
            // fading linearly to 0. For example, at st = 0.25 the shift is sin(1.5π)·5·0.75 =
            // −3.75 px.
            shake = (float) (Math.sin(st * Math.PI * 6.0) * 5.0 * (1f - st));
        }
        // Everything up to popPose is shifted, so the clock, dots, message and keys shake
        // together. The push and pop must stay paired.
        tela.pose().pushPose();
        tela.pose().translate(shake, 0f, 0f);

        // hora grande com sombra
        LocalDateTime agora = LocalDateTime.now();
        String hora = FMT_HORA.format(agora);
        int meioDaTela = p.x() + p.w() / 2;
        textoEscaladoNoMeio(tela, bold, hora, meioDaTela + 1, p.clockY() + 1, p.clockScale(), comAlfa(0xFF000000, 120));
        textoEscaladoNoMeio(tela, bold, hora, meioDaTela, p.clockY(), p.clockScale(), 0xFFF7F9FC);
        textoNoMeio(tela, esperandoServidor ? "Checking…" : "Enter PIN", p.x(), p.titleY(), p.w(),
                comAlfa(0xFFF7F9FC, 215));

        // ---- 4 bolinhas — preenchem com accent ao digitar ----
        if (digitos.length() != digitosAnterior) { digitosAnterior = digitos.length(); popDigito.start(); }
        for (int i = 0; i < 4; i++) {
            int dcx = p.dotsX() + p.dotR() + i * (p.dotR() * 2 + p.dotGap());
            int dcy = p.dotsY() + p.dotR();
            if (i < digitos.length()) {
                float pop = i == digitos.length() - 1 ? popDigito.t(260L, Motion.SPRING) : 1f;
                // The newest dot grows from 55% to 100% of dotR, never smaller than 2 px. For
                // example, with dotR = 6 at pop = 0 the radius is round(3.3) = 3.
                int rr = Math.max(2, Math.round(p.dotR() * (0.55f + 0.45f * pop)));
                disco(tela, dcx, dcy, rr, comAlfa(t.accent, 240));
            } else {
                disco(tela, dcx, dcy, p.dotR(), comAlfa(0xFF000000, 90));
                contornoDeCirculo(tela, dcx, dcy, p.dotR(), comAlfa(0xFFF7F9FC, 130));
            }
        }

        // ---- bloqueio por 3 erros (contagem) OU erro momentâneo ----
        long nowMs = Util.getMillis();
        if (bloqueioAteMs > nowMs) {
            long left = bloqueioAteMs - nowMs;
            // (left + 999) / 1000 rounds up, so the counter shows "1 s" until the lock actually
            // ends instead of showing "0 s" early.
            String msg = "Locked   ·   " + ((left + 999) / 1000) + " s";
            int cw = font.width(msg) + 20, bx = p.x() + (p.w() - cw) / 2;
            painel(tela, bx, p.msgY() - 4, cw, 18, 9, comAlfa(0xFFEF4444, 120), 0);
            textoNoMeio(tela, msg, p.x(), p.msgY(), p.w(), 0xFFFFFFFF);
            // Math.max(1, …) avoids dividing by zero. remain is clamped to 0..1, so the red bar
            // shrinks from full width toward 1 px.
            float remain = Motion.clamp((float) left / Math.max(1L, bloqueioTotalMs));
            painel(tela, bx + 6, p.msgY() + 16, cw - 12, 3, 1, comAlfa(0xFFFFFFFF, 55), 0);
            painel(tela, bx + 6, p.msgY() + 16, Math.max(1, Math.round((cw - 12) * remain)), 3, 1, comAlfa(0xFFEF4444, 235), 0);
        } else if (senhaErrada) {
            textoNoMeio(tela, "Wrong PIN", p.x(), p.msgY(), p.w(), 0xFFFF6B6E);
        }

        // ---- teclado 3x4 ----
        for (int i = 0; i < 12; i++) {
            int kx = p.keyX(i), ky = p.keyY(i);
            // Index 9 is Cancel. It is hit-tested as a square, while every other key is a circle
            // of radius keyD/2.
            if (i == 9) { // Cancel — só texto
                float hv = quantoAceso(luzTeclado, i, dentro(mx, my, kx, ky, p.keyD(), p.keyD()));
                textoNoMeio(tela, "Cancel", kx, ky + p.keyD() / 2 - 4, p.keyD(), comAlfa(0xFFF7F9FC, Math.round(165f + 70f * hv)));
                continue;
            }
            int kcx = p.keyCx(i), kcy = p.keyCy(i);
            float hv = quantoAceso(luzTeclado, i, dentroDoCirculo(mx, my, kcx, kcy, p.keyD() / 2));
            // feedback de botão: o disco encolhe ~6% enquanto a tecla está apertada
            float press = teclaNoDedo == i ? afundaTecla.get() : 0f;
            // While pressed, the disc shrinks by up to 6%. For example, with keyD = 40 at press =
            // 1, the radius is round(20·0.94) = 19.
            int kr = Math.round(p.keyD() / 2f * (1f - 0.06f * press));
            disco(tela, kcx, kcy, kr, tema().dark
                    ? comAlfa(0xFFFFFFFF, Math.round(30f + 26f * hv))
                    : comAlfa(0xFFFFFFFF, Math.round(205f + 40f * hv)));
            contornoDeCirculo(tela, kcx, kcy, kr, tema().dark
                    ? comAlfa(0xFFFFFFFF, Math.round(70f + 40f * hv))
                    : comAlfa(0xFF0B1220, Math.round(40f + 20f * hv)));
            if (i == 11) {
                desenharApagar(tela, kcx, kcy, textoNoVidro());
            } else {
                // Index 10 is the "0" key and index 11 is backspace. Indices 0..8 map to digits
                // 1..9, which is why LETRAS_TECLA has 9 entries.
                String digit = i == 10 ? "0" : String.valueOf(i + 1);
                textoEscaladoNoMeio(tela, bold, digit, kcx, kcy - 12, 1.7f, textoNoVidro());
                String letters = i == 10 ? "" : LETRAS_TECLA[i];
                if (!letters.isEmpty()) {
                    textoEscaladoNoMeio(tela, font, letters, kcx, kcy + 7, 0.8f, textoFracoNoVidro());
                }
            }
        }
        tela.pose().popPose();
    }

    /** Ícone de apagar: ponta à esquerda, retângulo à direita com um X dentro. */
    private static void desenharApagar(GuiGraphics g, int cx, int cy, int cor) {
        for (int i = 0; i < 7; i++) {
            g.fill(cx - 9 + i, cy - i, cx - 8 + i, cy - i + 1, cor);   // braço sobe da ponta esquerda
            g.fill(cx - 9 + i, cy + i, cx - 8 + i, cy + i + 1, cor);   // braço desce da ponta esquerda
        }
        g.fill(cx - 3, cy - 7, cx + 9, cy - 6, cor);            // topo do retângulo da direita
        g.fill(cx - 3, cy + 6, cx + 9, cy + 7, cor);            // base do retângulo
        g.fill(cx + 8, cy - 7, cx + 9, cy + 7, cor);            // borda da direita
        for (int i = 0; i < 5; i++) {                           // o X dentro do retângulo
            g.fill(cx + i, cy - 3 + i, cx + i + 1, cy - 2 + i, cor);     // diagonal ↘
            g.fill(cx + 4 - i, cy - 3 + i, cx + 5 - i, cy - 2 + i, cor); // diagonal ↙
        }
    }

    /** Clique do teclado. Dígito SÓ concatena; no 4º dígito já manda conferir no servidor. true = consumiu. */
    private boolean cliqueNoTeclado(double mx, double my) {
        long agora = Util.getMillis();
        // While locked or while waiting on the server, the method still returns true. The click is
        // swallowed, so it never reaches whatever lies behind the keypad.
        if (bloqueioAteMs > agora) return true;  // bloqueado: engole o clique
        if (esperandoServidor) return true;      // já conferindo: uma chamada por vez
        PinGeom p = medidasTeclado();
        for (int i = 0; i < 12; i++) {
            boolean hit = i == 9
                    ? dentro(mx, my, p.keyX(i), p.keyY(i), p.keyD(), p.keyD())
                    : dentroDoCirculo(mx, my, p.keyCx(i), p.keyCy(i), p.keyD() / 2);
            if (!hit) continue;
            // reinicia a animação de apertar a partir do zero
            teclaNoDedo = i; afundaTecla.duration(90L).easing(Motion.OUT_CUBIC); afundaTecla.snap(0f); afundaTecla.set(1f);
            Ringtones.tick();
            // Key 9 (Cancel) does two things. If there are digits, it clears them; if the field is
            // already empty, it closes the screen.
            if (i == 9) { if (digitos.length() > 0) { digitos.setLength(0); senhaErrada = false; } else onClose(); }
            else if (i == 11) { if (digitos.length() > 0) digitos.deleteCharAt(digitos.length() - 1); senhaErrada = false; }
            else if (digitos.length() < 4) {
                senhaErrada = false; digitos.append(i == 10 ? "0" : String.valueOf(i + 1));
                if (digitos.length() == 4) enviarSenha(); // 4º dígito: manda conferir
            }
            return true;
        }
        // A tap outside every key is consumed as well, so the PIN screen captures all clicks.
        return true; // toque fora das teclas também é consumido
    }

    /** Destrava na hora, a menos que o PIN esteja pendente. */
    private void tentarDestravar() {
        if (DeviceClient.isLockPinPending(dono)) return;
        destravarAgora();
    }

    /** App a abrir assim que o celular destravar (-1 = nenhum). */
    private int appDepoisDeAbrir = -1;
    /** Detalhe opcional (número da conversa privada ou UUID de grupo) a restaurar ao desbloquear. */
    private String refDepoisDeAbrir = "";

    /** Destrava e abre o app; com PIN pendente, guarda o app para abrir após o desbloqueio. */
    private void destravarEabrir(int posicaoDoApp) { destravarEabrir(posicaoDoApp, ""); }

    /** Mesmo atalho, mas também restaura o detalhe indicado por ref. */
    private void destravarEabrir(int posicaoDoApp, String ref) {
        // If the PIN is still pending, the app and ref are only stored here, and
        // conferirRespostaDaSenha opens them after a successful unlock. A null ref is stored as ""
        // so that later checks never see null.
        if (DeviceClient.isLockPinPending(dono)) {
            appDepoisDeAbrir = posicaoDoApp;
            refDepoisDeAbrir = ref == null ? "" : ref;
            return;
        }
        destravarAgora();
        abrirAppComRef(posicaoDoApp, ref);
    }

    /** Abre o app e restaura o detalhe indicado por ref; ref inválida é ignorada. */
    private void abrirAppComRef(int posicaoDoApp, String ref) {
        openApp(posicaoDoApp);
        // openApp always runs first. The ref is only applied when it is non-blank and the index
        // falls inside instanciasApp, so an out-of-range index does no more than openApp itself
        // does.
        if (ref == null || ref.isBlank() || posicaoDoApp < 0 || posicaoDoApp >= instanciasApp.length) return;
        if (instanciasApp[posicaoDoApp] instanceof SocialApp social) {
            social.openFromRef(ref);
            return;
        }
        if (instanciasApp[posicaoDoApp] instanceof ChessApp xadrez) {
            xadrez.openFromRef(ref);
            return;
        }
        if (!(instanciasApp[posicaoDoApp] instanceof MessagesApp mensagens)) return;
        // A ref made only of digits is read as a phone number for a private thread. Anything else
        // is tried as a group UUID, and a string that is not a UUID is silently ignored. Note that
        // allMatch on an empty stream is true, but blank refs have already returned above.
        if (ref.chars().allMatch(Character::isDigit)) mensagens.openPrivateThread(ref);
        else {
            try { mensagens.openGroup(UUID.fromString(ref)); } catch (IllegalArgumentException ignored) { }
        }
    }

    /** Manda os 4 dígitos pro servidor conferir. */
    private void enviarSenha() {
        // This guard keeps a partial PIN from being sent. cliqueNoTeclado calls this method only
        // when the length reaches exactly 4.
        if (digitos.length() != 4) return;
        String tentativa = digitos.toString();
        // The digits are cleared before the request is sent, and esperandoServidor then blocks
        // further clicks. So the typed PIN never stays on screen while it is being checked, and
        // only one request is ever in flight.
        digitos.setLength(0);
        DeviceClient.tryUnlockPin(dono, tentativa);
        esperandoServidor = true;
    }

    private boolean esperandoServidor = false;
    private static final int MAX_RECENTES = 5;

    /** Trata a resposta do servidor à senha enviada. */
    private void conferirRespostaDaSenha() {
        // Recusada: treme, toca o erro e conta; 3 erros seguidos travam 30 s.
        boolean recusada = DeviceClient.consumeLastPinFailed();
        if (recusada) {
            esperandoServidor = false;
            errosDeSenha++;
            senhaErrada = true;
            tremeSenha.start();
            Ringtones.error();
            digitos.setLength(0);
            // On the third consecutive rejection the count resets to zero, so after the 30 s lock
            // the user gets three fresh tries. The bar's full length comes from bloqueioTotalMs,
            // so it is set here together with the deadline.
            if (errosDeSenha >= 3) { bloqueioTotalMs = 30000L; bloqueioAteMs = Util.getMillis() + bloqueioTotalMs; errosDeSenha = 0; }
            return;
        }
        // PIN ainda pendente: continua esperando.
        if (DeviceClient.isLockPinPending(dono)) return;

        // Reaching this point means no failure and nothing pending. That also happens on frames
        // where no PIN was ever sent, so destravarAgora runs whenever the pin is not pending.
        esperandoServidor = false;
        errosDeSenha = 0;
        senhaErrada = false;
        destravarAgora();
        if (appDepoisDeAbrir < 0) return;

        abrirAppComRef(appDepoisDeAbrir, refDepoisDeAbrir);
        // The pending target is cleared after use so that a later unlock does not reopen the same
        // app.
        appDepoisDeAbrir = -1;
        refDepoisDeAbrir = "";
    }

    // =========================================================================
    //  TELA DE BLOQUEIO — notificações
    // =========================================================================

    /** Card de notificação da tela de bloqueio. */
    private record NotificationItem(String titulo, String corpo, String appId, String ref) {
        NotificationItem(String titulo, String corpo) { this(titulo, corpo, "Messages", ""); }
    }

    /** Notificações não lidas do centro (até 20); em outro celular ou sem centro usado, monta a partir das conversas. */
    private List<NotificationItem> avisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        // On a device owned by someone else, the local notification center is never read. The list
        // is always built from that device's conversations.
        if (!dono.equals(meuId())) return juntarAvisosDaTrava();
        for (NotificationCenter.Item item : NotificationCenter.items()) {
            if (item.read()) continue;
            saida.add(new NotificationItem(item.title(), item.body(), item.appId(), item.ref() == null ? "" : item.ref()));
            // The list is capped at 20 cards.
            if (saida.size() >= 20) break;
        }
        if (!saida.isEmpty()) return saida;
        // Centro já usado e sem pendências: não cai nas conversas.
        if (NotificationCenter.usada()) return saida;
        return juntarAvisosDaTrava();
    }

    /** Um aviso por conversa privada com mensagens devidas, a partir da última mensagem recebida. */
    private List<NotificationItem> juntarAvisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        if (estado.caixaDeMensagens() == null) return saida;
        for (ThreadView t : estado.caixaDeMensagens().privateThreads()) {
            if (t.messages().isEmpty()) continue;
            String numero = t.otherNumber() == null ? "" : t.otherNumber();
            // Ignora contatos "op:" e conversas sem mensagens devidas.
            if (numero.startsWith("op:") || ChatRegras.devidas(t.messages(), dono, null) == 0) continue;
            ChatMessage ultima = t.messages().get(t.messages().size() - 1);
            // Only the last message is shown, and only if someone other than the owner sent it and
            // it was not deleted. A null sender is skipped.
            if (ultima.senderId() == null || ultima.senderId().equals(dono) || ultima.deleted()) continue;
            String corpo = "photo".equals(ultima.type()) ? "[photo]" : ultima.body();
            saida.add(new NotificationItem(t.otherName(), corpo == null ? "" : corpo, "Messages", numero));
        }
        return saida;
    }

    /** Geometria da central de controle. */
    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY,
                          int briY, int volY, int sliderH, int npY, boolean nowPlaying, int shadeY, int shadeH) {}

    private CcGeom medidasCentral() {
        int x = utilX(), y = utilY(), w = utilW(), h = utilH();
        int tileW = (w - 8) / 2, tileH = 54, gridY = y + 46, sliderH = 26;
        int briY = gridY + tileH * 2 + 8 + 16;
        int volY = briY + sliderH + 10;
        boolean np = MusicApp.NOW_PLAYING_NAME != null;
        int npY = volY + sliderH + 16;
        // The now-playing card takes 46 px only when a track name exists. Otherwise the shade
        // moves up into that space.
        int shadeY = npY + (np ? 46 : 0);
        // The notification shade always gets at least 60 px of height, even if that pushes it past
        // the bottom of the usable area.
        int shadeH = Math.max(60, y + h - shadeY - 4);
        return new CcGeom(x, y, w, tileW, tileH, gridY, briY, volY, sliderH, npY, np, shadeY, shadeH);
    }

    // =========================================================================
    //  CONTROLE CENTRAL — atalhos 2x2, sliders, música tocando e notificações.
    // =========================================================================
    private void pintarCentral(GuiGraphics tela, int mx, int my) {
        DeviceTheme t = tema();
        CcGeom g = medidasCentral();
        int x = g.x(), y = g.y(), w = g.w();

        fundoDePainel(tela);
        textoEscalado(tela, Fonts.bold(), "Control center", x, y + 4, 1.5f, t.onSurface);   // título
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        escrever(tela, (online ? "Server synced" : "Server syncing…") + "  ·  "
                + (voice ? "Voice available" : "Voice unavailable"), x, y + 24, comAlfa(t.onSurface, 175)); // legenda

        // atalhos 2x2 com ícone desenhado e 2 linhas (nome + estado)
        int col2 = x + g.tileW() + 8, row2 = g.gridY() + g.tileH() + 8;
        pintarAtalho(tela, x, g.gridY(), g.tileW(), g.tileH(), 0, "Do not disturb", ClientPrefs.dnd(), 0xFFA78BFA, mx, my);
        pintarAtalho(tela, col2, g.gridY(), g.tileW(), g.tileH(), 1, "Low Power Mode", ClientPrefs.batterySaver(), 0xFF34D399, mx, my);
        pintarAtalho(tela, x, row2, g.tileW(), g.tileH(), 2, "Airplane mode", ClientPrefs.aviao(), 0xFF60A5FA, mx, my);
        pintarAtalho(tela, col2, row2, g.tileW(), g.tileH(), 3, "Flashlight", lanternaAcesa, 0xFFFFD166, mx, my);
        // centralPronta is set after the first paint of the tiles. This way, tiles that are
        // already on when the panel opens do not play the "turn on" ring.
        centralPronta = true;

        // sliders animados
        int bri = ClientPrefs.brightness();
        polegarBrilho.set(bri / 100f);
        pintarRegua(tela, x, g.briY(), w, g.sliderH(), "Brightness", bri + "%", polegarBrilho.get(), t.accent);
        int vol = Math.round(volumeMestre() * 100f);
        polegarVolume.set(vol / 100f);
        pintarRegua(tela, x, g.volY(), w, g.sliderH(), "Volume", vol + "%", polegarVolume.get(), 0xFF60A5FA);

        String np = MusicApp.NOW_PLAYING_NAME;
        if (g.nowPlaying() && np != null) {
            painel(tela, x, g.npY(), w, 38, 12, vidro(30), 0);
            appIcon(tela, "Music", x + 8, g.npY() + 7, 24);
            tela.drawString(Fonts.bold(), encurtar(np, w - 70), x + 40, g.npY() + 9, t.onSurface, false);
            escrever(tela, "Now playing", x + 40, g.npY() + 21, comAlfa(t.onSurface, 160));
            long fase = Util.getMillis() / 100;
            for (int barraMusical = 0; barraMusical < 3; barraMusical++) {
                // Each bar's half-height moves between 2 and 6 px. The phase advances every 100
                // ms, and the bars are offset by 3 steps each so they don't move in sync.
                int meia = 2 + (int) (4 * Math.abs(Math.sin((fase + barraMusical * 3) / 4.0)));
                int bx = x + w - 28 + barraMusical * 5;
                tela.fill(bx, g.npY() + 19 - meia, bx + 3, g.npY() + 19 + meia, 0xFFF555A5);
            }
        }

        // notificações abaixo dos controles
        NotificationShade.render(contexto(tela), x, g.shadeY(), w, g.shadeH(), mx, my, false);
    }

    /**
     * Atalho: cápsula de vidro que tinge da cor dele quando ligado, anel ao ligar,
     * ícone desenhado, nome e estado on/off.
     */
    private void pintarAtalho(GuiGraphics tela, int x, int y, int w, int h, int glyph,
                              String rotulo, boolean on, int onColor, int mx, int my) {
        DeviceTheme t = tema();
        Motion.Value v = quantoAtalho[glyph];
        boolean wasOn = v.target() > 0.5f;
        // wasOn reads the previous target, so the ring plays only on the off→on edge and not on
        // every frame.
        if (on && !wasOn && centralPronta) anelAtalho[glyph].start();
        v.set(on ? 1f : 0f);                                                 // anima até o alvo
        float onV = v.get();                                                 // 0..1
        float hv = quantoAceso(luzCentral, glyph, dentro(mx, my, x, y, w, h));
        painel(tela, x, y, w, h, 14, vidro(Math.round(24f + 18f * hv)), 0);
        // 0.002 is the cut-off below which the tint is skipped, so a tile that has faded out draws
        // no almost-invisible layer.
        if (onV > 0.002f) painel(tela, x, y, w, h, 14, comAlfa(onColor, Math.round(52f * onV)), 0);
        int cx = x + 27, cy = y + h / 2;
        // o DISCO carrega o estado (apagado = vidro · ligado = cor cheia)
        disco(tela, cx, cy, 17, vidro(Math.round(52f + 26f * hv)));
        if (onV > 0.002f) disco(tela, cx, cy, 17, comAlfa(onColor, Math.round(255f * onV)));
        if (anelAtalho[glyph].running(200L)) {                                 // anel ao ligar
            float e = anelAtalho[glyph].t(200L, Motion.OUT_CUBIC);
            contornoDeCirculo(tela, cx, cy, 17 + Math.round(9f * e), comAlfa(onColor, Math.round(210f * (1f - e))));
        }
        // The icon colors move with onV. The foreground goes from onSurface toward a dark ink, and
        // the background from the theme glass toward the tile's color.
        int fg = misturarCor(comAlfa(t.onSurface, 225), 0xFF10131A, onV);
        int bg = misturarCor(t.dark ? 0xFF262B38 : 0xFFE6EAF2, onColor, onV);
        desenharAtalho(tela, glyph, cx, cy, fg, bg);
        int textX = x + 50;
        tela.drawString(Fonts.bold(), encurtar(rotulo, w - 56), textX, cy - 9, t.onSurface, false);  // nome bold
        escrever(tela, on ? "On" : "Off", textX, cy + 3, comAlfa(t.onSurface, 160));                // estado
    }

    /** Interpola cada canal (alfa incluso) entre duas cores. */
    private static int misturarCor(int from, int to, float t) {
        float f = Motion.clamp(t);
        int saida = 0;
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha. >>> keeps the alpha byte from
        // sign-extending. For example, blending 0xFF000000 into 0x00000000 at t = 0.5 gives an
        // alpha of round(127.5) = 128.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            saida |= Math.round(a + (b - a) * f) << shift;
        }
        return saida;
    }

    /** Ícones desenhados dos atalhos. */
    private void desenharAtalho(GuiGraphics g, int id, int cx, int cy, int fg, int bg) {
        switch (id) {
            case 0 -> { // crescente (DND)
                disco(g, cx, cy, 7, fg);
                // The crescent is made by drawing a background-colored disc offset up and to the
                // right over the foreground disc. The order matters.
                disco(g, cx + 4, cy - 3, 6, bg);
            }
            case 1 -> { // pilha (economia de bateria)
                g.fill(cx - 8, cy - 5, cx + 6, cy + 6, fg);
                // The inner background fill hollows out the battery body, and the fills after it
                // draw the bolt on top.
                g.fill(cx - 7, cy - 4, cx + 5, cy + 5, bg);
                g.fill(cx + 6, cy - 2, cx + 8, cy + 3, fg);
                g.fill(cx - 1, cy - 4, cx + 3, cy, fg);
                g.fill(cx - 4, cy, cx + 2, cy + 1, fg);
                g.fill(cx - 3, cy + 1, cx + 1, cy + 5, fg);
            }
            case 2 -> { // avião (modo avião)
                g.fill(cx - 1, cy - 9, cx + 2, cy + 7, fg); // fuselagem fina
                for (int i = 0; i < 6; i++) {
                    g.fill(cx - 2 - i, cy - 3 + i, cx + 3 + i, cy - 2 + i, fg); // asas
                }
                for (int i = 0; i < 3; i++) {
                    g.fill(cx - 1 - i, cy + 4 + i, cx + 2 + i, cy + 5 + i, fg); // cauda
                }
            }
            // Any id other than 0..2 falls through to the flashlight icon.
            default -> desenharLanterna(g, cx, cy - 1, fg); // 3: lanterna
        }
    }

}
