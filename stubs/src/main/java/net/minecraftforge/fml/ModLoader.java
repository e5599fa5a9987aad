// Stand-in for Forge's ModLoader: finds the @Mod classes, constructs them with their loading context,
// posts the loading events in Forge's order, and turns the game's hooks into Forge events.
package net.minecraftforge.fml;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.HostLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.RegisterEvent;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader implements HostLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/mods.toml";

    private record LoadedMod(ModContainer container, IEventBus modBus) {
    }

    private final List<LoadedMod> mods = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Set<ModelResourceLocation> additionalModels = new LinkedHashSet<>();
    private final ForgeLayeredDraw hud = new ForgeLayeredDraw();
    /** The game's hotbar layer of the frame being drawn. */
    private LayeredDraw.Layer hotbarOfThisFrame = (guiGraphics, deltaTracker) -> {};
    private boolean loaded;

    @Override
    public String name() {
        return "forge";
    }

    @Override
    public synchronized void loadMods(boolean client, Path gameDirectory) {
        if (loaded) return;
        loaded = true;
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.setup(gameDirectory);

        for (HostLoader.ModInfo info : HostLoader.readModsToml(MODS_TOML)) {
            ModContainer container = new ModContainer(modInfo(info.modId(), info.version()));
            mods.add(new LoadedMod(container, BusBuilder.builder().build()));
            ModList.get().add(container);
        }
        ModList.get().add(new ModContainer(modInfo("forge", "52.0.0")));
        if (de.maxhenkel.voicechat.Voicechat.isLoaded()) {
            ModList.get().add(new ModContainer(modInfo("voicechat", "2.6.0")));
        }

        for (Class<?> entry : HostLoader.findAnnotatedClasses(Mod.class, MODS_TOML)) {
            String modId = entry.getAnnotation(Mod.class).value();
            LoadedMod mod = mods.stream().filter(loadedMod -> loadedMod.container().getModId().equals(modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException(entry.getName() + " names mod " + modId + ", which no " + MODS_TOML + " declares"));
            construct(entry, mod);
        }

        // Only the item and creative-tab registries get a RegisterEvent in this stub, unlike
        // Forge, which posts one for each registry.
        postToMods(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        postToMods(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));
        runSetup(new FMLCommonSetupEvent());
        if (client) {
            // Forge calls every item's initializeClient while it is built.
            for (Item item : BuiltInRegistries.ITEM) {
                // The extensions each item offers are dropped by this empty consumer, unlike
                // Forge, which keeps them for that item.
                item.initializeClient(extensions -> {});
            }
            postToMods(new RegisterKeyMappingsEvent(keyMappings));
            postToMods(new RegisterClientReloadListenersEvent(reloadListeners));
            hud.add(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.HOTBAR,
                    (guiGraphics, deltaTracker) -> hotbarOfThisFrame.render(guiGraphics, deltaTracker));
            postToMods(new AddGuiOverlayLayersEvent(hud));
            runSetup(new FMLClientSetupEvent());
            postToMods(new ModelEvent.RegisterAdditional(additionalModels));
            additionalModels.forEach(Minecraft.getInstance().getModelManager()::registerAdditional);
            for (PreparableReloadListener listener : reloadListeners) {
                if (listener instanceof ResourceManagerReloadListener simple) {
                    simple.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
                }
            }
        }
        LOGGER.info("Loaded {} mod(s) under Forge: {}", mods.size(), mods.stream().map(mod -> mod.container().getModId()).toList());
    }

    private static IModInfo modInfo(String modId, String version) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }

    /** Calls the entry's constructor with its FMLJavaModLoadingContext, or with nothing. */
    private static void construct(Class<?> entry, LoadedMod mod) {
        try {
            Constructor<?> withContext = null;
            for (Constructor<?> constructor : entry.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    withContext = constructor;
                }
            }
            if (withContext != null) {
                withContext.newInstance(new FMLJavaModLoadingContext(mod.modBus()));
            } else {
                entry.getConstructor().newInstance();
            }
        } catch (InvocationTargetException failure) {
            throw new IllegalStateException("Mod " + mod.container().getModId() + " failed to construct", failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mod " + mod.container().getModId() + " failed to construct", failure);
        }
    }

    private void postToMods(Event event) {
        for (LoadedMod mod : mods) mod.modBus().post(event);
    }

    /**
     * Listeners of each mod run one mod after another on the calling thread in this stub, unlike
     * Forge, which dispatches these events to mods in parallel before running the enqueued work on
     * the main thread.
     */
    private void runSetup(ParallelDispatchEvent event) {
        postToMods(event);
        event.runEnqueuedWork();
    }

    @Override
    public List<ItemStack> creativeTabContents(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> contents = HostLoader.ownTabItems(tab);
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
        postToMods(event);
        contents.addAll(event.getAdded());
        return contents;
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverTickPost(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLoggedOut(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void clientTickPost() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    public void renderLevelStage() {
        // Only one stage is posted per frame in this stub, unlike Forge, which posts the event at
        // each of several render stages.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, DeltaTracker deltaTracker, LayeredDraw.Layer hotbar) {
        hotbarOfThisFrame = hotbar;
        hud.render(guiGraphics, deltaTracker);
    }

    @Override
    public void clientLoggingIn(LocalPlayer player) {
        // The player argument is not passed to the event in this stub, unlike Forge, whose login
        // event gives listeners the player.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    @Override
    public void clientLoggingOut(LocalPlayer player) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public List<KeyMapping> modKeyMappings() {
        return keyMappings;
    }
}
