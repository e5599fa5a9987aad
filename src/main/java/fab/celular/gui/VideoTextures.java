package fab.celular.gui;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Texturas dos quadros de video de cada participante de uma chamada. O quadro
 * recebido ("PNG:" + Base64 ou uma grade de caracteres da paleta) vira uma
 * textura dinamica, reaproveitada enquanto o quadro nao mudar.
 */
public final class VideoTextures implements AutoCloseable {

    /** Lado da grade de paleta, em pixels. */
    private static final int LADO = 32;

    /**
     * Frames starting with this prefix are read as Base64 PNG; all others as palette grids.
     */
    private static final String PREFIXO_PNG = "PNG:";

    /** Cor dos pixels sem dado valido. */
    private static final int COR_VAZIA = 0xFFEAF7FF;

    private record Quadro(String origem, class_1043 textura, class_2960 id) {}

    private final Map<UUID, Quadro> porParticipante = new HashMap<>();

    /**
     * Textura do participante, recriada quando o quadro recebido muda. Nulo sem
     * dados ou se a decodificacao ou o envio falhar.
     */
    public class_2960 getOrCreate(UUID participante, String recebido) {
        if (participante == null || recebido == null || recebido.isEmpty()) return null;
        Quadro q = porParticipante.get(participante);
        if (q != null) {
            // The same frame text reuses the texture without decoding again.
            if (q.origem().equals(recebido)) return q.textura() == null ? null : q.id();
            // Frees the old texture before a new one is made, so each participant holds at most
            // one.
            descartar(participante); // quadro novo: solta o anterior e recria
        }
        class_1011 img = recebido.startsWith(PREFIXO_PNG)
            ? decodificarPng(recebido) : pintarPaleta(recebido);
        if (img == null) return null;
        return enviarParaGpu(participante, recebido, img);
    }

    /** Decodifica um quadro "PNG:" + Base64; nulo se invalido. */
    private static class_1011 decodificarPng(String pixels) {
        try {
            byte[] bytes = Base64.getDecoder().decode(pixels.substring(PREFIXO_PNG.length()));
            return class_1011.method_4309(new ByteArrayInputStream(bytes));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Pinta a grade de caracteres da paleta numa imagem LADO x LADO. */
    private static class_1011 pintarPaleta(String pixels) {
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, LADO, LADO, false);
        try {
            // Short strings leave the rest of the pixels at COR_VAZIA; characters past LADO * LADO
            // are ignored.
            for (int i = 0, total = LADO * LADO; i < total; i++) {
                int argb = COR_VAZIA;
                if (i < pixels.length()) {
                    int idx = ColorPalette.idxOfChar(pixels.charAt(i));
                    if (idx != -1) argb = ColorPalette.colorOf(idx);
                }
                int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                // Converts palette ARGB to the image's ABGR order, swapping red and blue.
                img.method_4305(i % LADO, i / LADO, (argb & 0xFF000000) | (b << 16) | (g << 8) | r);
            }
            return img;
        } catch (Throwable t) {
            fechar(img);
            return null;
        }
    }

    /** Registra a imagem como textura dinamica e guarda o quadro do participante. */
    private class_2960 enviarParaGpu(UUID p, String pixels, class_1011 img) {
        try {
            // From here the texture owns img; on failure img is closed here.
            class_1043 tex = new class_1043(img);
            class_2960 id = class_310.method_1551().method_1531()
                .method_4617("celular_quadro", tex);
            // The frame is stored only after registration succeeds, so a failure leaves no entry.
            porParticipante.put(p, new Quadro(pixels, tex, id));
            return id;
        } catch (Throwable t) {
            fechar(img);
            return null;
        }
    }

    /** Remove o quadro do participante, liberando a textura no gerente e fechando-a. */
    private void descartar(UUID p) {
        Quadro q = porParticipante.remove(p);
        if (q == null) return;
        try {
            class_1060 tm = class_310.method_1551().method_1531();
            // Releasing it in the manager keeps registered ids from piling up on every frame
            // change.
            if (tm != null && q.id() != null) tm.method_4615(q.id());
        } catch (Throwable ignored) {
        }
        if (q.textura() == null) return;
        try {
            q.textura().close();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void close() {
        /* Copia as chaves, pois descartar altera o mapa. */
        for (UUID p : new ArrayList<>(porParticipante.keySet())) descartar(p);
        // Already empty after the loop; kept as a final clear.
        porParticipante.clear();
    }

    private static void fechar(class_1011 img) {
        try {
            img.close();
        } catch (Throwable ignored) {
        }
    }

    /** Lado, em pixels, da grade de paleta. */
    public static int size() {
        return LADO;
    }
}
