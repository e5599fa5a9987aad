package com.lanvotro.gui;

import com.lanvotro.client.ClientPrefs;

/**
 * Resolved color palette for the phone shell, selected by the device's
 * {@code themeId} ({@code dark}/{@code light}/{@code red}/{@code blue}/{@code purple}).
 *
 * <p>The red, blue and purple themes carry a fixed accent; the others take the
 * client's accent preference.
 */
public final class DeviceTheme {

    /**
     * Position of Contacts in the grid and the key into the per-app accent
     * table.
     */
    public static final int APP_CONTACTS = 0;

    /** Position of Messages in the grid. */
    public static final int APP_MESSAGES = 1;

    /** Position of Camera in the grid. */
    public static final int APP_CAMERA = 2;

    /** Position of Social in the grid. */
    public static final int APP_SOCIAL = 3;

    /** Position of Gallery in the grid. */
    public static final int APP_GALLERY = 4;

    /** Position of Notes in the grid. */
    public static final int APP_NOTES = 5;

    /** Position of Paint in the grid. */
    public static final int APP_PAINT = 6;

    /** Position of Tetris in the grid. */
    public static final int APP_TETRIS = 7;

    /** Position of Settings in the grid. */
    public static final int APP_SETTINGS = 8;

    /** Position of Calculator in the grid. */
    public static final int APP_CALCULATOR = 9;

    /** Position of Music in the grid. */
    public static final int APP_MUSIC = 10;

    /** Position of Clock in the grid. */
    public static final int APP_CLOCK = 11;

    /** Position of 2048 in the grid. */
    public static final int APP_2048 = 12;

    /** Position of Health in the grid. */
    public static final int APP_HEALTH = 13;

    /** Position of Weather in the grid. */
    public static final int APP_WEATHER = 14;

    /** Position of Chess in the grid. */
    public static final int APP_CHESS = 15;

    /** Position of Calm in the grid. */
    public static final int APP_CALM = 16;

    /**
     * Per-app accents indexed by app position.
     *
     * <p>{@link #appAccent(int)} consults this table and falls back to
     * {@link #accent} for a position outside it.
     */
    private static final int[] DESTAQUE_DO_APP = {
        0xFF3691FF, // Contacts
        0xFF26E682, // Messages
        0xFF4B4B5A, // Camera
        0xFF3CB4FF, // Social
        0xFFFFA532, // Gallery
        0xFFFFD732, // Notes
        0xFFF55091, // Paint
        0xFFB45AE6, // Tetris
        0xFF7D8291, // Settings
        0xFFFF823C, // Calculator
        0xFFF555A5, // Music
        0xFF3291EB, // Clock
        0xFFEDBE46, // 2048
        0xFFFF3B5C, // Health
        0xFF5AB4FF, // Weather
        0xFF7FA650, // Chess
        0xFF5FC8B4  // Calm
    };

    public final String themeId;
    public final boolean dark;

    // ---- Core colors ----
    public final int accent;
    public final int secondary;
    public final int wallpaper;
    public final int surface;

    public final int surfaceAlt;

    public final int text;
    public final int textMuted;
    // ---- Role colors ----
    public final int surfaceContainer;
    public final int surfaceContainerHigh;
    public final int onSurface;
    public final int onSurfaceVariant;
    public final int primary;
    public final int onPrimary;
    public final int primaryContainer;
    public final int onPrimaryContainer;
    public final int outline;
    public final int outlineVariant;
    public final int error;
    public final int onError;
    public final int tertiary;

    private DeviceTheme(String themeId, int accent, int secondary, int wallpaper,
                        int surface, int surfaceAlt, int text, int textMuted, boolean dark,
                        int surfaceContainer, int surfaceContainerHigh,
                        int onSurface, int onSurfaceVariant, int primary, int onPrimary,
                        int primaryContainer, int onPrimaryContainer,
                        int outline, int outlineVariant,
                        int error, int onError, int tertiary) {
        this.themeId = themeId;
        this.accent = accent;
        this.secondary = secondary;
        this.wallpaper = wallpaper;
        this.surface = surface;
        this.surfaceAlt = surfaceAlt;
        this.text = text;
        this.textMuted = textMuted;
        this.dark = dark;
        this.surfaceContainer = surfaceContainer;
        this.surfaceContainerHigh = surfaceContainerHigh;
        this.onSurface = onSurface;
        this.onSurfaceVariant = onSurfaceVariant;
        this.primary = primary;
        this.onPrimary = onPrimary;
        this.primaryContainer = primaryContainer;
        this.onPrimaryContainer = onPrimaryContainer;
        this.outline = outline;
        this.outlineVariant = outlineVariant;
        this.error = error;
        this.onError = onError;
        this.tertiary = tertiary;
    }

    /**
     * Builds the theme for {@code themeId} with the client's effective accent
     * preference as the accent.
     *
     * @param themeId one of {@code dark|light|red|blue|purple}; {@code null}
     *                means {@code dark}
     * @return the resolved palette
     */
    public static DeviceTheme of(String themeId) {
        return of(themeId, ClientPrefs.effectiveAccent());
    }

    /**
     * Builds the theme for {@code themeId} with an explicit accent.
     *
     * <p>The red, blue and purple themes ignore {@code accentArgb} (their
     * accent is fixed); every other theme adopts it. {@code light} gets the
     * light palette, every other id the dark one.
     *
     * @param themeId    one of {@code dark|light|red|blue|purple}
     * @param accentArgb the accent to apply on themes that allow it
     * @return the resolved palette
     */
    public static DeviceTheme of(String themeId, int accentArgb) {
        // A null id is treated as dark, both for the accent and the palette choice.
        String id = themeId == null ? "dark" : themeId;
        int fixed = destaqueFixo(id);
        // Zero is the marker for "no fixed accent", so a fixed accent of fully transparent black
        // could not be expressed.
        int accent = fixed != 0 ? fixed : accentArgb;
        int secondary = apoio(id);

        // An unknown id still gets the dark palette, and the client accent, because destaqueFixo
        // returns 0 for it.
        switch (id) {
            case "light":
                return claro(id, accent, secondary);
            default:
                return escuro(id, accent, secondary);
        }
    }

    /**
     * Accents some themes hard-code, returned as a literal ARGB (alpha set).
     * {@code 0} means the theme takes the supplied accent instead.
     */
    private static int destaqueFixo(String themeId) {
        switch (themeId) {
            case "red":    return 0xFFFF355E;
            case "blue":   return 0xFF38BDF8;
            case "purple": return 0xFFA78BFA;
            default:                  return 0;
        }
    }

    /** The secondary color of each theme. */
    private static int apoio(String themeId) {
        switch (themeId) {
            case "red":    return 0xFF7F1D1D;
            case "blue":   return 0xFF0F172A;
            case "purple": return 0xFF3B0764;
            case "light":  return 0xFFE0F2FE;
            case "dark":   return 0xFF14532D;
            // Only ids outside the five named themes reach this default.
            default:       return 0xFF312E81;
        }
    }

    /**
     * Light palette: a near-white wallpaper with light translucent surfaces.
     * The accent and secondary come from {@link #of(String, int)}; everything
     * else is fixed.
     */
    private static DeviceTheme claro(String themeId, int accent, int secondary) {
        return new DeviceTheme(
                // themeId
                themeId,
                accent,
                secondary,
                // colors
                0xFFEFF6FF,   // wallpaper
                0xDDEAF7FF,   // surface (translucent)
                0xF6F8FBFF,   // surfaceAlt
                0xFF071118,   // text
                0xFF334155,   // textMuted
                false,        // dark
                0xFFF8FBFF,   // surfaceContainer
                0xFFFCFDFE,   // surfaceContainerHigh
                0xFF071118,   // onSurface
                0xFF334155,   // onSurfaceVariant
                0xFF0EA5E9,   // primary
                0xFFFFFFFF,   // onPrimary
                0xFFE0F2FE,   // primaryContainer
                0xFF071118,   // onPrimaryContainer
                0xFF98A0A7,   // outline
                0xFFC4CDD5,   // outlineVariant
                0xFFC5032B,   // error
                0xFFFFFFFF,   // onError
                0xFFFFD166    // tertiary
        );
    }

    /**
     * Dark palette, shared by every non-light theme &mdash; each keeps its
     * own accent and secondary from {@link #of(String, int)}. The accent is the
     * primary and the secondary the primary container; {@code onPrimary} is
     * white on the {@code red} theme and black on the others.
     */
    private static DeviceTheme escuro(String themeId, int accent, int secondary) {
        // Black or white is chosen for contrast on the fixed red accent versus the other accents.
        int onPrimary = "red".equals(themeId) ? 0xFFFFFFFF : 0xFF000000;
        return new DeviceTheme(
                // themeId
                themeId,
                accent,
                secondary,
                // colors
                0xFF1E2230,   // wallpaper
                0xDD262B38,   // surface (translucent)
                0xF6303544,   // surfaceAlt
                0xFFF5F7FB,   // text
                0xFFB8C0CC,   // textMuted
                true,         // dark
                0xFF2A2F3D,   // surfaceContainer
                0xFF353B4A,   // surfaceContainerHigh
                0xFFF5F7FB,   // onSurface
                0xFFB8C0CC,   // onSurfaceVariant
                accent,       // primary
                onPrimary,    // onPrimary
                secondary,    // primaryContainer
                0xFFF5F7FB,   // onPrimaryContainer
                0xFF4A5260,   // outline
                0xFF353B4A,   // outlineVariant
                0xFFFF5A5F,   // error
                0xFFFFFFFF,   // onError
                0xFFFFB84A    // tertiary
        );
    }

    /**
     * The accent this app draws with, resolved through the per-app table.
     * Positions outside the table fall back to the global {@link #accent}.
     *
     * @param appIndex one of the {@code APP_*} position constants
     * @return the app's accent
     */
    public int appAccent(int appIndex) {
        // Negative or too large positions fall back to the global accent rather than throwing.
        if (appIndex < 0 || appIndex >= DESTAQUE_DO_APP.length) {
            return accent;
        }
        return DESTAQUE_DO_APP[appIndex];
    }
}
