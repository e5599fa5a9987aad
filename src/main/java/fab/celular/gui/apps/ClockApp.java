package fab.celular.gui.apps;

import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.ScreenCallbacks;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Relogio: agora, alarmes, cronometro e mundo. O cronometro fica em tempo real
 * pelo relogio do sistema enquanto roda.
 */
public final class ClockApp extends AppScreen {

    public enum Tab { TIME, STOPWATCH, WORLD, ALARM }

    private static final Tab[] SEQ_ABAS = { Tab.TIME, Tab.ALARM, Tab.STOPWATCH, Tab.WORLD };
    private static final String[] ROTULOS_ABAS = { "Now", "Alarms", "Stopwatch", "World" };

    private Tab aba = Tab.TIME;

    // Cronometro — tempo REAL via relogio do sistema
    private long cronoInicioMs = 0L;
    private long cronoAcumuladoMs = 0L;
    private boolean cronoLigado = false;

    // Voltas (lap) e folha de criacao de alarme
    private final java.util.List<Long> voltasMs = new java.util.ArrayList<>();
    private long marcoUltimaVolta = 0L;
    private boolean folhaAberta = false;
    private int modoEscolha = 0;        // 0 = escolhendo HORA, 1 = escolhendo MINUTO
    private boolean metadeTarde = false; // seletor de periodo AM (00-11) / PM (12-23)
    /** Formato em ingles para a data (dia da semana, mes e dia). */
    private static final Locale LOCAL_BR = Locale.forLanguageTag("en-US");
    private static final DateTimeFormatter FORMATO_DATA =
            DateTimeFormatter.ofPattern("EEEE, MMMM d", LOCAL_BR);

    // Motion
    private final Motion.Value abaPos = new Motion.Value(0f, 220, Motion.OUT_CUBIC);
    private final Motion.Timer abaT = new Motion.Timer();
    private int abaSentido = 1;
    private int botaoAfundado = -1;
    private final Motion.Timer botaoT = new Motion.Timer();
    private final Motion.Timer voltaT = new Motion.Timer();   // linha de volta escorregando
    private final Motion.Timer folhaT = new Motion.Timer();
    private final Motion.Value agulhaV = new Motion.Value(0f, 200, Motion.OUT_CUBIC);
    private final Motion.Timer alarmeNovoT = new Motion.Timer();
    private final Motion.Timer anelT = new Motion.Timer();        // anel do cronometro varrendo
    private final java.util.HashMap<String, Motion.Value> realces = new java.util.HashMap<>();

    /** Largura de cada aba da barra inferior. */
    private static int larguraAba(int w) { return w / 4; }

    /** Centro vertical do mostrador da folha de novo alarme. */
    private static int mostradorCy(int sheetY) { return sheetY + 156; }

    /** Realce de hover (0..1) suavizado por elemento. */
    private float realce(String key, boolean on) {
        // Each key keeps its own animated value for the lifetime of the screen. Keys such as "al"
        // + i are tied to a row index, not to an alarm.
        Motion.Value v = realces.computeIfAbsent(key, k -> new Motion.Value(0f, 110, Motion.OUT_CUBIC));
        v.set(on ? 1f : 0f);
        return v.get();
    }

    @Override
    public void onOpen(AppContext contexto) {
        anelT.start();
        abaT.start();
    }

    @Override
    public void render(AppContext ctx, int pontX, int pontY, float parcial) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        DeviceLayout medidas = ctx.layout();
        int x = medidas.screenX, y = medidas.screenY + 22;
        int w = medidas.screenW;
        int h = Math.max(80, medidas.navBarY - y);
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);

        // Fundo do app
        g.method_25294(x, y, x + w, y + h, v2Bg(th));

        drawScaled(g, bold, tituloAba(), x + 16, y + 12, 1.6f, th.onSurface);
        draw(ctx, legendaAba(), x + 16, y + 30, muted);

        // Conteudo da aba: full-bleed, deslizando com a direcao da navegacao
        int ct = y + 44, ch = h - 44 - 46;
        float tt = abaT.t(220, Motion.OUT_CUBIC);
        // The content enters 22 px to the side of the travel direction and slides to 0 as the
        // animation ends.
        int slideX = Math.round((1f - tt) * 22 * abaSentido);
        g.method_51448().method_22903();
        g.method_51448().method_46416(slideX, 0, 0);
        // Opacity starts at 0.2, not 0, so the content never fully disappears during a tab change.
        float fade = 0.2f + 0.8f * tt;
        int fct = ct, fch = ch;   // alvos do lambda (final)
        Motion.withAlpha(g, fade, () -> {
            switch (aba) {
                case TIME -> desenharAgora(ctx, x, fct, w, fch, pontX, pontY);
                case STOPWATCH -> desenharCrono(ctx, x, fct, w, fch, pontX, pontY);
                case WORLD -> desenharMundo(ctx, x, fct, w, fch, parcial);
                case ALARM -> desenharAlarmes(ctx, x, fct, w, fch, pontX, pontY);
            }
        });
        g.method_51448().method_22909();

        desenharBarraAbas(ctx, x, y, w, h, accent, pontX, pontY);

        if (aba == Tab.ALARM && folhaAberta) desenharFolha(ctx, x, y, w, h, pontX, pontY);
    }

    private String tituloAba() {
        return switch (aba) {
            case TIME -> "Clock";
            case STOPWATCH -> "Stopwatch";
            case WORLD -> "World";
            case ALARM -> "Alarms";
        };
    }

    private String legendaAba() {
        return switch (aba) {
            case TIME -> "Local time";
            case STOPWATCH -> cronoLigado ? "Running"
                    : (voltasMs.isEmpty() ? "Ready to start" : "Paused");
            case WORLD -> "Day and night cycle";
            case ALARM -> ALARMS.isEmpty() ? "No alarms"
                    : (ALARMS.size() == 1 ? "1 alarm" : ALARMS.size() + " alarms");
        };
    }

    private void desenharBarraAbas(AppContext ctx, int x, int y, int w, int h, int accent, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        int barY = y + h - 46, passoAba = larguraAba(w);
        g.method_25294(x, barY, x + w, y + h, v2Bg(th));
        // Fio de separacao
        g.method_25294(x + 16, barY, x + w - 16, barY + 1, withAlpha(v2Muted(th), 40));
        int ativa = 0;
        // Finds the tab's position in the bar order, which is not the enum order.
        for (int i = 0; i < SEQ_ABAS.length; i++) if (SEQ_ABAS[i] == aba) ativa = i;
        abaPos.set(ativa);
        float pos = abaPos.get();
        // Pilula deslizante atras da aba ativa
        int pillW = passoAba - 22;
        // The pill follows the animated position, so it glides between tabs. The 11 px inset
        // centres it, since it is 22 px narrower than a tab.
        pill(g, x + Math.round(pos * passoAba) + 11, barY + 6, pillW, 34, withAlpha(accent, 40));
        for (int i = 0; i < SEQ_ABAS.length; i++) {
            int centroX = x + i * passoAba + passoAba / 2;
            boolean on = (i == ativa);
            float hv = realce("tab" + i, inside(pontX, pontY, x + i * passoAba, barY, passoAba, 46));
            int color = on ? accent : corEntre(v2Muted(th), th.onSurface, hv * 0.6f);
            g.method_51448().method_22903();
            Motion.scaleAround(g, centroX, barY + 16, 1f + (on ? 0.06f : 0f) + (hv * 0.05f));
            iconeAba(g, i, centroX, barY + 16, color);
            g.method_51448().method_22909();
            textoEscaladoNoCentro(g, on ? Fonts.bold() : ctx.font(), ROTULOS_ABAS[i], centroX, barY + 28, 0.85f, color);
        }
    }

    /** Icones de aba desenhados ao vivo (sem fonte de glifos). */
    private static void iconeAba(class_332 g, int i, int centroX, int centroY, int color) {
        switch (i) {
            case 0 -> { // agora: mostrador de relogio
                ring(g, centroX, centroY, 8, 2, color);
                g.method_25294(centroX - 1, centroY - 5, centroX + 1, centroY + 1, color);
                g.method_25294(centroX, centroY - 1, centroX + 5, centroY + 1, color);
            }
            case 1 -> { // alarmes: sino
                ring(g, centroX, centroY + 1, 7, 2, color);
                g.method_25294(centroX - 9, centroY - 8, centroX - 3, centroY - 6, color);
                g.method_25294(centroX + 3, centroY - 8, centroX + 9, centroY - 6, color);
                g.method_25294(centroX - 1, centroY - 3, centroX + 1, centroY + 2, color);
            }
            case 2 -> { // cronometro: botao com haste
                ring(g, centroX, centroY + 1, 7, 2, color);
                g.method_25294(centroX - 3, centroY - 10, centroX + 3, centroY - 8, color);
                g.method_25294(centroX - 1, centroY - 4, centroX + 1, centroY + 2, color);
            }
            default -> { // mundo: globo com meridianos
                ring(g, centroX, centroY, 8, 2, color);
                g.method_25294(centroX - 8, centroY - 1, centroX + 8, centroY + 1, color);
                for (int dy = -7; dy <= 7; dy++) {
                    int dx = (int) Math.round(4 * Math.cos(dy * Math.PI / 16));
                    g.method_25294(centroX - dx, centroY + dy, centroX - dx + 2, centroY + dy + 1, color);
                    g.method_25294(centroX + dx - 2, centroY + dy, centroX + dx, centroY + dy + 1, color);
                }
            }
        }
    }

    // Alarmes ("HH:MM") da lista.
    public static final List<String> ALARMS = new ArrayList<>();

    /** Alarmes que JA DISPARARAM hoje ("HH:MM"), pra nao repetir o mesmo alarme no
     *  mesmo minuto. */
    public static final Set<String> FIRED_TODAY = new HashSet<>();
    private static final String VIRADA = "00:00";

    /**
     * Se algum alarme da lista bate com o MINUTO ATUAL do relogio do sistema (HH:mm
     * via {@link LocalTime}), retorna true pra disparar. Alarmes que ja dispararam
     * hoje ficam em {@link #FIRED_TODAY} pra nao repetir dentro do mesmo minuto.
     * A virada do dia (00:00) limpa essa memoria.
     */
    public static boolean shouldFireAlarmNow() {
        // The midnight cleanup runs even with no alarms, so FIRED_TODAY is cleared every day.
        java.time.LocalTime relogio = java.time.LocalTime.now();
        // The key must use the same "HH:MM" zero-padded form that the sheet saves, or contains()
        // will never match.
        String minutoAtual = String.format("%02d:%02d", relogio.getHour(), relogio.getMinute());
        // Virada do dia: zera a memoria de disparados.
        if (!VIRADA.equals(minutoAtual)) {
            // SELO_VIRADA is declared further down but is a static final constant. It is readable
            // here because the static initialisers finish before any call.
            FIRED_TODAY.remove(SELO_VIRADA);
        } else if (FIRED_TODAY.add(SELO_VIRADA)) {
            // primeira passada dentro da virada -> limpa alarmes do dia anterior
            FIRED_TODAY.retainAll(Set.of(SELO_VIRADA));
        }
        if (ALARMS.isEmpty()) return false;
        // add() returns false when the minute is already recorded. A minute fires at most once per
        // day, however many times this is polled within it.
        if (ALARMS.contains(minutoAtual) && FIRED_TODAY.add(minutoAtual)) return true;
        return false;
    }
    /** marcador pra limpar a memoria uma vez por dia na hora 00:00. */
    private static final String SELO_VIRADA = "__reset_marker";
    private int horaAlvo = 7, minutoAlvo = 0;

    private static final int BOTAO_APAGAR = 36;

    // "O MUNDO" — relogio do mundo, hora decorativa derivada do tick do mundo
    // (1000 ticks por hora). Offset fixo de 6h pra bater com o sol da cena.

    /** Minutos decorridos desde a "aurora" (tick 0 do dia), 1000 ticks por hora. */
    private static int minutoDoMundo(long tickDoDia) {
        // Each game-hour is 1000 ticks, so one tick is 60/1000 = 3/50 of a minute; tick 12000
        // gives 720 minutes. Multiplying before dividing keeps whole minutes exact for any long
        // input.
        return (int) (tickDoDia * 3L / 50L);
    }

    /** Hora decorativa do mundo (HH:mm), espelhando o sol (tick 0 = 06:00). */
    private static String horaDoMundo(long tickDoDia) {
        int desdeAurora = minutoDoMundo(tickDoDia);
        // Tick 0 shows 06:00; tick 18000 gives 1080 minutes, 18 + 6 = 24, and % 24 turns that into
        // 00:00.
        return String.format("%02d:%02d", (desdeAurora / 60 + 6) % 24, desdeAurora % 60);
    }

    /** True enquanto o sol esta no ceu (primeiras 12h do dia do mundo). */
    private static boolean solNoCeu(long tickDoDia) { return minutoDoMundo(tickDoDia) < 720; }

    /** Faixa do dia (limites em ticks, dentro do dia de 24000). */
    private static final int[] FAIXA_ATE = { 1000, 6000, 11000, 13000, 23000, 24000 };
    private static final String[] FAIXA_NOME = { "Dawn", "Morning", "Afternoon", "Sunset", "Night", "Dawn" };

    private static String faixaDoDia(long tickDoDia) {
        int i = 0;
        while (i < FAIXA_ATE.length - 1 && tickDoDia >= FAIXA_ATE[i]) i++;
        return FAIXA_NOME[i];
    }

    /** Quantos ticks faltam ate o tick-alvo do dia (sempre >= 1, sem dar zero). */
    private static long ticksAte(long tickDoDia, long alvo) {
        // The -1 then +1 shifts the result into 1..24000 instead of 0..23999. On the target tick
        // the answer is a full day (24000), not zero. Example: tick 12500 toward 12500 gives
        // floorMod(-1, 24000) + 1 = 24000.
        return Math.floorMod(alvo - tickDoDia - 1, 24000) + 1;
    }

    private static final String[] FASES_LUA = {
            "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent",
            "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous" };

    /** HH:MM:SS.cc a partir de milissegundos. */
    private static String cronoTexto(long ms) {
        // Both this division and the ones below truncate, so 1999 ms prints as .19, never rounded
        // up to the next hundredth. Hours are not wrapped at 24 and can grow past two digits.
        long centesimos = ms / 10;
        return String.format("%02d:%02d:%02d.%02d",
                centesimos / 360000, (centesimos / 6000) % 60, (centesimos / 100) % 60, centesimos % 100);
    }

    public ClockApp() { super("Clock", 11); }

    private static final int CABECALHO_H = 44, BARRA_H = 46, CARD_ALARME_H = 56, FAB_RAIO = 24;
    // Folha de "novo alarme": altura e raio do mostrador
    private static final int FOLHA_H = 300, MOSTRADOR_R = 74;
    // Escala dos digitos da folha
    private static final float DIGITO = 3.2f;
    // Seletor de periodo AM/PM da folha
    private static final int METADE_W = 48, METADE_H = 28;

    /** Minutos ate o {@code alvo} ("HH:MM") a partir de {@code partida} (minutos desde
     *  a meia-noite). 0 = e agora. -1 quando o texto nao e um horario valido. */
    private static int minutosAte(String alvo, int partida) {
        int doisPontos = alvo.indexOf(':');
        if (doisPontos < 0) return -1;
        try {
            int destino = Integer.parseInt(alvo.substring(0, doisPontos)) * 60
                    + Integer.parseInt(alvo.substring(doisPontos + 1));
            // floorMod keeps the result in 0..1439 even when the alarm is earlier than the start
            // time. Example: alarm 06:00 (360) from 23:00 (1380) gives 420 minutes. A target equal
            // to the start gives 0, not 1440.
            return Math.floorMod(destino - partida, 1440);
        } catch (NumberFormatException naoENumero) { return -1; }
    }

    /** O alarme que dispara primeiro a partir de agora ("HH:MM (in Hh Mmin)"), ou "". */
    private static String proximoAlarmeTexto() {
        java.time.LocalTime relogio = java.time.LocalTime.now();
        int partida = relogio.getHour() * 60 + relogio.getMinute();
        String vencedor = "";
        int faltaMenos = Integer.MAX_VALUE;
        // Ties keep the first alarm found, because the comparison is strict. Entries with no colon
        // or with non-numeric parts return -1 and are skipped.
        for (String armado : ALARMS) {
            int falta = minutosAte(armado, partida);
            if (falta >= 0 && falta < faltaMenos) { faltaMenos = falta; vencedor = armado; }
        }
        // An empty list, or a list where no entry parses, yields "". Callers check for "" to hide
        // the next-alarm card.
        if (vencedor.isEmpty()) return "";
        int horas = faltaMenos / 60;
        return vencedor + " (in " + (horas > 0 ? horas + "h " : "") + (faltaMenos % 60) + "min)";
    }

    private void desenharAlarmes(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);
        int larguraCard = w - 32;

        if (ALARMS.isEmpty()) {
            // ESTADO VAZIO
            int ey = y + Math.max(40, h / 2 - 80);
            fillCircle(g, x + w / 2, ey, 44, withAlpha(accent, 18));
            ring(g, x + w / 2, ey, 28, 3, withAlpha(muted, 90));
            g.method_25294(x + w / 2 - 13, ey - 32, x + w / 2 - 4, ey - 29, withAlpha(muted, 140));
            g.method_25294(x + w / 2 + 4, ey - 32, x + w / 2 + 13, ey - 29, withAlpha(muted, 140));
            risco(g, x + w / 2, ey, -Math.PI / 2, 0, 15, 3, withAlpha(muted, 160));
            risco(g, x + w / 2, ey, 0.5, 0, 19, 3, withAlpha(muted, 160));
            textoEscaladoNoCentro(g, bold, "No alarms", x + w / 2, ey + 48, 1.2f, th.onSurface);
            drawCentered(ctx, "Tap + and pick the time on the dial", x, ey + 70, w, muted);
            desenharFab(ctx, x, y, w, h, accent, pontX, pontY);
            return;
        }

        // PROXIMO ALARME
        String next = proximoAlarmeTexto();
        int listTop = y + 8;
        if (!next.isEmpty()) {
            roundedPanel(g, x + 16, y + 8, larguraCard, 44, 12, withAlpha(accent, 38), 0);
            fillCircle(g, x + 38, y + 30, 12, accent);
            iconeAba(g, 1, x + 38, y + 30, v2OnAccent(accent));
            drawScaled(g, ctx.font(), "Next alarm", x + 58, y + 18, 0.85f, muted);
            draw(g, bold, next, x + 58, y + 30, accent);
            listTop = y + 62;
        }

        // Itens com slot FIXO (64) e card de altura constante (56); o layout nunca
        // encolhe pra caber mais itens. Os que nao cabem ficam de fora.
        int i = 0;
        for (; i < ALARMS.size(); listTop += 64, i++) {
            // Cards that would cross the bottom margin are not drawn, so the list is never shrunk
            // to fit.
            if (listTop + CARD_ALARME_H > y + h - 8) break;          // sem espaco
            // The pop is only applied to the last card, where a newly added alarm appears. The
            // list is not sorted.
            float pop = (i == ALARMS.size() - 1)          // piscada no alarme novo
                    ? 0.85f + 0.15f * alarmeNovoT.t(280, Motion.OUT_BACK) : 1f;
            float hv = realce("al" + i, inside(pontX, pontY, x + 16, listTop, larguraCard, CARD_ALARME_H));
            g.method_51448().method_22903();
            Motion.scaleAround(g, x + w / 2f, listTop + CARD_ALARME_H / 2f, pop);
            roundedPanel(g, x + 16, listTop, larguraCard, CARD_ALARME_H, 12,
                    corEntre(v2Card(th), v2High(th), hv), 0);
            mostradorMini(g, x + 42, listTop + CARD_ALARME_H / 2, 17, ALARMS.get(i), accent, th);
            drawScaled(g, bold, ALARMS.get(i), x + 70, listTop + 14, 1.6f, th.onSurface);
            draw(ctx, "Every day", x + 70, listTop + 36, muted);
            // Botao de apagar com realce de hover
            int bx = botaoApagarX(x, w), by = listTop + 10;
            float hvDel = realce("del" + i, inside(pontX, pontY, bx, by, BOTAO_APAGAR, BOTAO_APAGAR));
            fillCircle(g, bx + BOTAO_APAGAR / 2, by + BOTAO_APAGAR / 2, BOTAO_APAGAR / 2,
                    corEntre(v2High(th), withAlpha(0xFFFF5A5F, 60), hvDel));
            lixeira(g, bx + BOTAO_APAGAR / 2, by + BOTAO_APAGAR / 2, corEntre(muted, 0xFFFF5A5F, hvDel));
            g.method_51448().method_22909();
        }

        desenharFab(ctx, x, y, w, h, accent, pontX, pontY);
    }

    /** Posicao X do botao de apagar de cada card de alarme (canto direito, centralizado na row). */
    private static int botaoApagarX(int x, int w) {
        return x + w - 16 - BOTAO_APAGAR - 6;
    }

    /** Lixeira desenhada ao vivo (tampa + corpo). */
    private static void lixeira(class_332 g, int cx, int cy, int cor) {
        g.method_25294(cx - 7, cy - 5, cx + 7, cy - 3, cor);                 // tampa
        g.method_25294(cx - 3, cy - 8, cx + 3, cy - 6, cor);                 // alca
        g.method_25294(cx - 5, cy - 3, cx - 3, cy + 7, cor);                 // corpo
        g.method_25294(cx + 3, cy - 3, cx + 5, cy + 7, cor);
        g.method_25294(cx - 1, cy - 3, cx + 1, cy + 7, cor);
        g.method_25294(cx - 5, cy + 5, cx + 5, cy + 7, cor);                 // base
    }

    /** Chevron desenhado ao vivo. */
    private static void chevron(class_332 g, int cx, int cy, int cor) {
        for (int i = 0; i < 4; i++) {
            g.method_25294(cx - 2 + i, cy - 4 + i, cx + i, cy - 2 + i, cor);
            g.method_25294(cx - 2 + i, cy + 2 - i, cx + i, cy + 4 - i, cor);
        }
    }

    /** Relogio em miniatura (card de alarme): cara de relogio com horario + ponteiros. */
    private static void mostradorMini(class_332 g, int centroX, int centroY, int r, String horaTexto, int accent, DeviceTheme th) {
        fillCircle(g, centroX, centroY, r, withAlpha(accent, 46));
        fillCircle(g, centroX, centroY, r - 2, v2High(th));
        ring(g, centroX, centroY, r, 2, withAlpha(accent, 200));
        int hh = 7, mm = 0;
        // A string that fails to parse leaves the hands at 07:00, or with only the hour set if the
        // minute part fails.
        try { String[] p = horaTexto.split(":"); hh = Integer.parseInt(p[0]); mm = Integer.parseInt(p[1]); } catch (Throwable ignored) { }
        double hourAng = -Math.PI / 2 + ((hh % 12) + mm / 60.0) / 12.0 * 2 * Math.PI;
        double minAng = -Math.PI / 2 + (mm / 60.0) * 2 * Math.PI;
        risco(g, centroX, centroY, hourAng, 0, r - 9, 2, th.onSurface);
        risco(g, centroX, centroY, minAng, 0, r - 6, 1, accent);
        fillCircle(g, centroX, centroY, 2, accent);
    }

    private void desenharFab(AppContext ctx, int x, int y, int w, int h, int accent, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        int fcx = fabX(x, w), fcy = fabY(y, h);
        float hv = realce("fab", Math.hypot(pontX - fcx, pontY - fcy) <= FAB_RAIO);
        g.method_51448().method_22903();
        Motion.scaleAround(g, fcx, fcy, escalaBotao(2) * (1f + hv * 0.06f));
        fillCircle(g, fcx, fcy, FAB_RAIO + 2, withAlpha(accent, 40));   // halo
        fillCircle(g, fcx, fcy, FAB_RAIO, accent);
        int on = v2OnAccent(accent);                                            // +
        g.method_25294(fcx - 9, fcy - 2, fcx + 9, fcy + 2, on);
        g.method_25294(fcx - 2, fcy - 9, fcx + 2, fcy + 9, on);
        g.method_51448().method_22909();
    }

    private static int fabX(int x, int w) { return x + w - 38; }
    private static int fabY(int y, int h) { return y + h - 38; }

    private void desenharFolha(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);

        // Folha desliza de baixo da tela, escurecendo o fundo
        float rise = folhaT.t(300, Motion.OUT_BACK);
        // With rise at 0 the sheet sits fully below the screen, and at 1 it rests at the bottom.
        // OUT_BACK can briefly push it past that.
        int sheetY = y + h - FOLHA_H + Math.round((1f - rise) * FOLHA_H);
        g.method_25294(x, y, x + w, y + h, Motion.alpha(0xB3000000, Motion.clamp(rise)));  // dim

        roundedPanel(g, x, sheetY, w, FOLHA_H, 20, v2Card(th), 0);
        pill(g, x + w / 2 - 18, sheetY + 8, 36, 4, withAlpha(muted, 140));         // grabber
        textoEscaladoNoCentro(g, bold, "New alarm", x + w / 2, sheetY + 20, 1.2f, th.onSurface);

        // Display de hora  [HH] : [MM] (o ativo tem acento). Centralizado pela
        // largura escalada de cada campo, na mesma metrica da pintura.
        String hh = String.format("%02d", horaAlvo), mm = String.format("%02d", minutoAlvo);
        int hw = (int) (bold.method_1727(hh) * DIGITO), cw = (int) (bold.method_1727(":") * DIGITO);
        int total = hw + cw + (int) (bold.method_1727(mm) * DIGITO) + 16;
        // The extra 16 counts the 8 px gap on each side of the colon. Shifting by 22 makes room
        // for the AM/PM selector on the right.
        int dx = x + (w - total) / 2 - 22, dy = sheetY + 40;
        desenharDigito(g, bold, hh, dx, dy, modoEscolha == 0, accent, th);
        drawScaled(g, bold, ":", dx + hw + 8, dy, DIGITO, muted);
        desenharDigito(g, bold, mm, dx + hw + cw + 16, dy, modoEscolha == 1, accent, th);

        // Seletor de periodo AM / PM (0-11 / 12-23)
        int segX = metadeX(x, w), segY = metadeY(sheetY);
        pill(g, segX, segY, METADE_W * 2, METADE_H, v2High(th));
        pill(g, segX + (metadeTarde ? METADE_W : 0) + 2, segY + 2, METADE_W - 4, METADE_H - 4, accent);
        for (int metade = 0; metade < 2; metade++) {
            boolean on = (metade == 1) == metadeTarde;
            textoEscaladoNoCentro(g, on ? bold : ctx.font(), metade == 0 ? "00–11" : "12–23",
                    segX + metade * METADE_W + METADE_W / 2, segY + METADE_H / 2 - 4, 0.85f,
                    on ? v2OnAccent(accent) : muted);
        }

        // Mostrador: escolhe a hora (periodo) e depois o minuto
        int centroX = x + w / 2, centroY = mostradorCy(sheetY);
        fillCircle(g, centroX, centroY, MOSTRADOR_R, v2High(th));
        ring(g, centroX, centroY, MOSTRADOR_R, 1, withAlpha(muted, 60));
        int steps = 12;
        // The hour hand points at hour % 12 and the minute hand at minute / 5. Minutes not on a
        // multiple of 5 point at the mark below.
        int value = (modoEscolha == 0) ? (horaAlvo % 12) : (minutoAlvo / 5);
        agulhaV.set(value);
        double sel = agulhaV.get();
        double ang = -Math.PI / 2 + (sel / steps) * 2 * Math.PI;
        risco(g, centroX, centroY, ang, 0, 54, 2, withAlpha(accent, 200));
        fillCircle(g, centroX + (int) Math.round(Math.cos(ang) * 56),
                centroY + (int) Math.round(Math.sin(ang) * 56), 15, accent);
        fillCircle(g, centroX, centroY, 4, accent);
        for (int i = 0; i < steps; i++) {
            double a = -Math.PI / 2 + (i / (double) steps) * 2 * Math.PI;
            int nx = centroX + (int) Math.round(Math.cos(a) * 56);
            int ny = centroY + (int) Math.round(Math.sin(a) * 56);
            String label = (modoEscolha == 0) ? String.valueOf(rotuloHora(i)) : String.format("%02d", i * 5);
            boolean on = (i == value);
            textoEscaladoNoCentro(g, on ? bold : ctx.font(), label, nx, ny - 4, 1.0f,
                    on ? v2OnAccent(accent) : th.onSurface);
        }
        drawCentered(ctx, (modoEscolha == 0) ? "Tap the hour" : "Tap the minute",
                x, centroY + MOSTRADOR_R + 6, w, muted);

        // Acoes
        int btnY = sheetY + FOLHA_H - 52, btnW = (w - 48) / 2;
        float hvC = realce("shC", inside(pontX, pontY, x + 16, btnY, btnW, 36));
        pill(g, x + 16, btnY, btnW, 36, corEntre(v2High(th), v2Card(th), hvC));
        drawCentered(g, bold, "Cancel", x + 16, btnY + 13, btnW, th.onSurface);
        float hvS = realce("shS", inside(pontX, pontY, x + w - 16 - btnW, btnY, btnW, 36));
        pill(g, x + w - 16 - btnW, btnY, btnW,36, hvS > 0.02f ? withAlpha(accent, 230) : accent);
        drawCentered(g, bold, "Save", x + w - 16 - btnW, btnY + 13, btnW, v2OnAccent(accent));
    }

    /** posicao no mostrador (0..11) -> rotulo da hora conforme o periodo AM/PM */
    private int rotuloHora(int i) { return (metadeTarde ? 12 : 0) + i; }

    private static int metadeY(int sheetY) { return sheetY + 44; }

    private static int metadeX(int x, int w) { return x + w / 2 + 46; }

    private static void desenharDigito(class_332 g, class_327 bold, String value, int x, int y, boolean ativa, int accent, DeviceTheme th) {
        drawScaled(g, bold, value, x, y, DIGITO, ativa ? accent : withAlpha(th.onSurface, 150));
        if (ativa) {
            int w = (int) (bold.method_1727(value) * DIGITO);
            pill(g, x, y + 32, w, 3, accent);          // underline do ativo
        }
    }

    /** topo do atalho Agora -> Alarmes — depende do raio do mostrador do agora,
     *  com a mesma conta de desenharAgora. */
    private static int atalhoAlarmeY(int y, int h) {
        int r = Math.min(MOSTRADOR_R + 22, (h - 190) / 2);
        // The terms mirror desenharAgora: 10 + 2r for the face, then the date pill at +16, the
        // cards at +34, card height 68, and a 12 gap.
        return y + 10 + r * 2 + 16 + 34 + 68 + 12;
    }

    /** AGORA: cara de relogio analogico (face no topo), data como pilula, depois dois cards
     *  com a hora local + segundos e a hora do mundo, e por ultimo o resumo do proximo alarme. */
    private void desenharAgora(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);
        LocalTime agora = LocalTime.now();
        // Each 2 px of lost height shrinks the radius by 1; 190 is kept for the content below.
        // With h = 350 the radius is min(96, 80) = 80.
        int r = Math.min(MOSTRADOR_R + 22, (h - 190) / 2);                 // raio do mostrador (limitado pela altura)
        int centroX = x + w / 2, centroY = y + 10 + r;
        // Face: borda na cor dos cards, miolo por dentro e aro fino de acento
        fillCircle(g, centroX, centroY, r + 12, v2Card(th));
        fillCircle(g, centroX, centroY, r + 4, th.dark ? 0xFF12161F : 0xFFFAFBFD);
        ring(g, centroX, centroY, r + 12, 2, withAlpha(accent, 70));
        for (int traco = 0; traco < 12; traco++) {                         // marcas: barras nos quartos, pontos no resto
            double a = -Math.PI / 2 + traco * Math.PI / 6;
            int px = centroX + (int) Math.round(Math.cos(a) * (r - 9)), py = centroY + (int) Math.round(Math.sin(a) * (r - 9));
            if (traco % 3 != 0) fillCircle(g, px, py, 2, withAlpha(muted, 150));
            else if (traco % 6 == 0) g.method_25294(px - 1, py - 5, px + 2, py + 6, withAlpha(th.onSurface, 225));
            else g.method_25294(px - 5, py - 1, px + 6, py + 2, withAlpha(th.onSurface, 225));
        }
        String[] numerals = { "12", "3", "6", "9" };                       // algarismos cardeais
        for (int i = 0; i < 4; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 2;
            int nx = centroX + (int) Math.round(Math.cos(a) * (r - 28)), ny = centroY + (int) Math.round(Math.sin(a) * (r - 28));
            textoEscaladoNoCentro(g, bold, numerals[i], nx, ny - 4, 1.0f, withAlpha(th.onSurface, 200));
        }
        double sec = agora.getSecond() + agora.getNano() / 1e9;
        double minF = agora.getMinute() + sec / 60, hourFrac = ((agora.getHour() % 12) + minF / 60) / 12.0;
        double minFrac = minF / 60, secFrac = sec / 60;
        risco(g, centroX, centroY, -Math.PI / 2 + hourFrac * 2 * Math.PI, -4, (int) (r * 0.52), 5, th.onSurface);
        risco(g, centroX, centroY, -Math.PI / 2 + minFrac * 2 * Math.PI, -5, (int) (r * 0.76), 3, th.onSurface);
        risco(g, centroX, centroY, -Math.PI / 2 + secFrac * 2 * Math.PI, -10, (int) (r * 0.88), 1, accent);
        fillCircle(g, centroX, centroY, 6, th.onSurface);                     // pino
        fillCircle(g, centroX, centroY, 3, accent);

        String dateStr = LocalDate.now().format(FORMATO_DATA);
        // The formatter already returns English names, so this capital only matters if the
        // pattern's first character is lowercase.
        if (!dateStr.isEmpty()) dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        int dw = ctx.font().method_1727(dateStr) + 28, dateY = centroY + r + 16;
        pill(g, x + (w - dw) / 2, dateY, dw, 24, v2Card(th));
        drawCentered(ctx, dateStr, x + (w - dw) / 2, dateY + 8, dw, th.onSurface);

        // Dois cards lado a lado: hora local + segundos, e hora do mundo
        int cardY = dateY + 34, larguraCard = (w - 32 - 12) / 2, alturaCard = 68;
        roundedPanel(g, x + 16, cardY, larguraCard, alturaCard, 12, v2Card(th), 0);
        drawScaled(g, ctx.font(), "Local time", x + 28, cardY + 12, 0.85f, muted);
        drawScaled(g, bold, String.format("%02d:%02d", agora.getHour(), agora.getMinute()), x + 28, cardY + 28, 1.6f, th.onSurface);
        drawScaled(g, ctx.font(), String.format("%02d s", agora.getSecond()), x + 28, cardY + 50, 0.85f, accent);

        int c2x = x + 16 + larguraCard + 12;
        roundedPanel(g, c2x, cardY, larguraCard, alturaCard, 12, v2Card(th), 0);
        class_310 cliente = class_310.method_1551();
        if (cliente.field_1687 != null) {
            // Only the position within the day is kept, so ticks past 24000 wrap around.
            long tickDoDia = cliente.field_1687.method_8532() % 24000L;
            boolean deDia = solNoCeu(tickDoDia);
            drawScaled(g, ctx.font(), "World clock", c2x + 12, cardY + 12, 0.85f, muted);
            drawScaled(g, bold, horaDoMundo(tickDoDia), c2x + 12, cardY + 28, 1.6f, th.onSurface);
            drawScaled(g, ctx.font(), deDia ? "Day" : "Night", c2x + 12, cardY + 50, 0.85f, accent);
            if (deDia) {
                fillCircle(g, c2x + larguraCard - 20, cardY + 20, 7, 0xFFFFD166);
                for (int bico = 0; bico < 8; bico++) {
                    double a = bico * Math.PI / 4;
                    risco(g, c2x + larguraCard - 20, cardY + 20, a, 9, 11, 1, 0xFFFFD166);
                }
            } else {
                fillCircle(g, c2x + larguraCard - 20, cardY + 20, 8, 0xFFE8ECFA);
                fillCircle(g, c2x + larguraCard - 24, cardY + 17, 7, v2Card(th));   // crescente
            }
        } else {
            drawScaled(g, ctx.font(), "World clock", c2x + 12, cardY + 12, 0.85f, muted);
            drawScaled(g, bold, "--:--", c2x + 12, cardY + 28, 1.6f, muted);
        }

        // Atalho pro app de Alarmes: proximo disparo + chevron
        int nextY = atalhoAlarmeY(y, h);
        if (nextY + 46 > y + h) return;
        float hvAl = realce("atalhoAlarme", inside(pontX, pontY, x + 16, nextY, w - 32, 46));
        roundedPanel(g, x + 16, nextY, w - 32, 46, 12, corEntre(v2Card(th), v2High(th), hvAl), 0);
        String next = proximoAlarmeTexto();
        fillCircle(g, x + 38, nextY + 23, 12, withAlpha(accent, 60));
        iconeAba(g, 1, x + 38, nextY + 23, accent);
        if (next.isEmpty()) draw(ctx, "No alarms set", x + 58, nextY + 19, muted);
        else {
            drawScaled(g, ctx.font(), "Next alarm", x + 58, nextY + 11, 0.85f, muted);
            draw(g, bold, next, x + 58, nextY + 24, th.onSurface);
        }
        chevron(g, x + w - 30 + Math.round(hvAl * 2), nextY + 23, muted);          // chevron desliza no hover
    }

    // CRONOMETRO — anel circular com varredura a cada 60s, rotulos de minuto + laps.
    private static final int CRONO_BTN_R = 30, CRONO_AFAST = 62;
    private static final int CRONO_ANEL_R = 86;

    private static int cronoBotaoCx(int x, int w, int i) { return x + w / 2 + (i == 0 ? -CRONO_AFAST : CRONO_AFAST); }
    private static int cronoBotaoCy(int contentTop) { return contentTop + 8 + CRONO_ANEL_R * 2 + 34; }

    private void desenharCrono(AppContext ctx, int x, int y, int w, int h, int pontX, int pontY) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);
        long ms = cronoAgoraMs();

        // Anel: trilha + arco que preenche a cada minuto (cheio a cada 60 s)
        int r = CRONO_ANEL_R, centroX = x + w / 2, centroY = y + 8 + r;
        fillCircle(g, centroX, centroY, r, v2Card(th));
        ring(g, centroX, centroY, r - 1, 4, withAlpha(muted, 34));
        for (int i = 0; i < 12; i++) {                                     // escala dos minutos
            double a = -Math.PI / 2 + i * Math.PI / 6;
            int px = centroX + (int) Math.round(Math.cos(a) * (r - 11));
            int py = centroY + (int) Math.round(Math.sin(a) * (r - 11));
            fillCircle(g, px, py, i % 3 == 0 ? 2 : 1, withAlpha(muted, i % 3 == 0 ? 140 : 90));
        }
        // The arc fills once each minute of stopwatch time and resets at the minute mark. The
        // anelT factor grows it from zero when the tab is shown.
        float sweep = (ms % 60000L) / 60000f * anelT.t(600, Motion.OUT_CUBIC);   // cresce ao abrir a aba
        if (sweep > 0f) arco(g, centroX, centroY, r - 1, r - 6, sweep * (float) (Math.PI * 2), accent);
        if (cronoLigado) {                                                 // cabeca no fim do arco
            double a = -Math.PI / 2 + sweep * 2 * Math.PI;
            fillCircle(g, centroX + (int) Math.round(Math.cos(a) * (r - 3)),
                    centroY + (int) Math.round(Math.sin(a) * (r - 3)), 4, accent);
        }

        // Leitura digital dentro do anel: MM:SS grande, centesimos pequenos, "Lap n"
        String full = cronoTexto(ms);                      // HH:MM:SS.cc
        // Text is HH:MM:SS.cc with fixed offsets: chars 3..8 are MM:SS, 0..8 are HH:MM:SS, and 9
        // onward is the hundredths. The hour prefix is dropped while it is "00".
        String main = full.startsWith("00:") ? full.substring(3, 8) : full.substring(0, 8);
        String cent = full.substring(9);
        int larguraMain = (int) (bold.method_1727(main) * 1.6f), larguraCent = (int) (bold.method_1727("." + cent) * 1.2f);
        int inicio = centroX - (larguraMain + 2 + larguraCent) / 2;
        drawScaled(g, bold, main, inicio, centroY - 16, 1.6f, th.onSurface);
        drawScaled(g, bold, "." + cent, inicio + larguraMain + 2, centroY - 8, 1.2f, accent);
        textoEscaladoNoCentro(g, ctx.font(), voltasMs.isEmpty() ? "No laps" : "Lap " + (voltasMs.size() + 1),
                centroX, centroY + 22, 0.85f, muted);

        // Botoes: [Lap]/[Reset]  [Start]/[Stop]
        int bcy = cronoBotaoCy(y);
        // Reset stays greyed out only when there is nothing to clear: stopped, no accumulated time
        // and no laps.
        boolean canSecondary = cronoLigado || cronoAcumuladoMs > 0 || !voltasMs.isEmpty();
        String secLabel = cronoLigado ? "Lap" : "Reset";
        int secColor = canSecondary ? th.onSurface : withAlpha(muted, 120);
        float hv0 = realce("sw0", Math.hypot(pontX - cronoBotaoCx(x, w, 0), pontY - bcy) <= CRONO_BTN_R);
        g.method_51448().method_22903();
        Motion.scaleAround(g, cronoBotaoCx(x, w, 0), bcy, escalaBotao(0));
        fillCircle(g, cronoBotaoCx(x, w, 0), bcy, CRONO_BTN_R, corEntre(v2Card(th), v2High(th), hv0));
        ring(g, cronoBotaoCx(x, w, 0), bcy, CRONO_BTN_R, 2, withAlpha(muted, 70));
        textoEscaladoNoCentro(g, bold, secLabel, cronoBotaoCx(x, w, 0), bcy - 5, 1.0f, secColor);
        g.method_51448().method_22909();
        int startColor = cronoLigado ? 0xFFFF5A5F : accent;                  // Start/Stop pintados
        float hv1 = realce("sw1", Math.hypot(pontX - cronoBotaoCx(x, w, 1), pontY - bcy) <= CRONO_BTN_R);
        g.method_51448().method_22903();
        Motion.scaleAround(g, cronoBotaoCx(x, w, 1), bcy, escalaBotao(1) * (1f + hv1 * 0.04f));
        fillCircle(g, cronoBotaoCx(x, w, 1), bcy, CRONO_BTN_R + 3, withAlpha(startColor, 50));
        fillCircle(g, cronoBotaoCx(x, w, 1), bcy, CRONO_BTN_R, startColor);
        textoEscaladoNoCentro(g, bold, cronoLigado ? "Stop" : "Start", cronoBotaoCx(x, w, 1), bcy - 5, 1.0f, v2OnAccent(startColor));
        g.method_51448().method_22909();

        // Laps: lista viva com barra proporcional e melhor/pior tingidos. Mostra so as
        // ultimas linhas que caberem, da mais recente pra baixo.
        int listY = bcy + CRONO_BTN_R + 16;
        if (voltasMs.isEmpty()) {
            drawCentered(ctx, "Tap Lap while the stopwatch runs", x + 16, listY + 6, w - 32, muted);
            return;
        }
        long melhor = Long.MAX_VALUE, pior = 0;
        for (long lapMs : voltasMs) { melhor = Math.min(melhor, lapMs); pior = Math.max(pior, lapMs); }
        // At least one row is always laid out, even when the space left is shorter than a row.
        int alturaLinha = 26, maxRows = Math.max(1, (y + h - 4 - listY) / alturaLinha);
        // Only the newest laps that fit are drawn, from the most recent down to index start.
        int start = Math.max(0, voltasMs.size() - maxRows);                // so as mais recentes que cabem
        float lt = voltaT.t(240, Motion.OUT_CUBIC);
        int rowY = listY - Math.round((1f - lt) * alturaLinha);            // linha nova desliza de cima
        for (int i = voltasMs.size() - 1; i >= start; i--) {               // maior = mais recente
            long lap = voltasMs.get(i);
            // Fastest needs two or more laps and slowest needs three or more. A lap tied for both
            // is only tinted as fastest.
            boolean fastest = (lap == melhor && voltasMs.size() > 1);
            boolean slowest = (lap == pior && voltasMs.size() > 2 && !fastest);
            // The values are copied into final locals because the lambda below cannot capture the
            // changing loop variables.
            int fy = rowY, idx = i;
            long fBest = melhor, fWorst = pior;
            Motion.withAlpha(g, i == voltasMs.size() - 1 ? lt : 1f,
                    () -> linhaVolta(ctx, x, fy, w, alturaLinha, idx, voltasMs.get(idx), fastest, slowest, fBest, fWorst));
            rowY += alturaLinha;
        }
    }

    /** Arco de anel (entre rIn e rOut) a partir das 12h, no sentido horario, ate {@code sweep} radianos. */
    private static void arco(class_332 g, int cx, int cy, int rOut, int rIn, double sweep, int cor) {
        if (rOut <= 0 || sweep <= 0) return;
        int ro2 = rOut * rOut, ri2 = rIn * rIn;
        double tau = Math.PI * 2;
        for (int dy = -rOut; dy <= rOut; dy++) {
            // Integer.MIN_VALUE means no lit run is open. Each horizontal run of lit pixels is
            // drawn with a single fill instead of pixel by pixel.
            int corrida = Integer.MIN_VALUE;                                // inicio da sequencia acesa na linha
            for (int dx = -rOut; dx <= rOut; dx++) {
                int d2 = dx * dx + dy * dy;
                boolean on = d2 <= ro2 && d2 >= ri2;
                if (on) {
                    // atan2(dx, -dy) measures the angle clockwise from 12 o'clock in screen
                    // coordinates, where y grows downward. Negative values are wrapped into 0..2π
                    // to compare with the sweep.
                    double a = Math.atan2(dx, -dy);
                    if (a < 0) a += tau;
                    on = a <= sweep;
                }
                if (on) {
                    if (corrida == Integer.MIN_VALUE) corrida = dx;
                } else if (corrida != Integer.MIN_VALUE) {
                    g.method_25294(cx + corrida, cy + dy, cx + dx, cy + dy + 1, cor);
                    corrida = Integer.MIN_VALUE;
                }
            }
            // A run that reaches the right edge is closed here, after the loop, which would
            // otherwise drop it.
            if (corrida != Integer.MIN_VALUE) g.method_25294(cx + corrida, cy + dy, cx + rOut + 1, cy + dy + 1, cor);
        }
    }

    private void linhaVolta(AppContext ctx, int x, int rowY, int w, int alturaLinha, int index, long lap, boolean fastest, boolean slowest, long melhor, long pior) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int muted = v2Muted(th), accent = corDeDestaque(th);
        int color = fastest ? 0xFF34D399 : (slowest ? 0xFFFF9F5A : accent);
        drawScaled(g, ctx.font(), String.format("%02d", index + 1), x + 18, rowY + 8, 0.85f, muted);
        int barX = x + 42, barW = w - 42 - 96;
        // When laps differ by more than 5% of the slowest, the bar is rescaled from 28% to 100% so
        // the differences show. Otherwise the bar is the plain lap / slowest ratio.
        boolean vale = pior > melhor && (pior - melhor) > pior * 0.05f;
        float f = vale ? 0.28f + 0.72f * (float) (lap - melhor) / (float) (pior - melhor)
                       : (pior > 0 ? (float) lap / (float) pior : 1f);   // diferenca pequena: proporcao direta
        pill(g, barX, rowY + 9, barW, 6, withAlpha(muted, 50));
        pill(g, barX, rowY + 9, Math.max(6, Math.round(barW * f)), 6, withAlpha(color, 200));
        // substring(3) removes the hour field, so laps of an hour or more lose their hours here.
        drawScaledRight(g, bold, cronoTexto(lap).substring(3), x + w - 18, rowY + 7, 1.0f,
                (fastest || slowest) ? color : th.onSurface);
    }

    private float escalaBotao(int i) {
        // Only the last pressed button animates. Storing a new index moves the animation to that
        // button.
        return botaoAfundado == i ? Motion.lerp(0.92f, 1f, botaoT.t(240, Motion.SPRING)) : 1f;
    }

    // MUNDO — hora do mundo sobre o ceu, dia do mundo, fase da lua e o tempo ate o
    // proximo poente/aurora. Cada card so entra se couber na tela.
    private void desenharMundo(AppContext ctx, int x, int y, int w, int h, float parcial) {
        class_332 g = ctx.graphics();
        DeviceTheme th = ctx.theme();
        class_327 bold = Fonts.bold();
        int accent = corDeDestaque(th);
        int muted = v2Muted(th);
        class_310 cliente = class_310.method_1551();
        if (cliente.field_1687 == null) {
            roundedPanel(g, x + 16, y + 8, w - 32, 52, 12, v2Card(th), 0);
            drawCentered(ctx, "Connecting…", x + 16, y + 30, w - 32, muted);
            return;
        }
        // The partial tick makes the sky move smoothly between ticks. It is left out when reduced
        // motion is on.
        double wt = (cliente.field_1687.method_8532() % 24000L)
                + (Motion.reduced() ? 0f : parcial);
        // Adding the partial to tick 23999 could reach 24000, so the value is wrapped back into
        // the 0..24000 day.
        if (wt >= 24000.0) wt -= 24000.0;
        long tickDoDia = (long) wt;

        // CARD 1: hora decorativa em destaque sobre o degrade do ceu.
        // Tudo ao vivo do tick do mundo.
        int top = corDoCeu(wt, true), bot = corDoCeu(wt, false);
        int bordaCard = x + 16, larguraCard = w - 32, alturaCard = 154;
        for (int i = 0; i < alturaCard; i++)
            g.method_25294(bordaCard, y + 6 + i, bordaCard + larguraCard, y + 7 + i,
                    interpCor(top, bot, (float) i / (alturaCard - 1)));     // degrade do ceu
        // Escurece o alto do card: 72 faixas pretas que somem para baixo.
        for (int i = 0; i < 72; i++)
            g.method_25294(bordaCard, y + 6 + i, bordaCard + larguraCard, y + 7 + i,
                    (((140 * (72 - i)) / 72) << 24));
        // E o baixo: 46 faixas pretas que escurecem ate a borda de baixo.
        for (int i = 0; i < 46; i++)
            g.method_25294(bordaCard, y + 6 + alturaCard - 46 + i, bordaCard + larguraCard,
                    y + 7 + alturaCard - 46 + i, (((153 * i) / 45) << 24));
        // Arredonda os cantos pintando a cor do fundo por cima.
        recortarCantos(g, bordaCard, y + 6, larguraCard, alturaCard, 16, v2Bg(th));
        drawScaled(g, bold, horaDoMundo(tickDoDia), bordaCard + 16, y + 22, 3.2f, 0xFFFFFFFF);   // decorativa em destaque
        draw(ctx, faixaDoDia(tickDoDia) + " · world time", bordaCard + 16, y + 58, 0xE6FFFFFF);

        // Regua do sol / dia dentro do card: arco do ceu
        int barX = bordaCard + 16, barW = larguraCard - 32, barY = y + 6 + alturaCard - 30;
        // The phase repeats each 12000 ticks, so the sun and moon each follow their own half-day
        // arc.
        double phaseFrac = (wt % 12000.0) / 12000.0;                        // posicao dentro de cada meio dia
        int px = barX + (int) Math.round(barW * (wt / 24000.0));
        int py = barY - 12 - (int) Math.round(34 * Math.sin(Math.PI * phaseFrac));  // arco do ceu
        for (int i = 0; i <= barW; i += 4) {                                // trilho do arco
            double fx = i / (double) barW, ph = (fx * 24000.0 % 12000.0) / 12000.0;
            int ty = barY - 12 - (int) Math.round(34 * Math.sin(Math.PI * ph));
            g.method_25294(barX + i, ty, barX + i + 1, ty + 1, 0x40FFFFFF);
        }
        boolean deDia = solNoCeu(tickDoDia);
        fillCircle(g, px, py, 12, withAlpha(deDia ? 0xFFFFD166 : 0xFFE8ECFA, 60));  // halo
        fillCircle(g, px, py, 7, deDia ? 0xFFFFD166 : 0xFFE8ECFA);                  // sol/lua no arco
        pill(g, barX, barY, barW, 6, 0x40FFFFFF);                           // trilho
        pill(g, barX, barY, Math.max(6, (int) Math.round(barW * (wt / 24000.0))), 6, 0xE6FFFFFF);
        draw(ctx, "0h", barX, barY + 10, 0xCCFFFFFF);
        drawCentered(ctx, "12h", barX, barY + 10, barW, 0xCCFFFFFF);
        drawRight(ctx, "24h", barX + barW, barY + 10, 0xCCFFFFFF);

        // CARD 2: dia do mundo + fase da lua
        int c2y = y + 6 + alturaCard + 12;
        roundedPanel(g, bordaCard, c2y, larguraCard, 88, 12, v2Card(th), 0);
        // The day count uses method_8510, while the time of day and moon phase use method_8532.
        long diaDoMundo = (cliente.field_1687.method_8510() / 24000L) + 1;
        draw(ctx, "World day", bordaCard + 16, c2y + 16, muted);
        drawScaled(g, bold, String.valueOf(diaDoMundo), bordaCard + 16, c2y + 34, 3.2f, th.onSurface);
        // This gives one moon phase per day, cycling through the eight names from index 0, "Full
        // Moon".
        int fase = (int) ((cliente.field_1687.method_8532() / 24000L) % FASES_LUA.length);
        // Lua no canto direito do card
        int moonCx = bordaCard + larguraCard - 52;
        desenharLua(g, moonCx, c2y + 36, 20, fase);          // lua desenhada ao vivo
        textoEscaladoNoCentro(g, ctx.font(), fit(ctx, FASES_LUA[fase], 110), moonCx, c2y + 64, 0.85f, muted);

        // CARD 3: proximo poente/aurora em tempo real (20 ticks por segundo)
        long faltaPoente = ticksAte(tickDoDia, 12500);
        long faltaAurora = ticksAte(tickDoDia, 23000);
        boolean poentePrimeiro = faltaPoente < faltaAurora;
        // Game ticks run at 20 per second. Dividing by 20 turns the count into real seconds, with
        // fractions truncated.
        long segundosReais = (poentePrimeiro ? faltaPoente : faltaAurora) / 20;
        int c3y = c2y + 96;
        if (c3y + 52 > y + h) return;   // so entra se couber
        roundedPanel(g, bordaCard, c3y, larguraCard, 52, 12, v2Card(th), 0);
        draw(g, bold, (poentePrimeiro ? "Sunset" : "Dawn") + " in", bordaCard + 16, c3y + 14, th.onSurface);
        drawScaled(g, ctx.font(), "Real time", bordaCard + 16, c3y + 30, 0.85f, muted);
        drawScaledRight(g, bold, String.format("%02d:%02d", segundosReais / 60, segundosReais % 60),
                bordaCard + larguraCard - 16, c3y + 18, 1.6f, accent);
    }

    /** Traco grosso de {@code from} ate {@code to} pixels do centro, no angulo dado. */
    private static void risco(class_332 g, int centroX, int centroY, double angle, int from, int to, int thick, int color) {
        double dx = Math.cos(angle), dy = Math.sin(angle);
        int half = Math.max(0, thick / 2);
        // Two samples per pixel of length keep thick lines without gaps. A length of 0 or less
        // still draws a single dot at the start.
        int passos = Math.max(1, (to - from) * 2);
        for (int i = 0; i <= passos; i++) {
            double d = from + (to - from) * (i / (double) passos);
            int px = centroX + (int) Math.round(dx * d), py = centroY + (int) Math.round(dy * d);
            g.method_25294(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    // ===== CORES DO CEU (mundo) =====
    // Amostras (tick, topo, base) do gradiente do ceu.
    private static final int[] CEU_T = { 0, 1000, 6000, 11000, 13000, 18000, 23000, 24000 };
    private static final int[] CEU_TOPO = { 0xFF6D5BA6, 0xFF2D6FE0, 0xFF2F7BD6, 0xFF6B3FA0, 0xFF080C1C, 0xFF05070F, 0xFF3A3168, 0xFF6D5BA6 };
    private static final int[] CEU_BASE = { 0xFFF0A868, 0xFF8FD3F4, 0xFF7DD3FC, 0xFFEF6C4D, 0xFF2A3566, 0xFF141C3C, 0xFFD98E5B, 0xFFF0A868 };

    /** Cor do gradiente do ceu num dado tick — topo (true) ou base (false). */
    private static int corDoCeu(double worldTime, boolean top) {
        int[] keys = top ? CEU_TOPO : CEU_BASE;
        // This assumes CEU_T is sorted and each sample array is the same length as CEU_T. A time
        // at or past the last sample returns the last color.
        for (int i = 0; i < CEU_T.length - 1; i++)
            if (worldTime < CEU_T[i + 1]) {
                float f = (float) ((worldTime - CEU_T[i]) / (CEU_T[i + 1] - CEU_T[i]));
                return interpCor(keys[i], keys[i + 1], Motion.clamp(f));
            }
        return keys[keys.length - 1];
    }

    private static int interpCor(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // Alpha is always forced to opaque, so any alpha in a or b is ignored.
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }

    /** corEntre da paleta do app (clamp em 0..1). */
    private static int corEntre(int a, int b, float t) { return interpCor(a, b, Motion.clamp(t)); }

    /** Arredonda os cantos da caixa pintando a cor do fundo por cima, com raio {@code r}. */
    private static void recortarCantos(class_332 g, int x, int y, int w, int h, int r, int color) {
        for (int i = 0; i < r; i++) {
            // The inset is the gap between the box edge and the circle of radius r on row i. Row 0
            // has the largest inset and row r-1 has zero, so it is skipped.
            int inset = (int) Math.round(r - Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i)));
            if (inset <= 0) continue;
            g.method_25294(x, y + i, x + inset, y + i + 1, color);
            g.method_25294(x + w - inset, y + i, x + w, y + i + 1, color);
            g.method_25294(x, y + h - i - 1, x + inset, y + h - i, color);
            g.method_25294(x + w - inset, y + h - i - 1, x + w, y + h - i, color);
        }
    }

    // ===== LUA (desenhada ao vivo) =====

    /** Lua em fase: disco + sombra conforme a fase. NAO e textura. */
    private static void desenharLua(class_332 g, int centroX, int centroY, int r, int fase) {
        fillCircle(g, centroX, centroY, r, 0xFFF2F5FF);                 // disco iluminado
        // Phase 4 (new moon) gives 0 and phase 0 (full) gives 1. Phases equally far from new moon
        // are equally lit; for example, phases 2 and 6 both give 0.5.
        double lit = Math.abs(FASES_LUA.length / 2 - fase) / (double) (FASES_LUA.length / 2);  // 1 cheia, 0 nova
        if (lit >= 0.999) return;
        // Phases 1..3 put the shadow on the left and the other phases on the right. At full moon
        // no shadow is drawn at all.
        boolean shadowLeft = fase >= 1 && fase <= 3;                    // minguante: sombra a esquerda
        int shadow = 0xFF2B3242;
        for (int dy = -r; dy <= r; dy++) {
            int hw = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            if (hw <= 0) continue;
            // The terminator shifts from one edge to the other as the lit amount goes from 0 to 1.
            int term = (int) Math.round(hw * (1 - 2 * lit));            // -1 cheia .. 1 nova
            if (shadowLeft) g.method_25294(centroX - hw, centroY + dy, centroX + term, centroY + dy + 1, shadow);
            else g.method_25294(centroX - term, centroY + dy, centroX + hw, centroY + dy + 1, shadow);
        }
        if (lit <= 0.001) {                                             // nova: contorno sutil
            for (int dy = -r; dy <= r; dy++) {
                int hw = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
                if (hw <= 0) continue;
                g.method_25294(centroX - hw, centroY + dy, centroX - hw + 1, centroY + dy + 1, 0xFF4A5464);
                g.method_25294(centroX + hw - 1, centroY + dy, centroX + hw, centroY + dy + 1, 0xFF4A5464);
            }
        }
    }

    // ===== ENTRADA =====

    @Override
    public boolean mouseClicked(AppContext ctx, double pontX, double pontY, int button) {
        DeviceLayout medidas = ctx.layout();
        int x = medidas.screenX, y = medidas.screenY + 22;
        int w = medidas.screenW;
        int h = Math.max(80, medidas.navBarY - y);

        // Folha de novo alarme
        if (aba == Tab.ALARM && folhaAberta) {
            // This is the resting sheet position, without the slide-in offset. Taps during the
            // rise animation are tested against the final layout.
            int sheetY = y + h - FOLHA_H;
            if (pontY < sheetY) { folhaAberta = false; return true; }        // cancela ao tocar fora
            for (int metade = 0; metade < 2; metade++)                       // seletor AM/PM
                if (inside(pontX, pontY, metadeX(x, w) + metade * METADE_W, metadeY(sheetY), METADE_W, METADE_H)) {
                    metadeTarde = (metade == 1);
                    // Changing the period keeps the hour on the dial and only moves it between
                    // 0..11 and 12..23.
                    horaAlvo = (horaAlvo % 12) + (metadeTarde ? 12 : 0);
                    modoEscolha = 0;
                    return true;
                }
            // The hour/minute row is split left of centre minus 22, the same offset used when
            // placing the digits.
            if (pontY >= sheetY + 40 && pontY < sheetY + 76 && pontX < metadeX(x, w) - 6) {  // toque na hora:min
                modoEscolha = (pontX < x + w / 2 - 22) ? 0 : 1;
                return true;
            }
            int centroX = x + w / 2, centroY = mostradorCy(sheetY);
            if (Math.hypot(pontX - centroX, pontY - centroY) <= MOSTRADOR_R + 14) {
                // Adding π/2 makes the angle start at 12 o'clock, matching the dial. Rounding to
                // 12 steps picks the nearest mark, and % 12 folds the top, rounded to 12, back to
                // 0.
                double ang = Math.atan2(pontY - centroY, pontX - centroX) + Math.PI / 2;
                if (ang < 0) ang += Math.PI * 2;
                int step = (int) Math.round(ang / (Math.PI * 2) * 12) % 12;
                if (modoEscolha == 0) {
                    // Picking the hour moves straight to minute selection.
                    horaAlvo = rotuloHora(step) % 24;   // periodo AM/PM aplicado aqui
                    modoEscolha = 1;
                } else minutoAlvo = step * 5;
                return true;
            }
            int btnY = sheetY + FOLHA_H - 52, btnW = (w - 48) / 2;
            if (inside(pontX, pontY, x + 16, btnY, btnW, 36)) { folhaAberta = false; return true; }
            if (inside(pontX, pontY, x + w - 16 - btnW, btnY, btnW, 36)) {
                ScreenCallbacks tela = ctx.screen();
                String horaTexto = String.format("%02d:%02d", horaAlvo, minutoAlvo);
                // Saving is refused at 10 alarms. A time already in the list is not added again,
                // and no message is shown.
                if (ALARMS.size() >= 10) tela.toast("Limit of 10 alarms");
                else if (!ALARMS.contains(horaTexto)) {
                    ALARMS.add(horaTexto);
                    alarmeNovoT.start();                                         // piscada no card novo
                    tela.toast("Alarm added: "+horaTexto);
                }
                folhaAberta = false;
                return true;
            }
            // Every tap is used up while the sheet is open, so nothing behind it reacts.
            return true;
        }

        int barY = y + h - 46;
        if (pontY >= barY) {                                              // toque na barra de abas
            // A tab index at or past 4, from a tap at the right edge, fails the bounds check
            // below.
            int idx = (int) ((pontX - x) / larguraAba(w));
            if (idx >= 0 && idx < SEQ_ABAS.length && SEQ_ABAS[idx] != aba) {
                int cur = 0;
                for (int i = 0; i < SEQ_ABAS.length; i++) if (SEQ_ABAS[i] == aba) cur = i;
                abaSentido = idx > cur ? 1 : -1;
                aba = SEQ_ABAS[idx];
                abaT.start();
                if (aba == Tab.STOPWATCH) anelT.start();                 // anel varre ao entrar na aba
            }
            return true;
        }
        int ct = y + 44, ch = h - 44 - 46;

        // FAB de novo alarme + APAGAR uma linha (so na aba Alarmes)
        if (aba == Tab.ALARM) {
            // The hit area here is the FAB radius plus 2, the size of the drawn halo.
            if (Math.hypot(pontX - fabX(x, w), pontY - fabY(ct, ch)) <= FAB_RAIO + 2) {
                botaoAfundado = 2;                                       // mesma animacao de botao do cronometro
                botaoT.start();
                folhaAberta = true;
                modoEscolha = 0;
                // The sheet opens on the period of the last chosen hour, so it stays consistent
                // with the hour held there.
                metadeTarde = horaAlvo >= 12;                            // abre no periodo do alarme atual
                folhaT.start();
                return true;
            }
            // The first card's offset must match desenharAlarmes: 8 without a next-alarm card and
            // 62 with one. Rows that do not fit are skipped here as they are there.
            int rowY = ct + (proximoAlarmeTexto().isEmpty() ? 8 : 62);
            int linha = 0;
            for (; linha < ALARMS.size(); rowY += 64, linha++) {
                if (rowY + CARD_ALARME_H > ct + ch - 8) break;
                if (inside(pontX, pontY, botaoApagarX(x, w), rowY + 10, BOTAO_APAGAR, BOTAO_APAGAR)) {
                    // remove(int) removes by position, so this is the list index and not the
                    // string.
                    ctx.screen().toast("Alarm removed: " + ALARMS.remove(linha));
                    return true;
                }
            }
        }
        // Atalho Agora -> Alarmes
        if (aba == Tab.TIME && inside(pontX, pontY, x + 16, atalhoAlarmeY(ct, ch), w - 32, 46)) {
            abaSentido = 1;
            aba = Tab.ALARM;
            abaT.start();
            return true;
        }

        // Toque nos botoes do cronometro
        if (aba == Tab.STOPWATCH) {
            int bcy = cronoBotaoCy(ct);
            for (int botao = 0; botao < 2; botao++)
                if (Math.hypot(pontX - cronoBotaoCx(x, w, botao), pontY - bcy) <= CRONO_BTN_R + 3) {
                    botaoAfundado = botao;
                    botaoT.start();
                    if (botao == 1) alternarCrono();                                      // Start / Stop
                    else if (cronoLigado) marcarVolta();                                  // Lap
                    else zerarCrono();                                                    // Reset
                    return true;
                }
        }
        // Every click is reported as handled, even a tap on empty space.
        return true;
    }

    /** Tempo real do cronometro pelo relogio do sistema (so acumula enquanto ligado). */
    private long cronoAgoraMs() {
        // While running, the time since the last start is added live. Stopped, only the banked
        // total is shown.
        return cronoAcumuladoMs + (cronoLigado ? System.currentTimeMillis() - cronoInicioMs : 0);
    }

    private void alternarCrono() {
        long relogio = System.currentTimeMillis();
        // Stopping banks the elapsed run time. Starting only records the new start moment.
        if (cronoLigado) cronoAcumuladoMs += relogio - cronoInicioMs;
        else cronoInicioMs = relogio;
        cronoLigado = !cronoLigado;
    }

    private void marcarVolta() {
        if (!cronoLigado) return;
        long marco = cronoAgoraMs();
        // Each lap is the time since the previous lap mark, not the total elapsed.
        voltasMs.add(marco - marcoUltimaVolta);       // duracao do lap
        marcoUltimaVolta = marco;
        while (voltasMs.size() > 30) voltasMs.remove(0);          // mantem so as 30 ultimas
        voltaT.start();
    }

    private void zerarCrono() {
        // Running state is cleared as well, so Reset during a run, from the R key, also stops the
        // stopwatch.
        voltasMs.clear();
        marcoUltimaVolta = 0;
        cronoAcumuladoMs = 0;
        cronoLigado = false;
    }

    /** Hotkeys do cronometro (GLFW). Devolve true se consumiu a tecla. */
    @Override
    public boolean keyPressed(AppContext ctx, int tecla, int varredura, int mods) {
        // Escape closes the sheet before the tab check, so it is handled even though the tab is
        // not the stopwatch.
        if (aba == Tab.ALARM && folhaAberta && tecla == 256) {  // Esc (GLFW_KEY_ESCAPE)
            folhaAberta = false;
            return true;
        }
        // The stopwatch keys only work on the stopwatch tab. The other tabs pass every key on.
        if (aba != Tab.STOPWATCH) return false;
        if (tecla == 32) { alternarCrono(); return true; }                 // Space -> Start/Stop (GLFW_KEY_SPACE)
        if (tecla == 76 && cronoLigado) { marcarVolta(); return true; }    // L -> Lap (GLFW_KEY_L)
        if (tecla == 82) { zerarCrono(); return true; }                    // R -> Reset (GLFW_KEY_R)
        return false;
    }
}
