// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        // A new player starts at the origin with yaw 0 in this stub, not at the level's shared
        // spawn point and angle as in Minecraft.
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.gameMode.setGameModeForPlayer(GameType.SURVIVAL);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) this.level();
    }

    public ServerStatsCounter getStats() {
        return this.stats;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        this.stats.increment(this, stat, amount);
    }

    @Override
    public void tick() {
        super.tick();
        this.awardStat(Stats.PLAY_TIME);
    }

    /** Sends the message to this player's client: its chat, or its action bar when {@code actionBar}. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (this.connection != null) {
            this.connection.sendSystemMessage(message, actionBar);
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        this.displayClientMessage(message, false);
    }

    @Override
    public boolean acceptsSuccess() {
        return this.serverLevel().getGameRules().getBoolean(GameRules.RULE_SENDCOMMANDFEEDBACK);
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public int getPermissionLevel() {
        return this.server.getProfilePermissions(this.getGameProfile());
    }

    @Override
    public boolean hasPermissions(int level) {
        return this.getPermissionLevel() >= level;
    }

    public boolean setGameMode(GameType gameType) {
        return this.gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return this.gameMode.isCreative();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this.position(), this.serverLevel(), this.getPermissionLevel(), this.getGameProfile().getName(), this.getDisplayName(), this.server, this);
    }

    /** Throws the stack in front of the player, where it lies in the level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // The throwRandomly flag is ignored in this stub and the item gets no throw motion, unlike
        // Minecraft, which gives the dropped item a velocity, random when asked.
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.level(), this.getX(), this.getEyeY() - 0.3, this.getZ(), stack);
        this.serverLevel().addFreshEntity(item);
        return item;
    }

    /** Position, rotation, game mode, inventory, selected slot and stats, as the player's file keeps them. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag position = new ListTag();
        position.add(DoubleTag.valueOf(this.getX()));
        position.add(DoubleTag.valueOf(this.getY()));
        position.add(DoubleTag.valueOf(this.getZ()));
        tag.put("Pos", position);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(this.getYRot()));
        rotation.add(FloatTag.valueOf(this.getXRot()));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", this.getUUID());
        tag.putString("Dimension", this.level().dimension().location().toString());
        tag.putInt("playerGameType", this.gameMode.getGameModeForPlayer().getId());
        tag.put("Inventory", this.getInventory().save(new ListTag()));
        tag.putInt("SelectedItemSlot", this.getInventory().selected);
        tag.putFloat("Health", this.getHealth());
        // Statistics go into the player tag in this stub; Minecraft keeps them in a separate stats
        // file for each player.
        CompoundTag statValues = new CompoundTag();
        this.stats.getValues().forEach((stat, value) -> statValues.putInt(stat.getName(), value));
        tag.put("Stats", statValues);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag position = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (position.size() == 3) {
            this.setPos(((DoubleTag) position.get(0)).getAsDouble(), ((DoubleTag) position.get(1)).getAsDouble(), ((DoubleTag) position.get(2)).getAsDouble());
        }
        if (rotation.size() == 2) {
            this.setYRot(((FloatTag) rotation.get(0)).getAsFloat());
            this.setXRot(((FloatTag) rotation.get(1)).getAsFloat());
        }
        if (tag.contains("playerGameType", Tag.TAG_ANY_NUMERIC)) {
            this.gameMode.setGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
        }
        this.getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        this.getInventory().selected = Math.max(0, Math.min(8, tag.getInt("SelectedItemSlot")));
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            this.setHealth(tag.getFloat("Health"));
        }
        CompoundTag statValues = tag.getCompound("Stats");
        for (String name : statValues.getAllKeys()) {
            Stat<?> stat = Stats.byName(name);
            if (stat != null) {
                this.stats.setValue(this, stat, statValues.getInt(name));
            }
        }
    }
}
