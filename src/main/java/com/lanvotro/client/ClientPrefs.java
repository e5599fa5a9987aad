package com.lanvotro.client;

import com.lanvotro.gui.WallpaperColors;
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
import java.util.Map;

/**
 * Preferências pessoais do cliente. Moram em memória e vão pra um JSON único na
 * pasta de config, escrito via arquivo temporário + atomic move.
 */
public final class ClientPrefs {
    public static final String[] WALLPAPER_IDS = {"aurora", "oceano", "crepusculo", "galaxia", "menta", "sakura", "grid", "stars", "waves", "plain_dark", "plain_light"};
    public static final String[] PNG_WALLPAPERS = {"aurora", "oceano", "crepusculo", "galaxia", "menta", "sakura"};
    private static final int[] DESTAQUES = {0xFF22D3EE, 0xFF7EE787, 0xFFFFD166, 0xFFFF6B6B, 0xFF60A5FA, 0xFFA78BFA, 0xFFFB923C, 0xFFEC4899};
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final JsonObject PADROES = new JsonObject();
    private static JsonObject raiz;
    private static boolean sujo;
    private static volatile boolean aviao;
    static {
        PADROES.addProperty("wallpaper_id", "aurora");
        PADROES.addProperty("accent_color", 0xFF22D3EE);
        PADROES.addProperty("accent_auto", true);
        PADROES.addProperty("brightness", 100);
        PADROES.addProperty("battery_saver", false);
        PADROES.addProperty("brightness_before_saver", 100);
        PADROES.addProperty("vibrate_on_event", true);
        PADROES.addProperty("mute_sounds", false);
        PADROES.addProperty("do_not_disturb", false);
        PADROES.addProperty("ringtone", Ringtones.IDS[0]);
        PADROES.addProperty("midi_volume", 70);
        PADROES.addProperty("best_2048", 0);
        // Tabuleiro escolhido no xadrez (tema de cores).
        PADROES.addProperty("chess_board", 0);
        // Coordenadas nas bordas do tabuleiro do xadrez (ligadas de fábrica).
        PADROES.addProperty("chess_coords", true);
        PADROES.addProperty("chess_auto_flip", false);
        // Exercícios resolvidos (soma entre os dias) e o dia do último acerto —
        // cada dia entra uma vez só.
        PADROES.addProperty("chess_puzzles_done", 0);
        PADROES.addProperty("chess_puzzle_day", -1);
        // Calm: bolhas estouradas e focos completos (soma do app inteiro) e o
        // volume do som ambiente.
        PADROES.addProperty("calm_pops", 0);
        PADROES.addProperty("calm_focus_done", 0);
        PADROES.addProperty("calm_ambient_volume", 60);
        PADROES.addProperty("calm_mood_log", "");
    }

    private ClientPrefs() {}

    /**
     * The file is loaded lazily on first access. Keys missing from it are filled from PADROES and
     * written back once, so older files gain new defaults.
     */
    private static synchronized JsonObject raiz() {
        if (raiz == null) {
            JsonObject lido = lerArquivo();
            boolean faltou = false;
            for (Map.Entry<String, JsonElement> padrao : PADROES.entrySet()) {
                if (!lido.has(padrao.getKey())) {
                    lido.add(padrao.getKey(), padrao.getValue());
                    faltou = true;
                }
            }
            raiz = lido;
            if (faltou) escrever();
        }
        return raiz;
    }

    private static Path arquivo() {
        return Plataforma.pastaConfig().resolve("celular-client.json");
    }

    /**
     * A file that is missing or unreadable, or whose top level is not a JSON object, yields an
     * empty object. The defaults then fill it.
     */
    private static JsonObject lerArquivo() {
        try (Reader entrada = Files.newBufferedReader(arquivo(), StandardCharsets.UTF_8)) {
            JsonElement lido = JsonParser.parseReader(entrada);
            if (lido != null && lido.isJsonObject()) return lido.getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
            // Arquivo ausente ou corrompido não derruba o celular: volta ao padrão limpo.
        }
        return new JsonObject();
    }

    /**
     * Writing to a .tmp sibling and then moving it over the target means a crash mid-write leaves
     * the previous file intact. The dirty flag clears only when the move succeeds.
     */
    private static synchronized void escrever() {
        Path destino = arquivo();
        try {
            Path pasta = destino.getParent();
            if (pasta != null) Files.createDirectories(pasta);
            Path temporario = destino.resolveSibling(destino.getFileName() + ".tmp");
            try (Writer saida = Files.newBufferedWriter(temporario, StandardCharsets.UTF_8)) {
                GSON.toJson(raiz, saida);
            }
            Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
            sujo = false;
        } catch (IOException | RuntimeException ignored) {
            // Persistência permanece best-effort: erro de disco não pode quebrar a GUI.
        }
    }

    private static boolean bool(String chave) {
        JsonElement valor = raiz().get(chave);
        // Any non-primitive value, such as an array or object, falls back to the default. The
        // defaults table must hold every key read here.
        return valor != null && valor.isJsonPrimitive() ? valor.getAsBoolean() : PADROES.get(chave).getAsBoolean();
    }

    private static int inteiro(String chave, int minimo, int maximo) {
        JsonElement valor = raiz().get(chave);
        try {
            // Stored values are clamped rather than rejected, so 150 under a 0..100 range reads as
            // 100.
            if (valor != null && valor.isJsonPrimitive()) return Math.max(minimo, Math.min(maximo, valor.getAsInt()));
        } catch (NumberFormatException ignored) {
            // Valor malformado no arquivo: vale o padrão.
        }
        return PADROES.get(chave).getAsInt();
    }

    private static String texto(String chave) {
        JsonElement valor = raiz().get(chave);
        return valor != null && valor.isJsonPrimitive() ? valor.getAsString() : PADROES.get(chave).getAsString();
    }

    /** Escrita em memória; {@link #flush()} resolve o disco em bloco. */
    private static void definir(String chave, String valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    private static void definir(String chave, int valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    private static void definir(String chave, boolean valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    private static void gravar(String chave, String valor) {
        definir(chave, valor);
        flush();
    }

    private static void gravar(String chave, int valor) {
        definir(chave, valor);
        flush();
    }

    private static void gravar(String chave, boolean valor) {
        definir(chave, valor);
        flush();
    }

    /** Descarrega em disco o que ficou em memória. */
    public static void flush() {
        if (sujo) escrever();
    }

    public static String wallpaper() { return texto("wallpaper_id"); }

    public static void setWallpaper(String id) { gravar("wallpaper_id", id == null ? "aurora" : id); }

    /** Papéis de parede que são PNG. */
    public static boolean isPngWallpaper(String id) {
        if (id == null) return false;
        for (String atual : PNG_WALLPAPERS) if (atual.equals(id)) return true;
        return false;
    }

    /** Próximo papel na ordem da própria lista, PNG e nativos juntos. */
    public static void girarPapel() {
        // An unknown or null current id gives index 0, so rotation restarts at the first
        // wallpaper.
        setWallpaper(WALLPAPER_IDS[proximo(WALLPAPER_IDS, wallpaper())]);
    }

    /**
     * The range 0xFF000000..0xFFFFFFFF is negative as signed ints, so the clamp keeps values
     * opaque. An unset alpha reads as the minimum.
     */
    public static int accent() { return inteiro("accent_color", 0xFF000000, 0xFFFFFFFF); }

    /** Escolher uma cor desliga o "Match wallpaper" — senão o dono não veria a troca. */
    public static void setAccent(int cor) {
        // Alpha is forced opaque, so 0x00123456 is stored as 0xFF123456.
        gravar("accent_color", cor | 0xFF000000);
        // setAccentAuto writes to disk again, so one call performs two file writes.
        setAccentAuto(false);
    }

    /** Destaque colado ao papel de parede. */
    public static boolean accentAuto() { return bool("accent_auto"); }

    public static void setAccentAuto(boolean ligado) { gravar("accent_auto", ligado); }

    /** O destaque que vale de fato: o derivado do papel, se ligado, senão o escolhido. */
    public static int effectiveAccent() {
        return accentAuto() ? WallpaperColors.accentFor(wallpaper()) : accent();
    }

    /** Próxima cor da lista fixa de destaques; uma cor fora da lista volta à primeira. */
    public static void girarDestaque() {
        int atual = accent();
        int alvo = 0;
        for (int i = 0; i < DESTAQUES.length; i++) {
            // The comparison uses the stored colour, which setAccent always stores opaque. An
            // entry from the list therefore matches and advances, and the last entry wraps to
            // index 0.
            if (DESTAQUES[i] == atual) { alvo = (i + 1) % DESTAQUES.length; break; }
        }
        setAccent(DESTAQUES[alvo]);
    }

    public static int brightness() { return inteiro("brightness", 0, 100); }

    public static void setBrightness(int valor) { gravar("brightness", Math.max(0, Math.min(100, valor))); }

    /** Brilho só em memória, pra acompanhar o controle ao vivo; o disco fica pro flush. */
    public static void setBrilhoAoVivo(int valor) { definir("brightness", Math.max(0, Math.min(100, valor))); }

    public static boolean batterySaver() { return bool("battery_saver"); }

    public static void setBatterySaver(boolean ligado) { gravar("battery_saver", ligado); }

    /**
     * Liga/desliga a economia de bateria baixando o brilho a 40. O brilho anterior
     * é guardado pra restaurar (no mínimo 40) ao desligar.
     *
     * @return o novo estado da economia
     */
    public static boolean alternarEconomia() {
        // Order matters here. The old brightness is saved before it is lowered to 40, otherwise
        // the 40 would be saved.
        boolean ligar = !batterySaver();
        if (ligar) {
            gravar("brightness_before_saver", brightness());
            setBrightness(40);
        } else {
            // Restoring never goes below 40, so a saved 10 comes back as 40.
            setBrightness(Math.max(40, inteiro("brightness_before_saver", 0, 100)));
        }
        setBatterySaver(ligar);
        return ligar;
    }

    /** Modo avião — só vive na sessão, não vai pro disco. */
    public static boolean aviao() { return aviao; }

    /**
     * This field is volatile only and never persisted, so every new session starts with airplane
     * mode off.
     */
    public static void setAviao(boolean ligado) { aviao = ligado; }

    /** Calado quando em Não perturbe ou no modo avião. */
    public static boolean calado() { return dnd() || aviao; }

    public static boolean vibrate() { return bool("vibrate_on_event"); }

    public static void setVibrate(boolean ligado) { gravar("vibrate_on_event", ligado); }

    public static boolean semSom() { return bool("mute_sounds"); }

    public static void setMuteSounds(boolean ligado) { gravar("mute_sounds", ligado); }

    public static boolean dnd() { return bool("do_not_disturb"); }

    public static void setDnd(boolean ligado) { gravar("do_not_disturb", ligado); }

    public static String ringtone() { return texto("ringtone"); }

    public static void setRingtone(String id) { gravar("ringtone", id == null ? Ringtones.IDS[0] : id); }

    public static int midiVolume() { return inteiro("midi_volume", 0, 100); }

    public static void setMidiVolume(int v) { gravar("midi_volume", Math.max(0, Math.min(100, v))); }

    public static int best2048() { return inteiro("best_2048", 0, Integer.MAX_VALUE); }

    public static void setBest2048(int valor) { gravar("best_2048", Math.max(0, valor)); }

    public static int chessBoard() { return inteiro("chess_board", 0, 3); }

    public static void setChessBoard(int idx) { gravar("chess_board", Math.max(0, Math.min(3, idx))); }

    public static boolean chessCoords() { return bool("chess_coords"); }

    public static void setChessCoords(boolean ligado) { gravar("chess_coords", ligado); }

    public static boolean chessAutoFlip() { return bool("chess_auto_flip"); }

    public static void setChessAutoFlip(boolean ligado) { gravar("chess_auto_flip", ligado); }

    public static int chessPuzzlesDone() { return inteiro("chess_puzzles_done", 0, Integer.MAX_VALUE); }

    public static int chessPuzzleDay() { return inteiro("chess_puzzle_day", -1, Integer.MAX_VALUE); }

    /** Registra um exercício resolvido no {@code dia}: soma uma vez por dia, em bloco no disco. */
    public static void markChessPuzzleSolved(int dia) {
        // Solving a second puzzle on the same day leaves the counter unchanged.
        if (chessPuzzleDay() == dia) return;
        // The day is only set in memory here. The gravar on the next line flushes both keys in one
        // write.
        definir("chess_puzzle_day", Math.max(-1, dia));
        // Adding in long and capping keeps the counter at Integer.MAX_VALUE instead of wrapping
        // negative.
        gravar("chess_puzzles_done", (int) Math.min(Integer.MAX_VALUE, (long) chessPuzzlesDone() + 1));
    }

    public static int calmPops() { return inteiro("calm_pops", 0, Integer.MAX_VALUE); }

    /** Soma no contador acumulado do app. */
    public static void addCalmPops(int quantas) {
        // Negative amounts count as zero, so this counter never decreases.
        gravar("calm_pops", (int) Math.min(Integer.MAX_VALUE, (long) calmPops() + Math.max(0, quantas)));
    }

    public static int calmFocusDone() { return inteiro("calm_focus_done", 0, Integer.MAX_VALUE); }

    public static void addCalmFocusDone(int quantos) {
        gravar("calm_focus_done", (int) Math.min(Integer.MAX_VALUE, (long) calmFocusDone() + Math.max(0, quantos)));
    }

    public static int calmVolume() { return inteiro("calm_ambient_volume", 0, 100); }

    public static void setCalmVolume(int v) { gravar("calm_ambient_volume", Math.max(0, Math.min(100, v))); }

    public static String calmMoodLog() { return texto("calm_mood_log"); }

    public static void setCalmMoodLog(String registro) { gravar("calm_mood_log", registro == null ? "" : registro); }

    /**
     * Bloco JSON de um app: uma cópia pra fora — quem guarda devolve o objeto
     * pronto a {@link #gravarBloco}, não importa a forma.
     */
    public static synchronized JsonObject bloco(String chave) {
        JsonElement valor = raiz().get(chave);
        // This returns a deep copy. Editing it changes nothing until it is passed back to
        // gravarBloco.
        return valor != null && valor.isJsonObject() ? valor.getAsJsonObject().deepCopy() : new JsonObject();
    }

    public static synchronized void gravarBloco(String chave, JsonObject valor) {
        // The block is stored as a copy, so later changes by the caller do not leak into the
        // preferences.
        raiz().add(chave, valor == null ? new JsonObject() : valor.deepCopy());
        sujo = true;
        flush();
    }

    /**
     * If the current value is not in the list, this returns 0, which is the first entry.
     */
    private static int proximo(String[] lista, String atual) {
        for (int i = 0; i < lista.length; i++) {
            if (lista[i].equals(atual)) return (i + 1) % lista.length;
        }
        return 0;
    }
}
