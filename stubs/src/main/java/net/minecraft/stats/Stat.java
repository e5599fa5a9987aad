// Stand-in for the Minecraft 1.21.1 class net.minecraft.stats.Stat.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** The stat's name, such as "minecraft.custom:minecraft.jump". */
    public String getName() {
        return "minecraft." + this.type.getName() + ":" + String.valueOf(this.value).replace(':', '.');
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
