// Stand-in for Minecraft's ModelManager: models are not baked here.
package net.minecraft.client.resources.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every lookup answers the missing model (no quads); ids registered as extra models are remembered.
 */
public class ModelManager {
    private final BakedModel missingModel = (state, side, random) -> List.of();
    private final Set<ModelResourceLocation> registered = new LinkedHashSet<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return this.missingModel;
    }

    public BakedModel getMissingModel() {
        return this.missingModel;
    }

    /** Stand-in: the loader's extra-model registration lands here. */
    public void registerAdditional(ModelResourceLocation location) {
        this.registered.add(location);
    }
}
