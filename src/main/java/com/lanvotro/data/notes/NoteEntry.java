/*
 * Mutable note owned by one id, holding title, body, tasks and reminder text, creation and
 * last-edit times, an optional color and a pinned flag. Every path that builds an instance,
 * create, the network reader and load, goes through the private constructor, which runs all four
 * texts through Wire.paragrafo with their caps and clamps the color, so stored fields are always
 * normalized. edit and igualA apply the same normalization to incoming values before comparing,
 * which lets edit report false when nothing would change. save and load use the K_ keys, while the
 * codec relies on field order.
 */
package com.lanvotro.data.notes;

import com.lanvotro.data.Wire;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class NoteEntry {

    /**
     * Each text cap is used both by Wire.paragrafo normalization and by the codec's Wire.txt calls
     * for the same field.
     */
    public static final int MAX_TITLE = 128;
    public static final int MAX_BODY = 4096;
    public static final int MAX_TASKS = 1024;

    public static final int TETO_LEMBRETE = 256;

    private static final String TITULO_PADRAO = "Note";

    private static final String K_ID = "id";

    private static final String K_DONO = "dono";

    private static final String K_TITULO = "titulo";

    private static final String K_CORPO = "corpo";

    private static final String K_TAREFAS = "tarefas";

    private static final String K_LEMBRETE = "alarme";

    private static final String K_CRIADA = "nasc";

    private static final String K_EDITADA = "edt";

    private static final String K_COR = "cor";

    private static final String K_FIXADA = "fix";

    /**
     * Colors run 0 to 7; any other value, whether passed in or read from NBT or the network, ends
     * up stored as -1.
     */
    public static final int CORES = 8;

    private final UUID chave;
    private final UUID dono;
    private String titulo;
    private String corpo;
    private String tarefas;
    private String lembrete;
    /**
     * Creation time is fixed once built, while editada moves only on text edits.
     */
    private final long nascida;
    private long editada;
    private int cor;
    private boolean fixada;

    private NoteEntry(UUID chave, UUID dono, String titulo, String corpo,
                      String tarefas, String lembrete, long nascida, long editada,
                      int cor, boolean fixada) {
        this.chave = chave;
        this.dono = dono;
        this.nascida = nascida;
        this.editada = editada;
        this.cor = corValida(cor);
        this.fixada = fixada;
        preencher(titulo, corpo, tarefas, lembrete);
    }

    /**
     * Shorthand for a note with no color and not pinned, using -1 as the no-color value.
     */
    public static NoteEntry create(UUID dono, String titulo, String corpo,
                                          String tarefas, String lembrete, long quando) {
        return create(dono, titulo, corpo, tarefas, lembrete, -1, false, quando);
    }

    public static NoteEntry create(UUID dono, String titulo, String corpo,
                                          String tarefas, String lembrete,
                                          int cor, boolean fixada, long quando) {
        // A blank title falls back to the default title, and both creation and edit times start at
        // quando.
        return new NoteEntry(UUID.randomUUID(), dono,
                titulo.isBlank() ? TITULO_PADRAO : titulo, corpo, tarefas, lembrete,
                quando, quando, cor, fixada);
    }

    // -1 significa sem cor
    private static int corValida(int cor) {
        return cor >= 0 && cor < CORES ? cor : -1;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NoteEntry> STREAM_CODEC =
            StreamCodec.of(NoteEntry::gravar, NoteEntry::ler);

    private static void gravar(RegistryFriendlyByteBuf buf, NoteEntry valor) {
        Wire.id(buf, valor.chave);
        Wire.id(buf, valor.dono);
        Wire.txt(buf, valor.titulo, MAX_TITLE);
        Wire.txt(buf, valor.corpo, MAX_BODY);
        Wire.txt(buf, valor.tarefas, MAX_TASKS);
        Wire.txt(buf, valor.lembrete, TETO_LEMBRETE);
        buf.writeLong(valor.nascida);
        buf.writeLong(valor.editada);
        // deslocada em 1 para que "sem cor" (-1) caiba num VarInt não negativo
        buf.writeVarInt(valor.cor + 1);
        buf.writeBoolean(valor.fixada);
    }

    private static NoteEntry ler(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads happen in the order gravar
        // writes: two ids, four texts, two longs, then color and pinned flag. The color comes back
        // as the stored value minus 1, so 0 becomes -1 and 8 becomes 7.
        return new NoteEntry(Wire.id(buf), Wire.id(buf),
                Wire.txt(buf, MAX_TITLE), Wire.txt(buf, MAX_BODY),
                Wire.txt(buf, MAX_TASKS), Wire.txt(buf, TETO_LEMBRETE),
                buf.readLong(), buf.readLong(), buf.readVarInt() - 1, buf.readBoolean());
    }

    /**
     * A note saved without a color key loads as -1, and a stored color outside 0 to 7 is also
     * turned into -1 by the constructor.
     */
    public static NoteEntry load(CompoundTag dados) {
        return new NoteEntry(dados.getUUID(K_ID), dados.getUUID(K_DONO),
                dados.getString(K_TITULO), dados.getString(K_CORPO),
                dados.getString(K_TAREFAS), dados.getString(K_LEMBRETE),
                dados.getLong(K_CRIADA), dados.getLong(K_EDITADA),
                dados.contains(K_COR) ? dados.getInt(K_COR) : -1,
                dados.getBoolean(K_FIXADA));
    }

    public CompoundTag save() {
        CompoundTag dados = new CompoundTag();
        dados.putUUID(K_ID, chave);
        dados.putUUID(K_DONO, dono);
        dados.putString(K_TITULO, titulo);
        dados.putString(K_CORPO, corpo);
        dados.putString(K_TAREFAS, tarefas);
        dados.putString(K_LEMBRETE, lembrete);
        dados.putLong(K_CRIADA, nascida);
        dados.putLong(K_EDITADA, editada);
        // -1 is written as is, so an uncolored note reloads as uncolored through the same range
        // check.
        dados.putInt(K_COR, cor);
        dados.putBoolean(K_FIXADA, fixada);
        return dados;
    }

    public UUID id() {
        return chave;
    }

    public UUID ownerId() {
        return dono;
    }

    public String title() {
        return titulo;
    }

    public String body() {
        return corpo;
    }

    public String tasks() {
        return tarefas;
    }

    public String reminder() {
        return lembrete;
    }

    public long editadoEm() {
        return editada;
    }

    public int color() {
        return cor;
    }

    public boolean pinned() {
        return fixada;
    }

    public boolean edit(String titulo, String corpo, String tarefas, String lembrete,
                        int cor, boolean fixada, long quando) {
        // Returns false without touching anything, editada included, when the normalized input
        // matches the current state.
        if (igualA(titulo, corpo, tarefas, lembrete, cor, fixada)) {
            return false;
        }
        // A blank title keeps the current title instead of falling back to the default one used by
        // create.
        String t = Wire.paragrafo(titulo.isBlank() ? this.titulo : titulo, MAX_TITLE);
        String c = Wire.paragrafo(corpo, MAX_BODY);
        String f = Wire.paragrafo(tarefas, MAX_TASKS);
        String l = Wire.paragrafo(lembrete, TETO_LEMBRETE);
        // só mudança de texto atualiza a data de edição; cor e fixação não
        boolean texto = !t.equals(this.titulo) || !c.equals(this.corpo)
                || !f.equals(this.tarefas) || !l.equals(this.lembrete);
        this.titulo = t;
        this.corpo = c;
        this.tarefas = f;
        this.lembrete = l;
        this.cor = corValida(cor);
        this.fixada = fixada;
        // Example: changing only the color from 2 to 5 returns true but leaves editada unchanged.
        if (texto) {
            this.editada = quando;
        }
        return true;
    }

    public boolean igualA(String titulo, String corpo, String tarefas, String lembrete,
                          int cor, boolean fixada) {
        // Must normalize exactly as edit does; if the two drift apart, edit may return true while
        // storing nothing new, or return false and drop a real change.
        return Wire.paragrafo(titulo.isBlank() ? this.titulo : titulo, MAX_TITLE).equals(this.titulo)
                && Wire.paragrafo(corpo, MAX_BODY).equals(this.corpo)
                && Wire.paragrafo(tarefas, MAX_TASKS).equals(this.tarefas)
                && Wire.paragrafo(lembrete, TETO_LEMBRETE).equals(this.lembrete)
                && corValida(cor) == this.cor
                && fixada == this.fixada;
    }

    /**
     * Plain-text rendering with the title first, then the body, then Tasks and Reminder sections,
     * each separated by a blank line.
     */
    public String textoDeLivro() {
        return titulo
                + "\n\n" + corpo
                + "\n\nTasks:\n" + tarefas
                + "\n\nReminder:\n" + lembrete;
    }

    /**
     * Called only from the constructor, after the color and times are set.
     */
    private void preencher(String titulo, String corpo, String tarefas, String lembrete) {
        this.titulo = Wire.paragrafo(titulo, MAX_TITLE);
        this.corpo = Wire.paragrafo(corpo, MAX_BODY);
        this.tarefas = Wire.paragrafo(tarefas, MAX_TASKS);
        this.lembrete = Wire.paragrafo(lembrete, TETO_LEMBRETE);
    }
}
