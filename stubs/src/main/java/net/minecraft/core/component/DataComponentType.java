// Stand-in for the Minecraft 1.21.1 interface net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

/**
 * Codec-free, unlike the game's types.
 */
public interface DataComponentType<T> {
    /** The component's id, such as "minecraft:custom_data". */
    String name();

    static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
