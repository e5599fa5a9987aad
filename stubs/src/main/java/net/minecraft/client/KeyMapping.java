// Stand-in for Minecraft's KeyMapping: a named key binding with held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(this.key, k -> new ArrayList<>()).add(this);
    }

    public static void click(InputConstants.Key key) {
        // Every binding on the key gets the click; the game keeps one binding per key, the last
        // registered.
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    /** Nothing in the stand-in reads whether a binding is held (no player movement), so this changes nothing. */
    public static void set(InputConstants.Key key, boolean held) {
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    private void release() {
        this.clickCount = 0;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue()
                ? this.key.getType() == InputConstants.Type.SCANCODE && this.key.getValue() == scanCode
                : this.key.getType() == InputConstants.Type.KEYSYM && this.key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return this.key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Sorts by raw category and name strings; the game orders categories by a fixed table and
        // names by their translations.
        return this.category.equals(other.category) ? this.name.compareTo(other.name) : this.category.compareTo(other.category);
    }
}
