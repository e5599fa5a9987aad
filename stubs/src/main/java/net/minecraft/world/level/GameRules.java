// Stand-in for the Minecraft 1.21.1 class net.minecraft.world.level.GameRules: the plain boolean and integer rules.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Registers only nine rules, and IntegerValue has no getter, whereas Minecraft's GameRules holds
 * many more rules and offers getInt.
 */
public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DAYLIGHT = registerBoolean("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = registerBoolean("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = registerBoolean("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = registerBoolean("sendCommandFeedback", true);
    public static final Key<BooleanValue> RULE_COMMANDBLOCKOUTPUT = registerBoolean("commandBlockOutput", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = registerBoolean("keepInventory", false);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = registerBoolean("showDeathMessages", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = registerInteger("randomTickSpeed", 3);
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = registerInteger("spawnRadius", 10);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS.values()) {
            this.rules.put(key, key.createDefault());
        }
    }

    private static Key<BooleanValue> registerBoolean(String id, boolean defaultValue) {
        Key<BooleanValue> key = new Key<>(id, () -> new BooleanValue(defaultValue));
        KEYS.put(id, key);
        return key;
    }

    private static Key<IntegerValue> registerInteger(String id, int defaultValue) {
        Key<IntegerValue> key = new Key<>(id, () -> new IntegerValue(defaultValue));
        KEYS.put(id, key);
        return key;
    }

    /** Every rule key, by its id. */
    public static Map<String, Key<?>> keys() {
        return Collections.unmodifiableMap(KEYS);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) this.rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return this.getRule(key).get();
    }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        this.rules.forEach((key, value) -> tag.putString(key.getId(), value.serialize()));
        return tag;
    }

    public void loadFromTag(CompoundTag tag) {
        this.rules.forEach((key, value) -> {
            if (tag.contains(key.getId())) {
                value.deserialize(tag.getString(key.getId()));
            }
        });
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final java.util.function.Supplier<T> factory;

        Key(String id, java.util.function.Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return this.id;
        }

        T createDefault() {
            return this.factory.get();
        }

        @Override
        public String toString() {
            return this.id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Reads the value from its text form (as the gamerule command and level.dat hold it); false when it does not parse. */
        public abstract boolean deserialize(String text);

        public abstract String serialize();

        @Override
        public String toString() {
            return this.serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return this.value;
        }

        @Override
        public boolean deserialize(String text) {
            // Text other than true or false leaves the value unchanged here; Minecraft's
            // BooleanValue parses any text with Boolean.parseBoolean, so such text makes it false.
            if (!"true".equals(text) && !"false".equals(text)) {
                return false;
            }
            this.value = Boolean.parseBoolean(text);
            return true;
        }

        @Override
        public String serialize() {
            return Boolean.toString(this.value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        @Override
        public boolean deserialize(String text) {
            // Unparseable text keeps the old number here, whereas Minecraft's IntegerValue logs a
            // warning and sets 0.
            try {
                this.value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException notNumber) {
                return false;
            }
        }

        @Override
        public String serialize() {
            return Integer.toString(this.value);
        }
    }
}
