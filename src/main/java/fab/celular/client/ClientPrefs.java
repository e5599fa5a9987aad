package fab.celular.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fab.celular.gui.WallpaperColors;
import fab.celular.plataforma.Plataforma;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Ajustes de interface do cliente, guardados em celular-client.json na pasta de
 * configuracao.
 *
 * Varios apps escrevem no mesmo arquivo, entao tudo passa por um unico objeto
 * JSON em memoria, obtido pelo metodo synchronized {@link #raiz}. Mudancas
 * marcadas como pendentes sao gravadas por {@link #flush}.
 *
 * Tudo aqui cai no valor padrao se o arquivo nao existir, vier corrompido ou
 * estiver sem algum campo - sempre pelo {@code PADROES}.
 */
public final class ClientPrefs {

    private static final String PAPEL_PADRAO = "aurora";
    private static final int DESTAQUE_PADRAO = 0xFF22D3EE;
    private static final int BRILHO_PADRAO = 100;

    private ClientPrefs() {}

    /** Os papeis de parede que sao imagens PNG. */
    public static final String[] PNG_WALLPAPERS = { "aurora", "oceano", "crepusculo", "galaxia", "menta", "sakura" };
    /** Todos os papeis, PNG e os desenhados por codigo, na ordem de rodizio. */
    public static final String[] WALLPAPER_IDS = {
        "aurora", "oceano", "crepusculo", "galaxia", "menta", "sakura",
        "grid", "stars", "waves", "plain_dark", "plain_light"
    };
    private static final int[] DESTAQUES = {
        0xFF22D3EE, 0xFF7EE787, 0xFFFFD166, 0xFFFF6B6B,
        0xFF60A5FA, 0xFFA78BFA, 0xFFFB923C, 0xFFEC4899
    };

    /**
     * Pretty printing keeps the shared file readable, since many apps write into it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Valor de cada campo, usado quando faltar no arquivo. */
    private static final JsonObject PADROES = new JsonObject();
    /** O proprio JSON em memoria. */
    private static JsonObject raiz;
    /** Ha campo alterado esperando gravacao. */
    private static boolean sujo;

    /** Modo Aviao: vale so para a sessao, nao vai para o arquivo. */
    private static volatile boolean aviao = false;

    static {
        PADROES.addProperty("wallpaper_id", PAPEL_PADRAO);
        PADROES.addProperty("accent_color", DESTAQUE_PADRAO);
        PADROES.addProperty("accent_auto", true);
        PADROES.addProperty("brightness", BRILHO_PADRAO);
        PADROES.addProperty("battery_saver", false);
        PADROES.addProperty("brightness_before_saver", BRILHO_PADRAO);
        PADROES.addProperty("vibrate_on_event", true);
        PADROES.addProperty("mute_sounds", false);
        PADROES.addProperty("do_not_disturb", false);
        PADROES.addProperty("ringtone", Ringtones.IDS[0]);
        PADROES.addProperty("midi_volume", 70);
        PADROES.addProperty("best_2048", 0);
        PADROES.addProperty("chess_board", 0);
        PADROES.addProperty("chess_coords", true);
        PADROES.addProperty("chess_auto_flip", false);
        // Controle dos puzzles: quantos ja resolvidos e o dia do ultimo.
        PADROES.addProperty("chess_puzzles_done", 0);
        PADROES.addProperty("chess_puzzle_day", -1);
        // Contadores da Calm. Volume do fundo separado.
        PADROES.addProperty("calm_pops", 0);
        PADROES.addProperty("calm_focus_done", 0);
        PADROES.addProperty("calm_ambient_volume", 60);
        // Registro de humor (vazio = nenhum).
        PADROES.addProperty("calm_mood_log", "");
    }

    /**
     * This loads lazily on first access. Any field missing from the file is copied from PADROES,
     * so readers below can rely on every default key being present.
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
            // raiz is assigned first because escrever serialises the raiz field, not the local.
            if (faltou) escrever();   // arquivo antigo ganha os campos novos
        }
        return raiz;
    }

    private static Path arquivo() {
        return Plataforma.pastaConfig().resolve("celular-client.json");
    }

    private static JsonObject lerArquivo() {
        try (Reader entrada = Files.newBufferedReader(arquivo(), StandardCharsets.UTF_8)) {
            JsonElement lido = JsonParser.parseReader(entrada);
            if (lido != null && lido.isJsonObject()) return lido.getAsJsonObject();
        } catch (IOException | RuntimeException ignorada) {
            // sem arquivo ou corrompido -> comeca do zero
        }
        return new JsonObject();
    }

    /**
     * Grava por escrita-e-renomeacao: o Gson escreve num {@code .tmp} ao lado e so
     * depois move por cima do {@code celular-client.json}, para o arquivo nunca
     * ficar pela metade.
     */
    private static synchronized void escrever() {
        Path destino = arquivo();
        try {
            Path pasta = destino.getParent();
            if (pasta != null) Files.createDirectories(pasta);
            // The temp file sits in the same folder, so the move is a rename within one file
            // system.
            Path temporario = destino.resolveSibling(destino.getFileName() + ".tmp");
            try (Writer saida = Files.newBufferedWriter(temporario, StandardCharsets.UTF_8)) {
                GSON.toJson(raiz, saida);
            }
            // sujo is cleared only after the move succeeds. A failed write leaves the changes
            // pending for the next flush.
            Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
            sujo = false;
        } catch (IOException | RuntimeException ignorada) {
            // um save perdido nao pode derrubar a tela
        }
    }

    // -------- o basico, tipado e no range ----------------------------------

    private static boolean bool(String chave) {
        JsonElement valor = raiz().get(chave);
        return (valor == null || !valor.isJsonPrimitive()) ? PADROES.get(chave).getAsBoolean() : valor.getAsBoolean();
    }

    private static int inteiro(String chave, int minimo, int maximo) {
        JsonElement valor = raiz().get(chave);
        try {
            // Stored values are clamped on read. For example, a brightness of 150 in the file
            // reads as 100.
            if (valor != null && valor.isJsonPrimitive())
                return Math.max(minimo, Math.min(maximo, valor.getAsInt()));
        } catch (NumberFormatException ignorada) {
            // valor que nao e numero -> assume o padrao
        }
        // The default is returned as is, without clamping.
        return PADROES.get(chave).getAsInt();
    }

    private static String texto(String chave) {
        JsonElement valor = raiz().get(chave);
        return (valor == null || !valor.isJsonPrimitive()) ? PADROES.get(chave).getAsString() : valor.getAsString();
    }

    private static synchronized void definir(String chave, String valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    private static synchronized void definir(String chave, int valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    private static synchronized void definir(String chave, boolean valor) {
        raiz().addProperty(chave, valor);
        sujo = true;
    }

    /** Define o campo e ja grava no arquivo. */
    private static void gravar(String chave, String valor) {
        definir(chave, valor);
        flush();
    }

    /** Versao inteiro de {@link #gravar(String, String)}. */
    private static void gravar(String chave, int valor) {
        definir(chave, valor);
        flush();
    }

    /** Versao booleano de {@link #gravar(String, String)}. */
    private static void gravar(String chave, boolean valor) {
        definir(chave, valor);
        flush();
    }

    /** Grava no arquivo as mudancas ainda pendentes na memoria. */
    public static void flush() {
        if (sujo) escrever();
    }

    // -------- papel de parede ----------------------------------------------

    public static String wallpaper() {
        return texto("wallpaper_id");
    }

    public static void setWallpaper(String papel) {
        gravar("wallpaper_id", papel == null ? PAPEL_PADRAO : papel);
    }

    /** Se o papel e um dos papeis PNG. */
    public static boolean isPngWallpaper(String papel) {
        if (papel == null) return false;
        for (String candidato : PNG_WALLPAPERS) {
            if (candidato.equals(papel)) return true;
        }
        return false;
    }

    /** Troca para o proximo papel da lista. */
    public static void girarPapel() {
        setWallpaper(WALLPAPER_IDS[proximo(WALLPAPER_IDS, wallpaper())]);
    }

    // -------- cor de destaque ----------------------------------------------
    // Gravada sempre opaca.

    public static int accent() {
        // As ints, opaque colours run from 0xFF000000 (-16777216) to 0xFFFFFFFF (-1). A non-opaque
        // value such as 0x00FFFFFF is positive, so it clamps to -1 (white).
        return inteiro("accent_color", 0xFF000000, 0xFFFFFFFF);
    }

    /** Cor de destaque escolhida a mao; desliga o modo automatico. */
    public static void setAccent(int cor) {
        // OR-ing forces the alpha to FF, so 0x123456 is stored as 0xFF123456. This keeps it inside
        // the read range above.
        gravar("accent_color", cor | 0xFF000000);
        // Each call writes the file, so choosing a colour costs two writes.
        setAccentAuto(false);
    }

    /** Modo automatico: destaque segue a cor do papel de parede. */
    public static boolean accentAuto() {
        return bool("accent_auto");
    }

    public static void setAccentAuto(boolean ligado) {
        gravar("accent_auto", ligado);
    }

    /** O destaque em uso. Em auto, derivado do papel; senao o manual. */
    public static int effectiveAccent() {
        return accentAuto() ? WallpaperColors.accentFor(wallpaper()) : accent();
    }

    /** Gira a cor de destaque para a proxima do conjunto pronto. */
    public static void girarDestaque() {
        int atual = accent();
        // If the current colour is not in the set, for example a hand-picked one, the rotation
        // starts again at the first entry.
        int alvo = DESTAQUES[0];
        for (int i = 0; i < DESTAQUES.length; i++) {
            if (DESTAQUES[i] == atual) {
                // Wraps around: the last entry is followed by the first.
                alvo = DESTAQUES[(i + 1) % DESTAQUES.length];
                break;
            }
        }
        setAccent(alvo);
    }

    // -------- brilho -------------------------------------------------------

    /** Brilho em porcento, de 0 a 100. */
    public static int brightness() {
        return inteiro("brightness", 0, 100);
    }

    public static void setBrightness(int porcento) {
        gravar("brightness", Math.max(0, Math.min(100, porcento)));
    }

    /**
     * Brilho "ao vivo", enquanto o slider e arrastado: so muda a memoria, sem
     * gravar no arquivo; a gravacao fica para um {@link #flush} posterior.
     */
    public static void setBrilhoAoVivo(int porcento) {
        // Nothing is written here. Until some later gravar or flush, the file keeps the old
        // brightness.
        definir("brightness", Math.max(0, Math.min(100, porcento)));
    }

    // -------- economia de bateria ------------------------------------------
    // Baixa o brilho e guarda o de antes para restaurar depois.

    public static boolean batterySaver() {
        return bool("battery_saver");
    }

    public static void setBatterySaver(boolean ligado) {
        gravar("battery_saver", ligado);
    }

    /**
     * Alterna o modo e guarda/recupera o brilho. Liga: lembra o brilho atual e
     * baixa para 40. Desliga: volta o anotado (nunca abaixo de 40).
     * Devolve o estado novo.
     */
    public static boolean alternarEconomia() {
        boolean ligar = !batterySaver();
        if (ligar) {
            // The brightness must be saved before it is lowered to 40. Otherwise 40 would be
            // remembered.
            gravar("brightness_before_saver", brightness());
            setBrightness(40);
        } else {
            // The floor of 40 means a saved 25 comes back as 40, while a saved 80 comes back as
            // 80.
            setBrightness(Math.max(40, inteiro("brightness_before_saver", 0, 100)));
        }
        // The flag is written last, after the brightness is already adjusted.
        setBatterySaver(ligar);
        return ligar;
    }

    // -------- Modo Aviao ---------------------------------------------------
    // Combina com o DND em calado().

    public static boolean aviao() {
        return aviao;
    }

    public static void setAviao(boolean ligado) {
        // Kept only in memory and never written to the file.
        aviao = ligado;
    }

    /** Calado quando o Nao Perturbe ou o Modo Aviao estiver ligado. */
    public static boolean calado() {
        return dnd() || aviao;
    }

    // -------- vibracao / som -----------------------------------------------

    public static boolean vibrate() {
        return bool("vibrate_on_event");
    }

    public static void setVibrate(boolean ligado) {
        gravar("vibrate_on_event", ligado);
    }

    public static boolean semSom() {
        return bool("mute_sounds");
    }

    public static void setMuteSounds(boolean ligado) {
        gravar("mute_sounds", ligado);
    }

    // -------- nao perturbe -------------------------------------------------

    public static boolean dnd() {
        return bool("do_not_disturb");
    }

    public static void setDnd(boolean ligado) {
        gravar("do_not_disturb", ligado);
    }

    // -------- toque --------------------------------------------------------

    public static String ringtone() {
        return texto("ringtone");
    }

    public static void setRingtone(String toque) {
        gravar("ringtone", toque == null ? Ringtones.IDS[0] : toque);
    }

    // -------- volume da musica ---------------------------------------------

    /** Volume da musica, em porcento. */
    public static int midiVolume() {
        return inteiro("midi_volume", 0, 100);
    }

    public static void setMidiVolume(int porcento) {
        gravar("midi_volume", Math.max(0, Math.min(100, porcento)));
    }

    // -------- melhor marca do 2048 -----------------------------------------

    public static int best2048() {
        return inteiro("best_2048", 0, Integer.MAX_VALUE);
    }

    public static void setBest2048(int pontos) {
        gravar("best_2048", Math.max(0, pontos));
    }

    // -------- xadrez -------------------------------------------------------
    // Tema do tabuleiro: 0 a 3.

    public static int chessBoard() {
        return inteiro("chess_board", 0, 3);
    }

    public static void setChessBoard(int tema) {
        gravar("chess_board", Math.max(0, Math.min(3, tema)));
    }

    /** Se as coordenadas aparecem na borda do tabuleiro. */
    public static boolean chessCoords() {
        return bool("chess_coords");
    }

    public static void setChessCoords(boolean ligado) {
        gravar("chess_coords", ligado);
    }

    /** Se o tabuleiro vira automaticamente. */
    public static boolean chessAutoFlip() {
        return bool("chess_auto_flip");
    }

    public static void setChessAutoFlip(boolean ligado) {
        gravar("chess_auto_flip", ligado);
    }

    // -------- controle dos puzzles -----------------------------------------

    public static int chessPuzzlesDone() {
        return inteiro("chess_puzzles_done", 0, Integer.MAX_VALUE);
    }

    public static int chessPuzzleDay() {
        return inteiro("chess_puzzle_day", -1, Integer.MAX_VALUE);
    }

    /** Marca o puzzle do dia como resolvido: guarda o dia e soma um ao contador. */
    public static void markChessPuzzleSolved(int dia) {
        // Solving the same day again does not add to the count.
        if (chessPuzzleDay() == dia) return;   // ja contou esse dia
        // definir only marks the day as pending. The gravar below writes both fields in one flush.
        definir("chess_puzzle_day", Math.max(-1, dia));
        // The sum is done in long, so the counter stops at Integer.MAX_VALUE instead of wrapping
        // negative.
        gravar("chess_puzzles_done", (int) Math.min(Integer.MAX_VALUE, (long) chessPuzzlesDone() + 1L));
    }

    // -------- Calm ---------------------------------------------------------

    public static int calmPops() {
        return inteiro("calm_pops", 0, Integer.MAX_VALUE);
    }

    public static void addCalmPops(int quantas) {
        // Negative amounts add zero. The sum saturates at Integer.MAX_VALUE.
        gravar("calm_pops", (int) Math.min(Integer.MAX_VALUE, (long) calmPops() + Math.max(0, quantas)));
    }

    public static int calmFocusDone() {
        return inteiro("calm_focus_done", 0, Integer.MAX_VALUE);
    }

    public static void addCalmFocusDone(int quantos) {
        gravar("calm_focus_done", (int) Math.min(Integer.MAX_VALUE, (long) calmFocusDone() + Math.max(0, quantos)));
    }

    /** Volume do fundo ambiente da Calm. */
    public static int calmVolume() {
        return inteiro("calm_ambient_volume", 0, 100);
    }

    public static void setCalmVolume(int porcento) {
        gravar("calm_ambient_volume", Math.max(0, Math.min(100, porcento)));
    }

    /** O registro de humor cru; vazio quando nao houve registro. */
    public static String calmMoodLog() {
        return texto("calm_mood_log");
    }

    public static void setCalmMoodLog(String registro) {
        gravar("calm_mood_log", registro == null ? "" : registro);
    }

    // -------- bloco livre do app -------------------------------------------

    /**
     * Uma copia de um bloco de config que o app guarda para si. Alteracoes so
     * sao gravadas quando o bloco volta via {@link #gravarBloco(String, JsonObject)}.
     */
    public static synchronized JsonObject bloco(String chave) {
        JsonElement valor = raiz().get(chave);
        // A deep copy means caller edits never reach memory until gravarBloco.
        return (valor == null || !valor.isJsonObject()) ? new JsonObject() : valor.getAsJsonObject().deepCopy();
    }

    public static synchronized void gravarBloco(String chave, JsonObject valor) {
        // The stored object is copied too, so the caller can keep mutating its own instance.
        raiz().add(chave, valor == null ? new JsonObject() : valor.deepCopy());
        sujo = true;
        flush();
    }

    /** Indice do proximo elemento de uma lista, voltando ao inicio no fim. */
    private static int proximo(String[] lista, String atual) {
        for (int i = 0; i < lista.length; i++) {
            // If the current value is unknown, the result is 0, which is the first item.
            if (lista[i].equals(atual)) return (i + 1) % lista.length;
        }
        return 0;
    }
}
