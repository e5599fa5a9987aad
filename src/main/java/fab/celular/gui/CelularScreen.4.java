package fab.celular.gui;
import fab.celular.client.ClientPrefs;
import fab.celular.client.DeviceClient;
import fab.celular.client.NotificationCenter;
import fab.celular.client.Ringtones;
import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallView;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.ThreadView;
import fab.celular.gui.apps.ChessApp;
import fab.celular.gui.apps.MessagesApp;
import fab.celular.gui.apps.MusicApp;
import fab.celular.gui.apps.SocialApp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_156;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class CelularScreen extends class_437 implements ScreenCallbacks {

    // PIN de 4 dígitos pra destravar.
    // Bloqueio: aos 3 erros trava por 30s.

    /** Medidas da tela de PIN: relógio, título, bolinhas, mensagem e teclado. */
    private record PinGeom(int x, int y, int w, int clockY, float clockScale,
                                   int titleY, int dotsX, int dotsY, int dotR, int dotGap, int msgY,
                                   int padX, int padY, int keyD, int gapX, int gapY) {
        /**
         * Keys are laid out row by row, three per row: key i is at column i % 3, row i / 3.
         */
        int keyX(int i) { return padX + (i % 3) * (keyD + gapX); }
        int keyY(int i) { return padY + (i / 3) * (keyD + gapY); }
        int keyCx(int i) { return keyX(i) + keyD / 2; }
        int keyCy(int i) { return keyY(i) + keyD / 2; }
    }

    private static final String[] LETRAS_TECLA =
            {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    private void pintarTeclado(class_332 tela, int mx, int my) {
        conferirRespostaDaSenha();
        DeviceTheme t = tema();
        PinGeom p = medidasTeclado();
        int sx = telaX();
        int sy = telaY() + 22, sw = telaW(), sh = telaH() - 22 - 20;
        class_327 tr = Fonts.bold();
        // Escurece a tela pra a hora e as teclas aparecerem melhor.
        tela.method_25294(sx, sy, sx + sw, sy + sh, comAlfa(0xFF05070C, 170));
        // Tremida ao errar a senha: sacode pros lados e vai parando.
        float shake = 0F;
        // The shake runs 360 ms: sin over 3 full cycles, amplitude 5 px fading linearly to 0; e.g.
        // at st = 0.5 the amplitude is 2.5 px.
        if (tremeSenha.running(360)) {
            float st = tremeSenha.t(360);
            shake = (float) (Math.sin(st * Math.PI * 6.0) * 5.0 * (1.0F - st));
        }
        // Push/pop of the matrix keeps the shake translation only on the PIN screen; the pop is
        // the last step of this method.
        tela.method_51448().method_22903();
        tela.method_51448().method_46416(shake, 0F, 0F);

        // Relógio grande
        LocalDateTime agora = LocalDateTime.now();
        String hora = FMT_HORA.format(agora);
        int meioDaTela = p.x() + p.w() / 2;
        textoEscaladoNoMeio(tela, tr, hora, meioDaTela + 1, p.clockY() + 1, p.clockScale(), comAlfa(0xFF000000, 120));
        textoEscaladoNoMeio(tela, tr, hora, meioDaTela, p.clockY(), p.clockScale(), 0xFFF7F9FC);
        textoNoMeio(tela, esperandoServidor ? "Checking…" : "Enter PIN", p.x(), p.titleY(), p.w(), comAlfa(0xFFF7F9FC, 215));

        // Bolinhas dos dígitos, da esquerda pra direita
        if (digitos.length() != digitosAnterior) {
            digitosAnterior = digitos.length();
            popDigito.start();
        }
        for (int i = 0; i < 4; i++) {
            int dcx = p.dotsX() + p.dotR() + i * (p.dotR() * 2 + p.dotGap());
            int dcy = p.dotsY() + p.dotR();
            if (i < digitos.length()) {
                // O último dígito entra com um "popzinho"
                float pop = i == digitos.length() - 1 ? popDigito.t(260, Motion.SPRING) : 1F;
                int rr = Math.max(2, Math.round(p.dotR() * (0.55F + 0.45F * pop)));
                disco(tela, dcx, dcy, rr, comAlfa(t.accent, 240));
            } else {
                disco(tela, dcx, dcy, p.dotR(), comAlfa(0xFF000000, 90));
                contornoDeCirculo(tela, dcx, dcy, p.dotR(), comAlfa(0xFFF7F9FC, 130));
            }
        }

        // Se tá bloqueado: mostro o tempo que falta.
        // Se errou a senha agr: aviso "Wrong PIN".
        long nowMs = class_156.method_658();
        if (bloqueioAteMs > nowMs) {
            long left = bloqueioAteMs - nowMs;
            // Remaining seconds are rounded up, so 1 ms left still shows "1 s" and the text never
            // reads 0 while locked.
            String msg = "Locked   ·   " + ((left + 999) / 1000) + " s";
            int cw = field_22793.method_1727(msg) + 20;
            int bx = p.x() + (p.w() - cw) / 2;
            painel(tela, bx, p.msgY() - 4, cw, 18, 9, comAlfa(0xFFEF4444, 120), 0);
            textoNoMeio(tela, msg, p.x(), p.msgY(), p.w(), 0xFFFFFFFF);
            // Quanto tempo falta
            float remain = Motion.clamp((float) left / Math.max(1L, bloqueioTotalMs));
            painel(tela, bx + 6, p.msgY() + 16, cw - 12, 3, 1, comAlfa(0xFFFFFFFF, 55), 0);
            // At least 1 px is drawn so the bar stays visible right up to the end.
            int doneW = Math.max(1, Math.round((cw - 12) * remain));
            painel(tela, bx + 6, p.msgY() + 16, doneW, 3, 1, comAlfa(0xFFEF4444, 235), 0);
        } else if (senhaErrada) {
            textoNoMeio(tela, "Wrong PIN", p.x(), p.msgY(), p.w(), 0xFFFF6B6E);
        }

        // Teclado: 0-8 são os dígitos 1-9, 9 é Cancel, 10 o zero e 11 apagar.
        for (int i = 0; i < 12; i++) {
            int kx = p.keyX(i), ky = p.keyY(i);
            // Cancel has no circle, so its hover uses the key's square instead of the circle test.
            if (i == 9) {
                float hv = quantoAceso(luzTeclado, i, dentro(mx, my, kx, ky, p.keyD(), p.keyD()));
                textoNoMeio(tela, "Cancel", kx, ky + p.keyD() / 2 - 4, p.keyD(),
                        comAlfa(0xFFF7F9FC, Math.round(165 + 70 * hv)));
                continue;
            }
            int kcx = p.keyCx(i), kcy = p.keyCy(i);
            float hv = quantoAceso(luzTeclado, i, dentroDoCirculo(mx, my, kcx, kcy, p.keyD() / 2));
            // A tecla apertada afunda um pouquinho e volta.
            float press = teclaNoDedo == i ? afundaTecla.get() : 0F;
            // A full press shrinks the key radius by 6%, e.g. keyD 40 gives 20 → 19 px.
            int kr = Math.round(p.keyD() / 2.0F * (1.0F - 0.06F * press));
            disco(tela, kcx, kcy, kr,
                    tema().dark ? comAlfa(0xFFFFFFFF, Math.round(30 + 26 * hv))
                            : comAlfa(0xFFFFFFFF, Math.round(205 + 40 * hv)));
            contornoDeCirculo(tela, kcx, kcy, kr,
                    tema().dark ? comAlfa(0xFFFFFFFF, Math.round(70 + 40 * hv))
                            : comAlfa(0xFF0B1220, Math.round(40 + 20 * hv)));
            if (i == 11) {
                desenharApagar(tela, kcx, kcy, textoNoVidro());
                continue;
            }
            String digit = (i == 10) ? "0" : String.valueOf(i + 1);
            // Número grandão.
            textoEscaladoNoMeio(tela, tr, digit, kcx, kcy - 12, 1.7F, textoNoVidro());
            // LETRAS_TECLA is indexed by key index 0-8; the zero key (10) has no letters and 9 and
            // 11 return earlier, so the array is never read past index 8.
            String letters = (i == 10) ? "" : LETRAS_TECLA[i];
            if (!letters.isEmpty()) {
                textoEscaladoNoMeio(tela, field_22793, letters, kcx, kcy + 7, 0.8F, textoFracoNoVidro());
            }
        }
        tela.method_51448().method_22909();
    }

    /** Desenha a tecla de apagar: uma etiqueta com ponta pra esquerda e um X dentro. */
    private static void desenharApagar(class_332 g, int cx, int cy, int cor) {
        // Ponta e contorno
        for (int i = 0; i < 7; i++) {
            g.method_25294(cx - 9 + i, cy - i, cx - 8 + i, cy - i + 1, cor);
            g.method_25294(cx - 9 + i, cy + i, cx - 8 + i, cy + i + 1, cor);
        }
        g.method_25294(cx - 3, cy - 7, cx + 9, cy - 6, cor);
        g.method_25294(cx - 3, cy + 6, cx + 9, cy + 7, cor);
        g.method_25294(cx + 8, cy - 7, cx + 9, cy + 7, cor);
        // X dentro
        for (int i = 0; i < 5; i++) {
            g.method_25294(cx + i, cy - 3 + i, cx + i + 1, cy - 2 + i, cor);
            g.method_25294(cx + 4 - i, cy - 3 + i, cx + 5 - i, cy - 2 + i, cor);
        }
    }

    private boolean cliqueNoTeclado(double mx, double my) {
        long agora = class_156.method_658();
        // While locked or waiting for the server, every click is eaten so no digit is typed and
        // nothing behind the overlay gets it.
        if (bloqueioAteMs > agora) return true;
        if (esperandoServidor) return true;
        PinGeom p = medidasTeclado();
        for (int i = 0; i < 12; i++) {
            // Cancel é retângulo, o resto é circulo
            boolean hit = i == 9 ? dentro(mx, my, p.keyX(i), p.keyY(i), p.keyD(), p.keyD())
                    : dentroDoCirculo(mx, my, p.keyCx(i), p.keyCy(i), p.keyD() / 2);
            if (!hit) continue;
            teclaNoDedo = i;
            afundaTecla.duration(90).easing(Motion.OUT_CUBIC);
            // Snap to 0 before setting the target to 1, so a second quick press replays the full
            // sink instead of continuing from the middle.
            afundaTecla.snap(0F);  // recomeça do zero e afunda
            afundaTecla.set(1F);
            Ringtones.tick();
            // Key 9 is Cancel: the first press clears typed digits, a press with nothing typed
            // closes the screen.
            if (i == 9) {
                // Cancel apaga os dígitos; sem dígitos, fecha o celular.
                if (digitos.length() > 0) {
                    digitos.setLength(0);
                    senhaErrada = false;
                } else {
                    method_25419();
                }
            } else if (i == 11) {
                if (digitos.length() > 0) digitos.deleteCharAt(digitos.length() - 1);
                senhaErrada = false;
            } else if (digitos.length() < 4) {
                senhaErrada = false;
                digitos.append(i == 10 ? "0" : String.valueOf(i + 1));
                if (digitos.length() == 4) enviarSenha();
            }
            return true;
        }
        // Clicks outside every key still return true, so the dimmed area never passes clicks
        // through.
        return true; // engole o clique no escurecido
    }

    /** Destrava a tela, a não ser que o PIN ainda esteja pendente. */
    private void tentarDestravar() {
        if (DeviceClient.isLockPinPending(dono)) return;
        destravarAgora();
    }

    /** App escolhido numa notificação da trava, aberto depois que o PIN for aceito. */
    private int appDepoisDeAbrir = -1;
    /** Ref desse app (número de uma DM, id do grupo...), guardada enquanto a senha é conferida. */
    private String refDepoisDeAbrir = "";

    private void destravarEabrir(int posicaoDoApp) { destravarEabrir(posicaoDoApp, ""); }

    private void destravarEabrir(int posicaoDoApp, String ref) {
        // While the PIN is pending, only remember the target; conferirRespostaDaSenha opens it
        // after acceptance. A null ref is stored as "".
        if (DeviceClient.isLockPinPending(dono)) {
            // Só deixa marcado. abre depois que a senha tiver vindo.
            appDepoisDeAbrir = posicaoDoApp;
            refDepoisDeAbrir = ref == null ? "" : ref;
            return;
        }
        destravarAgora();
        abrirAppComRef(posicaoDoApp, ref);
    }

    /** Abre o app e cai já no destino quando tiver ref. */
    private void abrirAppComRef(int posicaoDoApp, String ref) {
        openApp(posicaoDoApp);
        // openApp always runs; jumping to a destination needs a non-blank ref and a position
        // inside instanciasApp.
        boolean semDestino = ref == null || ref.isBlank() || posicaoDoApp < 0 || posicaoDoApp >= instanciasApp.length;
        if (semDestino) return;
        if (instanciasApp[posicaoDoApp] instanceof SocialApp social) {
            social.openFromRef(ref);
        } else if (instanciasApp[posicaoDoApp] instanceof ChessApp xadrez) {
            xadrez.openFromRef(ref);
        } else if (instanciasApp[posicaoDoApp] instanceof MessagesApp mensagens) {
            // An all-digit ref is treated as a DM number; anything else must parse as a group
            // UUID, and a ref that does not parse just leaves the app open on its start screen.
            if (ref.chars().allMatch(Character::isDigit)) {
                mensagens.openPrivateThread(ref);
            } else {
                try { mensagens.openGroup(UUID.fromString(ref)); } catch (IllegalArgumentException ignorada) {}
            }
        }
    }

    /** Manda a senha pro servidor conferir. */
    private void enviarSenha() {
        if (digitos.length() != 4) return;
        // The typed digits are cleared before sending, so a retry starts empty; the guard makes a
        // call with fewer than 4 digits a no-op.
        String tentativa = digitos.toString();
        digitos.setLength(0);
        DeviceClient.tryUnlockPin(dono, tentativa);
        // Set after sending; while true, clicks on the keypad are swallowed and the title shows
        // "Checking…" until conferirRespostaDaSenha sees a reply.
        esperandoServidor = true;
    }

    private boolean esperandoServidor = false;

    private static final int MAX_RECENTES = 5;

    /** Resposta do servidor: destrava se der bom, senão apronta o castigo. */
    private void conferirRespostaDaSenha() {
        // Checked first on every keypad paint: a refusal is consumed once, so it must be handled
        // here before the pending check, or the shake, sound and error count would be lost.
        boolean recusada = DeviceClient.consumeLastPinFailed();
        if (recusada) {
            // Errou a senha.
            esperandoServidor = false;
            errosDeSenha++;
            senhaErrada = true;
            tremeSenha.start();
            Ringtones.error();
            digitos.setLength(0);
            // After the third refusal in a row the keypad locks for 30 s and the counter resets,
            // so the next lock again needs three new refusals.
            if (errosDeSenha >= 3) {
                // 3 erros: bloqueia por 30s
                bloqueioTotalMs = 30_000L;
                bloqueioAteMs = class_156.method_658() + bloqueioTotalMs;
                errosDeSenha = 0;
            }
            return;
        }
        // No refusal and still pending means the reply has not arrived yet; keep waiting without
        // touching the error count.
        if (DeviceClient.isLockPinPending(dono)) return;
        esperandoServidor = false;
        errosDeSenha = 0;
        senhaErrada = false;
        destravarAgora();
        // A notification tapped while the PIN was pending is opened only now, then the stored app
        // and ref are cleared so it opens once.
        if (appDepoisDeAbrir < 0) return;
        abrirAppComRef(appDepoisDeAbrir, refDepoisDeAbrir);
        appDepoisDeAbrir = -1;
        refDepoisDeAbrir = "";
    }

    /** Uma linha de aviso na trava, vinda da central de notificações ou montada das conversas. */
    private record NotificationItem(String titulo, String corpo, String appId, String ref) {
        NotificationItem(String titulo, String corpo) { this(titulo, corpo, "Messages", ""); }
    }

    /** Avisos da trava: da central de notificações quando o celular é meu, senão montados das conversas. */
    private List<NotificationItem> avisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        // On someone else's device the notification center is not used; the notices are built from
        // the conversations.
        if (!dono.equals(meuId())) return juntarAvisosDaTrava();
        for (NotificationCenter.Item it : NotificationCenter.items()) {
            if (it.read()) continue; // só os não lidos
            saida.add(new NotificationItem(it.title(), it.body(), it.appId(), it.ref() == null ? "" : it.ref()));
            // At most 20 unread notices are listed.
            if (saida.size() >= 20) break;
        }
        if (!saida.isEmpty()) return saida;
        // Se a central já foi usada, não monta avisos na mão.
        if (NotificationCenter.usada()) return saida;
        // Caso nunca tenha usado notification center eu sigo pelo método antigo (juntando na mão)
        return juntarAvisosDaTrava();
    }

    /** Geração antiga dos avisos (quando a central ainda não começou). */
    private List<NotificationItem> juntarAvisosDaTrava() {
        List<NotificationItem> saida = new ArrayList<>();
        if (estado.caixaDeMensagens() == null) return saida;
        for (ThreadView t : estado.caixaDeMensagens().privateThreads()) {
            if (t.messages().isEmpty()) continue;
            String numero = t.otherNumber() == null ? "" : t.otherNumber();
            // "op:" threads and threads with nothing unread are skipped.
            if (numero.startsWith("op:")
                    // aviso só quando tiver mensagem não lida mesmo.
                    || ChatRegras.devidas(t.messages(), dono, null) == 0) continue;
            ChatMessage ultima = t.messages().get(t.messages().size() - 1);
            // A last message with no sender, sent by the owner or deleted gives no notice.
            if (ultima.senderId() == null || ultima.senderId().equals(dono) || ultima.deleted()) continue;
            String corpo = "photo".equals(ultima.type()) ? "[photo]" : ultima.body();
            saida.add(new NotificationItem(t.otherName(), corpo == null ? "" : corpo,
                    "Messages", numero));
        }
        return saida;
    }

    /** Medidas da central de controle: atalhos, réguas, música tocando e notificações. */
    private record CcGeom(int x, int y, int w, int tileW, int tileH, int gridY, int briY, int volY, int sliderH,
                          int npY, boolean nowPlaying, int shadeY, int shadeH) {}

    private CcGeom medidasCentral() {
        int x = utilX();
        int y = utilY();
        int w = utilW();
        int h = utilH();
        int tileW = (w - 8) / 2;
        int tileH = 54;
        int gridY = y + 46;
        int sliderH = 26;
        // Brightness sits below the 2x2 grid: two tile rows, the 8 px gap and 16 px extra; e.g.
        // with y = 0 it is 46 + 108 + 24 = 178.
        int briY = gridY + tileH * 2 + 8 + 16;
        int volY = briY + sliderH + 10;
        boolean np = MusicApp.NOW_PLAYING_NAME != null;
        int npY = volY + sliderH + 16;
        // Sem música tocando, as notificações sobem pro lugar dela.
        int shadeY = npY + (np ? 46 : 0);
        // The notification area is kept at least 60 px tall even if that runs past the bottom.
        int shadeH = Math.max(60, y + h - shadeY - 4);
        return new CcGeom(x, y, w, tileW, tileH, gridY, briY, volY, sliderH, npY, np, shadeY, shadeH);
    }

    private void pintarCentral(class_332 tela, int mx, int my) {
        DeviceTheme t = tema();
        CcGeom g = medidasCentral();
        int x = g.x();
        int y = g.y();
        int w = g.w();
        fundoDePainel(tela);
        textoEscalado(tela, Fonts.bold(), "Control center", x, y + 4, 1.5F, t.onSurface);
        boolean online = estado != null && estado.online();
        boolean voice = chamada != null && chamada.voiceAvailable();
        escrever(tela,
                (online ? "Server synced" : "Server syncing\u2026") + "  \u00b7  "
                        + (voice ? "Voice available" : "Voice unavailable"), x, y + 24, comAlfa(t.onSurface, 175));
        // Grade 2x2 de atalhos
        int col2 = x + g.tileW() + 8;
        int row2 = g.gridY() + g.tileH() + 8;
        pintarAtalho(tela, x, g.gridY(), g.tileW(), g.tileH(), 0, "Do not disturb", ClientPrefs.dnd(), 0xFFA78BFA, mx, my);
        pintarAtalho(tela, col2, g.gridY(), g.tileW(), g.tileH(), 1, "Low Power Mode", ClientPrefs.batterySaver(),
                0xFF34D399, mx, my);
        pintarAtalho(tela, x, row2, g.tileW(), g.tileH(), 2, "Airplane mode", ClientPrefs.aviao(), 0xFF60A5FA, mx, my);
        pintarAtalho(tela, col2, row2, g.tileW(), g.tileH(), 3, "Flashlight", lanternaAcesa, 0xFFFFD166, mx, my);
        // Set after the first tiles are painted, so the ring fires only on a real off→on change,
        // not on the first paint.
        centralPronta = true;
        int bri = ClientPrefs.brightness();
        polegarBrilho.set(bri / 100.0F);
        pintarRegua(tela, x, g.briY(), w, g.sliderH(), "Brightness", bri + "%", polegarBrilho.get(), t.accent);
        int vol = Math.round(volumeMestre() * 100.0F);
        polegarVolume.set(vol / 100.0F);
        pintarRegua(tela, x, g.volY(), w, g.sliderH(), "Volume", vol + "%", polegarVolume.get(), 0xFF60A5FA);
        String np = MusicApp.NOW_PLAYING_NAME;
        if (g.nowPlaying() && np != null) {
            painel(tela, x, g.npY(), w, 38, 12, vidro(30), 0);
            appIcon(tela, "Music", x + 8, g.npY() + 7, 24);
            tela.method_51433(Fonts.bold(), encurtar(np, w - 70), x + 40, g.npY() + 9, t.onSurface, false);
            escrever(tela, "Now playing", x + 40, g.npY() + 21, comAlfa(t.onSurface, 160));
            // Três barrinhas de equalizador mexendo
            long fase = class_156.method_658() / 100L;
            for (int barra = 0; barra < 3; barra++) {
                // Each bar's half-height goes from 2 to 6 px, phase-shifted by 3 steps of 100 ms
                // per bar.
                int meia = 2 + (int) (4.0 * Math.abs(Math.sin((fase + barra * 3) / 4.0)));
                int bx = x + w - 28 + barra * 5;
                tela.method_25294(bx, g.npY() + 19 - meia, bx + 3, g.npY() + 19 + meia, 0xFFF555A5);
            }
        }
        NotificationShade.render(contexto(tela), x, g.shadeY(), w, g.shadeH(), mx, my, false);
    }

    private void pintarAtalho(class_332 tela, int x, int y, int w, int h, int glyph, String rotulo, boolean on,
                              int onColor, int mx, int my) {
        DeviceTheme t = tema();
        Motion.Value v = quantoAtalho[glyph];
        boolean wasOn = v.target() > 0.5F;
        // Anel só quando liga, e não na primeira pintura.
        if (on && !wasOn && centralPronta) {
            anelAtalho[glyph].start();
        }
        v.set(on ? 1.0F : 0.0F);
        float onV = v.get();
        float hv = quantoAceso(luzCentral, glyph, dentro(mx, my, x, y, w, h));
        painel(tela, x, y, w, h, 14, vidro(Math.round(24 + 18 * hv)), 0);
        if (onV > 0.002F) {
            painel(tela, x, y, w, h, 14, comAlfa(onColor, Math.round(52 * onV)), 0);
        }
        int cx = x + 27;
        int cy = y + h / 2;
        disco(tela, cx, cy, 17, vidro(Math.round(52 + 26 * hv)));
        if (onV > 0.002F) {
            disco(tela, cx, cy, 17, comAlfa(onColor, Math.round(255 * onV)));
        }
        if (anelAtalho[glyph].running(200)) {
            float e = anelAtalho[glyph].t(200, Motion.OUT_CUBIC);
            contornoDeCirculo(tela, cx, cy, 17 + Math.round(9 * e),
                    comAlfa(onColor, Math.round(210 * (1.0F - e))));
        }
        int fg = misturarCor(comAlfa(t.onSurface, 225), 0xFF10131A, onV);
        int bg = misturarCor(t.dark ? 0xFF262A38 : 0xFFE6EAF2, onColor, onV);
        desenharAtalho(tela, glyph, cx, cy, fg, bg);
        int textX = x + 50;
        tela.method_51433(Fonts.bold(), encurtar(rotulo, w - 56), textX, cy - 9, t.onSurface, false);
        escrever(tela, on ? "On" : "Off", textX, cy + 3, comAlfa(t.onSurface, 160));
    }

    /** Mistura duas cores ARGB canal por canal. */
    private static int misturarCor(int from, int to, float t) {
        float f = Motion.clamp(t);
        int saida = 0;
        // Each of the 4 bytes (B, G, R, A) is mixed linearly on its own; t is clamped to 0..1, so
        // the result stays a valid ARGB value.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 0xff;
            int b = to >>> shift & 0xff;
            saida |= Math.round(a + (b - a) * f) << shift;
        }
        return saida;
    }

    /** Ícone do atalho: 0 lua, 1 bateria, 2 avião, o resto lanterna. */
    private void desenharAtalho(class_332 g, int id, int cx, int cy, int fg, int bg) {
        switch (id) {
            case 0:
                disco(g, cx, cy, 7, fg);
                disco(g, cx + 4, cy - 3, 6, bg);
                break;
            case 1:
                g.method_25294(cx - 8, cy - 5, cx + 6, cy + 6, fg);
                g.method_25294(cx - 7, cy - 4, cx + 5, cy + 5, bg);
                g.method_25294(cx + 6, cy - 2, cx + 8, cy + 3, fg);
                g.method_25294(cx - 1, cy - 4, cx + 3, cy, fg);
                g.method_25294(cx - 4, cy, cx + 2, cy + 1, fg);
                g.method_25294(cx - 3, cy + 1, cx + 1, cy + 5, fg);
                break;
            case 2:
                g.method_25294(cx - 1, cy - 9, cx + 2, cy + 7, fg);
                for (int i = 0; i < 6; i++) {
                    g.method_25294(cx - 2 - i, cy - 3 + i, cx + 3 + i, cy - 2 + i, fg);
                }
                for (int i = 0; i < 3; i++) {
                    g.method_25294(cx - 1 - i, cy + 4 + i, cx + 2 + i, cy + 5 + i, fg);
                }
                break;
            default:
                desenharLanterna(g, cx, cy - 1, fg);
                break;
        }
    }

    private static final DateTimeFormatter FMT_HORA = DateTimeFormatter.ofPattern("HH:mm");
    private final UUID dono;
    private DeviceView estado;
    private CallView chamada;

    /** valores que animam de verdade (luz, polegar dos sliders, anel do botão...) */
    private final Motion.Value[] luzCentral = valores(4, 100);
    private final Motion.Value[] quantoAtalho = valores(4, 200);
    private final Motion.Timer[] anelAtalho = cronometros(4);
    private boolean centralPronta = false;          // na primeira pintura os atalhos não disparam o anel.
    private final Motion.Value polegarBrilho = new Motion.Value(1.0F, 90, Motion.OUT_CUBIC);
    private final Motion.Value polegarVolume = new Motion.Value(1.0F, 90, Motion.OUT_CUBIC);
    /** tremida da tela ao errar a senha. */
    private final Motion.Timer tremeSenha = new Motion.Timer();

    /**
     * Static, so the flashlight state is shared by every screen instance.
     */
    private static boolean lanternaAcesa = false;

    private final DeviceApp[] instanciasApp = new DeviceApp[LANCADOR.length];

    /** Dígitos do PIN já digitados. */
    private final StringBuilder digitos = new StringBuilder();

    /** tentativas de senhas erradas até Bloqueio. */
    private int errosDeSenha = 0;
    /** Quando a trava acaba (ms). Fica 0 se não tiver travado. */
    private long bloqueioAteMs = 0L;
    private long bloqueioTotalMs = 30_000L;      // 30s de bloqueio

    /** Mostra o aviso "Wrong PIN". */
    private boolean senhaErrada = false;

    /** quantos dígitos tinha na pintura anterior, pra notar quando muda. */
    private int digitosAnterior = 0;

    /** pop da bolinha quando entra um dígito. */
    private final Motion.Timer popDigito = new Motion.Timer();

    private final Motion.Value[] luzTeclado = valores(12, 100);
    /** Tecla apertada por último. */
    private int teclaNoDedo = -1;

    /** afundamento da tecla; só uma por vez, então basta um valor. */
    private final Motion.Value afundaTecla = new Motion.Value(0F, 90, Motion.OUT_CUBIC);
}
