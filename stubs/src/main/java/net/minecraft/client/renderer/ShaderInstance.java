// Stand-in for Minecraft's ShaderInstance: a named shader program (the 2D image needs no shaders).
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
