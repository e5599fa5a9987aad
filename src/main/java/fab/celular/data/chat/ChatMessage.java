/*
 * An immutable chat message with two encodings. save and load use an NBT compound that leaves out
 * default values, and gravar and ler write a capped binary form in a fixed order. Every change
 * (edit, delete, reaction, read mark, viewer reorder) returns a new record through comCorpo, which
 * keeps id, sender, type and gameTime. The compact constructor copies reactions and readBy into
 * unmodifiable insertion-ordered collections, so insertion order is the order used on save and
 * send.
 */
package fab.celular.data.chat;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

 // Uma mensagem do chat. Vai pro disco em NBT e pro fio pelo STREAM_CODEC.
public record ChatMessage(UUID id, UUID senderId, String senderName, String type,
        String body, String caption, long gameTime, boolean deleted,
        long editedGameTime, Map<UUID, String> reactions, Set<UUID> readBy) {

    /**
     * These caps are shared by create, edited, toggleReaction and the stream encoding.
     */
    private static final int TETO_NOME = 32;
    private static final int TETO_TIPO = 16;
    private static final int TETO_CORPO = 256;
    private static final int TETO_LEGENDA = 96;
    private static final int TETO_EMOJI = 8;
    private static final int TETO_REACOES = 16;
    private static final int TETO_LEITORES = 64;

    private static final String K_ID = "id";
    private static final String K_DE = "de";
    private static final String K_NOME = "nome";
    private static final String K_TIPO = "tipo";
    private static final String K_CORPO = "txt";
    private static final String K_LEGENDA = "leg";
    private static final String K_TEMPO = "t";
    private static final String K_APAGADA = "apagada";
    private static final String K_EDITADA = "edt";
    private static final String K_REACOES = "reacoes";
    private static final String K_LIDA = "lida";
    private static final String K_USUARIO = "u";
    private static final String K_EMOJI = "e";

    public ChatMessage {
        // Null or empty becomes the shared empty value. Anything else is copied, so later changes
        // to the caller's map or set do not reach the record.
        reactions = reactions == null || reactions.isEmpty()
                ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(reactions));
        readBy = readBy == null || readBy.isEmpty()
                ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(readBy));
    }

    public static ChatMessage create(UUID senderId, String senderName, String type,
            String body, String caption, long gameTime) {
        // A new message starts undeleted, with editedGameTime 0, which isEdited reads as never
        // edited.
        return new ChatMessage(UUID.randomUUID(), senderId,
                Wire.texto(senderName, TETO_NOME), Wire.texto(type, TETO_TIPO),
                Wire.texto(body, TETO_CORPO), Wire.texto(caption, TETO_LEGENDA),
                gameTime, false, 0, Map.of(), Set.of());
    }

    public static final class_9139<class_9129, ChatMessage> STREAM_CODEC =
            class_9139.method_56437(ChatMessage::gravar, ChatMessage::ler);

    /**
     * The field order here must match ler exactly, since nothing tags the fields.
     */
    private static void gravar(class_9129 buf, ChatMessage valor) {
        Wire.id(buf, valor.id());
        Wire.id(buf, valor.senderId());
        Wire.txt(buf, valor.senderName(), TETO_NOME);
        Wire.txt(buf, valor.type(), TETO_TIPO);
        Wire.txt(buf, valor.body(), TETO_CORPO);
        Wire.txt(buf, valor.caption(), TETO_LEGENDA);
        buf.method_52974(valor.gameTime());
        buf.method_52964(valor.deleted());
        buf.method_52974(valor.editedGameTime());
        Map<UUID, String> reacoes = valor.reactions();
        // At most TETO_REACOES pairs are written, with the count first. Example: 20 reactions
        // write a count of 16 and then the first 16 in insertion order.
        int quantas = Math.min(TETO_REACOES, reacoes.size());
        buf.method_10804(quantas);
        int escritas = 0;
        for (Map.Entry<UUID, String> par : reacoes.entrySet()) {
            // The post-increment compares before counting, so exactly quantas pairs are written.
            if (escritas++ >= quantas) break;
            Wire.id(buf, par.getKey());
            Wire.txt(buf, par.getValue(), TETO_EMOJI);
        }
        // readBy is passed with the TETO_LEITORES cap; paraQuemVe places a viewer first when
        // readers exceed that cap.
        Wire.ids(buf, valor.readBy(), TETO_LEITORES);
    }

    private static ChatMessage ler(class_9129 buf) {
        UUID id = Wire.id(buf);
        UUID senderId = Wire.id(buf);
        String senderName = Wire.txt(buf, TETO_NOME);
        String type = Wire.txt(buf, TETO_TIPO);
        String body = Wire.txt(buf, TETO_CORPO);
        String caption = Wire.txt(buf, TETO_LEGENDA);
        long gameTime = buf.readLong();
        boolean deleted = buf.readBoolean();
        long editedGameTime = buf.readLong();
        // The count is capped again on read, so a larger declared count still reads at most 16
        // pairs.
        int quantas = Math.min(TETO_REACOES, buf.method_10816());
        Map<UUID, String> reacoes = new LinkedHashMap<>(Math.max(4, quantas));
        // A repeated UUID overwrites the earlier pair, so the map can end with fewer than quantas
        // entries.
        for (int i = 0; i < quantas; i++) reacoes.put(Wire.id(buf), Wire.txt(buf, TETO_EMOJI));
        Set<UUID> readBy = Wire.ids(buf, TETO_LEITORES);
        return new ChatMessage(id, senderId, senderName, type, body, caption,
                gameTime, deleted, editedGameTime, reacoes, readBy);
    }

    // Le do disco; o corpo de foto passa pelo ImageVault.
    public static ChatMessage load(class_2487 dados) {
        Map<UUID, String> reacoes = new LinkedHashMap<>();
        for (class_2520 bruto : dados.method_10554(K_REACOES, 10)) {
            // Reaction entries that fail the K_USUARIO check are skipped.
            if (bruto instanceof class_2487 item && item.method_25928(K_USUARIO))
                reacoes.put(item.method_25926(K_USUARIO), item.method_10558(K_EMOJI));
        }
        Set<UUID> leitores = new LinkedHashSet<>();
        Wire.lerIdsCurtos(dados, K_LIDA, leitores);
        String tipo = dados.method_10558(K_TIPO);
        String corpo = dados.method_10558(K_CORPO);
        return new ChatMessage(dados.method_25926(K_ID), dados.method_25926(K_DE),
                dados.method_10558(K_NOME), tipo, tipo.startsWith("photo") ? ImageVault.naCarga(corpo) : corpo,
                dados.method_10558(K_LEGENDA), dados.method_10537(K_TEMPO),
                dados.method_10577(K_APAGADA), dados.method_10537(K_EDITADA), reacoes, leitores);
    }

    public class_2487 save() {
        class_2487 dados = new class_2487();
        dados.method_25927(K_ID, id);
        dados.method_25927(K_DE, senderId);
        dados.method_10582(K_NOME, senderName);
        dados.method_10582(K_TIPO, type);
        dados.method_10582(K_CORPO, body);
        dados.method_10582(K_LEGENDA, caption);
        dados.method_10544(K_TEMPO, gameTime);
        // False, zero and empty values are not written, which keeps each saved compound small.
        if (deleted) dados.method_10556(K_APAGADA, true);
        if (editedGameTime > 0L) dados.method_10544(K_EDITADA, editedGameTime);
        if (!reactions.isEmpty()) dados.method_10566(K_REACOES, reacoesEmNbt());
        if (!readBy.isEmpty()) dados.method_10566(K_LIDA, Wire.idsCurtos(readBy));
        return dados;
    }

    // Corpo novo e a edicao carimba a hora.
    public ChatMessage edited(String novoCorpo, long agora) {
        // Keeps the caption, deleted flag, reactions and readers. The edit time becomes agora, so
        // an agora of 0 leaves isEdited false.
        return comCorpo(Wire.texto(novoCorpo, TETO_CORPO), caption, deleted, agora, reactions, readBy);
    }

    // Apagar e esquecer o conteudo, as reacoes e as leituras.
    public ChatMessage asDeleted() {
        // Keeps id, sender, type, gameTime and the edit time, but empties body, caption, reactions
        // and readers.
        return comCorpo("", "", true, editedGameTime, Map.of(), Set.of());
    }

    // Cada membro tem uma reacao. Mesma face de novo e tira, face nova por cima.
    public ChatMessage toggleReaction(UUID quem, String emoji) {
        String face = Wire.texto(emoji, TETO_EMOJI);
        // A null member, or a face that is blank after capping, returns this unchanged.
        if (quem == null || face.isBlank()) return this;
        Map<UUID, String> proximas = new LinkedHashMap<>(reactions);
        // Once 16 members have reacted, a new member is ignored, while existing reactors can still
        // switch or remove their reaction.
        if (!proximas.containsKey(quem) && proximas.size() >= TETO_REACOES) return this;
        // The same face as the stored one removes it. Any other face replaces the old one in
        // place, keeping its position in the map.
        if (face.equals(proximas.get(quem))) proximas.remove(quem);
        else proximas.put(quem, face);
        return comCorpo(body, caption, deleted, editedGameTime, proximas, readBy);
    }

    // Marca como lida, so pros outros, nunca pro autor.
    public ChatMessage markRead(UUID quem) {
        // A null member, the author, or an existing reader all return this unchanged.
        if (quem == null || quem.equals(senderId) || readBy.contains(quem)) return this;
        Set<UUID> proximos = new LinkedHashSet<>(readBy);
        proximos.add(quem);
        return comCorpo(body, caption, deleted, editedGameTime, reactions, proximos);
    }

    // Com mais leitores do que o fio leva, poe o espectador na frente pra ele nao sumir no corte.
    public ChatMessage paraQuemVe(UUID espectador) {
        // Acts only when the viewer is a reader and the readers exceed TETO_LEITORES. Example:
        // with 70 readers and the viewer 66th, the result has the viewer first and the other 69 in
        // their old order, because addAll does not duplicate the viewer.
        if (espectador == null || !readBy.contains(espectador) || readBy.size() <= TETO_LEITORES) return this;
        Set<UUID> proximos = new LinkedHashSet<>();
        proximos.add(espectador);
        proximos.addAll(readBy);
        return comCorpo(body, caption, deleted, editedGameTime, reactions, proximos);
    }

    public boolean isReadBy(UUID quem) {
        return quem != null && readBy.contains(quem);
    }

    public boolean isReadByAnyone() {
        return !readBy.isEmpty();
    }

    public boolean isEdited() {
        return editedGameTime > 0L;
    }

    private class_2499 reacoesEmNbt() {
        class_2499 lista = new class_2499();
        for (Map.Entry<UUID, String> par : reactions.entrySet()) {
            class_2487 item = new class_2487();
            item.method_25927(K_USUARIO, par.getKey());
            // A null emoji is saved as an empty string.
            item.method_10582(K_EMOJI, par.getValue() == null ? "" : par.getValue());
            lista.add(item);
        }
        return lista;
    }

    /**
     * Only the body, caption, deleted flag, edit time, reactions and readers can change, and the
     * compact constructor copies the collections again.
     */
    private ChatMessage comCorpo(String corpo, String legenda, boolean apagada,
            long editada, Map<UUID, String> reacoes, Set<UUID> leitores) {
        return new ChatMessage(id, senderId, senderName, type, corpo, legenda,
                gameTime, apagada, editada, reacoes, leitores);
    }
}
