// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return this.foodLevel;
    }
}
