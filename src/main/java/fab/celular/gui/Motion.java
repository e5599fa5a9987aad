/*
 * Animation helpers for the GUI. They cover easing curves over progress 0..1, a Timer that reports
 * progress, a Value that tweens a float toward a target and a Scroll that smooths scrolling and
 * flings. Two drawing helpers apply alpha and scale around a point. All time comes from now() and
 * is treated as milliseconds. While reduced() is true, timers report completion and values and
 * scroll positions jump straight to their targets.
 */
package fab.celular.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import fab.celular.client.ClientPrefs;

import net.minecraft.class_156;
import net.minecraft.class_332;

public final class Motion {

    private Motion() {
    }

    @FunctionalInterface
    public interface Easing {
        float apply(float t);
    }

    public static final Easing LINEAR = t -> clamp(t);
    public static final Easing OUT_CUBIC = t -> {
        float u = 1f - clamp(t);
        return 1f - u * u * u;
    };
    public static final Easing IN_OUT_CUBIC = t -> {
        t = clamp(t);
        return t < 0.5f ? 4f * t * t * t
                : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    };
    /**
     * t >= 1 is special-cased because 1 - 2^-10 is about 0.999 and would never reach exactly 1.
     */
    public static final Easing OUT_EXPO = t -> t >= 1f ? 1f
            : 1f - (float) Math.pow(2, -10f * clamp(t));
    /**
     * Overshoots past 1 before settling: t = 0.5 gives 1 - 2.70158*0.125 + 1.70158*0.25 ≈ 1.088,
     * so callers must accept values above 1.
     */
    public static final Easing OUT_BACK = t -> {
        t = clamp(t);
        final float c1 = 1.70158f, c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    };
    /**
     * A damped cosine that ends at about 0.998 when t = 1 rather than exactly 1; Value.get returns
     * the exact target once t reaches 1.
     */
    public static final Easing SPRING = t -> {
        t = clamp(t);
        return 1f - (float) (Math.exp(-6.0 * t) * Math.cos(12.0 * t));
    };

    public static long now() {
        return class_156.method_658();
    }

    public static boolean reduced() {
        return ClientPrefs.batterySaver();
    }

    public static float clamp(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Scales the existing alpha channel: 0x80FFFFFF at 0.5 gives round(128*0.5) = 64, so
     * 0x40FFFFFF.
     */
    public static int alpha(int argb, float alpha) {
        int a = Math.round(((argb >>> 24) & 0xFF) * clamp(alpha));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * start = -1 means stopped. t() returns 1 when stopped, when reduced, or when the duration is
     * 0 or less, so something never started is drawn at its end state.
     */
    public static final class Timer {
        private long start = -1;

        public void start() {
            start = now();
        }

        public void stop() {
            start = -1;
        }

        public boolean started() {
            return start >= 0;
        }

        public boolean running(long durationMs) {
            return start >= 0 && !reduced() && (now() - start) < durationMs;
        }

        public long elapsedMs() {
            return start < 0 ? 0 : (now() - start);
        }

        public float t(long durationMs) {
            if (start < 0 || reduced() || durationMs <= 0) return 1f;
            return clamp((float) (now() - start) / (float) durationMs);
        }

        public float t(long durationMs, Easing easing) {
            return easing.apply(t(durationMs));
        }
    }

    public static final class Value {
        private float from;
        private float to;
        private long start = -1;
        private long duration;
        private Easing easing;

        public Value(float initial) {
            this(initial, 220, OUT_CUBIC);
        }

        public Value(float initial, long durationMs, Easing easing) {
            this.to = initial;
            this.from = initial;
            // Duration is kept at least 1 ms so the division in get never divides by zero.
            this.duration = Math.max(1, durationMs);
            this.easing = easing;
        }

        public Value duration(long ms) {
            this.duration = Math.max(1, ms);
            return this;
        }

        public Value easing(Easing e) {
            this.easing = e;
            return this;
        }

        public void snap(float v) {
            from = to = v;
            start = -1;
        }

        public void set(float target) {
            // An unchanged target is ignored, so calling this every frame does not restart the
            // tween. A new target starts from the current interpolated value, so retargeting
            // mid-animation does not jump.
            if (target == to) return;
            from = get();
            to = target;
            start = now();
        }

        public float target() {
            return to;
        }

        public boolean animating() {
            return start >= 0 && !reduced() && (now() - start) < duration;
        }

        public float get() {
            if (start < 0 || reduced()) {
                from = to;
                return to;
            }
            float t = clamp((float) (now() - start) / duration);
            // On finishing, from is collapsed into to and start cleared, which also makes
            // animating() report false.
            if (t >= 1f) {
                start = -1;
                from = to;
                return to;
            }
            return lerp(from, to, easing.apply(t));
        }
    }

    /**
     * pos eases toward target, and both stay within 0..max. get measures the time since its
     * previous call, so it is meant to be called once per frame.
     */
    public static final class Scroll {
        private float pos;
        private float target;
        private float max;
        private float velocity;
        private long last = now();
        private long lastDrag = 0;

        public Scroll() {
        }

        public void setMax(float m) {
            max = Math.max(0, m);
            target = clampTo(target);
            // Shrinking content pulls both target and pos back inside the new max.
            if (pos > max) pos = max;
        }

        public float max() {
            return max;
        }

        private float clampTo(float v) {
            return v < 0 ? 0 : (v > max ? max : v);
        }

        public void wheel(double deltaY, float step) {
            // A positive deltaY lowers the target by step per unit, toward the top.
            target = clampTo(target - (float) deltaY * step);
        }

        public void dragBy(float dy) {
            long n = now();
            // The first drag sample assumes 16 ms. A later drag of dy = 8 after 20 ms gives
            // velocity = -8/0.02 = -400 per second.
            float dt = lastDrag > 0 ? Math.max(1, n - lastDrag) / 1000f : 0.016f;
            lastDrag = n;

            velocity = -dy / dt;
            target = clampTo(target - dy);
            // pos follows the drag directly, with no easing.
            pos = target;
        }

        public void fling() {
            // A fling only happens if the last drag sample is under 80 ms old. It projects 0.18 s
            // of velocity, so -400 moves the target 72 up from pos.
            if (lastDrag > 0 && now() - lastDrag < 80) {
                target = clampTo(pos + velocity * 0.18f);
            }
            lastDrag = 0;
            velocity = 0;
        }

        public void snap(float p) {
            pos = target = clampTo(p);
        }

        public void scrollTo(float p) {
            target = clampTo(p);
        }

        public float target() {
            return target;
        }

        public boolean animating() {
            return Math.abs(target - pos) > 0.5f;
        }

        public float get() {
            long n = now();
            // dt is capped at 0.1 s so a long pause between frames does not skip most of the way
            // at once.
            float dt = Math.min(0.1f, (n - last) / 1000f);
            last = n;

            if (reduced()) {
                pos = target;
                return pos;
            }

            // At dt = 0.016, k = 1 - e^-0.256 ≈ 0.23, so each frame closes about a quarter of the
            // gap; below 0.5 it snaps to the target.
            final float k = 1f - (float) Math.exp(-dt * 16f);
            pos += (target - pos) * k;

            if (Math.abs(target - pos) < 0.5f) pos = target;
            return pos;
        }

        public int getInt() {
            return Math.round(get());
        }
    }

    public static void withAlpha(class_332 g, float alpha, Runnable draw) {
        alpha = clamp(alpha);
        // Near-opaque alpha draws unchanged, and near-zero alpha skips drawing entirely. Otherwise
        // the shader colour alpha applies during draw and is then reset to opaque.
        if (alpha >= 0.999f) {
            draw.run();
            return;
        }
        if (alpha <= 0.002f) return;

        g.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        draw.run();
        g.method_51452();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    public static void scaleAround(class_332 g, float cx, float cy, float scale) {
        // Translating to the pivot, scaling, then translating back keeps (cx, cy) fixed on screen.
        // The changes stay on g.method_51448 after the call returns.
        g.method_51448().method_46416(cx, cy, 0);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51448().method_46416(-cx, -cy, 0);
    }
}
