/*
 * Server-side state of a group chat: a fixed id and owner, a title and photo string, ordered admin
 * and member sets, and a message history capped at 200. A group is either created fresh or loaded
 * from NBT, is saved back under the same keys, and is turned into a GroupView for clients with a
 * caller-chosen message window and per-member names. Each change method checks podeAdministrar or
 * ownership first and returns false when nothing changed. The shown methods keep the owner in both
 * the admin and member sets.
 */
package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;
import com.lanvotro.store.ImageVault;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ChatGroup {

    /**
     * Member cap used by addMember and by GroupView's codec for its admin, member and name lists.
     */
    public static final int TETO_MEMBROS = 100;

    /**
     * History length kept by podar; older messages beyond it are dropped.
     */
    private static final int HISTORICO       = 200;
    private static final int TETO_TITULO     = 32;
    private static final int TETO_RETRATO    = 8192;

    /**
     * Title that create uses when the given title is blank.
     */
    private static final String TITULO_PADRAO = "Group";

    /**
     * NBT keys shared by load and save; renaming one makes stored groups lose that field.
     */
    private static final String K_ID        = "id";
    private static final String K_DONO      = "dono";
    private static final String K_TITULO    = "nome";
    private static final String K_RETRATO   = "foto";
    private static final String K_CHEFES    = "chefes";
    private static final String K_GENTE     = "membros";
    private static final String K_CONVERSA  = "msgs";

    private final UUID   chave;
    private final UUID   dono;
    private       String titulo;
    private       String retrato;

    /** Administradores do grupo; o dono sempre está entre eles. */
    private final Set<UUID> chefes = new LinkedHashSet<>();
    private final Set<UUID> gente  = new LinkedHashSet<>();

    /**
     * Oldest message first, so podar trims from the front.
     */
    private final List<ChatMessage> conversa = new ArrayList<>();

    /**
     * Title and photo are cut to their caps through Wire.texto, and coroarDono puts the owner into
     * both sets.
     */
    private ChatGroup(UUID chave, UUID dono, String titulo, String retrato) {
        this.chave   = chave;
        this.dono    = dono;
        this.titulo  = Wire.texto(titulo, TETO_TITULO);
        this.retrato = Wire.texto(retrato, TETO_RETRATO);
        coroarDono();
    }

    /**
     * Gives a new random id. A blank title is replaced by Group before trimming, and titulo must
     * not be null because isBlank is called on it.
     */
    public static ChatGroup create(UUID dono, String titulo, String retrato) {
        return new ChatGroup(
            UUID.randomUUID(),
            dono,
            titulo.isBlank() ? TITULO_PADRAO : titulo,
            retrato
        );
    }

    /**
     * The photo string passes through ImageVault.naCarga. The sets filled by the constructor are
     * cleared so the stored order wins, and the owner is added again afterwards. Message entries
     * without an id key are skipped, and podar trims a history longer than 200.
     */
    public static ChatGroup load(CompoundTag fio) {
        ChatGroup grupo = new ChatGroup(
            fio.getUUID(K_ID), fio.getUUID(K_DONO),
            fio.getString(K_TITULO),
            ImageVault.naCarga(fio.getString(K_RETRATO))
        );
        grupo.chefes.clear();
        grupo.gente.clear();
        Wire.lerIdsNbt(fio, K_CHEFES, grupo.chefes);
        Wire.lerIdsNbt(fio, K_GENTE, grupo.gente);
        grupo.coroarDono();
        for (Tag cru : fio.getList(K_CONVERSA, Tag.TAG_COMPOUND)) {
            if (cru instanceof CompoundTag msg && msg.hasUUID(K_ID)) {
                grupo.conversa.add(ChatMessage.load(msg));
            }
        }
        grupo.podar();
        return grupo;
    }

    /**
     * Writes every field under the keys that load reads, with messages in history order.
     */
    public CompoundTag save() {
        CompoundTag fio = new CompoundTag();
        fio.putUUID(K_ID,      chave);
        fio.putUUID(K_DONO,    dono);
        fio.putString(K_TITULO, titulo);
        fio.putString(K_RETRATO, retrato);
        fio.put(K_CHEFES,   Wire.idsNbt(chefes));
        fio.put(K_GENTE,    Wire.idsNbt(gente));
        ListTag msgs = new ListTag();
        for (ChatMessage mensagem : conversa) msgs.add(mensagem.save());
        fio.put(K_CONVERSA, msgs);
        return fio;
    }

    /**
     * The message window comes from the caller, not from conversa. Members are copied once so that
     * rotulos lines up by index with the member list. A null resolver or a null name gives an
     * empty label.
     */
    public GroupView snapshot(List<ChatMessage> janelaConversa,
                              Function<UUID, String> nomeDe) {
        List<UUID> gente = List.copyOf(this.gente);
        List<String> rotulos = new ArrayList<>(gente.size());
        for (UUID membro : gente) {
            String nome = nomeDe == null ? null : nomeDe.apply(membro);
            rotulos.add(nome == null ? "" : nome);
        }
        return new GroupView(
            chave, titulo, retrato, dono,
            List.copyOf(chefes), gente, janelaConversa, rotulos
        );
    }

    public UUID            id()      { return chave; }
    public UUID            ownerId() { return dono; }
    public String          name()    { return titulo; }
    public String          photo()   { return retrato; }
    public Set<UUID>       admins()  { return chefes; }
    public Set<UUID>       members() { return gente; }
    public List<ChatMessage> messages() { return conversa; }

    /**
     * The owner passes on either test, since construction also puts it in chefes.
     */
    public boolean podeAdministrar(UUID quem) {
        return dono.equals(quem) || chefes.contains(quem);
    }

    /**
     * Only admins may add a member; it fails at 100 members or when the invitee is already in the
     * group.
     */
    public boolean addMember(UUID quem, UUID convidado) {
        if (!podeAdministrar(quem)) return false;
        if (gente.size() >= TETO_MEMBROS) return false;
        return gente.add(convidado);
    }

    /**
     * The owner can never be expelled. An expelled admin also loses admin status, and the result
     * reports only whether membership was removed.
     */
    public boolean removeMember(UUID quem, UUID expulso) {
        if (!podeAdministrar(quem)) return false;
        if (dono.equals(expulso))   return false;
        chefes.remove(expulso);
        return gente.remove(expulso);
    }

    /**
     * A title that is blank or unchanged after cutting to 32 chars is refused.
     */
    public boolean setName(UUID quem, String novoTitulo) {
        if (!podeAdministrar(quem)) return false;
        String limpo = Wire.texto(novoTitulo, TETO_TITULO);
        if (limpo.isBlank() || titulo.equals(limpo)) return false;
        titulo = limpo;
        return true;
    }

    /**
     * Unlike setName, an empty photo is accepted, which clears the current one.
     */
    public boolean setPhoto(UUID quem, String novoRetrato) {
        if (!podeAdministrar(quem)) return false;
        String limpo = Wire.texto(novoRetrato, TETO_RETRATO);
        if (retrato.equals(limpo)) return false;
        retrato = limpo;
        return true;
    }

    /**
     * Only the owner can promote, and only people who are already members; it returns false if the
     * member is already an admin.
     */
    public boolean promote(UUID quem, UUID escolhido) {
        return dono.equals(quem) && gente.contains(escolhido) && chefes.add(escolhido);
    }

    /**
     * Only the owner can demote, and never itself.
     */
    public boolean demote(UUID quem, UUID escolhido) {
        return dono.equals(quem) && !dono.equals(escolhido) && chefes.remove(escolhido);
    }

    /**
     * Appends the message and then keeps only the newest 200.
     */
    public void addMessage(ChatMessage mensagem) {
        conversa.add(mensagem);
        podar();
    }

    private void coroarDono() {
        gente.add(dono);
        chefes.add(dono);
    }

    /**
     * With 203 messages excedente is 3, so indexes 0 to 2, the oldest, are removed.
     */
    private void podar() {
        int excedente = conversa.size() - HISTORICO;
        if (excedente > 0) conversa.subList(0, excedente).clear();
    }
}
