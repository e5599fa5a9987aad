// Stand-in for Minecraft's GuiGraphics: 2D drawing into the bound framebuffer's image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Fills, gradients, text and texture blits go straight into the image (the window image while a screen
 * renders); the pose acts as an AffineTransform and the scissor as the clip.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissorStack = new ArrayDeque<>();
    private BufferedImage drawingOn;
    private Graphics2D graphics;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        // The buffer source is ignored; the game queues geometry in it and draws it on flush.
        this.minecraft = minecraft;
    }

    public int guiWidth() {
        return this.minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return this.minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return this.pose;
    }

    /** Drawing is immediate here, so there is nothing queued to flush. */
    public void flush() {
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.flush();
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    // ---- the image under the pose and scissor ----

    private AffineTransform toPixels(BufferedImage image) {
        return RenderSystem.projectionToPixels(image.getWidth(), image.getHeight());
    }

    private static AffineTransform affine(Matrix4f m) {
        return new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
    }

    /** The graphics of the bound image with the pose applied and the scissor as clip; null when nothing is bound. */
    private Graphics2D begin() {
        RenderTarget target = GlStateManager.drawTarget();
        if (target == null || target.image() == null) return null;
        BufferedImage image = target.image();
        if (this.drawingOn != image) {
            if (this.graphics != null) this.graphics.dispose();
            this.drawingOn = image;
            this.graphics = image.createGraphics();
            this.graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
        Graphics2D g = this.graphics;
        g.setTransform(new AffineTransform());
        g.setClip(RenderSystem.scissorArea(image.getHeight()));
        g.setTransform(this.toPixels(image));
        g.transform(affine(this.pose.last().pose()));
        g.setComposite(AlphaComposite.SrcOver);
        g.setPaint(null);
        return g;
    }

    /** The colour multiplied by the shader colour, as the game's shaders do. */
    private static int tinted(int argb) {
        float[] shader = RenderSystem.getShaderColor();
        if (shader[0] == 1.0F && shader[1] == 1.0F && shader[2] == 1.0F && shader[3] == 1.0F) return argb;
        int a = Math.round((argb >>> 24) * clamp(shader[3]));
        int r = Math.round((argb >> 16 & 255) * clamp(shader[0]));
        int g = Math.round((argb >> 8 & 255) * clamp(shader[1]));
        int b = Math.round((argb & 255) * clamp(shader[2]));
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    // ---- shapes ----

    public void fill(int x1, int y1, int x2, int y2, int color) {
        this.fill(x1, y1, x2, y2, 0, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int z, int color) {
        if (x1 > x2) { int swap = x1; x1 = x2; x2 = swap; }
        if (y1 > y2) { int swap = y1; y1 = y2; y2 = swap; }
        Graphics2D g = this.begin();
        if (g == null) return;
        g.setColor(new Color(tinted(color), true));
        // z is ignored, so only drawing order decides overlap; the game passes it on as the vertex
        // depth.
        g.fill(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        this.fillGradient(x1, y1, x2, y2, 0, colorFrom, colorTo);
    }

    /** Vertical gradient: colorFrom along the top edge, colorTo along the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        Graphics2D g = this.begin();
        if (g == null) return;
        // Painted in pixel space: a gradient paint under a scaling transform leaves out edge pixels.
        AffineTransform transform = g.getTransform();
        Point2D from = transform.transform(new Point2D.Float(x1, y1), null);
        Point2D to = transform.transform(new Point2D.Float(x1, y2), null);
        java.awt.Shape area = transform.createTransformedShape(
                new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
        g.setTransform(new AffineTransform());
        g.setPaint(new GradientPaint(from, new Color(tinted(colorFrom), true), to, new Color(tinted(colorTo), true)));
        g.fill(area);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        this.fill(x, y, x + width, y + 1, color);
        this.fill(x, y + height - 1, x + width, y + height, color);
        this.fill(x, y + 1, x + 1, y + height - 1, color);
        this.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- scissor ----

    /** Clips to the rectangle, given in GUI coordinates (not moved by the pose), inside any clip already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        BufferedImage image = this.targetImage();
        AffineTransform base = image == null ? new AffineTransform() : this.toPixels(image);
        Rectangle pixels = base.createTransformedShape(new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1))).getBounds();
        Rectangle previous = this.scissorStack.peek();
        this.scissorStack.push(previous == null ? pixels : previous.intersection(pixels));
        this.applyScissor(image);
    }

    public void disableScissor() {
        if (this.scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        this.scissorStack.pop();
        this.applyScissor(this.targetImage());
    }

    private BufferedImage targetImage() {
        RenderTarget target = GlStateManager.drawTarget();
        return target == null ? null : target.image();
    }

    /** The top of the stack becomes the render state's scissor (GL counts rows from the bottom). */
    private void applyScissor(BufferedImage image) {
        Rectangle box = this.scissorStack.peek();
        if (box == null || image == null) {
            RenderSystem.disableScissor();
        } else {
            RenderSystem.enableScissor(box.x, image.getHeight() - box.y - box.height, Math.max(0, box.width), Math.max(0, box.height));
        }
    }

    // ---- text ----

    private static int opaqueIfUnset(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return this.drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        Graphics2D g = this.begin();
        int width = font.width(text);
        if (g != null) {
            color = opaqueIfUnset(color);
            if (dropShadow) {
                int shadow = (color & 0xFF000000) | (color >> 2 & 0x3F3F3F);
                font.drawText(g, text, x + 1, y + 1, tinted(shadow));
            }
            // Section-sign formatting codes are dropped by the stub font rather than applied as
            // colours and styles, as the game's font does.
            font.drawText(g, text, x, y, tinted(color));
        }
        return (int) x + width + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return this.drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        // Only the plain string is drawn, so the component's style (colour, bold and so on) is
        // lost, unlike the game, which draws each styled part.
        return this.drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        this.drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        this.drawCenteredString(font, text.getString(), x, y, color);
    }

    // ---- tooltips ----

    /** Draws the lines in a dark box beside the mouse, kept inside the screen; the first line (the name) stands a little apart. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() * 10 + (lines.size() > 1 ? 0 : -2);
        int x = mouseX + 12 + width + 4 > this.guiWidth() ? Math.max(4, mouseX - 16 - width) : mouseX + 12;
        int y = Math.max(4, Math.min(mouseY - 12, this.guiHeight() - height - 4));
        this.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        // One flat border colour here; the game fades the border from this purple at the top to a
        // darker one at the bottom, and raises the tooltip's z so it covers the screen.
        this.renderOutline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            this.drawString(font, lines.get(i), x, y + i * 10 + (i > 0 ? 2 : 0), 0xFFFFFFFF);
        }
    }

    // ---- textures ----

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        this.blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        this.blit(texture, x, x + width, y, y + height, 0, uWidth, vHeight, u, v, textureWidth, textureHeight);
    }

    void blit(ResourceLocation texture, int x1, int x2, int y1, int y2, int z, int uWidth, int vHeight, float u, float v,
              int textureWidth, int textureHeight) {
        this.innerBlit(texture, x1, x2, y1, y2, z, u / textureWidth, (u + uWidth) / textureWidth,
                v / textureHeight, (v + vHeight) / textureHeight);
    }

    /** Draws the texture's uv rectangle (0..1) over the GUI rectangle x1..x2, y1..y2. */
    void innerBlit(ResourceLocation texture, int x1, int x2, int y1, int y2, int z, float u0, float u1, float v0, float v1) {
        // z is ignored here as in fill.
        AbstractTexture loaded = this.minecraft.getTextureManager().getTexture(texture);
        BufferedImage pixels = loaded.pixels();
        if (pixels == null) return;
        Graphics2D g = this.begin();
        if (g == null) return;
        AffineTransform transform = g.getTransform();
        Point2D[] corners = {
                transform.transform(new Point2D.Float(x1, y1), null),
                transform.transform(new Point2D.Float(x2, y1), null),
                transform.transform(new Point2D.Float(x2, y2), null),
                transform.transform(new Point2D.Float(x1, y2), null)};
        BufferUploader.drawTexturedQuad(g, pixels, false, loaded.blurred(), corners,
                new float[]{u0, u1, u1, u0}, new float[]{v0, v0, v1, v1}, RenderSystem.getShaderColor());
    }
}
