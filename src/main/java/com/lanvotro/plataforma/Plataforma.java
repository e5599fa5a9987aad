package com.lanvotro.plataforma;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.SharedConstants;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Everything common code needs from the loader it happens to be running on, delegated to the
 * installed {@link Servicos} backend.
 */
public final class Plataforma {
    /**
     * Inert defaults, so that calling this before a backend has been installed answers
     * "not loaded / not a client" instead of throwing.
     */
    private static final Servicos RESERVA = new Servicos() {
        @Override
        public boolean ehCliente() {
            return false;
        }

        @Override
        public boolean modCarregado(String modId) {
            return false;
        }

        @Override
        public Path pastaConfig() {
            return Paths.get("config");
        }

        @Override
        public String carregador() {
            return "nenhum";
        }

        @Override
        public String versaoDoMod() {
            return "?";
        }

        @Override
        public void enviarAoJogador(ServerPlayer destino, CustomPacketPayload carga) {}

        @Override
        public void enviarAoServidor(CustomPacketPayload carga) {}
    };

    /**
     * Marked volatile so a backend installed on one thread is seen by the others. It is never null
     * because RESERVA is the starting value and instalar rejects null.
     */
    private static volatile Servicos servicos = RESERVA;

    private Plataforma() {}

    /** Installs the loader's backend; {@code null} is ignored. */
    public static void instalar(Servicos implementacao) {
        if (implementacao != null) {
            servicos = implementacao;
        }
    }

    public static boolean ehCliente() {
        return servicos.ehCliente();
    }

    public static boolean modCarregado(String modId) {
        return servicos.modCarregado(modId);
    }

    public static Path pastaConfig() {
        return servicos.pastaConfig();
    }

    public static String versaoDoMod() {
        return servicos.versaoDoMod();
    }

    public static String carregador() {
        return servicos.carregador();
    }

    /** Minecraft version and loader name. */
    public static String alvo() {
        // Produces text such as "Minecraft <version> · nenhum" while no backend is installed.
        return "Minecraft " + SharedConstants.getCurrentVersion().getName() + " \u00b7 " + carregador();
    }

    /**
     * A null target or payload is dropped without a message, so callers need not check for null.
     */
    public static void enviarAoJogador(ServerPlayer destino, CustomPacketPayload carga) {
        if (destino != null && carga != null) {
            servicos.enviarAoJogador(destino, carga);
        }
    }

    public static void enviarAoServidor(CustomPacketPayload carga) {
        if (carga != null) {
            servicos.enviarAoServidor(carga);
        }
    }
}
