// Stand-in for Minecraft's Options: the options and key bindings, saved as key:value in <gameDir>/options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

public class Options {
    private final File optionsFile;
    private final Map<String, OptionInstance<?>> saved = new LinkedHashMap<>();
    private final Map<String, Function<String, Object>> parsers = new LinkedHashMap<>();

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
            keyInventory, keyChat, keyTogglePerspective};

    /** Stand-in for the loader's key-mapping registration: the binding joins the options' list. */
    public void addKeyMapping(KeyMapping mapping) {
        this.keyMappings = java.util.Arrays.copyOf(this.keyMappings, this.keyMappings.length + 1);
        this.keyMappings[this.keyMappings.length - 1] = mapping;
    }

    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final OptionInstance<Integer> guiScale;
    private final OptionInstance<Double> gamma = this.option("gamma", 0.5, Double::parseDouble, value -> Math.max(0.0, Math.min(1.0, value)));
    private final OptionInstance<Integer> framerateLimit = this.option("maxFps", 120, Integer::parseInt, value -> Math.max(10, Math.min(260, value)));
    private final OptionInstance<Boolean> enableVsync = this.option("enableVsync", true, Boolean::parseBoolean, value -> value);
    /**
     * Saved as the enum name, where the game writes the visibility's numeric id.
     */
    private final OptionInstance<ChatVisiblity> chatVisibility = this.option("chatVisibility", ChatVisiblity.FULL,
            ChatVisiblity::valueOf, value -> value);
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new EnumMap<>(SoundSource.class);

    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        // Only floors the value at 0; the game also caps it at the largest scale the window
        // allows.
        this.guiScale = this.option("guiScale", 0, Integer::parseInt, value -> Math.max(0, value), value -> minecraft.resizeDisplay());
        for (SoundSource source : SoundSource.values()) {
            // Keys come from the enum name, so some differ from the game's, such as
            // soundCategory_records where the game writes soundCategory_record.
            this.soundSourceVolumes.put(source, this.option("soundCategory_" + source.name().toLowerCase(java.util.Locale.ROOT),
                    1.0, Double::parseDouble, value -> Math.max(0.0, Math.min(1.0, value))));
        }
        this.load();
    }

    private <T> OptionInstance<T> option(String key, T initial, Function<String, T> parse, java.util.function.UnaryOperator<T> validate) {
        return this.option(key, initial, parse, validate, value -> { });
    }

    private <T> OptionInstance<T> option(String key, T initial, Function<String, T> parse, java.util.function.UnaryOperator<T> validate,
                                         java.util.function.Consumer<T> onChange) {
        OptionInstance<T> option = new OptionInstance<>("options." + key, initial, validate, onChange);
        this.saved.put(key, option);
        this.parsers.put(key, text -> parse.apply(text));
        return option;
    }

    public OptionInstance<Integer> guiScale() {
        return this.guiScale;
    }

    public OptionInstance<Double> gamma() {
        return this.gamma;
    }

    public OptionInstance<Integer> framerateLimit() {
        return this.framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return this.enableVsync;
    }

    public OptionInstance<ChatVisiblity> chatVisibility() {
        return this.chatVisibility;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return this.soundSourceVolumes.get(source);
    }

    /** The source's volume times the master volume, as the game plays it. */
    public float getSoundSourceVolume(SoundSource source) {
        // The game's method returns the source's own volume and the sound engine applies master;
        // here a caller already gets the product.
        double master = this.soundSourceVolumes.get(SoundSource.MASTER).get();
        return source == SoundSource.MASTER ? (float) master : (float) (master * this.soundSourceVolumes.get(source).get());
    }

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load() {
        if (!this.optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(this.optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                if (key.equals("pauseOnLostFocus")) this.pauseOnLostFocus = Boolean.parseBoolean(value);
                else if (key.equals("perspective")) this.cameraType = CameraType.values()[Math.floorMod(Integer.parseInt(value), 3)];
                else if (this.saved.containsKey(key)) {
                    try {
                        ((OptionInstance) this.saved.get(key)).value = this.parsers.get(key).apply(value);
                    } catch (RuntimeException unreadable) {
                        // keeps the default, as the game does for a value it cannot read
                    }
                }
            }
        } catch (IOException unreadable) {
            // no options file yet
        }
    }

    /**
     * The game also writes a version line and one key_ line per binding; this stub writes neither,
     * and load reads neither.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("pauseOnLostFocus:" + this.pauseOnLostFocus);
        lines.add("perspective:" + this.cameraType.ordinal());
        this.saved.forEach((key, option) -> lines.add(key + ":" + (option.get() instanceof Enum<?> e ? e.name() : option.get())));
        try {
            this.optionsFile.getParentFile().mkdirs();
            Files.write(this.optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException failed) {
            System.err.println("Failed to save options: " + failed);
        }
    }
}
