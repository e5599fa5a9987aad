/*
 * Keeps the server's phone settings as a JSON object that is loaded once from celular-server.json
 * in the platform config folder and then cached in a static field. The first load fills in a
 * missing spy_mode key and writes the file back. Every read after that comes from memory only.
 */
package fab.celular;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fab.celular.plataforma.Plataforma;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Configuração de servidor do celular, lida e escrita em JSON.
 */
public final class CelularConfig {

    /** Padrão: o Spy Mode já vem ligado. */

    private static final boolean PADRAO_ESPIAO = true;

    /**
     * Pretty printing makes the saved file indented over several lines instead of one.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first raiz() call and never cleared afterwards, so later edits to the file on
     * disk are not picked up.
     */
    private static JsonObject raiz;

    private CelularConfig() {
    }

    /** Se o Spy Mode está ligado. Padrão: ligado. */
    public static boolean spyMode() {
        JsonElement valor = raiz().get("spy_mode");
        // A missing key, or a non-primitive value such as an object, an array or JSON null, falls
        // back to the default true; any primitive is converted by Gson's getAsBoolean.
        return valor != null && valor.isJsonPrimitive() ? valor.getAsBoolean() : PADRAO_ESPIAO;
    }

    /**
     * Synchronized so that concurrent first calls load, and if needed write, the file only once.
     */
    private static synchronized JsonObject raiz() {
        if (raiz == null) {
            JsonObject lido = lerArquivo();
            if (!lido.has("spy_mode")) {
                lido.addProperty("spy_mode", PADRAO_ESPIAO);
                // The file is written back only when the key was absent, so an existing file with
                // the key is left untouched; a failed write still leaves the default in memory.
                escrever(lido);
            }
            raiz = lido;
        }
        return raiz;
    }

    private static Path arquivo() {
        return Plataforma.pastaConfig().resolve("celular-server.json");
    }

    private static JsonObject lerArquivo() {
        // A missing file, an I/O error or malformed JSON all end in the catch and yield an empty
        // object, which raiz then fills with the default and writes over the unreadable file.
        try (Reader entrada = Files.newBufferedReader(arquivo(), StandardCharsets.UTF_8)) {
            JsonElement lido = JsonParser.parseReader(entrada);
            // Valid JSON that is not an object, such as an array or a bare value, is treated as
            // empty too.
            if (lido != null && lido.isJsonObject()) {
                return lido.getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {
            // Sem arquivo ou ilegível: começa limpo.
        }
        return new JsonObject();
    }

    private static void escrever(JsonObject dados) {
        Path destino = arquivo();
        try {
            Path pasta = destino.getParent();
            if (pasta != null) {
                Files.createDirectories(pasta);
            }
            // The existing file is replaced only after the whole JSON has been written to the
            // sibling .tmp file, so a failure while writing leaves the old file in place.
            Path temporario = destino.resolveSibling(destino.getFileName() + ".tmp");
            try (Writer saida = Files.newBufferedWriter(temporario, StandardCharsets.UTF_8)) {
                GSON.toJson(dados, saida);
            }
            Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            // Falha de escrita não derruba o servidor; o valor em memória vale.
        }
    }
}
