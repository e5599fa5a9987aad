/*
 * Holds the string ids of the phone's built-in apps and the order the launcher shows them in. Each
 * id also serves as its own display label, so changing an id's text changes both the key other
 * code looks it up by and what is shown.
 */
package fab.celular.gui;

/** String ids of the phone's built-in apps. */
public final class AppIds {
    public static final String CONTACTS   = "Contacts";
    public static final String MESSAGES   = "Messages";
    public static final String CAMERA     = "Camera";
    public static final String SOCIAL     = "Social";
    public static final String GALLERY    = "Gallery";
    public static final String NOTES      = "Notes";
    public static final String PAINT      = "Paint";
    public static final String TETRIS     = "Tetris";
    public static final String SETTINGS   = "Settings";
    public static final String CALCULATOR = "Calculator";
    public static final String MUSIC      = "Music";
    public static final String CLOCK      = "Clock";
    /**
     * The id is the text "2048", not the constant name, so label(TWENTY48) returns "2048".
     */
    public static final String TWENTY48   = "2048";

    public static final String HEALTH    = "Health";
    public static final String WEATHER   = "Weather";

    public static final String CHESS     = "Chess";

    public static final String CALM      = "Calm";

    /** Apps shown in the launcher grid, in display order. */
    public static final String[] LAUNCHER = {
            CONTACTS, MESSAGES, CAMERA, SOCIAL, GALLERY, NOTES, PAINT, TETRIS,
            SETTINGS, CALCULATOR, MUSIC, CLOCK, TWENTY48, HEALTH, WEATHER, CHESS,
            CALM
    };

    private AppIds() {}

    /** Human label for an id; currently the id itself. */
    public static String label(String id) {
        // Returns the id unchanged, so label(CALCULATOR) is "Calculator", and a null id comes back
        // as null.
        return id;
    }
}
