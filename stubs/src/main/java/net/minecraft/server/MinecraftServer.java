// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.MinecraftServer: world folder, overworld, players, commands, one tick per tickServer call.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int AUTOSAVE_INTERVAL = 6000;
    private final Path worldDirectory;
    private final boolean dedicated;
    private final RegistryAccess registryAccess;
    private final GameRules gameRules = new GameRules();
    private final Commands commands;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private PlayerList playerList;
    private ServerLevel overworld;
    private volatile boolean running;
    private volatile Thread serverThread;
    private int tickCount;
    private String levelName = "world";
    private GameType defaultGameType = GameType.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowCommands;
    private boolean flat;
    private long seed;
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;
    private GameProfile singleplayerProfile;

    public MinecraftServer(Path worldDirectory, boolean dedicated) {
        Bootstrap.bootStrap();
        this.worldDirectory = worldDirectory;
        this.dedicated = dedicated;
        this.registryAccess = BuiltInRegistries.asRegistryAccess();
        this.commands = new Commands();
    }

    /** Writes the level.dat of a new world made with these settings; loadLevel then starts from it. */
    public static void saveNewLevelData(Path worldDirectory, LevelSettings settings, WorldOptions options, WorldDimensions dimensions) throws IOException {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", settings.levelName());
        data.putInt("GameType", settings.gameType().getId());
        data.putBoolean("hardcore", settings.hardcore());
        data.putByte("Difficulty", (byte) settings.difficulty().getId());
        data.putBoolean("allowCommands", settings.allowCommands());
        data.put("GameRules", settings.gameRules().createTag());
        data.putLong("RandomSeed", options.seed());
        data.putBoolean("flat", dimensions.flat());
        writeLevelDat(worldDirectory, data);
    }

    private static void writeLevelDat(Path worldDirectory, CompoundTag data) throws IOException {
        data.putInt("DataVersion", SharedConstants.WORLD_VERSION);
        CompoundTag version = new CompoundTag();
        version.putString("Name", SharedConstants.VERSION_STRING);
        data.put("Version", version);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(worldDirectory);
        Path file = worldDirectory.resolve(LevelResource.LEVEL_DATA_FILE.getId());
        Path temporary = worldDirectory.resolve("level.dat_new");
        NbtIo.writeCompressed(root, temporary);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Creates or loads the world: level.dat, the overworld and its data storage, the player list. */
    public void loadLevel() {
        this.serverThread = Thread.currentThread();
        this.overworld = new ServerLevel(this, Level.OVERWORLD, this.worldDirectory.resolve("data"));
        this.playerList = new PlayerList(this);
        Path file = this.getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (Files.exists(file)) {
            try {
                CompoundTag data = NbtIo.readCompressed(file).getCompound("Data");
                this.levelName = data.contains("LevelName") ? data.getString("LevelName") : this.levelName;
                this.defaultGameType = GameType.byId(data.getInt("GameType"));
                this.difficulty = Difficulty.byId(data.getByte("Difficulty"));
                this.allowCommands = data.getBoolean("allowCommands");
                this.gameRules.loadFromTag(data.getCompound("GameRules"));
                this.seed = data.getLong("RandomSeed");
                this.flat = data.getBoolean("flat");
                if (data.contains("SpawnY")) {
                    this.spawnX = data.getInt("SpawnX");
                    this.spawnY = data.getInt("SpawnY");
                    this.spawnZ = data.getInt("SpawnZ");
                }
                this.overworld.readLevelData(data);
            } catch (IOException | RuntimeException error) {
                LOGGER.error("Failed to read {}, starting with a fresh level", file, error);
            }
        }
        this.running = true;
        this.saveLevelData();
        LOGGER.info("Preparing level \"{}\"", this.levelName);
    }

    private void saveLevelData() {
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", this.levelName);
        data.putInt("GameType", this.defaultGameType.getId());
        data.putByte("Difficulty", (byte) this.difficulty.getId());
        data.putBoolean("allowCommands", this.allowCommands);
        data.put("GameRules", this.gameRules.createTag());
        data.putLong("RandomSeed", this.seed);
        data.putBoolean("flat", this.flat);
        data.putInt("SpawnX", this.spawnX);
        data.putInt("SpawnY", this.spawnY);
        data.putInt("SpawnZ", this.spawnZ);
        this.overworld.writeLevelData(data);
        try {
            writeLevelDat(this.worldDirectory, data);
        } catch (IOException error) {
            LOGGER.error("Failed to save level.dat", error);
        }
    }

    /** One game tick: queued tasks, then every level (time, weather, players). */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        this.serverThread = Thread.currentThread();
        this.tickCount++;
        Runnable task;
        while ((task = this.pendingTasks.poll()) != null) {
            task.run();
        }
        for (ServerLevel level : this.getAllLevels()) {
            level.tick();
        }
        if (this.tickCount % AUTOSAVE_INTERVAL == 0) {
            this.saveEverything(true, false, false);
        }
    }

    /** Saves the players, the levels' data and level.dat. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean forced) {
        // The flush and forced arguments are ignored in this stub, and it always returns true.
        if (!suppressLogs) {
            LOGGER.info("Saving the game");
        }
        this.playerList.saveAll();
        for (ServerLevel level : this.getAllLevels()) {
            level.save();
        }
        this.saveLevelData();
        return true;
    }

    /** Asks the server to stop; the host's loop sees isRunning() turn false and calls stopServer. */
    public void halt(boolean waitForShutdown) {
        // The argument is ignored here; in Minecraft, true also waits for the server thread to
        // finish.
        this.running = false;
    }

    /** Takes every player out (saving each) and saves the world. */
    public void stopServer() {
        this.running = false;
        if (this.playerList == null) {
            return;
        }
        LOGGER.info("Saving players");
        this.playerList.removeAll();
        LOGGER.info("Saving worlds");
        for (ServerLevel level : this.getAllLevels()) {
            level.save();
        }
        this.saveLevelData();
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.serverThread;
    }

    /** Runs the task now on the server thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (this.isSameThread()) {
            task.run();
        } else {
            this.pendingTasks.add(task);
        }
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return this.worldDirectory.resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public ServerLevel overworld() {
        return this.overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        // Only the overworld exists in this stub, while Minecraft also loads the Nether and the
        // End.
        return this.overworld == null ? List.of() : List.of(this.overworld);
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public Commands getCommands() {
        return this.commands;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    public WorldData getWorldData() {
        return new WorldData() {
            @Override
            public String getLevelName() {
                return MinecraftServer.this.levelName;
            }
        };
    }

    public GameType getDefaultGameType() {
        return this.defaultGameType;
    }

    public int getSpawnX() {
        return this.spawnX;
    }

    public int getSpawnY() {
        return this.spawnY;
    }

    public int getSpawnZ() {
        return this.spawnZ;
    }

    /**
     * This value is fixed in the stub, while a real dedicated server takes it from
     * op-permission-level in server.properties.
     */
    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    /** On the integrated server the first player to join is the one whose game it is. */
    public void noteSingleplayerOwner(GameProfile profile) {
        if (!this.dedicated && this.singleplayerProfile == null) {
            this.singleplayerProfile = profile;
        }
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return !this.dedicated && profile.equals(this.singleplayerProfile);
    }

    /** The profile's permission level: its operator level, or 4 for the owner of a game with cheats on. */
    public int getProfilePermissions(GameProfile profile) {
        int opLevel = this.playerList == null ? 0 : this.playerList.getOpLevel(profile);
        if (opLevel > 0) {
            return opLevel;
        }
        return this.isSingleplayerOwner(profile) && this.allowCommands ? this.getOperatorUserPermissionLevel() : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(this.spawnX, this.spawnY, this.spawnZ), this.overworld, this.getOperatorUserPermissionLevel(), "Server", Component.literal("Server"), this, null);
    }

    /** The console: messages go to the log. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return this.gameRules.getBoolean(GameRules.RULE_SENDCOMMANDFEEDBACK);
    }
}
