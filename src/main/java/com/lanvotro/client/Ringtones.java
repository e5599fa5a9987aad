package com.lanvotro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Client-side ringtones and UI sounds, built from vanilla sound events.
 *
 * 5 ringtones, each its own {@code ringtone} pref value:
 *   classico · digital · sino · marimba · vibrar (vibrate-only = a low buzz
 *   instead of an audible melody).
 */
public final class Ringtones {

    /** ringtone prefs ids, in the order the settings arrow cycles through them. */
    public static final String[] IDS = {"classico", "digital", "sino", "marimba", "vibrar"};

    /** Pretty names shown in the settings row (1:1 with {@link #IDS}). */
    public static final String[] NAMES = {"Classic", "Digital", "Bell", "Marimba", "Vibrate only"};

    /**
     * Default volume for the audible ringtone notes.
     */
    private static final float VOL_TOQUE = 0.6F;

    private Ringtones() {}

    /** Display name for a ringtone pref id (falls back to the first). */
    public static String nameOf(String id) {
        // Unknown or null id falls back to the first display name rather than failing; IDS and
        // NAMES must stay the same length and order.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return NAMES[0];
    }

    /** The next ringtone pref id after {@code id}, wrapping around — drives the settings cycle arrow. */
    public static String next(String id) {
        // Wraps from the last id back to the first, e.g. "vibrar" gives "classico"; an unknown id
        // restarts the cycle at IDS[0].
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return IDS[(i + 1) % IDS.length];
        return IDS[0];
    }

    /** Intervalo (ms) entre os tiques do ring-back. */
    public static final long RINGBACK_PERIOD_MS = 2400L;

    /** Duracao do alarme (ms). */
    public static final long ALARME_DURACAO_MS = 15000L;

    // -------------------- controle do usuário --------------------

    /** Periodo (ms) entre os passos do toque escolhido em prefs.ringtone. */
    public static long periodMs() {
        // Any id not listed here, including "classico" or an unknown value, uses the 2200 ms
        // period.
        return switch (ClientPrefs.ringtone()) {
            case "digital" -> 1200L;
            case "marimba" -> 1800L;
            case "vibrar" -> 1500L;
            default -> 2200L;
        };
    }

    /** Silencio total (alarme incluso). */
    private static boolean mudo() {
        return ClientPrefs.semSom();
    }

    /** Silencio pra fora: mudo total, OU modo cinema (calado). O alarme NAO usa. */
    private static boolean caladoPraFora() {
        // Mute always wins; cinema mode only silences sounds that go through this check, so alarms
        // and previews can still play.
        return mudo() || ClientPrefs.calado();
    }

    /** Toca um som one-shot vanilla na voz de som da UI, a menos que esteja mudo. */
    public static void som(SoundEvent evento, float volume, float tom) {
        if (mudo()) return;
        toca(evento, volume, tom, 0);
    }

    /** One-shot UI sound at the given volume/pitch, optionally delayed by some ticks. */
    private static void toca(SoundEvent evento, float volume, float tom, int atrasoTicks) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Getting the instance can return null early in startup, so this plays nothing rather
            // than throwing.
            if (mc == null) return;
            // Pitch is clamped to 0.5..2.0 and a negative volume becomes 0, so callers may pass
            // any float.
            SimpleSoundInstance nota = SimpleSoundInstance.forUI(evento,
                    Mth.clamp(tom, 0.5F, 2.0F),
                    Math.max(0F, volume));
            // A positive delay schedules the sound that many ticks ahead, which is how multi-note
            // sounds are spaced out.
            if (atrasoTicks > 0) mc.getSoundManager().playDelayed(nota, atrasoTicks);
            else mc.getSoundManager().play(nota);
        } catch (Throwable ignorado) {
        }
    }

    /**
     * A very quiet, high click for frequent feedback.
     */
    public static void tick() {
        som(SoundEvents.UI_BUTTON_CLICK.value(), 0.15F, 1.9F);
    }

    public static void ui() {
        som(SoundEvents.UI_BUTTON_CLICK.value(), 0.3F, 1.5F);
    }

    /** Som de abrir: o mesmo clique de {@link #ui()}, mais grave. */
    public static void open() {
        som(SoundEvents.UI_BUTTON_CLICK.value(), 0.3F, 0.9F);
    }

    /** Som de confirmar. */
    public static void confirm() {
        som(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35F, 1.5F);
    }

    /**
     * Low bass note pitched down to mark a failure.
     */
    public static void error() {
        som(SoundEvents.NOTE_BLOCK_BASS.value(), 0.4F, 0.55F);
    }

    /** A small cartoon "pop" at the given pitch. */
    public static void pop(float tom) {
        // The volume is above 1 on purpose, so this pop plays louder than the UI clicks.
        som(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 2.5F, tom);
    }

    /** Notificacao de entrada: um clique (mensagem) ou um sino, mais uma vibracao leve se ativada. */
    public static void notificacao(boolean deMensagem) {
        som(deMensagem ? SoundEvents.UI_BUTTON_CLICK.value() : SoundEvents.NOTE_BLOCK_BELL.value(),
                0.4F, deMensagem ? 1.6F : 1.3F);
        // The buzz starts 2 ticks after the click or bell, so the two sounds do not overlap.
        if (!mudo() && ClientPrefs.vibrate()) buzz(0.3F, 2);
    }

    /** One short muted buzz — the "vibrate" sound. */
    private static void buzz(float volume, int atrasoTicks) {
        // Volume is scaled so that 0.3 maps to 1.0 on the click sound; for example 0.6 gives 2.0.
        toca(SoundEvents.STONE_BUTTON_CLICK_OFF, volume / 0.3F, 1.0F, atrasoTicks);
    }

    /**
     * Xadrez: blip de lance que muda com o contexto — som proprio para captura
     * e para xeque.
     */
    public static void xadrezLance(boolean capturou, boolean xeque) {
        // Check wins over capture, so a capturing move that also gives check plays only the chime.
        if (xeque) {
            som(SoundEvents.AMETHYST_BLOCK_CHIME, 3.5F, 1.5F);
        } else if (capturou) {
            som(SoundEvents.UI_BUTTON_CLICK.value(), 0.7F, 0.8F);
            // 2.0/1.2 is about 1.67 and is layered under the click to make a heavier capture
            // sound.
            som(SoundEvents.STONE_BUTTON_CLICK_OFF, 2.0F / 1.2F, 0.7F);
        } else {
            som(SoundEvents.UI_BUTTON_CLICK.value(), 0.5F, 1.5F);
        }
    }

    /** Xadrez: fim de partida — positivo (> 0), negativo (< 0) ou empate (0). */
    public static void xadrezFim(int placar) {
        if (placar > 0) som(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8F, 1.3F);
        else if (placar < 0) som(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.7F);
        else som(SoundEvents.UI_BUTTON_CLICK.value(), 0.6F, 1.0F);
    }

    // -------------------- ring-back (calling) --------------------

    /** Ring-back: um tique grave. */
    public static void ringback() {
        // Only mute stops the ring-back; cinema mode does not.
        if (mudo()) return;
        toca(SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.7F, 0);
    }

    /** Call connected — a bright two-note rise. */
    public static void connected() {
        if (mudo()) return;
        toca(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45F, 1.35F, 0);
        // The second note plays 2 ticks later and higher, which makes the rise.
        toca(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45F, 1.8F, 2);
    }

    /** Call ended / declined — a single soft low tuck. */
    public static void ended() {
        if (mudo()) return;
        toca(SoundEvents.UI_BUTTON_CLICK.value(), 0.45F, 0.6F, 0);
    }

    // -------------------- melodies --------------------

    /** Plays one "step" of the user's chosen ringtone. */
    public static void play(int step) {
        play(ClientPrefs.ringtone(), step);
    }

    /** Toca UM passo de um toque especifico (id fixo); silencia se mudo ou calado. */
    public static void play(String id, int step) {
        // Incoming ringing respects both mute and cinema mode.
        if (caladoPraFora()) return;
        toque(id, step);
    }

    /** Previa do toque no menu: o primeiro passo, silenciado apenas se mudo. */
    public static void previa(String id) {
        // A preview plays even in cinema mode, so the user can hear a choice while browsing the
        // menu.
        if (mudo()) return;
        toque(id, 0);
    }

    /** Alarme do despertador: o primeiro passo. */
    public static void alarme() {
        alarme(0);
    }

    /**
     * Um passo do alarme com o toque escolhido pelo usuario. Silencia apenas se mudo,
     * ou seja, atravessa o modo cinema.
     */
    public static void alarme(int step) {
        // The alarm ignores cinema mode, so it still goes off when other ringing is muted.
        if (mudo()) return;
        toque(ClientPrefs.ringtone(), step);
    }

    /**
     * Even and odd step values alternate the pattern in "sino", "marimba" and the default tone;
     * any unlisted id plays the classic bell.
     */
    private static void toque(String id, int step) {
        switch (id) {
            case "digital" -> {
                toca(SoundEvents.NOTE_BLOCK_BIT.value(), VOL_TOQUE, 1.6F, 0);
                toca(SoundEvents.NOTE_BLOCK_BIT.value(), VOL_TOQUE * 0.8F, 1.9F, 2);
            }
            case "sino" -> toca(SoundEvents.AMETHYST_BLOCK_CHIME, 3.0F,
                    (step % 2 == 0) ? 1.2F : 0.9F, 0);
            case "marimba" -> {
                // a little 3-note run that alternates up then down.
                float[] sobe = {1.0F, 1.26F, 1.5F};
                float[] desce = {1.5F, 1.26F, 1.0F};
                float[] seq = (step % 2 == 0) ? sobe : desce;
                // The notes are 3 ticks apart, at 0, 3 and 6.
                for (int i = 0; i < seq.length; i++)  toca(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), VOL_TOQUE, seq[i], i * 3);
            }
            case "vibrar" -> buzz(0.6F, 0);     // device vibrates only — a stronger buzz
            default -> toca(SoundEvents.BELL_BLOCK, VOL_TOQUE, (step % 2 == 0) ? 0.85F : 1.0F, 0); // classico: soft two-tone
        }
        // "vibrar" already buzzes, so the extra vibration is skipped for it to avoid a double
        // buzz.
        if (!"vibrar".equals(id) && ClientPrefs.vibrate()) buzz(0.35F, 2);
    }
}
