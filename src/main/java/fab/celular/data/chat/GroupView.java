/*
 * Carries a group snapshot to the phone and encodes it. gravar writes the id, the name (32), the
 * photo (8 * 1024), the owner, the admins and members (each capped at ChatGroup.TETO_MEMBROS), a
 * message window of 48, and then the member names. ler reads them back in that same order.
 * memberNames lines up with members by index, which memberName relies on.
 */
package fab.celular.data.chat;

import fab.celular.data.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

// Recorte do [ChatGroup] que desce pro celular. So a janela quente da conversa, nunca o grupo inteiro.
public record GroupView(UUID groupId, String name, String photo, UUID ownerId,
        List<UUID> admins, List<UUID> members, List<ChatMessage> messages, List<String> memberNames) {

    private static final int TETO_NOME = 32;
    private static final int TETO_FOTO = 8 * 1024;

    /**
     * Only memberNames is normalized here: null becomes empty, and anything else becomes an
     * unmodifiable copy.
     */
    public GroupView {
        memberNames = memberNames == null ? List.of() : List.copyOf(memberNames);
    }

    // Nome do membro como esta no snapshot, casa pela posicao. Sem nome devolve vazio.
    public String memberName(UUID membro) {
        // Example: members [A, B, C] with names [a, b] give a for A, b for B, and empty for C,
        // since index 2 is past the names. An absent member gives -1 and also returns empty.
        int pos = members.indexOf(membro);
        return pos >= 0 && pos < memberNames.size() ? memberNames.get(pos) : "";
    }

    public static final class_9139<class_9129, GroupView> STREAM_CODEC =
            class_9139.method_56437(GroupView::gravar, GroupView::ler);

    private static void gravar(class_9129 buf, GroupView valor) {
        Wire.id(buf, valor.groupId());
        Wire.txt(buf, valor.name(), TETO_NOME);
        Wire.txt(buf, valor.photo(), TETO_FOTO);
        Wire.id(buf, valor.ownerId());
        Wire.ids(buf, valor.admins(), ChatGroup.TETO_MEMBROS);
        Wire.ids(buf, valor.members(), ChatGroup.TETO_MEMBROS);
        // Messages go out through Wire.cauda with a limit of 48 and come back through Wire.lista
        // with the same limit, so both numbers must change together.
        Wire.cauda(buf, valor.messages(), 48, ChatMessage.STREAM_CODEC);
        int nomes = Math.min(ChatGroup.TETO_MEMBROS, valor.memberNames().size());
        buf.method_10804(nomes);
        for (int i = 0; i < nomes; i++) Wire.txt(buf, valor.memberNames().get(i), TETO_NOME);
    }

    private static GroupView ler(class_9129 buf) {
        UUID groupId = Wire.id(buf);
        String name = Wire.txt(buf, TETO_NOME);
        String photo = Wire.txt(buf, TETO_FOTO);
        UUID ownerId = Wire.id(buf);
        List<UUID> admins = List.copyOf(Wire.ids(buf, ChatGroup.TETO_MEMBROS));
        List<UUID> members = List.copyOf(Wire.ids(buf, ChatGroup.TETO_MEMBROS));
        List<ChatMessage> messages = Wire.lista(buf, 48, ChatMessage.STREAM_CODEC);
        // The names count is capped on read as on write, which bounds the loop.
        int nomes = Math.min(ChatGroup.TETO_MEMBROS, buf.method_10816());
        List<String> memberNames = new ArrayList<>(nomes);
        for (int i = 0; i < nomes; i++) memberNames.add(Wire.txt(buf, TETO_NOME));
        return new GroupView(groupId, name, photo, ownerId, admins, members, messages, memberNames);
    }
}
