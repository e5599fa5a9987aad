// Stand-in for Minecraft's Window: size in pixels, GUI scale and title (the host's display shows the image).
package com.mojang.blaze3d.platform;

public final class Window {
    private static long nextHandle = 1L;
    private final long handle = nextHandle++;
    private int width;
    private int height;
    private double guiScale = 1.0;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private String title = "Minecraft";

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.setGuiScale(1.0);
    }

    public long getWindow() {
        return this.handle;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The stub keeps a single size, so screen and framebuffer sizes are always equal; in the real
     * window they can differ.
     */
    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public double getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return this.guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return this.guiScaledHeight;
    }

    /** The largest scale up to {@code guiScale} (0 = no limit) that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < this.width && scale < this.height
                && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (this.width / scale);
        this.guiScaledWidth = this.width / scale > w ? w + 1 : w;
        int h = (int) (this.height / scale);
        this.guiScaledHeight = this.height / scale > h ? h + 1 : h;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    /** Leaves full screen and sets the window size; the game then resizes its display. */
    public void setWindowed(int width, int height) {
        this.resize(width, height);
    }

    /** Stand-in: the host changes the window size. */
    public void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.setGuiScale(this.guiScale);
    }
}
