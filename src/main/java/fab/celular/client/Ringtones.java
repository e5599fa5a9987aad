package fab.celular.client;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

/**
 * Toques e sons do celular, montados com sons que o jogo já tem.
 */
public final class Ringtones {
    public static final String[] IDS = {"classico", "digital", "sino", "marimba", "vibrar"};
    /**
     * NAMES is indexed in step with IDS; keep both arrays the same length and order.
     */
    public static final String[] NAMES = {"Classic", "Digital", "Bell", "Marimba", "Vibrate only"};

    private static final float VOL_TOQUE = 0.6f;

    /** Intervalo entre tons de retorno. */
    public static final long RINGBACK_PERIOD_MS = 2400;
    /** Duração de um alarme. */
    public static final long ALARME_DURACAO_MS = 15_000;

    private Ringtones() {}

    public static String nameOf(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        // Unknown ids fall back to the first entry.
        return NAMES[0];
    }

    public static String next(String id) {
        // Cycles through the list, wrapping from the last entry back to the first; an unknown id
        // restarts at the first.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return IDS[(i + 1) % IDS.length];
        return IDS[0];
    }

    /** Pausa entre repetições do toque escolhido. */
    public static long periodMs() {
        return switch (ClientPrefs.ringtone()) {
            case "digital" -> 1200;
            case "marimba" -> 1800;
            case "vibrar" -> 1500;
            default -> 2200;
        };
    }

    /** Sem som nenhum. */
    private static boolean mudo() { return ClientPrefs.semSom(); }
    /** Sem som ou no modo silencioso: vale para toques de chamada. */
    private static boolean caladoPraFora() { return mudo() || ClientPrefs.calado(); }

    /** Toca um som de interface, a menos que o celular esteja sem som. */
    public static void som(class_3414 evento, float volume, float tom) {
        if (mudo()) return;
        toca(evento, volume, tom, 0);
    }

    private static void toca(class_3414 evento, float volume, float tom, int atrasoTicks) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            class_1109 nota = class_1109.method_4757(
                    evento, class_3532.method_15363(tom, 0.5f, 2.0f), Math.max(0f, volume));
            // A positive delay schedules the note that many ticks later, which lets the multi-note
            // tones play in sequence.
            if (atrasoTicks > 0) mc.method_1483().method_4872(nota, atrasoTicks);
            else mc.method_1483().method_4873(nota);
        } catch (Throwable ignored) {
        }
    }

    public static void tick() { som(class_3417.field_15015.comp_349(), 0.15f, 1.9f); }
    public static void ui() { som(class_3417.field_15015.comp_349(), 0.3f, 1.5f); }
    public static void open() { som(class_3417.field_15015.comp_349(), 0.3f, 0.9f); }
    public static void confirm() { som(class_3417.field_14627, 0.35f, 1.5f); }
    public static void error() { som(class_3417.field_14624.comp_349(), 0.4f, 0.55f); }

    public static void pop(float tom) {
        som(class_3417.field_15065, 2.5f, tom);
    }

    /** Som de notificação, com vibração se ela estiver ligada. */
    public static void notificacao(boolean deMensagem) {
        som(deMensagem ? class_3417.field_15015.comp_349() : class_3417.field_14793.comp_349(),
                0.4f, deMensagem ? 1.6f : 1.3f);
        if (!mudo() && ClientPrefs.vibrate()) buzz(0.3f, 2);
    }

    /** Som de um lance de xadrez: xeque, captura ou lance comum. */
    public static void xadrezLance(boolean capturou, boolean xeque) {
        if (xeque) { som(class_3417.field_26980, 3.5f, 1.5f); return; }
        if (capturou) {
            som(class_3417.field_15015.comp_349(), 0.7f, 0.8f);
            som(class_3417.field_14954, 5f / 3f, 0.7f);
        } else {
            som(class_3417.field_15015.comp_349(), 0.5f, 1.5f);
        }
    }

    /** Fim de partida: vitória, derrota ou empate conforme o sinal do placar. */
    public static void xadrezFim(int placarEuMenosAdv) {
        if (placarEuMenosAdv > 0) som(class_3417.field_14627, 0.8f, 1.3f);
        else if (placarEuMenosAdv < 0) som(class_3417.field_14624.comp_349(), 0.8f, 0.7f);
        else som(class_3417.field_15015.comp_349(), 0.6f, 1.0f);
    }

    /** Tom de retorno de quem está ligando. */
    public static void ringback() {
        if (mudo()) return;
        toca(class_3417.field_14624.comp_349(), 0.35f, 0.7f, 0);
    }

    /** Chamada conectada: duas notas subindo. */
    public static void connected() {
        if (mudo()) return;
        toca(class_3417.field_14725.comp_349(), 0.45f, 1.35f, 0);
        toca(class_3417.field_14725.comp_349(), 0.45f, 1.8f, 2);
    }

    /** Chamada encerrada. */
    public static void ended() {
        if (mudo()) return;
        toca(class_3417.field_15015.comp_349(), 0.45f, 0.6f, 0);
    }

    /** Toca um passo do toque escolhido nas preferências. */
    public static void play(int passo) { play(ClientPrefs.ringtone(), passo); }

    /** Toca um passo do toque dado, respeitando o modo silencioso. */
    public static void play(String id, int passo) {
        if (caladoPraFora()) return;
        toque(id, passo);
    }

    /** Prévia de um toque, tocada mesmo no modo silencioso. */
    public static void previa(String id) {
        // Previews skip only in mute, so a ringtone can be tried out in silent mode.
        if (mudo()) return;
        toque(id, 0);
    }

    public static void alarme() { alarme(0); }

    /** Passo do alarme: toca mesmo no modo silencioso, mas não sem som. */
    public static void alarme(int passo) {
        if (mudo()) return;
        toque(ClientPrefs.ringtone(), passo);
    }

    private static void toque(String id, int passo) {
        switch (id) {
            case "digital" -> {
                toca(class_3417.field_18311.comp_349(), 0.6f, 1.6f, 0);
                toca(class_3417.field_18311.comp_349(), 0.6f * 0.8f, 1.9f, 2);
            }
            case "sino" -> {
                // The bell alternates between a higher and a lower pitch on each step.
                toca(class_3417.field_26980, 3.0f, (passo % 2 == 0) ? 1.2f : 0.9f, 0);
            }
            case "marimba" -> {
                // Três notas, subindo num passo e descendo no seguinte.
                float[] subida = {1.0f, 1.26f, 1.5f};
                float[] descida = {1.5f, 1.26f, 1.0f};
                float[] seq = (passo % 2 == 0) ? subida : descida;
                for (int i = 0; i < seq.length; i++) {
                    // Notes start 3 ticks apart.
                    toca(class_3417.field_14776.comp_349(), 0.6f, seq[i], i * 3);
                }
            }
            case "vibrar" -> buzz(0.6f, 0);
            default -> toca(class_3417.field_17265, VOL_TOQUE,
                    (passo % 2 == 0) ? 0.85f : 1.00f, 0);
        }
        // Os outros toques também vibram, se a vibração estiver ligada.
        if (!"vibrar".equals(id) && ClientPrefs.vibrate()) buzz(0.35f, 2);
    }

    /** Vibração simulada com um som grave. */
    private static void buzz(float volumeRef, int atrasoTicks) {
        // Volume is relative to 0.3, so 0.3 plays at 1.0 and 0.6 at 2.0.
        toca(class_3417.field_14954, volumeRef / 0.3f, 1f, atrasoTicks);
    }
}
