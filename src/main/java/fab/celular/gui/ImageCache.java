/*
 * Turns photo strings from the device state into textures registered with the client, keyed by
 * UUID, and frees them once they stop being used. A photo string takes one of three forms: "img:"
 * plus a UUID whose bytes come from DeviceClient, "PNG:" plus Base64 PNG data, or a 64x64 palette
 * string with one character per pixel. getOrCreate decodes and registers a string once per key and
 * hands back the same id while the same string keeps arriving. reconcile walks the gallery, the
 * social feed and the chat messages to refresh their slots, then drops every slot left untouched
 * for 30 seconds. close releases all slots.
 */
package fab.celular.gui;

import fab.celular.client.DeviceClient;
import fab.celular.data.DeviceView;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.social.SocialPost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ImageCache implements AutoCloseable {

    /**
     * A palette string covers LADO x LADO = 4096 pixels, one character each.
     */
    private static final int LADO = 64;
    private static final int PIXELS_DA_PALETA = LADO * LADO;
    /**
     * Colour given to palette pixels past the end of the string or with no palette index; it is
     * ARGB and goes through paraAbgr like every other colour.
     */
    private static final int COR_VAZIA = 0xFFEAF7FF;
    private static final String PREFIXO_PNG = "PNG:";
    private static final String PREFIXO_REF = "img:";

    /**
     * Any slot whose tocadoEm is older than this is released at the end of reconcile.
     */
    private static final long VALIDADE_MS = 30_000L;

    /**
     * origem is the exact string the texture was built from and is compared with equals to spot a
     * changed photo under the same key; tocadoEm is refreshed on each hit.
     */
    private static final class Slot {
        final String origem;
        final class_1043 textura;
        final class_2960 id;
        long tocadoEm;

        Slot(String origem, class_1043 textura, class_2960 id, long tocadoEm) {
            this.origem = origem;
            this.textura = textura;
            this.id = id;
            this.tocadoEm = tocadoEm;
        }
    }

    private final Map<UUID, Slot> slots = new HashMap<>();

    /**
     * Returns null for a null key, a null or empty string, or a failed decode or registration. For
     * an "img:" string whose bytes have not arrived it returns null after requesting them, so a
     * later call can succeed.
     */
    public class_2960 getOrCreate(UUID chave, String pixels) {
        if (chave == null || pixels == null || pixels.isEmpty()) return null;

        Slot atual = slots.get(chave);

        if (atual != null) {
            if (atual.origem.equals(pixels)) {
                atual.tocadoEm = System.currentTimeMillis();
                return atual.id;
            }
            // The old slot is discarded before decoding, so if the new string fails to decode the
            // key is left with no slot at all.
            descartar(chave);
        }

        class_1011 imagem = decodificar(pixels);
        if (imagem == null) return null;

        class_1043 textura;
        class_2960 id;
        try {
            textura = new class_1043(imagem);
            id = class_310.method_1551().method_1531()
                    .method_4617("celular_foto", textura);
        } catch (Throwable falha) {
            // No texture took ownership of the image, so it is closed here.
            fechar(imagem);
            return null;
        }

        slots.put(chave, new Slot(pixels, textura, id, System.currentTimeMillis()));
        return id;
    }

    public void reconcile(DeviceView estado) {
        if (estado == null) return;

        if (estado.gallery() != null) {
            for (GalleryPhoto foto : estado.gallery().photos()) {
                subirInline(foto.id(), foto.pixels());
            }
        }
        if (estado.redeSocial() != null) {
            for (SocialPost publicacao : estado.redeSocial().feed()) {
                // Feed photos can be plain text, so they are checked first; gallery pixels are
                // passed on unchecked.
                if (isPixelsString(publicacao.photo())) {
                    subirInline(publicacao.id(), publicacao.photo());
                }
            }
        }
        if (estado.caixaDeMensagens() != null) {
            for (ThreadView conversa : estado.caixaDeMensagens().privateThreads()) {
                subirAnexos(conversa.messages());
            }
            for (GroupView grupo : estado.caixaDeMensagens().groups()) {
                subirAnexos(grupo.messages());
            }
        }

        // With now = 100000 the limit is 70000, so a slot touched at 69999 is freed; slots
        // refreshed earlier in this call carry the current time and survive. Iterator.remove lets
        // the HashMap shrink during the loop.
        long limite = System.currentTimeMillis() - VALIDADE_MS;
        Iterator<Map.Entry<UUID, Slot>> it = slots.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, Slot> entrada = it.next();
            if (entrada.getValue().tocadoEm < limite) {
                liberarGl(entrada.getValue());
                it.remove();
            }
        }
    }

    /**
     * "img:" needs a parseable UUID after the prefix, and "PNG:" needs more than 8 characters in
     * all. Otherwise the first 4096 characters must each be '.' or a palette character; anything
     * after them is ignored.
     */
    public static boolean isPixelsString(String texto) {
        if (texto == null || texto.isEmpty()) return false;
        if (texto.startsWith(PREFIXO_REF)) return idDaReferencia(texto) != null;
        if (texto.startsWith(PREFIXO_PNG)) return texto.length() > PREFIXO_PNG.length() + 4;
        if (texto.length() < PIXELS_DA_PALETA) return false;
        for (int i = 0; i < PIXELS_DA_PALETA; i++) {
            char c = texto.charAt(i);
            if (c != '.' && ColorPalette.idxOfChar(c) < 0) return false;
        }
        return true;
    }

    @Override
    public void close() {
        for (Slot slot : slots.values()) liberarGl(slot);
        slots.clear();
    }

    private void subirAnexos(Iterable<ChatMessage> mensagens) {
        for (ChatMessage msg : mensagens) {
            // Only messages of type "photo" whose body passes isPixelsString are uploaded.
            if ("photo".equals(msg.type()) && isPixelsString(msg.body())) {
                subirInline(msg.id(), msg.body());
            }
        }
    }

    private void subirInline(UUID chave, String pixels) {
        // "img:" strings are skipped, so reconcile never requests blobs, and such slots stay alive
        // only while getOrCreate keeps being called for their key.
        if (pixels == null || pixels.startsWith(PREFIXO_REF)) return;
        getOrCreate(chave, pixels);
    }

    /**
     * The "img:" prefix is tested first, then "PNG:"; any other string is read as a palette.
     */
    static class_1011 decodificar(String pixels) {
        if (pixels.startsWith(PREFIXO_REF)) return lerReferencia(pixels);
        return pixels.startsWith(PREFIXO_PNG) ? lerPng(pixels) : lerPaleta(pixels);
    }

    private static class_1011 lerReferencia(String referencia) {
        UUID id = idDaReferencia(referencia);
        if (id == null) return null;

        byte[] bytes = DeviceClient.blob(id);
        if (bytes == null) {
            DeviceClient.requestImage(id);
            return null;
        }

        // Bytes without the PNG signature are treated as UTF-8 palette text.
        if (!ehPng(bytes)) return lerPaleta(new String(bytes,
                StandardCharsets.UTF_8));

        byte[] png = bytes;
        try {
            return class_1011.method_4309(new ByteArrayInputStream(png));
        } catch (Throwable falha) {
            return null;
        }
    }

    /**
     * Only these first four bytes of the PNG signature are compared.
     */
    private static final byte[] ASSINATURA_PNG = {
            (byte) 0x89, 'P', 'N', 'G'
    };

    private static boolean ehPng(byte[] bytes) {
        if (bytes.length < ASSINATURA_PNG.length) return false;
        for (int i = 0; i < ASSINATURA_PNG.length; i++) {
            if (bytes[i] != ASSINATURA_PNG[i]) return false;
        }
        return true;
    }

    private static UUID idDaReferencia(String referencia) {
        try {
            // Both a malformed UUID and an empty remainder throw IllegalArgumentException and
            // yield null.
            return UUID.fromString(referencia.substring(PREFIXO_REF.length()));
        } catch (IllegalArgumentException falha) {
            return null;
        }
    }

    private static class_1011 lerPng(String pixels) {
        try {
            // A Base64 error and an unreadable image both land in the catch and give null.
            byte[] bytes = Base64.getDecoder().decode(pixels.substring(PREFIXO_PNG.length()));
            return class_1011.method_4309(new ByteArrayInputStream(bytes));
        } catch (Throwable falha) {
            return null;
        }
    }

    private static class_1011 lerPaleta(String pixels) {
        class_1011 imagem = new class_1011(class_1011.class_1012.field_4997, LADO, LADO, false);
        try {
            int disponiveis = pixels.length();
            // Pixels are laid out row by row: i = 130 maps to x = 2, y = 2.
            for (int i = 0; i < PIXELS_DA_PALETA; i++) {
                int argb = COR_VAZIA;
                if (i < disponiveis) {
                    int slot = ColorPalette.idxOfChar(pixels.charAt(i));
                    if (slot >= 0) argb = ColorPalette.colorOf(slot);
                }
                imagem.method_4305(i % LADO, i / LADO, paraAbgr(argb));
            }
            return imagem;
        } catch (Throwable falha) {
            fechar(imagem);
            return null;
        }
    }

    // Swaps the red and blue channels.
    private static int paraAbgr(int argb) {
        // For example, 0xFF112233 becomes 0xFF332211.
        return (argb & 0xFF00FF00)
                | ((argb >>> 16) & 0xFF)
                | ((argb & 0xFF) << 16);
    }

    private void descartar(UUID chave) {
        Slot removido = slots.remove(chave);
        if (removido != null) liberarGl(removido);
    }

    /**
     * The id is handed to method_4615 and the texture closed; failures are swallowed so one bad
     * slot cannot stop the loops in close or reconcile.
     */
    private static void liberarGl(Slot slot) {
        try {
            class_1060 gerente = class_310.method_1551().method_1531();
            if (gerente != null && slot.id != null) gerente.method_4615(slot.id);
        } catch (Throwable ignorado) {
        }
        if (slot.textura != null) fecharTextura(slot.textura);
    }

    private static void fecharTextura(class_1043 textura) {
        try {
            textura.close();
        } catch (Throwable ignorado) {
        }
    }

    private static void fechar(class_1011 imagem) {
        try {
            imagem.close();
        } catch (Throwable ignorado) {
        }
    }
}
