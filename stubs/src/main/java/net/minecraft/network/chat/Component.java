// Stand-in for the Minecraft 1.21.1 interface net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    /** The text of this component alone, without its siblings (translations resolved). */
    String getOwnText();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder text = new StringBuilder(this.getOwnText());
        for (Component sibling : this.getSiblings()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.copyContents(this);
    }

    /**
     * Siblings are deep-copied here; Minecraft's copy only copies the sibling list and shares the
     * sibling objects.
     */
    default MutableComponent copy() {
        MutableComponent copied = this.plainCopy().setStyle(this.getStyle());
        for (Component sibling : this.getSiblings()) {
            copied.append(sibling.copy());
        }
        return copied;
    }

    static MutableComponent empty() {
        return MutableComponent.literalText("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalText(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableText(key, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableText(key, args);
    }
}
