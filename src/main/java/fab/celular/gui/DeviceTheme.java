package fab.celular.gui;

import fab.celular.client.ClientPrefs;

/**
 * Theme palette for the in-phone GUI. Resolves a theme id ("dark", "light",
 * "red", "blue", "purple") into a concrete ARGB palette plus per-app accent
 * tints.
 */
public final class DeviceTheme {

    /**
     * These indices address DESTAQUE_DO_APP in order; adding an app means appending both a
     * constant and a colour at the same position.
     */
    public static final int APP_CONTACTS   = 0;
    public static final int APP_MESSAGES   = 1;
    public static final int APP_CAMERA     = 2;
    public static final int APP_SOCIAL     = 3;
    public static final int APP_GALLERY    = 4;
    public static final int APP_NOTES      = 5;
    public static final int APP_PAINT      = 6;
    public static final int APP_TETRIS     = 7;
    public static final int APP_SETTINGS   = 8;
    public static final int APP_CALCULATOR = 9;
    public static final int APP_MUSIC      = 10;
    public static final int APP_CLOCK      = 11;
    public static final int APP_2048       = 12;
    public static final int APP_HEALTH     = 13;
    public static final int APP_WEATHER    = 14;
    public static final int APP_CHESS      = 15;
    public static final int APP_CALM       = 16;

    // ──────────────────────────────────────────────────────────────────────────
    // FIELDS
    // ──────────────────────────────────────────────────────────────────────────

    /** Theme id this palette was resolved from. */
    public final String themeId;
    /** False only for the light theme. */
    public final boolean dark;

    // ── Backgrounds / surfaces ──────────────────────────────────────────────
    /** Full-screen background behind the content. */
    public final int wallpaper;
    /** Surface for cards / panels. */
    public final int surface;
    /** Alternate surface. */
    public final int surfaceAlt;

    // ── Text ────────────────────────────────────────────────────────────────
    public final int text;
    public final int textMuted;
    public final int onSurface;
    public final int onSurfaceVariant;

    /** Main accent. */
    public final int accent;
    /** Secondary tone. */
    public final int secondary;
    /** Primary colour. */
    public final int primary;
    public final int onPrimary;
    /** Container colour for primary-coloured surfaces. */
    public final int primaryContainer;
    public final int onPrimaryContainer;
    /** Outline / dividers. */
    public final int outline;
    public final int outlineVariant;
    /** Error tone. */
    public final int error;
    public final int onError;
    /** Container surfaces. */
    public final int surfaceContainer;
    public final int surfaceContainerHigh;
    /** Tertiary tone. */
    public final int tertiary;

    private DeviceTheme(String themeId, int accent, int secondary,
                        int wallpaper, int surface, int surfaceAlt,
                        int text, int textMuted, boolean dark,
                        int surfaceContainer, int surfaceContainerHigh,
                        int onSurface, int onSurfaceVariant,
                        int primary, int onPrimary,
                        int primaryContainer, int onPrimaryContainer,
                        int outline, int outlineVariant,
                        int error, int onError,
                        int tertiary) {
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

    /** Resolves {@code temaId} into a palette using the player's own accent.
     * The red, blue and purple themes ignore it and keep their fixed accent. */
    public static DeviceTheme of(String temaId) {
        return of(temaId, ClientPrefs.effectiveAccent());
    }

    /** Resolves {@code temaId} with an explicit base accent; {@code null} means "dark". */
    public static DeviceTheme of(String temaId, int accentCustom) {
        // Any unknown id falls through to the dark palette. Only themeId keeps the unknown string.
        if (temaId == null) temaId = "dark";
        int accentFixo = destaqueFixo(temaId);
        // A zero from destaqueFixo means "no fixed accent", so a custom accent of 0 stays 0 and is
        // not replaced.
        int accentFinal = accentFixo != 0 ? accentFixo : accentCustom;
        int secondary   = apoio(temaId);

        // Only "light" selects the light palette. The red, blue and purple themes reuse the dark
        // palette with their own accent and secondary.
        return switch (temaId) {
            case "light" ->
                    claro(temaId, accentFinal, secondary);
            default ->
                    escuro(temaId, accentFinal, secondary);
        };
    }

    /** The theme's own accent, or 0 to defer to the player's. */
    private static int destaqueFixo(String temaId) {
        return switch (temaId) {
            case "red"    -> 0xFFFF355E;
            case "blue"   -> 0xFF38BDF8;
            case "purple" -> 0xFFA78BFA;
            default -> 0;
        };
    }

    /** Each palette's own secondary, independent of the player's accent. */
    private static int apoio(String temaId) {
        return switch (temaId) {
            case "red"    -> 0xFF7F1D1D;
            case "blue"   -> 0xFF0F172A;
            case "purple" -> 0xFF3B0764;
            case "light"  -> 0xFFE0F2FE;
            case "dark"   -> 0xFF14532D;
            // An unknown id gets this indigo secondary, even though it is drawn with the dark
            // palette.
            default -> 0xFF312E81;
        };
    }

    // ──────────────────────────────────────────────────────────────────────────
    // PALETTES
    // ──────────────────────────────────────────────────────────────────────────

    private static DeviceTheme claro(String id, int accent, int secondary) {
        // In the light palette, primary is a fixed sky blue. Unlike the dark palette, the accent
        // does not drive it.
        return new DeviceTheme(id,
                accent, secondary,
                0xFFEFF6FF,    // wallpaper
                0xDDEAF7FF,    // surface
                0xF6F8FBFF,    // surfaceAlt
                0xFF071118,    // text
                0xFF334155,    // textMuted
                false,
                0xFFF8FBFF,    // surfaceContainer
                0xFFFCFDFE,    // surfaceContainerHigh
                0xFF071118,
                0xFF334155,
                0xFF0EA5E9,    // primary
                0xFFFFFFFF,
                0xFFE0F2FE,    // primaryContainer
                0xFF071118,
                0xFF98A0A7,    // outline
                0xFFC4CDD5,    // outlineVariant
                0xFFC5032B,    // error
                0xFFFFFFFF,    // onError
                0xFFFFD166     // tertiary
                );
    }

    /**
     * In the dark palette, primary is the resolved accent and primaryContainer is the secondary.
     */
    private static DeviceTheme escuro(String id, int accent, int secondary) {
        return new DeviceTheme(id,
                accent, secondary,
                0xFF1E2230,
                0xDD262B38,    // surface
                0xF6303544,
                0xFFF5F7FB,
                0xFFB8C0CC,
                true,
                0xFF2A2F3D,    // surfaceContainer
                0xFF353B4A,    // surfaceContainerHigh
                0xFFF5F7FB,
                0xFFB8C0CC,
                accent,
                "red".equals(id) ? 0xFFFFFFFF : 0xFF000000,
                secondary,
                0xFFF5F7FB,
                0xFF4A5260,
                0xFF353B4A,
                0xFFFF5A5F,
                0xFFFFFFFF,
                0xFFFFB84A
                );
    }

    /** Per-app accent colour, or the theme accent for an unknown index. */
    public int appAccent(int idx) {
        // The per-app colours are the same for every theme. Only out-of-range indices use this
        // theme's accent.
        if (idx < 0 || idx >= DESTAQUE_DO_APP.length) return accent;
        return DESTAQUE_DO_APP[idx];
    }

    private static final int[] DESTAQUE_DO_APP = new int[]{
            0xFF3691FF,     // APP_CONTACTS
            0xFF26E682,     // APP_MESSAGES
            0xFF4B4B5A,     // APP_CAMERA
            0xFF3CB4FF,     // APP_SOCIAL
            0xFFFFA532,     // APP_GALLERY
            0xFFFFD732,     // APP_NOTES
            0xFFF55091,     // APP_PAINT
            0xFFB45AE6,     // APP_TETRIS
            0xFF7D8291,     // APP_SETTINGS
            0xFFFF823C,     // APP_CALCULATOR
            0xFFF555A5,     // APP_MUSIC
            0xFF3291EB,     // APP_CLOCK
            0xFFEDBE46,     // APP_2048
            0xFFFF3B5C,     // APP_HEALTH
            0xFF5AB4FF,     // APP_WEATHER
            0xFF7FA650,     // APP_CHESS
            0xFF5FC8B4      // APP_CALM
    };
}
