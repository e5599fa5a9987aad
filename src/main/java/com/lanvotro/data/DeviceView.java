/*
 * Whole phone state encoded as a single unit: owner identity and settings, the contact list, the
 * last number lookup, and one nested view per app. Two methods derive adjusted copies of the
 * contact list, comAgendaAutomaticaDe to add known profiles and withOnlineContacts to set
 * presence, and both rebuild the record through comContatos. STREAM_CODEC writes and reads every
 * component in one fixed order that both sides must share.
 */
package com.lanvotro.data;

import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.gallery.GalleryView;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.games.chess.ChessView;
import com.lanvotro.data.legacychat.LegacyChatView;
import com.lanvotro.data.notes.NotesView;
import com.lanvotro.data.paint.PaintView;
import com.lanvotro.data.social.SocialView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record DeviceView(
        UUID ownerId,
        String ownerName,
        String phoneNumber,
        String statusMessage,
        String themeId,
        String profilePhoto,
        boolean online,
        int knownProfiles,
        List<ContactView> contacts,
        SearchResult searchResult,
        MessagesView caixaDeMensagens,
        SocialView redeSocial,
        GalleryView gallery,
        NotesView notes,
        LegacyChatView globalChat,
        TetrisStats tetris,
        PaintView paint,
        ChessView xadrez,
        boolean hasPassword,
        boolean ehOlhoDaEquipe) {
    /**
     * Cap passed to Wire.lista on both encode and decode of the contact list.
     */
    public static final int TETO_CONTATOS = 64;
    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 24;
    private static final int TETO_FRASE = 64;
    private static final int TETO_TEMA = 32;
    private static final int TETO_FOTO = 8192;

    /**
     * Placeholder state with the zero owner id, an immutable empty contact list and every nested
     * view at its own EMPTY value.
     */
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
     * Saved contacts stay first, in their own order. Each profile then follows in the map's
     * iteration order, unless it belongs to ownerIdToExclude or a saved contact already has its id
     * or number. Added entries are offline, registered and not saved. Example: with saved A
     * (number 111) and profiles B (number 111) and C, the result is A, C.
     */
    public DeviceView comAgendaAutomaticaDe(Map<UUID, UserProfile> profiles, UUID ownerIdToExclude) {
        // The initial capacity is the upper bound: every contact plus every profile.
        List<ContactView> mesclados = new ArrayList<>(contacts.size() + profiles.size());
        Set<UUID> vistos = new HashSet<>();
        Set<String> numerosVistos = new HashSet<>();
        for (ContactView contato : contacts) {
            mesclados.add(contato);
            vistos.add(contato.contactId());
            numerosVistos.add(contato.number());
        }
        for (UserProfile perfil : profiles.values()) {
            if (!perfil.ownerId().equals(ownerIdToExclude)
                    && !vistos.contains(perfil.ownerId())
                    && !numerosVistos.contains(perfil.phoneNumber())) {
                mesclados.add(new ContactView(
                        perfil.ownerId(),
                        perfil.phoneNumber(),
                        perfil.ownerName(),
                        perfil.profilePhoto(),
                        false,
                        true,
                        false));
            }
        }
        return comContatos(mesclados);
    }

    /**
     * Returns this only when there are no contacts; otherwise it builds a new record even if no
     * flag changes. A null onlineIds marks every contact offline. cadastrado is called once per
     * contact and must not be null.
     */
    public DeviceView withOnlineContacts(Set<UUID> onlineIds, Predicate<UUID> cadastrado) {
        if (contacts.isEmpty()) {
            return this;
        }
        List<ContactView> marcados = new ArrayList<>(contacts.size());
        for (ContactView contato : contacts) {
            marcados.add(contato.comPresenca(
                    onlineIds != null && onlineIds.contains(contato.contactId()),
                    cadastrado.test(contato.contactId())));
        }
        return comContatos(marcados);
    }

    /**
     * Copies every component except contacts, so a new record component has to be added here as
     * well as to EMPTY and both codec methods.
     */
    private DeviceView comContatos(List<ContactView> contatos) {
        return new DeviceView(
                ownerId,
                ownerName,
                phoneNumber,
                statusMessage,
                themeId,
                profilePhoto,
                online,
                knownProfiles,
                contatos,
                searchResult,
                caixaDeMensagens,
                redeSocial,
                gallery,
                notes,
                globalChat,
                tetris,
                paint,
                xadrez,
                hasPassword,
                ehOlhoDaEquipe);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DeviceView> STREAM_CODEC = StreamCodec.of(
            DeviceView::gravar,
            DeviceView::ler);

    /**
     * This order is the wire format: id, five capped strings, online, knownProfiles as a VarInt,
     * the contact list, nine nested codecs, then hasPassword and ehOlhoDaEquipe.
     */
    private static void gravar(RegistryFriendlyByteBuf buf, DeviceView valor) {
        Wire.id(buf, valor.ownerId());
        Wire.txt(buf, valor.ownerName(), TETO_NOME);
        Wire.txt(buf, valor.phoneNumber(), TETO_NUMERO);
        Wire.txt(buf, valor.statusMessage(), TETO_FRASE);
        Wire.txt(buf, valor.themeId(), TETO_TEMA);
        Wire.txt(buf, valor.profilePhoto(), TETO_FOTO);
        buf.writeBoolean(valor.online());
        buf.writeVarInt(valor.knownProfiles());
        Wire.lista(buf, valor.contacts(), TETO_CONTATOS, ContactView.STREAM_CODEC);
        SearchResult.STREAM_CODEC.encode(buf, valor.searchResult());
        MessagesView.STREAM_CODEC.encode(buf, valor.caixaDeMensagens());
        SocialView.STREAM_CODEC.encode(buf, valor.redeSocial());
        GalleryView.STREAM_CODEC.encode(buf, valor.gallery());
        NotesView.STREAM_CODEC.encode(buf, valor.notes());
        LegacyChatView.STREAM_CODEC.encode(buf, valor.globalChat());
        TetrisStats.STREAM_CODEC.encode(buf, valor.tetris());
        PaintView.STREAM_CODEC.encode(buf, valor.paint());
        ChessView.STREAM_CODEC.encode(buf, valor.xadrez());
        buf.writeBoolean(valor.hasPassword());
        buf.writeBoolean(valor.ehOlhoDaEquipe());
    }

    /**
     * Relies on Java evaluating constructor arguments left to right, so each read happens in the
     * order gravar wrote. Reordering the arguments or the record components shifts every later
     * field.
     */
    private static DeviceView ler(RegistryFriendlyByteBuf buf) {
        return new DeviceView(
                Wire.id(buf),
                Wire.txt(buf, TETO_NOME),
                Wire.txt(buf, TETO_NUMERO),
                Wire.txt(buf, TETO_FRASE),
                Wire.txt(buf, TETO_TEMA),
                Wire.txt(buf, TETO_FOTO),
                buf.readBoolean(),
                buf.readVarInt(),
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
                buf.readBoolean());
    }
}
