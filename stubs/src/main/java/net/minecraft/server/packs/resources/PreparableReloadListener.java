// Stand-in for Minecraft's PreparableReloadListener: something run when the resources (re)load.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
