package fab.celular.client;

import java.lang.reflect.Method;

/**
 * Deteccao opcional de pacotes de shader do Iris, sem dependencia dura: tenta
 * resolver IrisApi via reflection e, em qualquer falha, devolve false.
 */
public final class Shaders {

    /**
     * Reflection cache; api and consulta stay null when the lookup fails.
     */
    private static Method consulta;
    private static boolean resolvido;
    private static Object api;

    private Shaders() {
    }

    /** True se um pacote de shader do Iris estiver em uso. Barato (cacheia a reflexao);
     *  sempre devolve false se o Iris nao estiver presente ou nada der certo. */
    public static boolean ativo() {
        try {
            resolver();
            return consulta != null && Boolean.TRUE.equals(consulta.invoke(api));
        } catch (Throwable semIris) {
            return false;
        }
    }

    private static void resolver() throws Exception {
        if (resolvido) {
            return;
        }
        // Marked before resolving so a failed lookup is not retried every frame; after one
        // failure, ativo() always returns false.
        resolvido = true;
        // false avoids initializing the class just by checking whether it exists.
        Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, Shaders.class.getClassLoader());
        api = irisApi.getMethod("getInstance").invoke(null);
        consulta = irisApi.getMethod("isShaderPackInUse");
    }
}
