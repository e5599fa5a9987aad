package fab.celular.net;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Definição genérica dos canais. O tratador do cliente recebe apenas a carga;
 * o do servidor recebe também o jogador que a mandou.
 */
public interface Registrador {

    <T extends class_8710> void aoCliente(
            class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec,
            Consumer<T> tratador);

    <T extends class_8710> void aoServidor(
            class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec,
            BiConsumer<class_3222, T> tratador);

    <T extends class_8710> void aoAmbos(
            class_8710.class_9154<T> tipo,
            class_9139<class_9129, T> codec,
            Consumer<T> tratadorCliente,
            BiConsumer<class_3222, T> tratadorServidor);
}
