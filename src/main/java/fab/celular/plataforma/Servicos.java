package fab.celular.plataforma;

import java.nio.file.Path;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * O que a plataforma atual sabe fazer, implementado por cada carregador.
 *
 * @see fab.celular.plataforma.Plataforma
 */
public interface Servicos {

    /** Lado cliente desta JVM? */
    boolean ehCliente();

    /**
     * Whether the loader reports the given mod id as loaded. The fallback in Plataforma always
     * answers false.
     */
    boolean modCarregado(String modId);

    /**
     * Folder for configuration files. The fallback returns the relative path "config".
     */
    Path pastaConfig();

    /** Versão deste mod conforme o carregador a conhece. */
    String versaoDoMod();

    /** Nome do carregador em uso. */
    String carregador();

    /**
     * Manda ao jogador pedido a partir do lado servidor.
     */
    void enviarAoJogador(class_3222 destino, class_8710 carga);

    /**
     * Manda a carga ao servidor a partir do lado cliente.
     */
    void enviarAoServidor(class_8710 carga);
}
