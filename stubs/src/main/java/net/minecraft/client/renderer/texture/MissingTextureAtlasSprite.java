// Stand-in for Minecraft's MissingTextureAtlasSprite: the magenta and black checker drawn for a missing texture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public final class MissingTextureAtlasSprite {
    private static BufferedImage checker;

    private MissingTextureAtlasSprite() {
    }

    /**
     * Each call returns a new texture object, all sharing one cached image, where the game hands
     * out a single cached texture.
     */
    public static AbstractTexture getTexture() {
        return new AbstractTexture() {
            @Override
            public BufferedImage pixels() {
                return checker();
            }
        };
    }

    static BufferedImage checker() {
        if (checker == null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setRGB(x, y, (x < 8) ^ (y < 8) ? 0xFFF800F8 : 0xFF000000);
                }
            }
            checker = image;
        }
        return checker;
    }
}
