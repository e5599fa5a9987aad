/*
 * Immutable status post that travels over the network through STREAM_CODEC and to disk through
 * load and save. Likes and views are held as insertion-ordered, unmodifiable UUID sets. Every
 * change (toggleLike, markViewed, paraQuemVe) returns a new copy with likeTotal and viewTotal
 * reset to 0, so the counts fall back to the set sizes. The codec sends each set with a cap of 64,
 * while the full counts travel separately, and likeCount and viewCount take the larger of set size
 * and total. vivoEm expires a post one game day of ticks after gameTime.
 */
package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Publicação no Status: dono, tipo, conteúdo, cor de fundo, quem curtiu e
 * quem viu.
 */
public record StatusPost(
        UUID ownerId,
        String ownerName,
        String type,
        String photo,
        String text,
        String caption,
        long gameTime,
        Set<UUID> likers,
        int bgColorIndex,
        Set<UUID> viewedBy,
        // Total de curtidas vindo do cabo; zero = derivar do conjunto likers.
        int likeTotal,
        // Total de espectadores. A lista viewedBy é limitada em 64 no cabo;
        // a contagem não.
        int viewTotal
) {
    private static final int TETO_NOME = 32;
    private static final int TETO_TIPO = 16;
    private static final int TETO_FOTO = 64 * 128;
    private static final int TETO_TEXTO = 128;
    private static final int TETO_LEGENDA = 96;
    /**
     * Shared cap for the likers and viewedBy id sets in the codec; counts beyond it are carried by
     * the separate total fields.
     */
    private static final int TETO_PESSOAS = 64;

    /**
     * The compact constructor normalizes both sets. Later changes to the set a caller passed in
     * never reach the post, because a non-empty set is copied into a new LinkedHashSet before
     * being wrapped.
     */
    public StatusPost {
        likers = congelar(likers);
        viewedBy = congelar(viewedBy);
    }

    private static Set<UUID> congelar(Set<UUID> origem) {
        // Null and empty both become the shared Set.of(). A LinkedHashSet copy keeps the caller's
        // iteration order, which paraQuemVe relies on.
        return origem == null || origem.isEmpty()
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(origem));
    }

    public static StatusPost create(UUID ownerId, String ownerName, String type, String photo,
            String text, String caption, long gameTime) {
        // Delegates with bgColorIndex -1, the same value load uses when the tag has no color key.
        return create(ownerId, ownerName, type, photo, text, caption, gameTime, -1);
    }

    public static StatusPost create(UUID ownerId, String ownerName, String type, String photo,
            String text, String caption, long gameTime, int bgColorIndex) {
        // Runs every text through Wire.texto with the same caps the codec uses. The post starts
        // with no likes, no views and both totals at 0.
        return new StatusPost(ownerId, Wire.texto(ownerName, TETO_NOME), Wire.texto(type, TETO_TIPO),
                Wire.texto(photo, TETO_FOTO), Wire.texto(text, TETO_TEXTO), Wire.texto(caption, TETO_LEGENDA),
                gameTime, Set.of(), bgColorIndex, Set.of(), 0, 0);
    }

    /**
     * The decoder passes constructor arguments that Java evaluates left to right, so its reads
     * happen in exactly the order the encoder writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StatusPost> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                Wire.id(buf, valor.ownerId());
                Wire.txt(buf, valor.ownerName(), TETO_NOME);
                Wire.txt(buf, valor.type(), TETO_TIPO);
                Wire.txt(buf, valor.photo(), TETO_FOTO);
                Wire.txt(buf, valor.text(), TETO_TEXTO);
                Wire.txt(buf, valor.caption(), TETO_LEGENDA);
                buf.writeLong(valor.gameTime());
                Wire.ids(buf, valor.likers(), TETO_PESSOAS);
                buf.writeVarInt(valor.bgColorIndex());
                Wire.ids(buf, valor.viewedBy(), TETO_PESSOAS);
                // Sends likeCount() and viewCount() rather than the raw totals. For example, with
                // 70 likers and the id set arriving cut to 64, the receiver's likeCount is max(64,
                // 70) = 70.
                buf.writeVarInt(valor.likeCount());
                buf.writeVarInt(valor.viewCount());
            },
            buf -> new StatusPost(
                    Wire.id(buf),
                    Wire.txt(buf, TETO_NOME),
                    Wire.txt(buf, TETO_TIPO),
                    Wire.txt(buf, TETO_FOTO),
                    Wire.txt(buf, TETO_TEXTO),
                    Wire.txt(buf, TETO_LEGENDA),
                    buf.readLong(),
                    Wire.ids(buf, TETO_PESSOAS),
                    buf.readVarInt(),
                    Wire.ids(buf, TETO_PESSOAS),
                    buf.readVarInt(),
                    buf.readVarInt()));

    /** 1 dia de jogo — em TICKS de jogo (24000), não em milissegundos de relógio. */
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
     * Both totals are 0 here, so after loading, the counts come only from the stored sets. A
     * missing color key gives -1.
     */
    public static StatusPost load(CompoundTag tag) {
        Set<UUID> curtidas = new LinkedHashSet<>();
        Wire.lerIdsCurtos(tag, K_CURTIDAS, curtidas);
        Set<UUID> vistas = new LinkedHashSet<>();
        Wire.lerIdsCurtos(tag, K_VISTAS, vistas);
        return new StatusPost(tag.getUUID(K_DONO), tag.getString(K_NOME), tag.getString(K_TIPO),
                ImageVault.naCarga(tag.getString(K_FOTO)), tag.getString(K_TEXTO),
                tag.getString(K_LEGENDA), tag.getLong(K_TEMPO), curtidas,
                tag.contains(K_COR) ? tag.getInt(K_COR) : -1, vistas, 0, 0);
    }

    /**
     * Counts are not saved, because they are rebuilt from the sets on load. The color and likes
     * are always written, while views are written only when non-empty.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_DONO, ownerId);
        tag.putString(K_NOME, ownerName);
        tag.putString(K_TIPO, type);
        tag.putString(K_FOTO, photo);
        tag.putString(K_TEXTO, text);
        tag.putString(K_LEGENDA, caption);
        tag.putLong(K_TEMPO, gameTime);
        tag.putInt(K_COR, bgColorIndex);
        tag.put(K_CURTIDAS, Wire.idsCurtos(likers));
        if (!viewedBy.isEmpty()) {
            tag.put(K_VISTAS, Wire.idsCurtos(viewedBy));
        }
        return tag;
    }

    /**
     * A null liker returns this unchanged.
     */
    public StatusPost toggleLike(UUID liker) {
        if (liker == null) {
            return this;
        }
        Set<UUID> proximas = new LinkedHashSet<>(likers);
        // A failed remove means the id was absent, so it is appended at the end. A second call for
        // the same id undoes the first.
        if (!proximas.remove(liker)) {
            proximas.add(liker);
        }
        return comCurtidas(proximas);
    }

    /** Cópia com novas curtidas; os totais voltam a ser derivados dos conjuntos. */
    private StatusPost comCurtidas(Set<UUID> proximas) {
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime, proximas,
                bgColorIndex, viewedBy, 0, 0);
    }

    /**
     * Same shape as comCurtidas but for views. Resetting the totals makes viewCount equal the new
     * set size.
     */
    private StatusPost comVistas(Set<UUID> proximos) {
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime, likers,
                bgColorIndex, proximos, 0, 0);
    }

    /**
     * Cópia para um espectador: ele passa para a frente das listas de
     * curtidas e de vistas em que aparece.
     */
    public StatusPost paraQuemVe(UUID espectador) {
        if (espectador == null) {
            return this;
        }
        // Both totals reset to 0 here as well, so counts become set sizes in the copy.
        return new StatusPost(ownerId, ownerName, type, photo, text, caption, gameTime,
                naFrente(likers, espectador), bgColorIndex, naFrente(viewedBy, espectador), 0, 0);
    }

    /** Devolve o conjunto com {@code quem} em primeiro, se ele estiver nele. */
    private static Set<UUID> naFrente(Set<UUID> origem, UUID quem) {
        // When the id is absent, the original set instance is returned without copying.
        if (!origem.contains(quem)) {
            return origem;
        }
        // Example: {A, B, C} with quem = C gives {C, A, B}, because addAll skips the C already
        // added.
        Set<UUID> saida = new LinkedHashSet<>();
        saida.add(quem);
        saida.addAll(origem);
        return saida;
    }

    /**
     * Marca VISTO. O dono não conta como espectador do próprio post, e quem já
     * está na lista devolve o mesmo post.
     */
    public StatusPost markViewed(UUID viewer) {
        // Null, the owner and a repeat viewer all return this unchanged, so the view count never
        // grows from them.
        if (viewer == null || viewer.equals(ownerId) || viewedBy.contains(viewer)) {
            return this;
        }
        // The new viewer is appended after the existing ones.
        Set<UUID> proximos = new LinkedHashSet<>(viewedBy);
        proximos.add(viewer);
        return comVistas(proximos);
    }

    public boolean vivoEm(long gameTimeAtual) {
        // Example: gameTime 1000 is alive through tick 24999 and expires at 25000. A current time
        // before gameTime gives a negative difference and counts as alive.
        return gameTimeAtual - gameTime < DURACAO_TICKS;
    }

    public int likeCount() {
        // The larger of set size and wire total, so a total of 0 means the set size is used.
        return Math.max(likers.size(), likeTotal);
    }

    public int viewCount() {
        return Math.max(viewedBy.size(), viewTotal);
    }

    public boolean viewedByUser(UUID viewer) {
        // Null always answers false.
        return viewer != null && viewedBy.contains(viewer);
    }

    public boolean likedBy(UUID liker) {
        // Null always answers false.
        return liker != null && likers.contains(liker);
    }

    /** Cópia mutável de quem curtiu. */
    public List<UUID> likerList() {
        // The copy is in set order, so after paraQuemVe the viewer comes first if they liked the
        // post.
        return new ArrayList<>(likers);
    }
}
