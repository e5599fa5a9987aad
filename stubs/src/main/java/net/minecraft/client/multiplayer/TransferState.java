// Stand-in for Minecraft's TransferState: what a server transfer carries over (nothing here).
package net.minecraft.client.multiplayer;

public record TransferState() {
}
