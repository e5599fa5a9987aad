package fab.celular.plataforma;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Identidade e fábrica do item, comuns aos carregadores.
 *
 * <p>A fábrica do item é fornecida pelo carregador através de {@link #instalar}.
 */
public final class CelularItens {

    /** Identidade do item e da aba. */
    public static final class_2960 ID_CELULAR = class_2960.method_60655("celular", "celular");
    public static final class_2960 ID_ABA = class_2960.method_60655("celular", "celular_tab");

    /**
     * Set by the loader through instalar and null until then. celular() throws rather than return
     * null.
     */
    private static Supplier<class_1792> fabrica;

    private CelularItens() {
    }

    /** Propriedades do item, iguais para todo carregador. */
    public static class_1792.class_1793 propriedades() {
        // The same properties are used by every loader, so the item is built identically whichever
        // loader registers it.
        return new class_1792.class_1793().method_7889(1).method_24359();
    }

    /**
     * Guarda a fábrica do item registrada pelo carregador.
     */
    public static void instalar(Supplier<class_1792> registrado) {
        fabrica = registrado;
    }

    /** O item. Exige {@link #instalar} ter rodado — falha clara se não rodou. */
    public static class_1792 celular() {
        if (fabrica == null) {
            throw new IllegalStateException(
                    "CelularItens.instalar() was not called — the loader did not register the item.");
        }
        return fabrica.get();
    }

    /** Título da aba criativa. */
    public static class_2561 tituloDaAba() {
        return class_2561.method_43471("itemGroup.celular");
    }

    /**
     * Calls celular(), so building the tab icon before instalar has run throws
     * IllegalStateException.
     */
    public static class_1799 iconeDaAba() {
        return celular().method_7854();
    }

    /** O que a aba entrega: um celular. */
    public static void itensDaAba(Consumer<class_1799> saida) {
        // Makes a new stack on each call. The tab lists exactly one phone.
        saida.accept(new class_1799(celular()));
    }
}
