package com.lanvotro.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Marcas do mensageiro que moram no cliente (caladas, fixadas, bloqueados, salvas
 * e alertas), separadas por servidor/mundo e dono, guardadas no bloco
 * "messages_marks" das {@link ClientPrefs}.
 */
public final class MarcasDoMensageiro {
    public static final Set<String> CALADAS = new LinkedHashSet<>();
    public static final Set<String> FIXADAS = new LinkedHashSet<>();
    public static final Set<String> BLOQUEADOS = new LinkedHashSet<>();
    public static final Set<UUID> FAVORITAS = new LinkedHashSet<>();

    private static final String CHAVE = "messages_marks";
    private static final int TETO = 256;

    private static boolean alertas = true;
    private static String escopo = null; // null = ainda não carregou nesta sessão

    private MarcasDoMensageiro() {}

    /** Carrega o conjunto do contexto atual (mundo × usuário) — idempotente. */
    public static void garantir(UUID dono) {
        String alvo = escopoDe(dono);
        // A scope only reloads when the world, server or owner changes. Repeated calls for the
        // same scope keep any unsaved in-memory edits.
        if (alvo.equals(escopo)) return;
        escopo = alvo;
        // Memory is cleared before the lookup, so a scope with no saved marks starts empty with
        // alerts on.
        limparMemoria();
        JsonObject tudo = ClientPrefs.bloco(CHAVE);
        JsonElement meu = tudo.get(alvo);
        if (meu == null || !meu.isJsonObject()) return;
        JsonObject marcas = meu.getAsJsonObject();
        ler(marcas, "muted", CALADAS::add);
        ler(marcas, "pinned", FIXADAS::add);
        ler(marcas, "blocked", BLOQUEADOS::add);
        ler(marcas, "saved", fala -> {
            try {
                FAVORITAS.add(UUID.fromString(fala));
            } catch (IllegalArgumentException ignored) {
                // entrada inválida: o próximo salvar regrava o conjunto limpo
            }
        });
        JsonElement chave = marcas.get("alerts");
        // Alerts default to on when the key is missing or malformed.
        alertas = chave == null || !chave.isJsonPrimitive() || chave.getAsBoolean();
    }

    /**
     * Se {@code numero} está bloqueado para {@code dono}; fora do escopo carregado,
     * lê direto das preferências gravadas.
     */
    public static boolean bloqueado(UUID dono, String numero) {
        if (dono == null || numero == null || numero.isEmpty()) return false;
        String alvo = escopoDe(dono);
        // Only the loaded scope answers from memory. Any other owner is read from disk on each
        // call.
        if (alvo.equals(escopo)) return BLOQUEADOS.contains(numero);
        JsonElement meu = ClientPrefs.bloco(CHAVE).get(alvo);
        if (meu == null || !meu.isJsonObject()) return false;
        boolean[] achou = {false};
        ler(meu.getAsJsonObject(), "blocked", n -> achou[0] |= numero.equals(n));
        return achou[0];
    }

    public static void salvar() {
        // Without a loaded scope there is nothing to write, which keeps other scopes' saved data
        // from being overwritten with empty sets.
        if (escopo == null) return; // nada de dono carregado, nada a gravar
        JsonObject marcas = new JsonObject();
        marcas.add("muted", lista(CALADAS));
        marcas.add("pinned", lista(FIXADAS));
        marcas.add("blocked", lista(BLOQUEADOS));
        Set<String> favoritas = new LinkedHashSet<>();
        for (UUID fala : FAVORITAS) favoritas.add(fala.toString());
        marcas.add("saved", lista(favoritas));
        marcas.addProperty("alerts", alertas);
        // Other scopes' entries are read back and kept, and only this scope's entry is replaced.
        JsonObject tudo = ClientPrefs.bloco(CHAVE);
        tudo.add(escopo, marcas);
        ClientPrefs.gravarBloco(CHAVE, tudo);
    }

    public static boolean alertasLigados() {
        return alertas;
    }

    /** Liga/desliga os alertas e persiste no ato. */
    public static void ligarAlertas(boolean ligado) {
        alertas = ligado;
        salvar();
    }

    /**
     * Conversa calada: alertas globais desligados, chave marcada como calada, ou
     * desconhecido (p:fone) bloqueado.
     */
    public static boolean calada(String chaveDaConversa) {
        if (!alertas || chaveDaConversa == null) return true;
        if (CALADAS.contains(chaveDaConversa)) return true;
        // desconhecido bloqueado
        return chaveDaConversa.startsWith("p:") && BLOQUEADOS.contains(chaveDaConversa.substring(2));
    }

    /** Limpa a memória (saiu do mundo/servidor) — o disco segue com tudo válido. */
    public static void esquecerSessao() {
        escopo = null;
        limparMemoria();
    }

    private static void limparMemoria() {
        CALADAS.clear();
        FIXADAS.clear();
        BLOQUEADOS.clear();
        FAVORITAS.clear();
        alertas = true; // o escopo carregado sobrescreve logo em seguida
    }

    private static void ler(JsonObject marcas, String campo, Consumer<String> destino) {
        JsonElement valor = marcas.get(campo);
        if (valor == null || !valor.isJsonArray()) return;
        for (JsonElement item : valor.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive()) destino.accept(item.getAsString());
        }
    }

    private static JsonArray lista(Collection<String> itens) {
        JsonArray saida = new JsonArray();
        // Insertion order is kept, so the oldest entries are skipped. With 300 items, the first 44
        // are dropped and 256 remain.
        int pular = Math.max(0, itens.size() - TETO); // poda pelos mais velhos
        for (String item : itens) {
            if (pular-- > 0) continue;
            saida.add(item);
        }
        return saida;
    }

    private static String escopoDe(UUID dono) {
        String servidor = "local";
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getCurrentServer() != null) servidor = mc.getCurrentServer().ip;
            else if (mc.getSingleplayerServer() != null) {
                servidor = "sp:" + mc.getSingleplayerServer().getWorldData().getLevelName();
            }
        } catch (Throwable ignored) {
            // sem cliente disponível: fica "local"
        }
        // Different servers or worlds with the same owner get separate marks, for example
        // "sp:<level>|<uuid>".
        return servidor + "|" + dono;
    }
}
