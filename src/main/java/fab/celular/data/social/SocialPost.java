package fab.celular.data.social;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Um post do Social: cabeçalho (id/autor/user/título/txt/foto/t), reações como sets
 * (curtidas/descurtidas/reposts) e os comentários como fio.
 *
 * <p>As cópias de {@link #paraQuemVe} levam os totais e o voto de quem olha: se curtiu
 * e se repostou ESTE post.
 */
public final class SocialPost {

    /** Tetos do título, do corpo e da foto. */
    private static final int TETO_TITULO = 64, TETO_CORPO = 192, TETO_IMAGEM = 8192;

    /** Tetos do fio: quantos comentários ficam guardados e quantos viajam no pacote. */
    private static final int GUARDA_COMENTARIOS = 64, JANELA_COMENTARIOS = 8;

    private static final String K_ID = "id", K_AUTOR = "de", K_APELIDO = "user",
            K_TITULO = "titulo", K_CORPO = "txt", K_IMAGEM = "foto", K_TEMPO = "t",
            K_CURTIDAS = "curtidas", K_DESCURTIDAS = "descurtidas", K_REPOSTS = "reposts",
            K_FIO = "comentarios";

    private final UUID chave, autor;
    private final String apelido, titulo, corpo, imagem;
    private final long quando;
    /**
     * LinkedHashSet keeps insertion order and makes a duplicate vote a no-op.
     */
    private final Set<UUID> curtidas = new LinkedHashSet<>();
    private final Set<UUID> descurtidas = new LinkedHashSet<>();
    private final Set<UUID> repostagens = new LinkedHashSet<>();
    private final List<SocialComment> fio = new ArrayList<>();

    /** Totais vindos do pacote: quando > 0, valem no lugar do tamanho dos sets. */
    private int totalCurtidas, totalDescurtidas, totalRepostagens, totalComentarios;

    /** O voto de quem olha: se curtiu e se repostou. */
    private boolean euCurti, euRepostei;

    /** Nome de quem repostou ESTE post; vazio quando ninguém repostou. */
    private String repostadoPor = "";

    /**
     * Every text is cut or cleaned here, so both load and ler normalize their input.
     */
    private SocialPost(UUID chave, UUID autor, String apelido, String titulo,
                       String corpo, String imagem, long quando) {
        this.chave = chave;
        this.autor = autor;
        this.apelido = SocialProfile.cleanUsername(apelido);
        this.titulo = Wire.texto(titulo, TETO_TITULO);
        this.corpo = Wire.texto(corpo, TETO_CORPO);
        this.imagem = Wire.texto(imagem, TETO_IMAGEM);
        this.quando = quando;
    }

    public static SocialPost create(UUID autor, String apelido, String titulo, String corpo,
                                     String imagem, long quando) {
        return new SocialPost(UUID.randomUUID(), autor, apelido, titulo, corpo, imagem, quando);
    }

    public static final class_9139<class_9129, SocialPost> STREAM_CODEC =
            class_9139.method_56437(SocialPost::gravar, SocialPost::ler);

    /**
     * Field order must match ler exactly; moving one field shifts every read after it.
     */
    private static void gravar(class_9129 buf, SocialPost value) {
        Wire.id(buf, value.chave);
        Wire.id(buf, value.autor);
        Wire.txt(buf, value.apelido, SocialProfile.TETO_USUARIO);
        Wire.txt(buf, value.titulo, TETO_TITULO);
        Wire.txt(buf, value.corpo, TETO_CORPO);
        Wire.txt(buf, value.imagem, TETO_IMAGEM);
        buf.method_52974(value.quando);
        // Only totals go on the wire; the id sets stay on the server side.
        buf.method_10804(value.likeCount());       /* só os totais; os sets ficam no NBT */
        buf.method_10804(value.descurtidas());
        buf.method_10804(value.repostCount());
        buf.method_52964(value.euCurti);
        buf.method_52964(value.euRepostei);
        Wire.txt(buf, value.repostadoPor, SocialProfile.TETO_USUARIO);
        buf.method_10804(value.commentCount());    /* idem comentários */
        // Only the last 8 comments travel, while commentCount still carries the full total.
        Wire.cauda(buf, value.fio, JANELA_COMENTARIOS, SocialComment.STREAM_CODEC);
    }

    private static SocialPost ler(class_9129 buf) {
        SocialPost post = new SocialPost(Wire.id(buf), Wire.id(buf),
                Wire.txt(buf, SocialProfile.TETO_USUARIO), Wire.txt(buf, TETO_TITULO),
                Wire.txt(buf, TETO_CORPO), Wire.txt(buf, TETO_IMAGEM), buf.readLong());
        // A total of 0 received here falls back to the set size, which is empty on this side, so
        // it still reads 0.
        post.totalCurtidas = buf.method_10816();
        post.totalDescurtidas = buf.method_10816();
        post.totalRepostagens = buf.method_10816();
        post.euCurti = buf.readBoolean();
        post.euRepostei = buf.readBoolean();
        post.repostadoPor = Wire.txt(buf, SocialProfile.TETO_USUARIO);
        post.totalComentarios = buf.method_10816();
        post.fio.addAll(Wire.lista(buf, JANELA_COMENTARIOS, SocialComment.STREAM_CODEC));
        return post;
    }

    public static SocialPost load(class_2487 tag) {
        SocialPost post = new SocialPost(tag.method_25926(K_ID), tag.method_25926(K_AUTOR), tag.method_10558(K_APELIDO),
                tag.method_10558(K_TITULO), tag.method_10558(K_CORPO), ImageVault.naCarga(tag.method_10558(K_IMAGEM)),
                tag.method_10537(K_TEMPO));
        // The sets are filled after construction, since the constructor only takes the header.
        Wire.lerIdsNbt(tag, K_CURTIDAS, post.curtidas);
        Wire.lerIdsNbt(tag, K_DESCURTIDAS, post.descurtidas);
        Wire.lerIdsNbt(tag, K_REPOSTS, post.repostagens);
        // Type 10 selects compound entries; rows without an "id" are skipped.
        for (class_2520 raw : tag.method_10554(K_FIO, 10)) {   /* só compounds com id */
            if (raw instanceof class_2487 row && row.method_25928("id")) {
                post.fio.add(SocialComment.load(row));
            }
        }
        // Trims the stored thread to 64 on load as well as when a comment is added.
        post.podarComentarios();
        return post;
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927(K_ID, chave);
        tag.method_25927(K_AUTOR, autor);
        tag.method_10582(K_APELIDO, apelido);
        tag.method_10582(K_TITULO, titulo);
        tag.method_10582(K_CORPO, corpo);
        tag.method_10582(K_IMAGEM, imagem);
        tag.method_10544(K_TEMPO, quando);
        tag.method_10566(K_CURTIDAS, Wire.idsNbt(curtidas));
        tag.method_10566(K_DESCURTIDAS, Wire.idsNbt(descurtidas));
        tag.method_10566(K_REPOSTS, Wire.idsNbt(repostagens));
        class_2499 fio = new class_2499();
        for (SocialComment comment : this.fio) {
            fio.add(comment.save());
        }
        tag.method_10566(K_FIO, fio);
        return tag;
    }

    /** Cópia para quem olha: reações viram totais e o voto é o de {@code watcher} (ou nenhum, se nulo). */
    public SocialPost paraQuemVe(UUID watcher) {
        // The constructor copies no reactions, comments or reposter name, so each one is set
        // explicitly.
        SocialPost viaja = new SocialPost(chave, autor, apelido, titulo, corpo, imagem, quando);
        viaja.totalCurtidas = likeCount();
        viaja.totalDescurtidas = descurtidas();
        viaja.totalRepostagens = repostCount();
        viaja.totalComentarios = commentCount();
        // With a null watcher, both votes are false.
        viaja.euCurti = watcher != null && curtidas.contains(watcher);
        viaja.euRepostei = watcher != null && repostagens.contains(watcher);
        // Shares the comment objects but not the list; later comments on the original do not show
        // up here.
        viaja.fio.addAll(fio);
        return viaja;
    }

    public UUID id() { return chave; }

    public UUID authorId() { return autor; }

    public long gameTime() { return quando; }

    public String username() { return apelido; }

    public String title() { return titulo; }

    public String text() { return corpo; }

    public String photo() { return imagem; }

    public List<SocialComment> comments() { return fio; }

    /** Placares: em cópia vinda do pacote, vale o total recebido. */
    public int likeCount() { return total(totalCurtidas, curtidas); }

    public int descurtidas() { return total(totalDescurtidas, descurtidas); }

    public int repostCount() { return total(totalRepostagens, repostagens); }

    public int commentCount() { return total(totalComentarios, fio); }

    /** Se quem olha curtiu este post. */
    public boolean likedByMe() { return euCurti; }

    /** Se quem olha repostou este post. */
    public boolean repostedByMe() { return euRepostei; }

    /** Quem repostou ESTE post; "" quando ninguém repostou. */
    public String repostedBy() { return repostadoPor == null ? "" : repostadoPor; }
    /**
     * Changes this object and returns it, so it is meant for a copy from paraQuemVe; null becomes
     * "".
     */
    public SocialPost comRepostador(String nome) { this.repostadoPor = nome == null ? "" : nome; return this; }

    /** Os ids de quem repostou, só leitura. */
    public Set<UUID> reposters() { return Collections.unmodifiableSet(repostagens); }

    /**
     * A zero total cannot be told apart from "not received", so the set size is used then.
     */
    private static int total(int server, Collection<?> set) {
        return server > 0 ? server : set.size();
    }

    /** Curtir alterna a curtida e tira a descurtida de quem curte. Sempre true. */
    public boolean like(UUID watcher) {
        // The dislike is removed first, so one voter never holds both.
        descurtidas.remove(watcher);
        if (!curtidas.remove(watcher)) {
            curtidas.add(watcher);
        }
        return true;
    }

    /** Descurtir tira a curtida e marca a descurtida; false se já tinha descurtido. */
    public boolean dislike(UUID watcher) {
        curtidas.remove(watcher);
        return descurtidas.add(watcher);
    }

    /** Repostar alterna o repost. Sempre true. */
    public boolean repost(UUID watcher) {
        if (!repostagens.remove(watcher)) {
            repostagens.add(watcher);
        }
        return true;
    }

    /** Adiciona um comentário (com {@link SocialComment#create}); false = texto vazio. O fio é podado
     * para os últimos {@code GUARDA_COMENTARIOS}. */
    public boolean comment(UUID watcher, String commenter, String text, long gameTime) {
        // Blankness is checked after the same 128 cut that create applies.
        if (Wire.texto(text, SocialComment.TETO_TEXTO).isBlank()) {
            return false;
        }
        fio.add(SocialComment.create(watcher, commenter, text, gameTime));
        podarComentarios();
        return true;
    }

    private void podarComentarios() {
        int excedente = fio.size() - GUARDA_COMENTARIOS;
        if (excedente > 0) {
            // Drops from the front, keeping the 64 newest; e.g. 70 comments lose the first 6.
            fio.subList(0, excedente).clear();   /* os comentários mais velhos caem */
        }
    }
}
