package com.lanvotro;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.HostLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;

/**
 * Test helper: the real start (net.minecraft.client.main.Main with the NeoForge entry), headless and
 * in-process, and the few things a player does in it. One client per JVM: every test class shares it.
 */
public final class Jogo {

    /** This JVM's game directory (mods and config load once per JVM; each test class has its own JVM). */
    public static final Path PASTA = Path.of("target", "jogo", String.valueOf(ProcessHandle.current().pid())).toAbsolutePath();

    private Jogo() {}

    /** Starts the game once and puts the player in saves/world; later calls rejoin if the world was left. */
    public static Minecraft abrir() {
        Minecraft mc = Main.minecraft();
        // The game is started again when there is no client, no player in a world or no integrated
        // server, for example after Main.stop().
        if (mc == null || mc.player == null || Main.integratedServer() == null) mc = Main.startHeadless(PASTA);
        return mc;
    }

    public static MinecraftServer servidor() {
        // This assumes the game is open; with no integrated server the call throws
        // NullPointerException.
        return Main.integratedServer().getServer();
    }

    /** Runs a line as the player types it and returns the chat lines it brought. */
    public static List<String> digitar(String linha) {
        List<Component> chat = Main.minecraft().gui.getChat().getMessages();
        // The size is taken before the command, so only lines added after that point are returned.
        int antes = chat.size();
        Main.runCommand(linha);
        return chat.subList(antes, chat.size()).stream().map(Component::getString).toList();
    }

    /** Right click with the item in the main hand, then the ticks for the answer to come back. */
    public static void usarItem() {
        Minecraft mc = Main.minecraft();
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        // Three ticks give the server's reply time to reach the client.
        Main.tick(3);
    }

    public static void ticks(int n) {
        Main.tick(n);
    }

    /** Ticks until the condition holds, at most {@code limite} ticks; returns whether it held. */
    public static boolean ate(BooleanSupplier condicao, int limite) {
        // The condition is checked before each tick, so one that already holds costs no tick, and
        // limite 0 runs none.
        for (int i = 0; i < limite && !condicao.getAsBoolean(); i++) Main.tick(1);
        return condicao.getAsBoolean();
    }

    /**
     * Logs another player (no client, not op) into the integrated server over a memory connection;
     * what the server sends it is kept in {@link Outro#recebidos} and {@link Outro#mensagens}.
     */
    public static Outro outroJogador(String nome) {
        MinecraftServer servidor = servidor();
        ServerPlayer jogador = servidor.getPlayerList().getPlayerForLogin(new GameProfile(UUIDUtil.createOfflinePlayerUUID(nome), nome));
        // Only pontas[1], the server end, is used; the other end is left alone.
        Connection[] pontas = Connection.connectInMemory();
        Outro outro = new Outro(servidor, pontas[1], jogador);
        servidor.getPlayerList().placeNewPlayer(pontas[1], jogador);
        HostLoader.get().playerLoggedIn(jogador);
        return outro;
    }

    /** The server's side of a player without a client: it records the payloads and messages sent to it. */
    public static final class Outro extends ServerGamePacketListenerImpl {
        public final List<CustomPacketPayload> recebidos = new ArrayList<>();
        public final List<String> mensagens = new ArrayList<>();

        Outro(MinecraftServer servidor, Connection ponta, ServerPlayer jogador) {
            super(servidor, ponta, jogador, false);
        }

        @Override
        public void send(CustomPacketPayload carga) {
            // Each payload is recorded before it is passed on, so the list keeps the send order.
            recebidos.add(carga);
            super.send(carga);
        }

        @Override
        public void sendSystemMessage(Component mensagem, boolean sobreposta) {
            // Only the plain text is kept, so tests compare strings, not components.
            mensagens.add(mensagem.getString());
            super.sendSystemMessage(mensagem, sobreposta);
        }

        /** Leaves the server as a closed connection does; the ticks bring the others the news. */
        public void sair() {
            onDisconnect("Left");
            Main.tick(2);
        }
    }
}
