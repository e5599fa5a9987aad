package fab.celular.plataforma;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.class_155;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Fachada da plataforma atual, consultada pelo resto do código.
 *
 * <p>O carregador instala a sua implementação com {@link #instalar}; até lá vale
 * uma reserva que não faz nada.
 */
public final class Plataforma {

    /**
     * Fallback until a loader installs: it reports the server side, no mods loaded and a relative
     * "config" folder, and it silently drops every packet.
     */
    private static final Servicos RESERVA = new Servicos() {
        @Override public boolean ehCliente() { return false; }
        @Override public boolean modCarregado(String modId) { return false; }
        @Override public Path pastaConfig() { return Paths.get("config"); }
        @Override public String carregador() { return "nenhum"; }
        @Override public String versaoDoMod() { return "?"; }
        @Override public void enviarAoJogador(class_3222 destino, class_8710 carga) { }
        @Override public void enviarAoServidor(class_8710 carga) { }
    };

    /**
     * volatile so that an implementation installed on one thread is seen by reads on other
     * threads.
     */
    private static volatile Servicos servicos = RESERVA;

    private Plataforma() {
    }

    /** O carregador se instala no {@code init} dele; {@code null} é ignorado. */
    public static void instalar(Servicos implementacao) {
        // A null never replaces the current implementation, so servicos is never null.
        if (implementacao != null) {
            servicos = implementacao;
        }
    }

    /** Lado CLIENTE desta JVM? */
    public static boolean ehCliente() {
        return servicos.ehCliente();
    }

    /** O mod indicado está carregado? */
    public static boolean modCarregado(String modId) {
        return servicos.modCarregado(modId);
    }

    /** Pasta de configuração do carregador. */
    public static Path pastaConfig() {
        return servicos.pastaConfig();
    }

    /** Versão deste mod conforme o carregador a conhece. */
    public static String versaoDoMod() {
        return servicos.versaoDoMod();
    }

    /** Nome do carregador em uso. */
    public static String carregador() {
        return servicos.carregador();
    }

    /** Alvo legível deste build: versão do Minecraft e carregador. */
    public static String alvo() {
        // Before instalar has run, the loader part of this string reads "nenhum".
        return "Minecraft " + class_155.method_16673().method_48019() + " · " + carregador();
    }

    /**
     * Manda uma carga ao lado servidor; cargas {@code null} são ignoradas.
     */
    public static void enviarAoServidor(class_8710 carga) {
        if (carga != null) {
            servicos.enviarAoServidor(carga);
        }
    }

    /**
     * Manda uma carga do servidor a um jogador; destino ou carga {@code null}
     * são ignorados.
     */
    public static void enviarAoJogador(class_3222 destino, class_8710 carga) {
        if (destino != null && carga != null) {
            servicos.enviarAoJogador(destino, carga);
        }
    }
}
