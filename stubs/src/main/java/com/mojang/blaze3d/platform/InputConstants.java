// Stand-in for Minecraft's InputConstants: keys named by type and GLFW code.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(long window, int key) {
        return org.lwjgl.glfw.GLFW.glfwGetKey(window, key) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        /** Letters and digits show as the character, other keys by their translation key. */
        public Component getDisplayName() {
            if (this.type == Type.KEYSYM && (this.value >= 48 && this.value <= 57 || this.value >= 65 && this.value <= 90)) {
                return Component.literal(String.valueOf((char) this.value));
            }
            return Component.translatable(this.name);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Names are built from the numeric code here, so 65 gives key.keyboard.65; Minecraft
         * registers names such as key.keyboard.a up front, and in this stub only -1 becomes
         * unknown.
         */
        public Key getOrCreate(int value) {
            return this.map.computeIfAbsent(value, code -> new Key(this.prefix + "." + (code == -1 ? "unknown"
                    : this == MOUSE ? String.valueOf(code + 1) : String.valueOf(code).toLowerCase(Locale.ROOT)), this, code));
        }
    }
}
