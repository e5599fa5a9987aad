// Stand-in for Minecraft's ConnectScreen: shows "Connecting" while the host connects.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * A settable connector (the host's network) opens the connection and answers with the next screen or a
 * DisconnectedScreen.
 */
public class ConnectScreen extends Screen {
    /** How the host connects to a server; set by the network side. */
    @FunctionalInterface
    public interface Connector {
        void connect(Minecraft minecraft, ServerAddress address, ServerData data, ConnectScreen screen);
    }

    /**
     * Until a connector is set, every attempt goes straight to a DisconnectedScreen, whereas
     * Minecraft's ConnectScreen opens a real connection.
     */
    private static Connector connector = (minecraft, address, data, screen) ->
            minecraft.setScreen(new DisconnectedScreen(screen.parent, Component.translatable("connect.failed"),
                    Component.literal("No network")));

    private final Screen parent;
    private Component status = Component.translatable("connect.connecting");

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void setConnector(Connector newConnector) {
        connector = newConnector;
    }

    /**
     * isQuickPlay and transferState are ignored in this stub.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean isQuickPlay, TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setCurrentServer(data);
        minecraft.setScreen(screen);
        connector.connect(minecraft, address, data, screen);
    }

    public Screen getParent() {
        return this.parent;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.status, this.width / 2, this.height / 2 - 50, 0xFFFFFFFF);
    }
}
