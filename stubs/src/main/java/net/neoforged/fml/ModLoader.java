// Stand-in for NeoForge's ModLoader: finds the @Mod classes, constructs them with their mod bus and
// container, posts the loading events in NeoForge's order, and turns the game's hooks into NeoForge events.
package net.neoforged.fml;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the whole load once, on the calling thread, from the mods.toml entries through the loading
 * events; NeoForge spreads some phases over worker threads and posts many more events.
 */
public final class ModLoader implements HostLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private final List<ModContainer> containers = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Set<ModelResourceLocation> additionalModels = new LinkedHashSet<>();
    private boolean loaded;

    @Override
    public String name() {
        return "neoforge";
    }

    @Override
    public synchronized void loadMods(boolean client, Path gameDirectory) {
        if (loaded) return;
        loaded = true;
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;
        FMLPaths.setup(gameDirectory);

        for (HostLoader.ModInfo info : HostLoader.readModsToml(MODS_TOML)) {
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modInfo(info.modId(), info.version()), modBus);
            containers.add(container);
            ModList.get().add(container);
        }
        ModList.get().add(new ModContainer(modInfo("neoforge", "21.1.0"), null));
        if (de.maxhenkel.voicechat.Voicechat.isLoaded()) {
            ModList.get().add(new ModContainer(modInfo("voicechat", "2.6.0"), null));
        }

        // Construct: the entry classes for both sides first, then the ones for this side only.
        List<Class<?>> entries = new ArrayList<>(HostLoader.findAnnotatedClasses(Mod.class, MODS_TOML));
        entries.removeIf(type -> !Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(dist));
        entries.sort(Comparator.comparingInt(type -> type.getAnnotation(Mod.class).dist().length == 2 ? 0 : 1));
        for (Class<?> entry : entries) {
            String modId = entry.getAnnotation(Mod.class).value();
            ModContainer container = ModList.get().getModContainerById(modId)
                    .orElseThrow(() -> new IllegalStateException(entry.getName() + " names mod " + modId + ", which no " + MODS_TOML + " declares"));
            construct(entry, container, dist);
        }

        // Registration: items, then creative tabs.
        postToMods(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        postToMods(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));
        postToMods(new RegisterPayloadHandlersEvent());
        runSetup(new FMLCommonSetupEvent());
        if (client) {
            postToMods(new RegisterKeyMappingsEvent(keyMappings));
            postToMods(new RegisterClientExtensionsEvent());
            postToMods(new RegisterClientReloadListenersEvent(reloadListeners));
            runSetup(new FMLClientSetupEvent());
            postToMods(new ModelEvent.RegisterAdditional(additionalModels));
            additionalModels.forEach(Minecraft.getInstance().getModelManager()::registerAdditional);
            reloadResources();
        }
        LOGGER.info("Loaded {} mod(s) under NeoForge: {}", containers.size(), containers.stream().map(ModContainer::getModId).toList());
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

    /** Calls the entry's constructor, handing each parameter what NeoForge hands it: the mod bus, the container, the side. */
    private static void construct(Class<?> entry, ModContainer container, Dist dist) {
        Constructor<?>[] constructors = entry.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(entry.getName() + " needs exactly one public constructor");
        Constructor<?> constructor = constructors[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) arguments[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) arguments[i] = container;
            else if (types[i] == Dist.class) arguments[i] = dist;
            else throw new IllegalStateException(entry.getName() + " asks for a " + types[i].getName() + ", which NeoForge does not pass");
        }
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException failure) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", failure);
        }
    }

    private void postToMods(Event event) {
        for (ModContainer container : containers) container.getEventBus().post(event);
    }

    private void runSetup(ParallelDispatchEvent event) {
        // NeoForge dispatches setup events to mods in parallel on worker threads; here each mod's
        // listeners run in turn on this thread, and the enqueued work runs after them.
        postToMods(event);
        event.runEnqueuedWork();
    }

    /** The client resource reload: the registered listeners run against the game's resources. */
    private void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) {
            // Only ResourceManagerReloadListener instances run, once and directly; other
            // PreparableReloadListener kinds never run, whereas NeoForge runs all of them in its
            // resource reload.
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            }
        }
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
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverTickPost(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLoggedOut(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void clientTickPost() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void renderLevelStage() {
        // Only the AFTER_LEVEL stage is posted, with no renderer state, where NeoForge posts an
        // event for each stage.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, DeltaTracker deltaTracker, LayeredDraw.Layer hotbar) {
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, VanillaGuiLayers.HOTBAR));
        // The hotbar is always drawn, because nothing checks for a cancelled Pre as NeoForge does,
        // and no other HUD layer gets these events.
        hotbar.render(guiGraphics, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, VanillaGuiLayers.HOTBAR));
    }

    @Override
    public void clientLoggingIn(LocalPlayer player) {
        // The player is ignored; NeoForge's LoggingIn carries the player, game mode and
        // connection.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    @Override
    public void clientLoggingOut(LocalPlayer player) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public List<KeyMapping> modKeyMappings() {
        return keyMappings;
    }
}
