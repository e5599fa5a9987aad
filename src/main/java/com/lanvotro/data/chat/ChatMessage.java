/*
 * Immutable chat message with one reaction per user and an ordered set of readers, kept as NBT for
 * saving and sent through a stream codec. Edit, delete, reaction toggle and mark-read each return
 * a new record through comCorpo, keeping the id, sender, type and send time. Texts are cut to
 * fixed caps on creation and edit, and every text and collection on the wire is bounded by a cap,
 * with reactions held to 16 and readers passed a cap of 64.
 */
package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Mensagem de chat, com reações e marcas de lida.
 */
public record ChatMessage(
    UUID id,
    UUID senderId,
    String senderName,
    String type,
    String body,
    String caption,
    long gameTime,
    boolean deleted,
    long editedGameTime,
    Map<UUID, String> reactions,
    Set<UUID> readBy
) {

    /**
     * Caps for text lengths and for reaction and reader counts, used by create, the edit methods
     * and the codec.
     */
    private static final int TETO_NOME      = 32;
    private static final int TETO_TIPO      = 16;
    private static final int TETO_CORPO     = 256;
    private static final int TETO_LEGENDA   = 96;
    private static final int TETO_EMOJI      = 8;
    private static final int TETO_REACOES   = 16;
    private static final int TETO_LEITORES  = 64;

    /**
     * Keys for the deleted flag, edit time, reactions and readers are written only when set. load
     * falls back to false, 0 or empty when they are absent.
     */
    private static final String K_ID       = "id";

    private static final String K_DE          = "de";
    private static final String K_NOME        = "nome";
    private static final String K_TIPO        = "tipo";
    private static final String K_CORPO       = "txt";
    private static final String K_LEGENDA     = "leg";
    private static final String K_TEMPO       = "t";
    private static final String K_APAGADA     = "apagada";
    private static final String K_EDITADA     = "edt";
    private static final String K_REACOES   = "reacoes";
    private static final String K_LIDA      = "lida";
    private static final String K_USUARIO    = "u";
    private static final String K_EMOJI       = "e";

    /**
     * Cria uma mensagem nova com id aleatório e textos cortados aos tetos.
     */
    public static ChatMessage create(UUID senderId, String senderName, String type,
                                     String body, String caption, long gameTime) {
        // A new message starts undeleted and unedited, with no reactions or readers.
        return new ChatMessage(
            UUID.randomUUID(),
            senderId,
            Wire.texto(senderName, TETO_NOME),
            Wire.texto(type, TETO_TIPO),
            Wire.texto(body, TETO_CORPO),
            Wire.texto(caption, TETO_LEGENDA),
            gameTime,
            false,
            0L,
            Map.of(),
            Set.of()
        );
    }

    /**
     * Null or empty collections become the shared empty ones. Otherwise they are copied in order
     * and wrapped as unmodifiable, so later changes to the caller's collection do not reach the
     * record.
     */
    public ChatMessage {
        reactions = reactions == null || reactions.isEmpty()
            ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(reactions));
        readBy    = readBy == null || readBy.isEmpty()
            ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(readBy));
    }

    /**
     * Hand-written codec; gravar and ler must keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChatMessage> STREAM_CODEC =
        StreamCodec.of(ChatMessage::gravar, ChatMessage::ler);

    /**
     * Writes at most 16 reactions in map order, and the count it writes equals the number of
     * entries it writes.
     */
    private static void gravar(RegistryFriendlyByteBuf buf, ChatMessage m) {
        Wire.id(buf, m.id());
        Wire.id(buf, m.senderId());
        Wire.txt(buf, m.senderName(), TETO_NOME);
        Wire.txt(buf, m.type(), TETO_TIPO);
        Wire.txt(buf, m.body(), TETO_CORPO);
        Wire.txt(buf, m.caption(), TETO_LEGENDA);
        buf.writeLong(m.gameTime());
        buf.writeBoolean(m.deleted());
        buf.writeLong(m.editedGameTime());
        Map<UUID, String> reacoes = m.reactions();
        int quantas = Math.min(TETO_REACOES, reacoes.size());
        buf.writeVarInt(quantas);
        int escritas = 0;
        for (Map.Entry<UUID, String> par : reacoes.entrySet()) {
            // escritas is tested before it is incremented; with 20 reactions quantas is 16, so the
            // loop stops after 16 entries.
            if (escritas++ >= quantas) break;
            Wire.id(buf, par.getKey());
            Wire.txt(buf, par.getValue(), TETO_EMOJI);
        }
        Wire.ids(buf, m.readBy(), TETO_LEITORES);
    }

    /**
     * Reads fields in gravar's order. The reaction count read is bounded at 16, and the map
     * reserves at least 4 slots.
     */
    private static ChatMessage ler(RegistryFriendlyByteBuf buf) {
        UUID id = Wire.id(buf);
        UUID de = Wire.id(buf);
        String nome = Wire.txt(buf, TETO_NOME);
        String tipo = Wire.txt(buf, TETO_TIPO);
        String corpo = Wire.txt(buf, TETO_CORPO);
        String legenda = Wire.txt(buf, TETO_LEGENDA);
        long quando = buf.readLong();
        boolean apagada = buf.readBoolean();
        long editada = buf.readLong();
        int quantas = Math.min(TETO_REACOES, buf.readVarInt());
        Map<UUID, String> reacoes = new LinkedHashMap<>(Math.max(4, quantas));
        for (int i = 0; i < quantas; i++) {
            reacoes.put(Wire.id(buf), Wire.txt(buf, TETO_EMOJI));
        }
        return new ChatMessage(
            id, de, nome, tipo, corpo, legenda, quando,
            apagada, editada, reacoes, Wire.ids(buf, TETO_LEITORES)
        );
    }

    /**
     * Reaction entries without the user key are dropped, and when a user repeats, the later entry
     * wins. Bodies of types starting with photo pass through ImageVault.naCarga.
     */
    public static ChatMessage load(CompoundTag fio) {
        Map<UUID, String> reacoes = new LinkedHashMap<>();
        for (Tag cru : fio.getList(K_REACOES, Tag.TAG_COMPOUND)) {
            if (cru instanceof CompoundTag reacao && reacao.hasUUID(K_USUARIO)) {
                reacoes.put(reacao.getUUID(K_USUARIO), reacao.getString(K_EMOJI));
            }
        }
        Set<UUID> leitores = new LinkedHashSet<>();
        Wire.lerIdsCurtos(fio, K_LIDA, leitores);

        String tipo = fio.getString(K_TIPO);
        String corpo = fio.getString(K_CORPO);
        return new ChatMessage(
            fio.getUUID(K_ID),
            fio.getUUID(K_DE),
            fio.getString(K_NOME),
            tipo,
            // Corpos de foto passam pelo cofre de imagens ao carregar.
            tipo.startsWith("photo") ? ImageVault.naCarga(corpo) : corpo,
            fio.getString(K_LEGENDA),
            fio.getLong(K_TEMPO),
            fio.getBoolean(K_APAGADA),
            fio.getLong(K_EDITADA),
            reacoes,
            leitores
        );
    }

    /**
     * Optional fields are left out when they hold their defaults, which load reads back as false,
     * 0 or empty.
     */
    public CompoundTag save() {
        CompoundTag fio = new CompoundTag();
        fio.putUUID(K_ID, id);
        fio.putUUID(K_DE, senderId);
        fio.putString(K_NOME, senderName);
        fio.putString(K_TIPO, type);
        fio.putString(K_CORPO, body);
        fio.putString(K_LEGENDA, caption);
        fio.putLong(K_TEMPO, gameTime);
        if (deleted)             fio.putBoolean(K_APAGADA, true);
        if (editedGameTime > 0L) fio.putLong(K_EDITADA, editedGameTime);
        if (!reactions.isEmpty()) fio.put(K_REACOES, reacoesEmNbt());
        if (!readBy.isEmpty())    fio.put(K_LIDA, Wire.idsCurtos(readBy));
        return fio;
    }

    /**
     * Cuts the new body to 256 chars and stamps agora as the edit time; the caption, reactions and
     * readers are kept.
     */
    public ChatMessage edited(String novoCorpo, long agora) {
        return comCorpo(Wire.texto(novoCorpo, TETO_CORPO), caption, deleted, agora, reactions, readBy);
    }

    /**
     * Clears the body, caption, reactions and readers, but keeps the earlier edit time.
     */
    public ChatMessage asDeleted() {
        return comCorpo("", "", true, editedGameTime, Map.of(), Set.of());
    }

    /**
     * Alterna a reação de quem; respeita o teto de reações para quem ainda não reagiu.
     */
    public ChatMessage toggleReaction(UUID quem, String emoji) {
        // The emoji is cut to 8 chars before any comparison, so stored and compared values match.
        String face = Wire.texto(emoji, TETO_EMOJI);
        if (quem == null || face.isBlank()) return this;

        // Works on a copy so this record stays unchanged. A user who has not reacted is refused
        // once 16 users have reacted, but a user who already reacted can still switch or remove
        // their reaction.
        Map<UUID, String> proximas = new LinkedHashMap<>(reactions);
        // Tocar no mesmo emoji que já está aqui derruba; trocar de emoji por cima também é aceito.
        if (!proximas.containsKey(quem) && proximas.size() >= TETO_REACOES) return this;
        if (face.equals(proximas.get(quem))) proximas.remove(quem);
        else                                proximas.put(quem, face);

        return comCorpo(body, caption, deleted, editedGameTime, proximas, readBy);
    }

    /**
     * The sender never counts as a reader, and a repeat read returns this same instance.
     */
    public ChatMessage markRead(UUID quem) {
        if (quem == null || quem.equals(senderId) || readBy.contains(quem)) return this;
        Set<UUID> proximos = new LinkedHashSet<>(readBy);
        proximos.add(quem);
        return comCorpo(body, caption, deleted, editedGameTime, reactions, proximos);
    }

    /**
     * Only when the viewer has read the message and there are more than 64 readers, the cap passed
     * to Wire.ids, does this return a copy with the viewer moved to the front. Example: with 70
     * readers and the viewer last, the new set is the viewer followed by the other 69 in their old
     * order, because addAll skips the duplicate.
     */
    public ChatMessage paraQuemVe(UUID espectador) {
        if (espectador == null || !readBy.contains(espectador)) return this;
        if (readBy.size() <= TETO_LEITORES) return this; // ninguém foi cortado, nada a remendar
        Set<UUID> proximos = new LinkedHashSet<>();
        proximos.add(espectador);
        proximos.addAll(readBy);
        return comCorpo(body, caption, deleted, editedGameTime, reactions, proximos);
    }

    /**
     * Null-safe read check, used by ChatRegras.devidas.
     */
    public boolean isReadBy(UUID quem)  { return quem != null && readBy.contains(quem); }

    public boolean isReadByAnyone()      { return !readBy.isEmpty(); }
    
    /**
     * An edit time of 0 means never edited.
     */
    public boolean isEdited()            { return editedGameTime > 0L; }

    /**
     * A null emoji value is saved as an empty string.
     */
    private ListTag reacoesEmNbt() {
        ListTag lista = new ListTag();
        for (Map.Entry<UUID, String> par : reactions.entrySet()) {
            CompoundTag reacao = new CompoundTag();
            reacao.putUUID(K_USUARIO, par.getKey());
            reacao.putString(K_EMOJI, par.getValue() == null ? "" : par.getValue());
            lista.add(reacao);
        }
        return lista;
    }

    /**
     * Rebuilds the record keeping the identity fields; the compact constructor copies reacoes and
     * leitores.
     */
    private ChatMessage comCorpo(String corpo, String legenda, boolean apagada, long editada,
                                  Map<UUID, String> reacoes, Set<UUID> leitores) {
        return new ChatMessage(id, senderId, senderName, type,
            corpo, legenda, gameTime, apagada, editada, reacoes, leitores);
    }
}
