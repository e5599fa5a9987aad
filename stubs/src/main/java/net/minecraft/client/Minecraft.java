// Stand-in for Minecraft's Minecraft: the client singleton, driven by the host.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.HostLoader;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix4f;

/**
 * The host constructs it with a game directory and window size, then calls {@link #tick()} 20 times a
 * second and {@link #renderFrame()} for each frame; frames are drawn into the main render target (the
 * world as a sky gradient over ground, then HUD and screen).
 */
public class Minecraft {
    /**
     * Always false here; the game sets it true on macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final FontManager fontManager;
    public final Font font;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager("assets");
    private final TextureManager textureManager;
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final ToastComponent toasts = new ToastComponent();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private volatile boolean running = true;
    /**
     * The partial tick is always 1 here; the game's timer interpolates between ticks.
     */
    private final DeltaTracker timer = DeltaTracker.ONE;
    private final GameProfile gameProfile;
    private ClientPacketListener pendingConnection;

    /** Creates the client (the singleton) for a window of the given size. */
    public Minecraft(File gameDirectory, int width, int height, GameProfile profile) {
        instance = this;
        this.gameProfile = profile;
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.window = new Window(width, height);
        this.mainRenderTarget = new MainTarget(width, height);
        GlStateManager.setWindowFramebuffer(() -> this.mainRenderTarget);
        this.mainRenderTarget.bindWrite(true);
        this.textureManager = new TextureManager(this.resourceManager);
        this.fontManager = new FontManager();
        this.font = this.fontManager.createFont();
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.gameRenderer = new GameRenderer(this);
        this.gui = new Gui(this);
        this.options = new Options(this, gameDirectory);
        this.resizeDisplay();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- screens ----

    /** Opens a screen (null closes it): the old one is told it was removed, the new one is initialised. */
    public void setScreen(Screen guiScreen) {
        if (this.screen != null && guiScreen != this.screen) this.screen.removed();
        // When null is given while the player is dead, the game also opens the death screen or
        // respawns; this stub does not.
        if (guiScreen == null && this.level == null) guiScreen = new TitleScreen();
        this.screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            this.mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            guiScreen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        } else {
            this.mouseHandler.grabMouse();
        }
    }

    /** The stand-in shows no loading overlay, so there is never one. */
    public Overlay getOverlay() {
        return null;
    }

    // ---- the window ----

    public Window getWindow() {
        return this.window;
    }

    /** Picks the GUI scale for the window size and the option, resizes the render target and the open screen. */
    public void resizeDisplay() {
        // Unicode forcing is always off here; the game passes its force-Unicode font option.
        int scale = this.window.calculateScale(this.options == null ? 0 : this.options.guiScale().get(), false);
        this.window.setGuiScale(scale);
        if (this.mainRenderTarget.width != this.window.getWidth() || this.mainRenderTarget.height != this.window.getHeight()) {
            this.mainRenderTarget.resize(this.window.getWidth(), this.window.getHeight(), ON_OSX);
        }
        this.mainRenderTarget.bindWrite(true);
        if (this.screen != null) this.screen.resize(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    // ---- the game loop, driven by the host ----

    /** One client tick: queued tasks, HUD, the open screen, key bindings, sounds (the host then fires the loader's tick event). */
    public void tick() {
        this.runAllTasks();
        this.gui.tick(this.isPaused());
        if (this.screen != null) this.screen.tick();
        if (this.screen == null) this.handleKeybinds();
        this.soundManager.tick(this.isPaused());
    }

    private void handleKeybinds() {
        while (this.options.keyTogglePerspective.consumeClick()) {
            this.options.setCameraType(this.options.getCameraType().cycle());
        }
        while (this.options.keyInventory.consumeClick()) {
            if (this.player != null && this.gameMode != null) this.setScreen(this.gameMode.getPlayerMode().isCreative()
                    ? new CreativeModeInventoryScreen(this.player) : new InventoryScreen(this.player));
        }
        while (this.options.keyUse.consumeClick()) {
            this.startUseItem();
        }
        while (this.options.keyAttack.consumeClick()) {
            // breaking and hitting are not part of the stand-in
        }
    }

    private void startUseItem() {
        // This only uses the item in each hand; the game first tries the targeted entity or block
        // and sets a four-tick repeat delay.
        if (this.player == null || this.gameMode == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (this.gameMode.useItem(this.player, hand).consumesAction()) return;
        }
    }

    /**
     * Draws one frame into the main render target: the world and its AFTER_LEVEL stage, the HUD (with the
     * loader's layers) and the open screen.
     */
    public void renderFrame() {
        GuiGraphics graphics = this.beginFrame();
        if (this.level != null) {
            this.gameRenderer.renderLevel(this.timer);
            HostLoader.get().renderLevelStage();
            this.mainRenderTarget.bindWrite(true);
            if (this.player != null) this.gui.render(graphics, this.timer);
        }
        if (this.screen != null) {
            int mouseX = (int) (this.mouseHandler.xpos() * this.window.getGuiScaledWidth() / this.window.getScreenWidth());
            int mouseY = (int) (this.mouseHandler.ypos() * this.window.getGuiScaledHeight() / this.window.getScreenHeight());
            this.screen.renderWithTooltip(graphics, mouseX, mouseY, this.timer.getGameTimeDeltaPartialTick(false));
        }
        this.endFrame(graphics);
    }

    /** Starts a frame: runs queued tasks, binds the main render target (cleared to black), sets the GUI projection. */
    public GuiGraphics beginFrame() {
        this.runAllTasks();
        this.mainRenderTarget.bindWrite(true);
        this.mainRenderTarget.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        this.mainRenderTarget.clear(ON_OSX);
        float scale = (float) this.window.getGuiScale();
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, this.window.getWidth() / scale,
                this.window.getHeight() / scale, 0.0F, 1000.0F, 21000.0F), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableScissor();
        return new GuiGraphics(this, this.renderBuffers.bufferSource());
    }

    /** Ends a frame. */
    public void endFrame(GuiGraphics graphics) {
        graphics.flush();
    }

    public boolean isPaused() {
        // Worked out on every call here; the game fixes it once per frame and never pauses a
        // single-player world opened to LAN.
        return this.singleplayerServer != null && this.screen != null && this.screen.isPauseScreen();
    }

    public void tell(Runnable task) {
        this.tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        // The task is always queued for the next tick or frame; the game runs it at once when
        // called on its own thread outside another task.
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.tell(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable failed) {
                done.completeExceptionally(failed);
            }
        });
        return done;
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) task.run();
    }

    public boolean isRunning() {
        return this.running;
    }

    /** Asks the game loop to end; the host sees isRunning() turn false. */
    public void stop() {
        this.running = false;
    }

    // ---- the world and the connection ----

    /** The client joined a level: the game mode follows the level's connection. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        this.gameMode = level == null ? null : new MultiPlayerGameMode(this, level.connection);
    }

    /** The client left its level: player, level and game mode are gone. */
    public void clearClientLevel() {
        this.player = null;
        this.level = null;
        this.gameMode = null;
        this.singleplayerServer = null;
        this.currentServer = null;
        this.soundManager.stop();
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    /** Stand-in: the connection being opened or in use, set by the host when it connects. */
    public void setPendingConnection(ClientPacketListener connection) {
        this.pendingConnection = connection;
    }

    public ClientPacketListener getPendingConnection() {
        return this.pendingConnection;
    }

    public ClientPacketListener getConnection() {
        return this.player == null ? null : this.player.connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    /** Stand-in: the host sets the integrated server it started for a single-player world. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public void setCurrentServer(ServerData serverData) {
        this.currentServer = serverData;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    // ---- managers ----

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }

    public ToastComponent getToasts() {
        return this.toasts;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return this.entityModels;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return this.blockEntityRenderDispatcher;
    }
}
