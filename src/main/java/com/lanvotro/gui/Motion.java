package com.lanvotro.gui;

import com.lanvotro.client.ClientPrefs;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Primitivas de animação do celular: curvas de suavização ({@link Easing}) e os tipos abaixo.
 * Com economia de bateria ({@link #reduced()}) todas saltam direto para o estado final.
 * <ul>
 *   <li>{@link Value} — interpola de onde está para um alvo novo através de uma curva.</li>
 *   <li>{@link Timer} — mede o progresso de uma transição a partir do início.</li>
 *   <li>{@link Scroll} — acompanha a posição de rolagem com suavização exponencial, limitada ao conteúdo.</li>
 * </ul>
 */
public final class Motion {

    private Motion() {}

    /** Função de suavização t∈[0,1]→[0,1]. */
    @FunctionalInterface
    public interface Easing {
        float apply(float t);
    }

    // --- curvas ----------------------------------------------------------------

    /** Linear. */
    public static final Easing LINEAR = t -> clamp(t);

    /** Desacelera rapidamente e assenta macio. */
    public static final Easing OUT_CUBIC = t -> {
        float u = 1f - clamp(t);
        return 1f - u * u * u;
    };

    /** Acelera e desacelera suavemente. */
    public static final Easing IN_OUT_CUBIC = t -> {
        t = clamp(t);
        // The two halves meet at t = 0.5, where both give 0.5.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    };

    /** Desaceleração exponencial, mais aguda que a cúbica. */
    public static final Easing OUT_EXPO = t ->
            t >= 1f ? 1f : 1f - (float) Math.pow(2.0, -10f * clamp(t));

    /** Ultrapassa o alvo um pouco e volta. */
    public static final Easing OUT_BACK = t -> {
        t = clamp(t);
        float c1 = 1.70158f, c3 = c1 + 1f;
        // The output exceeds 1 before the end (about 1.1 near t = 0.6) and returns to exactly 1 at
        // t = 1, so callers must tolerate values above 1.
        return 1f + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    };

    /** Mola amortecida: oscila em torno do alvo enquanto assenta. */
    public static final Easing SPRING = t -> {
        t = clamp(t);
        // The curve starts at 0 and overshoots 1, but at t = 1 it gives about 0.998, not exactly
        // 1; Value.get returns the target exactly once t reaches 1.
        return 1f - (float) (Math.exp(-6.0 * t) * Math.cos(12.0 * t));
    };

    // --- relógio ---------------------------------------------------------------

    public static long now() { return Util.getMillis(); }

    /**
     * {@code true} quando o jogador ativou o <b>Modo de Economia de Bateria</b>; as primitivas
     * então pulam direto para o estado final.
     */
    public static boolean reduced() {
        return ClientPrefs.batterySaver();
    }

    public static float clamp(float t) { return t < 0f ? 0f : (t > 1f ? 1f : t); }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Multiplica o canal alfa de {@code argb} por {@code alfa}. */
    public static int alpha(int argb, float alfa) {
        // Alpha is scaled and rounded; for example alpha 0x80 times 0.5 gives 0x40, and RGB stays
        // unchanged.
        int a = Math.round(((argb >>> 24) & 0xFF) * clamp(alfa));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    // --- Cronômetro -------------------------------------------------------------
    /**
     * Cronômetro de transição; {@link #t(long)} dá o progresso em [0,1] e {@link #running(long)}
     * diz se a transição ainda está em curso. Com economia de bateria, {@link #t(long)} devolve 1,0
     * imediatamente.
     */
    public static final class Timer {
        private long start = -1L;

        public void start()   { start = now(); }
        public void stop()    { start = -1L; }
        public boolean started() { return start >= 0L; }

        /** {@code true} enquanto ainda não passaram {@code durMs} ms desde o início. */
        public boolean running(long durMs) {
            // With battery saver on, nothing ever reports as running, so callers end transitions
            // right away.
            return start >= 0L && !reduced() && (now() - start) < durMs;
        }

        public long elapsedMs() { return start < 0L ? 0L : now() - start; }

        /** t∈[0,1] para uma janela de {@code durMs} ms; 1 quando parado, sob economia de bateria ou com duração não positiva. */
        public float t(long durMs) {
            if (start < 0L || reduced() || durMs <= 0L) return 1f;
            return clamp((now() - start) / (float) durMs);
        }

        /** {@link #t(long)} suavizado por {@code ease}. */
        public float t(long durMs, Easing ease) { return ease.apply(t(durMs)); }
    }

    // --- Valor -----------------------------------------------------------------
    /**
     * Valor animado: {@link #set(float)} parte do valor atual e segue uma curva até o novo alvo;
     * {@link #snap(float)} salta para lá imediatamente.
     */
    public static final class Value {

        private float from;
        private float to;
        private long start = -1L;     // -1 ⇔ em repouso
        private long duration;
        private Easing easing;

        public Value(float initial) { this(initial, 220L, OUT_CUBIC); }

        public Value(float initial, long durMs, Easing ease) {
            this.from = this.to = initial;
            // Duration is at least 1 ms so the division in get() never divides by zero.
            this.duration = Math.max(1L, durMs);
            this.easing = ease;
        }

        public Value duration(long ms) { this.duration = Math.max(1L, ms); return this; }

        public Value easing(Easing e) { this.easing = e; return this; }

        /** Define o valor imediatamente e cancela a animação em andamento. */
        public void snap(float v) { from = to = v; start = -1L; }

        /** Define um novo alvo, partindo do valor atual. */
        public void set(float target) {
            // Setting the same target again does not restart the animation, so calling set every
            // frame is allowed.
            if (target == to) return;
            // Starting from the current interpolated value keeps the motion continuous when the
            // target changes mid-animation.
            from = get();
            to = target;
            start = now();
        }

        /** O alvo final, não o valor do quadro atual. */
        public float target() { return to; }

        /** Verdadeiro enquanto uma animação está em andamento. */
        public boolean animating() {
            return start >= 0L && !reduced() && (now() - start) < duration;
        }

        /** O valor do quadro atual. Volta ao repouso sozinho ao chegar no alvo. */
        public float get() {
            if (start < 0L || reduced()) { from = to; return to; }
            float t = clamp((now() - start) / (float) duration);
            // Reaching the end sets the value back to rest, so later reads skip the easing.
            if (t >= 1f) { start = -1L; from = to; return to; }
            return lerp(from, to, easing.apply(t));
        }
    }

    // --- rolagem ---------------------------------------------------------------
    /**
     * Posição de rolagem suavizada. O destino fica {@link Scroll#clampTo limitado} a [0, max];
     * {@link #get()} aproxima {@code pos → destino} com decaimento exponencial independente da taxa
     * de quadros e encaixa sobras pequenas; {@link #getInt()} devolve a posição arredondada.
     * Rolar com o dedo é 1:1.
     */
    public static final class Scroll {
        private static final float KIND = 16f; // mais alto = aproximação mais rápida
        private static final float SNAP = 0.5f;

        private float pos, target, max, velocity;
        private long last = now();
        private long lastDrag = 0L;

        /** Define o limite e ajusta destino e posição a ele. */
        public void setMax(float m) {
            max = Math.max(0f, m);
            target = clampTo(target);
            if (pos > max) pos = max;
        }

        public float max() { return max; }

        private float clampTo(float v) { return v < 0f ? 0f : (v > max ? max : v); }

        /** Move o destino por {@code -deltaY * px}. */
        public void wheel(double deltaY, float px) { target = clampTo(target - (float) deltaY * px); }

        /** Arrasta 1:1 com o dedo, sem aceleração. */
        public void dragBy(float dy) {
            long n = now();
            // The first drag sample assumes about one 60 fps frame; the 1 ms minimum prevents
            // dividing by zero.
            float dt = lastDrag > 0L ? Math.max(1L, n - lastDrag) / 1000f : 0.016f;
            lastDrag = n;
            velocity = -dy / dt; // velocidade instantânea, usada no fling
            target = clampTo(target - dy);
            pos = target;        // 1:1 com o dedo — sem atraso
        }

        /**
         * Ao soltar logo após um arrasto, projeta o destino adiante com a última velocidade.
         */
        public void fling() {
            // A fling only applies if the finger moved within the last 80 ms; for example, a
            // velocity of 1000 px/s projects the target 180 px ahead.
            if (lastDrag > 0L && now() - lastDrag < 80L) {
                target = clampTo(pos + velocity * 0.18f);
            }
            lastDrag = 0L;
            velocity = 0f;
        }

        /** Salta posição e destino para {@code p}. */
        public void snap(float p) { pos = target = clampTo(p); }

        /** Define o destino; a posição desliza até ele. */
        public void scrollTo(float p) { target = clampTo(p); }

        public float target() { return target; }

        public boolean animating() { return Math.abs(target - pos) > SNAP; }

        /** A posição atual; aproxima {@code pos} de {@link #target target()}. */
        public float get() {
            long n = now();
            float dt = Math.min(0.1f, (n - last) / 1000f); // limita o passo após pausas longas
            last = n;
            if (reduced()) { pos = target; return pos; }
            // Closes the fraction 1 - e^(-16·dt) of the remaining gap, so the speed does not
            // depend on frame rate; at dt = 0.016 that is about 23% per frame.
            float k = 1f - (float) Math.exp(-KIND * dt);
            pos += (target - pos) * k;
            // Snapping the last half pixel ends the approach, because the exponential alone never
            // reaches the target exactly.
            if (Math.abs(target - pos) < SNAP) pos = target;
            return pos;
        }

        public int getInt() { return Math.round(get()); }
    }

    // --- Helpers de desenho e pose -----------------------------------------------
    /**
     * Desenha {@code desenha} com opacidade {@code alfa} através da cor do shader; quase opaco
     * desenha direto e quase transparente não desenha nada.
     */
    public static void withAlpha(GuiGraphics g, float alfa, Runnable desenha) {
        alfa = clamp(alfa);
        if (alfa >= 0.999f) { desenha.run(); return; }
        if (alfa <= 0.002f) return;
        // Flushing before changing the shader color keeps already-batched draws at full opacity.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alfa);
        desenha.run();
        // Flushing again lets the batched content draw with the alpha before the color is reset,
        // so the alpha does not affect later draws.
        g.flush();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Escala em torno de {@code cx,cy} — chame dentro de um par de {@code pose().pushPose()/popPose()}
     * para que a pose não vaze.
     */
    public static void scaleAround(GuiGraphics g, float cx, float cy, float scale) {
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1f);
        g.pose().translate(-cx, -cy, 0);
    }
}
