// Stand-in for LWJGL's GL11: the constants and queries the code makes, answered from the stand-in's render state.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
    public static final int GL_COLOR_BUFFER_BIT = 16384;
    public static final int GL_COLOR_CLEAR_VALUE = 3106;
    public static final int GL_LINEAR = 9729;

    public static int glGetInteger(int name) {
        return switch (name) {
            case 36006 -> GlStateManager.drawFramebufferId();
            case 36010 -> GlStateManager.readFramebufferId();
            // Every other query answers 0 here, where real OpenGL reports the actual state.
            default -> 0;
        };
    }

    public static void glGetFloatv(int name, float[] values) {
        if (name == GL_COLOR_CLEAR_VALUE) {
            float[] clear = RenderSystem.getClearColor();
            System.arraycopy(clear, 0, values, 0, Math.min(values.length, clear.length));
        }
    }
}
