// Stand-in for Minecraft's ChatComponent: the chat lines the player sees (kept, and printed to the log).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<Long> addedAt = new ArrayList<>();

    public void addMessage(Component message) {
        // Unbounded here; the game's chat keeps only the newest 100 lines.
        this.messages.add(message);
        this.addedAt.add(System.currentTimeMillis());
        System.out.println("[CHAT] " + message.getString());
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        this.messages.clear();
        this.addedAt.clear();
    }

    /** Stand-in: every line shown so far, oldest first. */
    public List<Component> getMessages() {
        return this.messages;
    }

    /** Stand-in: the lines added within the last {@code millis}, oldest first (the HUD fades older ones). */
    public List<Component> recentMessages(long millis) {
        long since = System.currentTimeMillis() - millis;
        List<Component> recent = new ArrayList<>();
        for (int i = 0; i < this.messages.size(); i++) {
            if (this.addedAt.get(i) >= since) recent.add(this.messages.get(i));
        }
        return recent;
    }
}
