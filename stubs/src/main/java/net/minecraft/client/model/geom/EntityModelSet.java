// Stand-in for Minecraft's EntityModelSet: the entity model layers (none are baked here).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
