/*
 * Keeps a chat group's owner, admins, members and message history. It can save to an NBT compound,
 * load back from one, and build a snapshot for the phone. create and load both go through the
 * private constructor, which caps title and photo and makes the owner a member and an admin. The
 * mutators check rights through podeAdministrar or owner equality and return whether anything
 * changed. addMessage and load trim the history to the newest HISTORICO entries.
 */
package fab.celular.data.chat;

import fab.celular.data.Wire;
import fab.celular.store.ImageVault;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

 // Grupo de chat. Viaja pro celular em [GroupView].
public final class ChatGroup {
    /**
     * Public because GroupView caps its admin, member and name lists with it; within this class
     * only addMember enforces it.
     */
    public static final int TETO_MEMBROS = 100;

    private static final int HISTORICO = 200;
    private static final int TETO_TITULO = 32;
    private static final int TETO_RETRATO = 8 * 1024;
    private static final String TITULO_PADRAO = "Group";

    private static final String K_ID = "id";
    private static final String K_DONO = "dono";
    private static final String K_TITULO = "nome";
    private static final String K_RETRATO = "foto";
    private static final String K_CHEFES = "chefes";
    private static final String K_GENTE = "membros";
    private static final String K_CONVERSA = "msgs";

    private final UUID chave;
    private final UUID dono;
    private String titulo;
    private String retrato;
    /**
     * Insertion-ordered sets, so saved lists and snapshots keep join order.
     */
    private final Set<UUID> chefes = new LinkedHashSet<>();
    private final Set<UUID> gente = new LinkedHashSet<>();
    private final List<ChatMessage> conversa = new ArrayList<>();

    private ChatGroup(UUID identificador, UUID fundador, String nome, String imagem) {
        this.chave = identificador;
        this.dono = fundador;
        this.titulo = Wire.texto(nome, TETO_TITULO);
        this.retrato = Wire.texto(imagem, TETO_RETRATO);
        coroarDono();
    }

    // Grupo novo, com o fundador como primeiro membro e dono.
    public static ChatGroup create(UUID fundador, String nome, String imagem) {
        // A blank name becomes TITULO_PADRAO, and a fresh random UUID identifies the group.
        return new ChatGroup(UUID.randomUUID(), fundador,
                nome.isBlank() ? TITULO_PADRAO : nome, imagem);
    }

    public static ChatGroup load(class_2487 dados) {
        // A foto passa pelo ImageVault na carga.
        ChatGroup grupo = new ChatGroup(
                dados.method_25926(K_ID), dados.method_25926(K_DONO),
                dados.method_10558(K_TITULO), ImageVault.naCarga(dados.method_10558(K_RETRATO)));
        // The constructor already crowned the owner. Clearing lets the saved order stand, and
        // coroarDono then re-adds the owner at the end only if the saved lists lack him.
        grupo.chefes.clear();
        grupo.gente.clear();
        Wire.lerIdsNbt(dados, K_CHEFES, grupo.chefes);
        Wire.lerIdsNbt(dados, K_GENTE, grupo.gente);
        grupo.coroarDono();
        // Entries that are not compounds or that fail the K_ID check are skipped.
        for (class_2520 bruto : dados.method_10554(K_CONVERSA, 10)) {
            if (bruto instanceof class_2487 item && item.method_25928(K_ID))
                grupo.conversa.add(ChatMessage.load(item));
        }
        grupo.podar();
        return grupo;
    }

    public class_2487 save() {
        class_2487 dados = new class_2487();
        dados.method_25927(K_ID, chave);
        dados.method_25927(K_DONO, dono);
        dados.method_10582(K_TITULO, titulo);
        dados.method_10582(K_RETRATO, retrato);
        dados.method_10566(K_CHEFES, Wire.idsNbt(chefes));
        dados.method_10566(K_GENTE, Wire.idsNbt(gente));
        class_2499 fio = new class_2499();
        for (ChatMessage mensagem : conversa) fio.add(mensagem.save());
        dados.method_10566(K_CONVERSA, fio);
        return dados;
    }

    // Como sai no fio pro celular. So a janela recebida vai junto, o resto fica aqui.
    public GroupView snapshot(List<ChatMessage> janela, Function<UUID, String> nomeDe) {
        // Names are built in the same order as this copy of the members, so GroupView.memberName
        // can match them by index. A null lookup function or a null name gives an empty string.
        List<UUID> membros = List.copyOf(gente);
        List<String> nomes = new ArrayList<>(membros.size());
        for (UUID membro : membros) {
            String nome = nomeDe == null ? null : nomeDe.apply(membro);
            nomes.add(nome == null ? "" : nome);
        }
        return new GroupView(chave, titulo, retrato, dono, List.copyOf(chefes), membros, janela, nomes);
    }

    public UUID id() {
        return chave;
    }

    public UUID ownerId() {
        return dono;
    }

    public String name() {
        return titulo;
    }

    public String photo() {
        return retrato;
    }

    public Set<UUID> admins() {
        return chefes;
    }

    public Set<UUID> members() {
        return gente;
    }

    public List<ChatMessage> messages() {
        return conversa;
    }

    // Dono e chefe mandam.
    public boolean podeAdministrar(UUID quem) {
        return dono.equals(quem) || chefes.contains(quem);
    }

    // So chefe poe gente no grupo. Devolve se de fato entrou alguem.
    public boolean addMember(UUID quem, UUID convidado) {
        // Checks run left to right: rights, then the cap, then the add, which returns false for a
        // duplicate. With 100 members the call returns false before touching the set.
        return podeAdministrar(quem) && gente.size() < TETO_MEMBROS && gente.add(convidado);
    }

    // Chefe tira gente. Dono intocavel.
    public boolean removeMember(UUID quem, UUID expulso) {
        if (!podeAdministrar(quem) || dono.equals(expulso)) return false;
        // Removing a member also drops any admin role. An admin may remove another admin, but
        // nobody can remove the owner.
        chefes.remove(expulso);
        return gente.remove(expulso);
    }

    public boolean setName(UUID quem, String nome) {
        if (!podeAdministrar(quem)) return false;
        String proximo = Wire.texto(nome, TETO_TITULO);
        // Rejects a name that is blank or unchanged after capping to TETO_TITULO.
        if (proximo.isBlank() || titulo.equals(proximo)) return false;
        titulo = proximo;
        return true;
    }

    public boolean setPhoto(UUID quem, String imagem) {
        if (!podeAdministrar(quem)) return false;
        String proxima = Wire.texto(imagem, TETO_RETRATO);
        // Unlike the name, a blank photo is accepted; only an unchanged value is rejected.
        if (retrato.equals(proxima)) return false;
        retrato = proxima;
        return true;
    }

    // Promover e rebaixar sao coisa SO do dono. Chefe nao promove chefe.
    public boolean promote(UUID quem, UUID escolhido) {
        // Requires the owner as caller and a current member as target, and returns false if the
        // target is already an admin.
        return dono.equals(quem) && gente.contains(escolhido) && chefes.add(escolhido);
    }

    public boolean demote(UUID quem, UUID escolhido) {
        // The owner can never lose admin status through this method.
        return dono.equals(quem) && !dono.equals(escolhido) && chefes.remove(escolhido);
    }

    // Anexa a mensagem na conversa, a poda de historico corre em seguida.
    public void addMessage(ChatMessage mensagem) {
        conversa.add(mensagem);
        podar();
    }

    private void coroarDono() {
        gente.add(dono);
        chefes.add(dono);
    }

    private void podar() {
        int excedente = conversa.size() - HISTORICO;
        // Example: 203 messages give excedente 3, so the three oldest messages at the front are
        // removed.
        if (excedente > 0) conversa.subList(0, excedente).clear();
    }
}
