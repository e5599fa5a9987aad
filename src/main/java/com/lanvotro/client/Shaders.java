package com.lanvotro.client;

import java.lang.reflect.Method;

/**
 * Detecta, por reflexao, se um shaderpack do Iris esta em uso. Sem Iris no jogo
 * a API nao e carregada e a resposta e sempre false.
 */
public final class Shaders {
    private static Method consulta;
    private static boolean resolvido;
    private static Object api;

    private Shaders() {}

    /**
     * O pack esta ATIVO agora? A API e resolvida uma vez; a consulta e feita a cada chamada.
     * Qualquer falha (inclusive sem Iris) devolve false.
     */
    public static boolean ativo() {
        try {
            resolver();
            // Only a Boolean TRUE counts as active; a null or other result gives false.
            return consulta != null && Boolean.TRUE.equals(consulta.invoke(api));
        } catch (Throwable semIris) { // sem o mod ou com erro: segue sem shaders
            return false;
        }
    }

    private static void resolver() throws Exception {
        if (resolvido) return;
        // The flag is set before the lookup, so a missing Iris is tried only once, and later calls
        // see a null consulta.
        resolvido = true;
        // Passing false means the class is looked up without running its static initialiser.
        Class<?> classe = Class.forName(
                "net.irisshaders.iris.api.v0.IrisApi", false, Shaders.class.getClassLoader());
        api = classe.getMethod("getInstance").invoke(null);
        consulta = classe.getMethod("isShaderPackInUse");
    }
}
