package fab.celular.data.chat;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Um story de status: um post que vale por {@link #DURACAO_TICKS} ticks de jogo a partir de
 * {@code gameTime}.
 * <p>
 * As listas de quem curtiu e de quem viu ficam congeladas. O contador visivel usa o maior valor entre o
 * tamanho da lista local e o total recebido do servidor.
 *
 * @param likers quem curtiu, na ordem de insercao
 * @param bgColorIndex indice da cor de fundo; -1 quando nao ha cor fixa
 * @param viewedBy quem abriu o story
 * @param likeTotal ultimo contador de curtidas recebido pela rede; nao e persistido
 * @param viewTotal ultimo contador de visualizacoes recebido pela rede; nao e persistido
 */
public record StatusPost(UUID ownerId, String ownerName, String type, String photo, String text, String caption,
        long gameTime, Set<UUID> likers, int bgColorIndex, Set<UUID> viewedBy, int likeTotal,
        int viewTotal) {

    /**
     * Both sets are copied and frozen here, so every construction path, including the codec and
     * load, gets unmodifiable sets that keep insertion order.
     */
    public StatusPost {
        likers = congelar(likers);
        viewedBy = congelar(viewedBy);
    }

    /** Copia imutavel que preserva a ordem; nulo ou vazio vira conjunto vazio. */
    private static Set<UUID> congelar(Set<UUID> origem) {
        // Null and empty both become Set.of(), so the accessors never return null.
        return origem == null || origem.isEmpty()
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(origem));
    }

    /** Um story nasce sem curtidas, sem visualizacoes e sem cor fixa. */
    public static StatusPost create(UUID ownerId, String ownerName, String type, String photo, String text,
            String caption, long gameTime) {
        return create(ownerId, ownerName, type, photo, text, caption, gameTime, -1);
    }

    /** Variante com indice de cor de fundo. */
    public static StatusPost create(UUID ownerId, String ownerName, String type, String photo, String text,
            String caption, long gameTime, int bgColorIndex) {
        // Text fields are bounded with the same caps the codec uses, so a new story always fits
        // the wire limits.
        return new StatusPost(ownerId, Wire.texto(ownerName, TETO_NOME), Wire.texto(type, TETO_TIPO),
                Wire.texto(photo, TETO_FOTO), Wire.texto(text, TETO_TEXTO),
                Wire.texto(caption, TETO_LEGENDA), gameTime, Set.of(), bgColorIndex, Set.of(), 0, 0);
    }

    private static final int TETO_NOME = 32;
    private static final int TETO_TIPO = 16;
    private static final int TETO_FOTO = 8192;
    private static final int TETO_TEXTO = 128;
    private static final int TETO_LEGENDA = 96;
    private static final int TETO_PESSOAS = 64;

    public static final class_9139<class_9129, StatusPost> STREAM_CODEC = class_9139.method_56437(
            (buf, valor) -> {
                // Write order must match the decoder below field for field.
                Wire.id(buf, valor.ownerId());
                Wire.txt(buf, valor.ownerName(), TETO_NOME);
                Wire.txt(buf, valor.type(), TETO_TIPO);
                Wire.txt(buf, valor.photo(), TETO_FOTO);
                Wire.txt(buf, valor.text(), TETO_TEXTO);
                Wire.txt(buf, valor.caption(), TETO_LEGENDA);
                buf.method_52974(valor.gameTime());
                Wire.ids(buf, valor.likers(), TETO_PESSOAS);
                buf.method_10804(valor.bgColorIndex());
                Wire.ids(buf, valor.viewedBy(), TETO_PESSOAS);
                // The effective counts are sent, not the raw totals, so the receiver's likeTotal
                // and viewTotal are never below the sizes of the lists sent with them.
                buf.method_10804(valor.likeCount());
                buf.method_10804(valor.viewCount());
            },
            buf -> {
                UUID dono = Wire.id(buf);
                String nome = Wire.txt(buf, TETO_NOME);
                String tipo = Wire.txt(buf, TETO_TIPO);
                String foto = Wire.txt(buf, TETO_FOTO);
                String texto = Wire.txt(buf, TETO_TEXTO);
                String legenda = Wire.txt(buf, TETO_LEGENDA);
                long quando = buf.readLong();
                Set<UUID> curtidas = Wire.ids(buf, TETO_PESSOAS);
                int cor = buf.method_10816();
                Set<UUID> vistas = Wire.ids(buf, TETO_PESSOAS);
                int totalCurtidas = buf.method_10816();
                // Arguments are evaluated left to right, so the final varint read inline here is
                // the view total that follows the like total.
                return new StatusPost(dono, nome, tipo, foto, texto, legenda, quando, curtidas, cor,
                        vistas, totalCurtidas, buf.method_10816());
            });

    /** Tempo de vida de um story, em ticks de jogo. */
    public static final long DURACAO_TICKS = 24_000L;

    private static final String K_DONO = "dono";
    private static final String K_NOME = "nome";
    private static final String K_TIPO = "tipo";
    private static final String K_FOTO = "foto";
    private static final String K_TEXTO = "txt";
    private static final String K_LEGENDA = "leg";
    private static final String K_TEMPO = "t";
    private static final String K_CURTIDAS = "curtidas";
    private static final String K_COR = "cor";
    private static final String K_VISTAS = "vistas";

    /**
     * Network totals start at 0 here, so the counts fall back to the stored list sizes. A missing
     * color key gives -1, which means no fixed color.
     */
    public static StatusPost load(class_2487 data) {
        Set<UUID> curtidas = new LinkedHashSet<>();
        Wire.lerIdsCurtos(data, K_CURTIDAS, curtidas);
        Set<UUID> vistas = new LinkedHashSet<>();
        Wire.lerIdsCurtos(data, K_VISTAS, vistas);
        return new StatusPost(data.method_25926(K_DONO), data.method_10558(K_NOME),
                data.method_10558(K_TIPO), ImageVault.naCarga(data.method_10558(K_FOTO)),
                data.method_10558(K_TEXTO), data.method_10558(K_LEGENDA),
                data.method_10537(K_TEMPO), curtidas,
                data.method_10545(K_COR) ? data.method_10550(K_COR) : -1,
                vistas, 0, 0);
    }

    public class_2487 save() {
        class_2487 data = new class_2487();
        data.method_25927(K_DONO, ownerId);
        data.method_10582(K_NOME, ownerName);
        data.method_10582(K_TIPO, type);
        data.method_10582(K_FOTO, photo);
        data.method_10582(K_TEXTO, text);
        data.method_10582(K_LEGENDA, caption);
        data.method_10544(K_TEMPO, gameTime);
        data.method_10569(K_COR, bgColorIndex);
        // Os totais recebidos pela rede nao sao persistidos; so os ids conhecidos.
        data.method_10566(K_CURTIDAS, Wire.idsCurtos(likers));
        // The viewer list is written only when it has entries; load then leaves it empty when the
        // key is absent.
        if (!viewedBy.isEmpty()) {
            data.method_10566(K_VISTAS, Wire.idsCurtos(viewedBy));
        }
        return data;
    }

    /** Curtida da pessoa, desfazendo a anterior se ela ja tinha dado. */
    public StatusPost toggleLike(UUID quem) {
        if (quem == null) {
            return this;
        }
        // Works on a copy because likers is unmodifiable. Both totals reset to 0, so likeCount
        // becomes the new list size.
        Set<UUID> proximas = new LinkedHashSet<>(likers);
        if (!proximas.remove(quem)) {
            proximas.add(quem);
        }
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime, proximas,
                bgColorIndex, viewedBy, 0, 0);
    }

    /** Registra que {@code quem} abriu o story; o dono e quem ja viu nao contam de novo. */
    public StatusPost markViewed(UUID quem) {
        // Null, the owner and repeat viewers return the same instance, so the view count does not
        // change.
        if (quem == null || quem.equals(ownerId) || viewedBy.contains(quem)) {
            return this;
        }
        Set<UUID> proximos = new LinkedHashSet<>(viewedBy);
        proximos.add(quem);
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime, likers,
                bgColorIndex, proximos, 0, 0);
    }

    /** Poe o espectador no inicio das listas de curtidas e de visualizacoes, se ele estiver nelas. */
    public StatusPost paraQuemVe(UUID espectador) {
        if (espectador == null) {
            return this;
        }
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime,
                naFrente(likers, espectador), bgColorIndex, naFrente(viewedBy, espectador), 0, 0);
    }

    /**
     * Returns the original set when the viewer is absent. Otherwise addAll keeps the viewer in the
     * first position, because re-adding an existing element does not move it in a LinkedHashSet.
     */
    private static Set<UUID> naFrente(Set<UUID> origem, UUID quem) {
        if (!origem.contains(quem)) {
            return origem;
        }
        Set<UUID> saida = new LinkedHashSet<>();
        saida.add(quem);
        saida.addAll(origem);
        return saida;
    }

    public boolean vivoEm(long agora) {
        // Example: with gameTime 1000, the story is alive up to agora 24999 and expires at 25000.
        return agora - gameTime < DURACAO_TICKS;
    }

    /** A contagem nunca desce abaixo do tamanho da lista local. */
    public int viewCount() {
        return Math.max(viewedBy.size(), viewTotal);
    }

    /** Se {@code quem} abriu este story. */
    public boolean viewedByUser(UUID quem) {
        return quem != null && viewedBy.contains(quem);
    }

    /** A contagem nunca desce abaixo do tamanho da lista local. */
    public int likeCount() {
        return Math.max(likers.size(), likeTotal);
    }

    /** Se {@code quem} curtiu este story. */
    public boolean likedBy(UUID quem) {
        return quem != null && likers.contains(quem);
    }

    /** Copia da lista de quem curtiu, na ordem do conjunto. */
    public List<UUID> likerList() {
        return new ArrayList<>(likers);
    }
}
