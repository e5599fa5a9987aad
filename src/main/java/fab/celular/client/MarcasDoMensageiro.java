package fab.celular.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * As marcas do Messages: silenciar, fixar, bloquear e favoritar.
 *
 * Persistem na config do cliente ({@code messages_marks}), uma entrada por
 * "servidor|conta" - a mesma conta num servidor nao carrega marcas do outro.
 */
public final class MarcasDoMensageiro {
    /** Chaves de conversa caladas. */
    public static final Set<String> CALADAS = new LinkedHashSet<>();
    /** Chaves fixadas no topo, na ordem em que foram fixadas. */
    public static final Set<String> FIXADAS = new LinkedHashSet<>();
    /** Numeros bloqueados. */
    public static final Set<UUID> FAVORITAS = new LinkedHashSet<>();
    public static final Set<String> BLOQUEADOS = new LinkedHashSet<>();

    /** Alertas ligados; desligado, toda conversa conta como calada. */
    private static boolean alertas = true;

    /** "servidor|conta" lida - detecta troca de escopo para re-ler a config. */
    private static String escopo = null;

    private MarcasDoMensageiro() {}

    /** Le as marcas da conta ao trocar de escopo (servidor + conta). */
    public static void garantir(UUID dono) {
        String alvo = escopoDe(dono);
        // For the same scope this does nothing, and the marks in memory stay as they are.
        if (alvo.equals(escopo)) return;
        escopo = alvo;
        // Memory is cleared before reading, so marks from the previous scope never carry over,
        // even when this scope has no entry.
        limparMemoria();
        JsonObject tudo = ClientPrefs.bloco("messages_marks");
        JsonElement meu = tudo.get(alvo);
        // Without an entry the scope starts empty, with alerts on.
        if (meu == null || !meu.isJsonObject()) return;
        JsonObject marcas = meu.getAsJsonObject();
        ler(marcas, "muted", CALADAS::add);
        ler(marcas, "pinned", FIXADAS::add);
        ler(marcas, "blocked", BLOQUEADOS::add);
        ler(marcas, "saved", s -> {
            // Entries that are not valid UUIDs are dropped silently.
            try { FAVORITAS.add(UUID.fromString(s)); } catch (IllegalArgumentException ignorada) {}
        });
        // ausente = ligado
        JsonElement chave = marcas.get("alerts");
        // A missing or non-primitive value means alerts stay on.
        alertas = chave == null || !chave.isJsonPrimitive() || chave.getAsBoolean();
    }

    /**
     * Se o numero esta bloqueado para a conta. Com o escopo ja carregado usa a
     * memoria; senao le direto da config, sem trocar o escopo em memoria.
     */
    public static boolean bloqueado(UUID dono, String numero) {
        if (dono == null || numero == null || numero.isEmpty()) return false;
        String alvo = escopoDe(dono);
        if (alvo.equals(escopo)) return BLOQUEADOS.contains(numero);
        // This reads from the config without touching escopo or the sets in memory.
        JsonElement meu = ClientPrefs.bloco("messages_marks").get(alvo);
        if (meu == null || !meu.isJsonObject()) return false;
        boolean[] achou = {false};
        // A one-element array lets the lambda set the result.
        ler(meu.getAsJsonObject(), "blocked", s -> achou[0] |= numero.equals(s));
        return achou[0];
    }

    /** Grava o estado atual desta conta na config. */
    public static void salvar() {
        // If no scope is loaded, nothing is written.
        if (escopo == null) return;
        JsonObject marcas = new JsonObject();
        marcas.add("muted", lista(CALADAS));
        marcas.add("pinned", lista(FIXADAS));
        marcas.add("blocked", lista(BLOQUEADOS));
        Set<String> favoritas = new LinkedHashSet<>();
        for (UUID id : FAVORITAS) favoritas.add(id.toString());
        marcas.add("saved", lista(favoritas));
        marcas.addProperty("alerts", alertas);
        // The whole block is read back first, so entries of other scopes are kept.
        JsonObject tudo = ClientPrefs.bloco("messages_marks");
        tudo.add(escopo, marcas);
        ClientPrefs.gravarBloco("messages_marks", tudo);
    }

    public static boolean alertasLigados() { return alertas; }

    public static void ligarAlertas(boolean ligado) {
        alertas = ligado;
        salvar();
    }

    /**
     * A conversa esta calada? Vale com alertas desligados, chave nula, conversa
     * silenciada ou conversa privada ("p:") com numero bloqueado.
     */
    public static boolean calada(String chaveDaConversa) {
        // A null key counts as muted.
        if (!alertas || chaveDaConversa == null) return true;
        if (CALADAS.contains(chaveDaConversa)) return true;
        // conversa privada com bloqueado tambem cala.
        return chaveDaConversa.startsWith("p:") && BLOQUEADOS.contains(chaveDaConversa.substring(2));
    }

    /** Esquece a conta em memoria; a config continua guardada. */
    public static void esquecerSessao() {
        escopo = null;
        limparMemoria();
    }

    private static void limparMemoria() {
        CALADAS.clear();
        FIXADAS.clear();
        BLOQUEADOS.clear();
        FAVORITAS.clear();
        alertas = true;
    }

    private static void ler(JsonObject marcas, String campo, Consumer<String> destino) {
        JsonElement lista = marcas.get(campo);
        if (lista == null || !lista.isJsonArray()) return;
        for (JsonElement item : lista.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive()) destino.accept(item.getAsString());
        }
    }

    /** Limite de itens gravados por lista: guarda os mais novos. */
    private static final int TETO = 256;

    private static JsonArray lista(Collection<String> itens) {
        JsonArray saida = new JsonArray();
        // The oldest items are skipped. For example, 300 items in insertion order write only the
        // last 256.
        int pular = Math.max(0, itens.size() - TETO);
        for (String item : itens) {
            if (pular-- > 0) continue;
            saida.add(item);
        }
        return saida;
    }

    /** Chave da conta neste servidor/mundo. */
    private static String escopoDe(UUID dono) {
        String servidor = "local";
        try {
            class_310 mc = class_310.method_1551();
            if (mc.method_1558() != null) servidor = mc.method_1558().field_3761;
            else if (mc.method_1576() != null) servidor = "sp:" + mc.method_1576().method_27728().method_150();
        } catch (Throwable ignorada) {
            // sem cliente disponivel: "local" basta
        }
        // The key looks like "<server or sp:world or local>|<uuid>".
        return servidor + "|" + dono;
    }
}
