package fab.celular.data;

import fab.celular.data.chat.MessagesView;
import fab.celular.data.gallery.GalleryView;
import fab.celular.data.games.TetrisStats;
import fab.celular.data.games.chess.ChessView;
import fab.celular.data.legacychat.LegacyChatView;
import fab.celular.data.notes.NotesView;
import fab.celular.data.paint.PaintView;
import fab.celular.data.social.SocialView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Visão completa do dono que o servidor envia ao próprio cliente.
 *
 * @param caixaDeMensagens as conversas deste celular.
 * @param redeSocial o feed da rede social.
 * @param gallery a galeria do celular deste dono.
 * @param notes o bloco de notas deste celular.
 * @param globalChat o bate-papo geral, compartilhado entre todos.
 */
public record DeviceView(
        UUID ownerId,
        String ownerName,
        String phoneNumber,
        String statusMessage,
        String themeId,
        /** Retrato do dono. Vazio = sem foto. */
        String profilePhoto,
        /** O celular deste dono está ligado? */
        boolean online,
        int knownProfiles,
        List<ContactView> contacts,
        SearchResult searchResult,
        MessagesView caixaDeMensagens,
        SocialView redeSocial,
        GalleryView gallery,
        NotesView notes,
        LegacyChatView globalChat,
        /** As estatísticas de Tetris deste celular. */
        TetrisStats tetris,
        /** A tela de desenho deste celular. */
        PaintView paint,
        /** A partida de xadrez deste celular. */
        ChessView xadrez,
        /** Se este celular tem senha. É a presença do segredo, nunca o código. */
        boolean hasPassword,
        /** Se o dono é o <b>Olho</b> da equipe. */
        boolean ehOlhoDaEquipe) {
    /** Tamanho máximo da agenda enviada. */
    public static final int TETO_CONTATOS = 64;

    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 24;
    private static final int TETO_FRASE = 64;
    private static final int TETO_TEMA = 32;
    private static final int TETO_FOTO = 8192;

    public static final DeviceView EMPTY = new DeviceView(
            Wire.ZERO,
            "Unknown",
            "000000",
            "Syncing with server",
            "dark",
            "",
            false,
            0,
            List.of(),
            SearchResult.EMPTY,
            MessagesView.EMPTY,
            SocialView.EMPTY,
            GalleryView.EMPTY,
            NotesView.EMPTY,
            LegacyChatView.EMPTY,
            TetrisStats.EMPTY,
            PaintView.EMPTY,
            ChessView.EMPTY,
            false,
            false);

    /**
     * Mescla a agenda com os perfis conhecidos do servidor, sem repetir contato por id
     * nem por número e ignorando o dono excluído.
     *
     * <p>Contato automático nasce {@code saved=false}.
     */
    public DeviceView comAgendaAutomaticaDe(Map<UUID, UserProfile> profiles, UUID donoExcluido) {
        // Saved contacts come first and always stay; a profile is added only if its id, its number
        // and the excluded owner all differ from the ones already present.
        List<ContactView> merged = new ArrayList<>(contacts.size() + profiles.size());
        Set<UUID> idsConhecidos = new HashSet<>();
        Set<String> numerosConhecidos = new HashSet<>();

        for (ContactView contact : contacts) {
            merged.add(contact);
            idsConhecidos.add(contact.contactId());
            // Numbers are remembered too, so a profile whose number is already saved under another
            // id does not show up twice.
            numerosConhecidos.add(contact.number());
        }
        for (UserProfile profile : profiles.values()) {
            if (profile.ownerId().equals(donoExcluido)
                    || idsConhecidos.contains(profile.ownerId())
                    || numerosConhecidos.contains(profile.phoneNumber())) {
                continue;
            }
            merged.add(new ContactView(profile.ownerId(), profile.phoneNumber(),
                    profile.ownerName(), profile.profilePhoto(), false, true, false));
        }
        return comContatos(merged);
    }

    /**
     * Marca a agenda com quem tem o celular ligado agora e com cadastro.
     */
    public DeviceView withOnlineContacts(Set<UUID> ligados, Predicate<UUID> registered) {
        // An empty agenda returns this instance unchanged.
        if (contacts.isEmpty()) {
            return this;
        }
        List<ContactView> marcada = new ArrayList<>(contacts.size());
        for (ContactView contato : contacts) {
            marcada.add(contato.comPresenca(
                    ligados != null && ligados.contains(contato.contactId()),
                    registered.test(contato.contactId())));
        }
        return comContatos(marcada);
    }

    /**
     * Copies every other field unchanged; a new record component must also be added here or it is
     * lost whenever the agenda is replaced.
     */
    private DeviceView comContatos(List<ContactView> merged) {
        return new DeviceView(ownerId, ownerName, phoneNumber, statusMessage, themeId,
                profilePhoto,
                online, knownProfiles, merged, searchResult, caixaDeMensagens, redeSocial, gallery, notes, globalChat, tetris, paint, xadrez, hasPassword, ehOlhoDaEquipe);
    }

    /**
     * The writer and the reader must list the same fields in the same order with the same caps;
     * any change on one side shifts every later read.
     */
    public static final class_9139<class_9129, DeviceView> STREAM_CODEC = class_9139.method_56437(
            (buf, value) -> {
                Wire.id(buf, value.ownerId());
                Wire.txt(buf, value.ownerName(), TETO_NOME);
                Wire.txt(buf, value.phoneNumber(), TETO_NUMERO);
                Wire.txt(buf, value.statusMessage(), TETO_FRASE);
                Wire.txt(buf, value.themeId(), TETO_TEMA);
                Wire.txt(buf, value.profilePhoto(), TETO_FOTO);
                buf.method_52964(value.online());
                buf.method_10804(value.knownProfiles());
                // The agenda is capped at TETO_CONTATOS on the wire, so a larger merged list does
                // not reach the client in full.
                Wire.lista(buf, value.contacts(), TETO_CONTATOS, ContactView.STREAM_CODEC);
                SearchResult.STREAM_CODEC.encode(buf, value.searchResult());
                MessagesView.STREAM_CODEC.encode(buf, value.caixaDeMensagens());
                SocialView.STREAM_CODEC.encode(buf, value.redeSocial());
                GalleryView.STREAM_CODEC.encode(buf, value.gallery());
                NotesView.STREAM_CODEC.encode(buf, value.notes());
                LegacyChatView.STREAM_CODEC.encode(buf, value.globalChat());
                TetrisStats.STREAM_CODEC.encode(buf, value.tetris());
                PaintView.STREAM_CODEC.encode(buf, value.paint());
                ChessView.STREAM_CODEC.encode(buf, value.xadrez());
                buf.method_52964(value.hasPassword());
                buf.method_52964(value.ehOlhoDaEquipe());
            },
            buf -> new DeviceView(
                    Wire.id(buf),
                    Wire.txt(buf, TETO_NOME),
                    Wire.txt(buf, TETO_NUMERO),
                    Wire.txt(buf, TETO_FRASE),
                    Wire.txt(buf, TETO_TEMA),
                    Wire.txt(buf, TETO_FOTO),
                    buf.readBoolean(),
                    buf.method_10816(),
                    Wire.lista(buf, TETO_CONTATOS, ContactView.STREAM_CODEC),
                    SearchResult.STREAM_CODEC.decode(buf),
                    MessagesView.STREAM_CODEC.decode(buf),
                    SocialView.STREAM_CODEC.decode(buf),
                    GalleryView.STREAM_CODEC.decode(buf),
                    NotesView.STREAM_CODEC.decode(buf),
                    LegacyChatView.STREAM_CODEC.decode(buf),
                    TetrisStats.STREAM_CODEC.decode(buf),
                    PaintView.STREAM_CODEC.decode(buf),
                    ChessView.STREAM_CODEC.decode(buf),
                    buf.readBoolean(),
                    buf.readBoolean()));
}
