package fab.celular.gui;

/**
 * Pixel-level layout of the phone screen. The bands stack top-to-bottom:
 * status bar, app bar, content (filling the middle) and nav bar.
 */
public final class DeviceLayout {

    public final int screenX, screenY, screenW, screenH;

    public final int statusY, statusH;

    public final int appBarY, appBarH;

    /** Nav bar at the bottom of the screen. */
    public final int navBarY, navBarH;

    public final int contentX, contentY, contentW, contentH;

    /** Standard layout: the content fills the space between the app bar and
     * the nav bar, with a 4 px margin on each side. */
    public DeviceLayout(int screenX, int screenY, int screenW, int screenH) {
        // The top offset is the status bar (12) plus the app bar (18). The height also subtracts
        // the nav bar (20). For screenH 200, contentH = 150.
        this(screenX, screenY, screenW, screenH,
             screenX + 4, screenY + 12 + 18, screenW - 8,
             screenH - 12 - 18 - 20);
    }

    /** Layout with an explicit content rect. */
    public DeviceLayout(int screenX, int screenY, int screenW, int screenH,
                        int contentX, int contentY, int contentW, int contentH) {
        // The band heights are fixed here and do not depend on the content rect passed in, so a
        // custom rect may overlap the bars.
        this.screenX = screenX; this.screenY = screenY;
        this.screenW = screenW; this.screenH = screenH;

        this.statusH = 12;
        this.statusY = screenY;

        this.appBarH = 18;
        this.appBarY = statusY + statusH;

        this.navBarH = 20;
        // The nav bar is pinned to the screen bottom whatever the content rect is.
        this.navBarY = screenY + screenH - navBarH;

        this.contentX = contentX; this.contentY = contentY;
        this.contentW = contentW; this.contentH = contentH;
    }

    /** Record-style accessors for the content rect. */
    public int contentX() { return contentX; }
    public int contentY() { return contentY; }
    public int contentW() { return contentW; }
    public int contentH() { return contentH; }
}
