// Stand-in for Minecraft's OptionInstance: one option's value with a change callback.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class OptionInstance<T> {
    private final String caption;
    private final UnaryOperator<T> validate;
    private final Consumer<T> onValueUpdate;
    T value;

    public OptionInstance(String caption, T initialValue, UnaryOperator<T> validate, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.validate = validate;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        T checked = this.validate.apply(value);
        // A rejected value is ignored here; the game logs it and falls back to the initial value.
        if (checked == null) return;
        if (!Objects.equals(this.value, checked)) {
            this.value = checked;
            this.onValueUpdate.accept(checked);
        }
    }

    @Override
    public String toString() {
        return this.caption;
    }
}
