/*
 * Client-side snapshot of a group chat, built by ChatGroup.snapshot and sent with a hand-written
 * codec. memberNames runs parallel to members by index, and memberName looks a name up through
 * that pairing. The codec bounds the admin, member and name lists at ChatGroup.TETO_MEMBROS and
 * passes 48 as the message bound both when writing through Wire.cauda and when reading through
 * Wire.lista.
 */
package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * O instantâneo do grupo ao celular.
 */
public record GroupView(
    UUID         groupId,
    String       name,
    String       photo,
    UUID         ownerId,
    List<UUID>   admins,
    List<UUID>   members,
    List<ChatMessage> messages,
    List<String> memberNames
) {

    /**
     * Wire caps for name and photo, matching ChatGroup's title and photo caps.
     */
    private static final int TETO_NOME  = 32;
    private static final int TETO_FOTO = 8192;

    /**
     * Null names become an empty list; otherwise they are stored as an immutable copy.
     */
    public GroupView {
        memberNames = memberNames == null ? List.of() : List.copyOf(memberNames);
    }

    /** Nome do membro por índice, vazio quando o servidor não resolveu. */
    public String memberName(UUID membro) {
        // Returns empty when the member is absent or has no name at its index, for example a
        // member at index 5 when only 3 names were sent.
        int pos = members.indexOf(membro);
        return pos >= 0 && pos < memberNames.size() ? memberNames.get(pos) : "";
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GroupView> STREAM_CODEC =
        StreamCodec.of(GroupView::gravar, GroupView::ler);

    /**
     * The name count is capped at 100 before writing, so the count written matches the entries
     * that follow it.
     */
    private static void gravar(RegistryFriendlyByteBuf buf, GroupView g) {
        Wire.id(buf, g.groupId());
        Wire.txt(buf, g.name(), TETO_NOME);
        Wire.txt(buf, g.photo(), TETO_FOTO);
        Wire.id(buf, g.ownerId());
        Wire.ids(buf, g.admins(), ChatGroup.TETO_MEMBROS);
        Wire.ids(buf, g.members(), ChatGroup.TETO_MEMBROS);
        Wire.cauda(buf, g.messages(), 48, ChatMessage.STREAM_CODEC);
        int nomes = Math.min(ChatGroup.TETO_MEMBROS, g.memberNames().size());
        buf.writeVarInt(nomes);
        for (int i = 0; i < nomes; i++) Wire.txt(buf, g.memberNames().get(i), TETO_NOME);
    }

    /**
     * Reads in gravar's order and copies the admin and member lists into immutable lists.
     */
    private static GroupView ler(RegistryFriendlyByteBuf buf) {
        UUID id = Wire.id(buf);
        String nome = Wire.txt(buf, TETO_NOME);
        String foto = Wire.txt(buf, TETO_FOTO);
        UUID dono = Wire.id(buf);
        List<UUID> chefes = List.copyOf(Wire.ids(buf, ChatGroup.TETO_MEMBROS));
        List<UUID> membros = List.copyOf(Wire.ids(buf, ChatGroup.TETO_MEMBROS));
        List<ChatMessage> conversa = Wire.lista(buf, 48, ChatMessage.STREAM_CODEC);
        int nomes = Math.min(ChatGroup.TETO_MEMBROS, buf.readVarInt());
        List<String> rotulos = new ArrayList<>(nomes);
        for (int i = 0; i < nomes; i++) rotulos.add(Wire.txt(buf, TETO_NOME));
        return new GroupView(id, nome, foto, dono, chefes, membros, conversa, rotulos);
    }
}
