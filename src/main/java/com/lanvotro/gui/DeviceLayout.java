package com.lanvotro.gui;

/**
 * Pixel geometry of the rendered phone, shared by the host screen and every app.
 *
 * <p>The status bar is 12 pixels tall, the app bar below it 18, and the nav
 * bar at the bottom 20.
 */
public final class DeviceLayout {

    public final int screenX;
    public final int screenY;
    public final int screenW;
    public final int screenH;

    public final int statusY, statusH;
    public final int appBarY, appBarH;
    public final int navBarY, navBarH;
    public final int contentX, contentY, contentW, contentH;

    /**
     * Builds the standard layout: content fills below the status bar and app
     * bar and above the nav bar, inset 4 pixels at the sides.
     */
    public DeviceLayout(int screenX, int screenY, int screenW, int screenH) {
        // Side insets total 8, 4 per side; the content height takes away the 12, 18 and 20 of the
        // three bars, so a 200 tall screen gives 150.
        this(screenX, screenY, screenW, screenH,
                screenX + 4,
                screenY + 12 + 18,
                screenW - 8,
                screenH - 12 - 18 - 20);
    }

    /** Builds a layout with an explicit content rectangle. */
    public DeviceLayout(int screenX, int screenY, int screenW, int screenH,
                        int contentX, int contentY, int contentW, int contentH) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.screenW = screenW;
        this.screenH = screenH;

        // The bar sizes are fixed even when a custom content rectangle is passed, so that
        // rectangle may overlap the bars.
        this.statusH = 12;
        this.statusY = screenY;

        this.appBarH = 18;
        this.appBarY = statusY + statusH;

        this.navBarH = 20;
        // The nav bar sits flush against the bottom edge of the screen.
        this.navBarY = screenY + screenH - navBarH;

        this.contentX = contentX;
        this.contentY = contentY;
        this.contentW = contentW;
        this.contentH = contentH;
    }

    /** Content rect: left edge. */
    public int contentX() { return contentX; }
    /** Content rect: top edge. */
    public int contentY() { return contentY; }
    /** Content rect: width. */
    public int contentW() { return contentW; }
    /** Content rect: height. */
    public int contentH() { return contentH; }
}
