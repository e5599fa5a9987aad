// Stand-in for Minecraft's GameRenderer: the level pass paints a sky gradient over ground.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Color;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/**
 * The world is not rebuilt: the level pass paints a plain sky gradient over ground into the main render
 * target; the shader getter names the program only.
 */
public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    /** The level pass: sky from deep to pale blue down to the horizon, then grass to darker ground. */
    public void renderLevel(DeltaTracker deltaTracker) {
        RenderTarget target = this.minecraft.getMainRenderTarget();
        Graphics2D g = target.image().createGraphics();
        try {
            int w = target.image().getWidth(), h = target.image().getHeight();
            int horizon = h * 11 / 20;
            g.setPaint(new GradientPaint(0, 0, new Color(0x6A9BF0), 0, horizon, new Color(0xC4DBFF)));
            g.fillRect(0, 0, w, horizon);
            g.setPaint(new GradientPaint(0, horizon, new Color(0x6FA047), 0, h, new Color(0x3D6128)));
            g.fillRect(0, horizon, w, h - horizon);
        } finally {
            g.dispose();
        }
    }
}
