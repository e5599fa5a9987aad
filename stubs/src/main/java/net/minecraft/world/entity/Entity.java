// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yRotO;
    public int tickCount;

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public double getEyeY() {
        return this.y + this.getEyeHeight();
    }

    public float getEyeHeight() {
        return this.getBbHeight() * 0.85F;
    }

    /**
     * Fixed for every entity here; Minecraft takes the height from the entity's dimensions, which
     * vary by type and pose.
     */
    public float getBbHeight() {
        return 1.8F;
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return this.distanceToSqr(other.x, other.y, other.z);
    }

    /**
     * Always the UUID text here; Minecraft gives the custom name or the type name.
     */
    public Component getName() {
        return Component.literal(this.getScoreboardName());
    }

    public Component getDisplayName() {
        return this.getName();
    }

    public String getScoreboardName() {
        return this.uuid.toString();
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    /**
     * Only counts ticks; Minecraft's Entity.tick runs the full base tick.
     */
    public void tick() {
        this.tickCount++;
    }
}
