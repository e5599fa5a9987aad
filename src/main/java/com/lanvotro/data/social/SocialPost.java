/*
 * Holds one post with its like, dislike and repost voter sets and a capped comment list, and
 * serves it in two shapes. On the server the sets are the truth: like, dislike, repost and comment
 * change them, and save and load round-trip them through NBT. For a client, paraQuemVe builds a
 * copy whose total fields carry the counts and viewer flags. STREAM_CODEC then sends only those
 * totals plus the newest comments, so a decoded post has empty sets, and the count getters bridge
 * both shapes through total.
 */
package com.lanvotro.data.social;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Um post publicado, com curtidas, reposts e comentarios. */
public final class SocialPost {
    private static final int TETO_TITULO = 64;
    private static final int TETO_CORPO = 192;
    private static final int TETO_IMAGEM = 8192;
    /**
     * Up to 64 comments are kept in storage, but only 8 are sent; commentCount still reports the
     * full number on the client.
     */
    private static final int GUARDA_COMENTARIOS = 64;
    private static final int JANELA_COMENTARIOS = 8;

    private static final String K_ID = "id";
    private static final String K_AUTOR = "de";
    private static final String K_APELIDO = "user";
    private static final String K_TITULO = "titulo";
    private static final String K_CORPO = "txt";
    private static final String K_IMAGEM = "foto";
    private static final String K_TEMPO = "t";
    private static final String K_CURTIDAS = "curtidas";
    private static final String K_DESCURTIDAS = "descurtidas";
    private static final String K_REPOSTS = "reposts";
    private static final String K_FIO = "comentarios";

    private final UUID chave;
    private final UUID autor;
    private final String apelido;
    private final String titulo;
    private final String corpo;
    private final String imagem;
    private final long quando;

    /**
     * LinkedHashSet keeps one entry per player in insertion order, so repeated votes by the same
     * UUID cannot inflate a count, and the saved ID lists keep their order.
     */
    private final Set<UUID> curtidas = new LinkedHashSet<>();
    private final Set<UUID> descurtidas = new LinkedHashSet<>();
    private final Set<UUID> repostagens = new LinkedHashSet<>();
    private final List<SocialComment> fio = new ArrayList<>();
    /**
     * These stay 0 on server instances; only the decoder and paraQuemVe fill them, and total falls
     * back to the sets while they are 0.
     */
    private int totalCurtidas;
    private int totalDescurtidas;
    private int totalRepostagens;
    private int totalComentarios;
    private boolean euCurti;
    private boolean euRepostei;

    /**
     * Every path, including decode and paraQuemVe, passes through here, so the username is cleaned
     * and the text fields are capped again on each copy.
     */
    private SocialPost(UUID chave, UUID autor, String apelido, String titulo, String corpo, String imagem, long quando) {
        this.chave = chave;
        this.autor = autor;
        this.apelido = SocialProfile.cleanUsername(apelido);
        this.titulo = Wire.texto(titulo, TETO_TITULO);
        this.corpo = Wire.texto(corpo, TETO_CORPO);
        this.imagem = Wire.texto(imagem, TETO_IMAGEM);
        this.quando = quando;
    }

    public static SocialPost create(UUID autor, String apelido, String titulo, String corpo, String imagem, long quando) {
        return new SocialPost(UUID.randomUUID(), autor, apelido, titulo, corpo, imagem, quando);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialPost> STREAM_CODEC = StreamCodec.of(
            (buf, post) -> {
                Wire.id(buf, post.chave);
                Wire.id(buf, post.autor);
                Wire.txt(buf, post.apelido, SocialProfile.TETO_USUARIO);
                Wire.txt(buf, post.titulo, TETO_TITULO);
                Wire.txt(buf, post.corpo, TETO_CORPO);
                Wire.txt(buf, post.imagem, TETO_IMAGEM);
                buf.writeLong(post.quando);
                // The decoder must read these varints and booleans in this exact order; the second
                // count is written from descurtidas() and read back into totalDescurtidas.
                buf.writeVarInt(post.likeCount());
                buf.writeVarInt(post.descurtidas());
                buf.writeVarInt(post.repostCount());
                buf.writeBoolean(post.euCurti);
                buf.writeBoolean(post.euRepostei);
                Wire.txt(buf, post.repostadoPor, SocialProfile.TETO_USUARIO);
                buf.writeVarInt(post.commentCount());
                // Viajam so os comentarios mais novos; o total vai no varint acima.
                Wire.cauda(buf, post.fio, JANELA_COMENTARIOS, SocialComment.STREAM_CODEC);
            },
            buf -> {
                SocialPost post = new SocialPost(
                        Wire.id(buf),
                        Wire.id(buf),
                        Wire.txt(buf, SocialProfile.TETO_USUARIO),
                        Wire.txt(buf, TETO_TITULO),
                        Wire.txt(buf, TETO_CORPO),
                        Wire.txt(buf, TETO_IMAGEM),
                        buf.readLong());
                post.totalCurtidas = buf.readVarInt();
                post.totalDescurtidas = buf.readVarInt();
                post.totalRepostagens = buf.readVarInt();
                post.euCurti = buf.readBoolean();
                post.euRepostei = buf.readBoolean();
                post.repostadoPor = Wire.txt(buf, SocialProfile.TETO_USUARIO);
                post.totalComentarios = buf.readVarInt();
                // fio receives at most JANELA_COMENTARIOS entries, while totalComentarios keeps
                // the real count for display.
                post.fio.addAll(Wire.lista(buf, JANELA_COMENTARIOS, SocialComment.STREAM_CODEC));
                return post;
            });

    public static SocialPost load(CompoundTag tag) {
        SocialPost post = new SocialPost(
                tag.getUUID(K_ID),
                tag.getUUID(K_AUTOR),
                tag.getString(K_APELIDO),
                tag.getString(K_TITULO),
                tag.getString(K_CORPO),
                ImageVault.naCarga(tag.getString(K_IMAGEM)),
                tag.getLong(K_TEMPO));

        Wire.lerIdsNbt(tag, K_CURTIDAS, post.curtidas);
        Wire.lerIdsNbt(tag, K_DESCURTIDAS, post.descurtidas);
        Wire.lerIdsNbt(tag, K_REPOSTS, post.repostagens);

        // Entries that are not compounds, or that lack an id UUID, are skipped instead of failing
        // the whole load.
        for (Tag bruto : tag.getList(K_FIO, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID(K_ID)) {
                post.fio.add(SocialComment.load(item));
            }
        }
        // Data saved with more than 64 comments is cut down to the newest 64 here.
        post.podarComentarios();

        return post;
    }

    /**
     * Only the raw voter sets and the full comment list are stored; the totals and viewer flags
     * are rebuilt for each viewer through paraQuemVe.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_ID, this.chave);
        tag.putUUID(K_AUTOR, this.autor);
        tag.putString(K_APELIDO, this.apelido);
        tag.putString(K_TITULO, this.titulo);
        tag.putString(K_CORPO, this.corpo);
        tag.putString(K_IMAGEM, this.imagem);
        tag.putLong(K_TEMPO, this.quando);
        tag.put(K_CURTIDAS, Wire.idsNbt(this.curtidas));
        tag.put(K_DESCURTIDAS, Wire.idsNbt(this.descurtidas));
        tag.put(K_REPOSTS, Wire.idsNbt(this.repostagens));

        ListTag comentarios = new ListTag();
        for (SocialComment comentario : this.fio) {
            comentarios.add(comentario.save());
        }
        tag.put(K_FIO, comentarios);

        return tag;
    }

    /**
     * Copia o post pra sair no pacote, com os totais ja contados e marcando se esse
     * espectador curtiu ou repostou. {@code espectador} null sai desmarcado.
     */
    public SocialPost paraQuemVe(UUID espectador) {
        // The copy starts with empty sets, so its counts come from the totals set below. A true
        // zero total falls back to the empty set in total and still reads 0.
        SocialPost view = new SocialPost(chave, autor, apelido, titulo, corpo, imagem, quando);
        view.totalCurtidas = likeCount();
        view.totalDescurtidas = descurtidas();
        view.totalRepostagens = repostCount();
        view.totalComentarios = commentCount();
        view.euCurti = espectador != null && curtidas.contains(espectador);
        view.euRepostei = espectador != null && repostagens.contains(espectador);
        // The comment records are shared with the original list, not rebuilt.
        view.fio.addAll(fio);

        // The copy's repostadoPor starts empty; comRepostador can set it on the returned view.
        return view;
    }

    public UUID id() { return this.chave; }

    public UUID authorId() { return this.autor; }

    public long gameTime() { return this.quando; }

    public String username() { return this.apelido; }

    public String title() { return this.titulo; }

    public String text() { return this.corpo; }

    public String photo() { return this.imagem; }

    public List<SocialComment> comments() { return this.fio; }

    /**
     * Example: a server post with 3 likers has totalCurtidas 0, so this returns the set size 3; a
     * decoded post with totalCurtidas 3 and an empty set also returns 3.
     */
    public int likeCount() { return total(this.totalCurtidas, this.curtidas); }

    public int descurtidas() { return total(this.totalDescurtidas, this.descurtidas); }

    public int repostCount() { return total(this.totalRepostagens, this.repostagens); }

    public int commentCount() { return total(this.totalComentarios, this.fio); }

    /** Usa o total vindo do pacote quando houver; senao conta a colecao local. */
    private static int total(int vindo, Collection<?> local) {
        return vindo > 0 ? vindo : local.size();
    }

    public boolean likedByMe() { return this.euCurti; }

    public boolean repostedByMe() { return this.euRepostei; }

    /** Quem aparece no cabecalho do cartao de um repost -- vazio num post original. */
    private String repostadoPor = "";

    public String repostedBy() { return this.repostadoPor == null ? "" : this.repostadoPor; }

    /**
     * Mutates this instance and returns it for chaining; a null name becomes an empty string.
     */
    public SocialPost comRepostador(String apelido) {
        this.repostadoPor = apelido == null ? "" : apelido;

        return this;
    }

    /**
     * This is a read-only view over the live set, so it reflects later repost calls.
     */
    public java.util.Set<UUID> reposters() {
        return java.util.Collections.unmodifiableSet(this.repostagens);
    }

    // Alterna a curtida do jogador e tira a descurtida dele.
    public boolean like(UUID jogador) {
        // Trace: any dislike is dropped first. If the player was in curtidas, remove returns true
        // and the like is cleared; otherwise the like is added. The result is always true.
        this.descurtidas.remove(jogador);

        if (!this.curtidas.remove(jogador)) {
            this.curtidas.add(jogador);
        }
        return true;
    }

    // Tira a curtida do jogador e marca a descurtida; false se ja estava descurtido.
    public boolean dislike(UUID jogador) {
        this.curtidas.remove(jogador);

        // This is not a toggle, so a second call leaves the dislike in place and returns false.
        return this.descurtidas.add(jogador);
    }

    // Alterna o repost do jogador.
    public boolean repost(UUID jogador) {
        if (!this.repostagens.remove(jogador)) {
            this.repostagens.add(jogador);
        }
        return true;
    }

    // Comentario vazio nao entra: devolve false.
    public boolean comment(UUID jogador, String apelido, String texto, long quando) {
        // The check uses the same cap as SocialComment.create, so text that would end up blank is
        // rejected before any comment is built.
        if (Wire.texto(texto, SocialComment.TETO_TEXTO).isBlank()) {
            return false;
        }
        // Comentario novo entra por ultimo; os mais antigos alem do teto saem.
        this.fio.add(SocialComment.create(jogador, apelido, texto, quando));
        podarComentarios();

        return true;
    }

    private void podarComentarios() {
        // Example: with 66 comments excedente is 2, so indices 0 and 1, the two oldest, are
        // cleared in one subList call.
        int excedente = this.fio.size() - GUARDA_COMENTARIOS;
        if (excedente > 0) {
            this.fio.subList(0, excedente).clear();
        }
    }
}
