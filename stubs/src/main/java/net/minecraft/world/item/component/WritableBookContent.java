// Stand-in for the Minecraft 1.21.1 record net.minecraft.world.item.component.WritableBookContent.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final int MAX_PAGES = 100;

    public WritableBookContent {
        if (pages.size() > MAX_PAGES) {
            throw new IllegalArgumentException("Got " + pages.size() + " pages, but maximum is " + MAX_PAGES);
        }
        pages = List.copyOf(pages);
    }
}
