package com.lanvotro;

import com.lanvotro.plataforma.Plataforma;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Configurações do lado do servidor, lidas e regravadas em disco pelo próprio mod. Guardadas num
 * JSON na pasta de configs da plataforma ({@code celular-server.json}).
 *
 * <p>Acesso direto e simples: {@code CelularConfig.spyMode()}.
 */
public final class CelularConfig {

  /** Valor padrão de {@code spy_mode}: ligado. */
  private static final boolean PADRAO_ESPIAO = true;

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /** Cache em memória — {@code null} até a primeira leitura. */
  private static JsonObject raiz;

  private CelularConfig() {}

  /**
   * Valor de {@code spy_mode}; se a chave faltar ou não for um valor primitivo, vale o padrão
   * ({@code true}).
   */
  public static boolean spyMode() {
    final var elemento = raiz().get("spy_mode");
    // A missing key or a non-primitive value falls back to the default; a primitive that is not a
    // boolean is handed to getAsBoolean as it stands.
    return elemento != null && elemento.isJsonPrimitive() ? elemento.getAsBoolean() : PADRAO_ESPIAO;
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Raiz em cache — lê do disco na primeira chamada (gravando o valor padrão quando a chave falta,
   * para o arquivo já existir editável).
   */
  private static synchronized JsonObject raiz() {
    // Synchronized so two first callers cannot both read the file and write the default twice.
    if (raiz == null) {
      JsonObject lido = lerArquivo();
      // The default is written only when the key is absent, so a value set by hand in the file is
      // never overwritten.
      if (!lido.has("spy_mode")) {
        lido.addProperty("spy_mode", PADRAO_ESPIAO);
        escrever(lido);
      }
      // The root is cached even if the write failed, so the default still applies for this run.
      raiz = lido;
    }
    return raiz;
  }

  /** {@code <pasta de config>/celular-server.json}. */
  private static Path arquivo() {
    return Plataforma.pastaConfig().resolve("celular-server.json");
  }

  /** Lê o JSON do disco; arquivo ausente, vazio ou corrompido vira raiz vazia (padrões valem). */
  private static JsonObject lerArquivo() {
    try (final Reader entrada = Files.newBufferedReader(arquivo(), StandardCharsets.UTF_8)) {
      final JsonElement lido = JsonParser.parseReader(entrada);
      // An empty file parses to a JSON null and a top-level array or string is not an object; both
      // fall through to an empty root.
      if (lido != null && lido.isJsonObject()) {
        return lido.getAsJsonObject();
      }
    } catch (final IOException | RuntimeException ignorado) {
      // ausente ou corrompido: começa do zero.
    }
    return new JsonObject();
  }

  /** Regrava o arquivo de forma atômica (temp na mesma pasta + move). */
  private static void escrever(JsonObject dados) {
    final var destino = arquivo();
    try {
      final var pasta = destino.getParent();
      if (pasta != null) {
        Files.createDirectories(pasta);
      }
      // The temp file sits in the same folder as the target so the move stays on one file system
      // and replaces the file in one step.
      final var temporario = destino.resolveSibling(destino.getFileName() + ".tmp");
      try (final Writer saida = Files.newBufferedWriter(temporario, StandardCharsets.UTF_8)) {
        GSON.toJson(dados, saida);
      }
      // REPLACE_EXISTING is needed because the config file usually exists already after the first
      // run.
      Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
    } catch (final IOException | RuntimeException ignorado) {
      // melhor esforço: se o disco rejeitar agora, os valores em memória continuam valendo.
    }
  }
}
