package com.lanvotro.gui;

/**
 * The identifiers of every app the launcher carries.
 *
 * <p>Apps are referred to by one of these ids rather than by a positional
 * index.
 */
public final class AppIds {

    public static final String CONTACTS = "Contacts";

    public static final String MESSAGES = "Messages";

    public static final String CAMERA = "Camera";

    public static final String SOCIAL = "Social";

    public static final String GALLERY = "Gallery";

    public static final String NOTES = "Notes";

    public static final String PAINT = "Paint";

    public static final String TETRIS = "Tetris";

    public static final String SETTINGS = "Settings";

    public static final String CALCULATOR = "Calculator";

    public static final String MUSIC = "Music";

    public static final String CLOCK = "Clock";

    /**
     * The id begins with a digit because the field name cannot; the string is also the visible
     * label.
     */
    public static final String TWENTY48 = "2048";

    public static final String HEALTH = "Health";

    public static final String WEATHER = "Weather";

    public static final String CHESS = "Chess";

    public static final String CALM = "Calm";

    private AppIds() { }

    /** The launcher's apps, in grid order. */
    public static final String[] LAUNCHER = {
        CONTACTS, MESSAGES, CAMERA, SOCIAL,
        GALLERY, NOTES, PAINT, TETRIS,
        SETTINGS, CALCULATOR, MUSIC, CLOCK,
        TWENTY48, HEALTH, WEATHER, CHESS,
        CALM
    };

    /** Display name for {@code id}; the id itself doubles as the label. */
    public static String label(String id) {
        // Renaming an id changes its on-screen label and its icon lookup key together.
        return id;
    }
}
