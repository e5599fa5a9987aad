// Stand-in for the Minecraft 1.21.1 class net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    static MutableComponent literalText(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatableText(String key, Object[] args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent copyContents(Component component) {
        if (component instanceof MutableComponent mutable) {
            return new MutableComponent(mutable.text, mutable.key, mutable.args);
        }
        return literalText(component.getOwnText());
    }

    @Override
    public String getOwnText() {
        if (this.key == null) {
            return this.text;
        }
        String pattern = Language.getInstance().getOrDefault(this.key);
        if (this.args.length == 0) {
            return pattern;
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char d = pattern.charAt(i + 1);
                if (d == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                if (d == 's') {
                    out.append(this.argument(next++));
                    i++;
                    continue;
                }
                // Other specifiers such as %d stay as literal text here; Minecraft rejects such a
                // pattern and shows it unformatted.
                int dollar = pattern.indexOf("$s", i);
                if (Character.isDigit(d) && dollar > 0) {
                    try {
                        out.append(this.argument(Integer.parseInt(pattern.substring(i + 1, dollar)) - 1));
                        i = dollar + 1;
                        continue;
                    } catch (NumberFormatException notIndex) {
                        // not an indexed argument: kept as text
                    }
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private String argument(int index) {
        // A missing argument becomes empty text here; in Minecraft the bad index fails formatting
        // and the raw pattern is shown.
        if (index < 0 || index >= this.args.length) {
            return "";
        }
        Object arg = this.args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return this.setStyle(modifier.apply(this.style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this.setStyle(this.style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return this.setStyle(this.style.applyFormat(format));
    }

    @Override
    public String toString() {
        return this.getString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component
                && java.util.Objects.equals(this.text, component.text)
                && java.util.Objects.equals(this.key, component.key)
                && java.util.Arrays.equals(this.args, component.args)
                && this.style.equals(component.style)
                && this.siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.text, this.key, this.style, this.siblings);
    }
}
