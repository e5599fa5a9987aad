// Stand-in for Minecraft's ShaderInstance: a named shader program (the 2D image needs no shaders).
package net.minecraft.client.renderer;

public class ShaderInstance {
    public ShaderInstance(String name) {
    }
}
