// Stand-in for Minecraft's NativeImage: an in-memory image in the game's ABGR pixel order, read and written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private BufferedImage pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /**
     * format and useCalloc are ignored, and the pixels always start at zero (transparent black);
     * Minecraft allocates uninitialised memory unless useCalloc is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = image;
    }

    /** Stand-in: wraps a copy of an ARGB image. */
    public static NativeImage fromImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return new NativeImage(copy);
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Could not load image: not a PNG");
        return fromImage(image);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private BufferedImage allocated() {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        return this.pixels;
    }

    /** ARGB and ABGR differ by the red and blue bytes, so one swap converts either way. */
    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color >> 16 & 255) | (color & 255) << 16;
    }

    public int getPixelRGBA(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
        return swapRedBlue(this.allocated().getRGB(x, y));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
        this.allocated().setRGB(x, y, swapRedBlue(abgr));
    }

    /** Scales the rectangle of this image onto the whole of {@code target}, averaging the source pixels each target pixel covers. */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage target) {
        BufferedImage source = this.allocated();
        BufferedImage out = target.allocated();
        int tw = target.width, th = target.height;
        int[] area = source.getRGB(x, y, width, height, null, 0, width);
        for (int ty = 0; ty < th; ty++) {
            int y0 = ty * height / th, y1 = Math.max(y0 + 1, (ty + 1) * height / th);
            for (int tx = 0; tx < tw; tx++) {
                int x0 = tx * width / tw, x1 = Math.max(x0 + 1, (tx + 1) * width / tw);
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                for (int sy = y0; sy < y1 && sy < height; sy++) {
                    for (int sx = x0; sx < x1 && sx < width; sx++) {
                        int c = area[sy * width + sx];
                        a += c >>> 24;
                        r += c >> 16 & 255;
                        g += c >> 8 & 255;
                        b += c & 255;
                        n++;
                    }
                }
                if (n > 0) out.setRGB(tx, ty, (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
            }
        }
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(this.allocated(), "png", bytes)) throw new IOException("Could not write image to byte array");
        return bytes.toByteArray();
    }

    public void writeToFile(File file) throws IOException {
        this.writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        Files.write(path, this.asByteArray());
    }

    /** Stand-in access to the pixels for drawing; the image's own ARGB order. */
    public BufferedImage image() {
        return this.allocated();
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    public enum Format {
        RGBA
    }
}
