/*
 * Holds one note owned by a player: title, body, task text and reminder, each cut to its own
 * ceiling, plus a colour, a pinned flag, and creation and edit times. Notes are built through
 * `create`, `ler` (network) or `load` (NBT), and all three go through the private constructor.
 * That constructor normalises the colour with `corValida` and the texts with `preencher`, so the
 * stored values are already in normal form. `edit` first asks `igualA` whether anything would
 * change, then applies the values, and moves the edit time only when one of the four texts
 * changes.
 */
package fab.celular.data.notes;

import fab.celular.data.Wire;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Uma Nota. Guarda título, corpo, Tasks e um lembrete separado. O identificador
 * é um UUID persistido no NBT.
 */
public final class NoteEntry {

    /**
     * Each text ceiling is passed to `Wire.paragrafo` when storing and to `Wire.txt` on both sides
     * of the network codec.
     */
    public static final int MAX_TITLE = 128;
    public static final int MAX_BODY = 4_096;
    public static final int MAX_TASKS = 1_024;
    public static final int TETO_LEMBRETE = 256;

    /**
     * `create` uses this title when the given title is blank.
     */
    private static final String TITULO_PADRAO = "Note";
    /**
     * NBT keys used by `save` and `load`; both methods must use the same string for each field.
     */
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
     * Valid colour indices are 0 to 7; -1 means no colour.
     */
    public static final int CORES = 8;

    private final UUID chave;
    private final UUID dono;
    private String titulo;
    private String corpo;
    private String tarefas;
    private String lembrete;
    /**
     * The creation time is final and set only at construction, while `editada` changes later
     * through `edit`.
     */
    private final long nascida;
    private long editada;
    private int cor;
    private boolean fixada;

    private NoteEntry(
            UUID chave,
            UUID dono,
            String titulo,
            String corpo,
            String tarefas,
            String lembrete,
            long nascimento,
            long ultimaEdicao,
            int cor,
            boolean fixada) {
        this.chave = chave;
        this.dono = dono;
        this.nascida = nascimento;
        this.editada = ultimaEdicao;
        // The colour is normalised here, so a bad value from the network or NBT becomes -1 instead
        // of being stored.
        this.cor = corValida(cor);
        this.fixada = fixada;
        // The texts are filled last through `preencher`, which cuts each one to its ceiling.
        preencher(titulo, corpo, tarefas, lembrete);
    }

    public static NoteEntry create(
            UUID dono,
            String titulo,
            String corpo,
            String tarefas,
            String lembrete,
            long quando) {
        // Short form of `create` that makes a note with no colour (-1) and not pinned.
        return create(dono, titulo, corpo, tarefas, lembrete, -1, false, quando);
    }

    public static NoteEntry create(
            UUID dono,
            String titulo,
            String corpo,
            String tarefas,
            String lembrete,
            int cor,
            boolean fixada,
            long quando) {
        // Makes a new random id and sets both the creation and edit times to `quando`; a blank
        // title becomes "Note" before it is normalised.
        return new NoteEntry(UUID.randomUUID(), dono, titulo.isBlank() ? TITULO_PADRAO : titulo,
                corpo, tarefas, lembrete, quando, quando, cor, fixada);
    }

    /** Cores fora de 0..{@value #CORES}-1 tornam-se -1 (sem cor). */
    private static int corValida(int cor) {
        // For example, 3 stays 3, while 8 or -5 become -1.
        return cor >= 0 && cor < CORES ? cor : -1;
    }

    public static final class_9139<class_9129, NoteEntry> STREAM_CODEC =
            class_9139.method_56437(NoteEntry::gravar, NoteEntry::ler);

    /**
     * The write order here must match the order in which `ler` passes its constructor arguments.
     */
    private static void gravar(class_9129 buf, NoteEntry valor) {
        Wire.id(buf, valor.chave);
        Wire.id(buf, valor.dono);
        Wire.txt(buf, valor.titulo, MAX_TITLE);
        Wire.txt(buf, valor.corpo, MAX_BODY);
        Wire.txt(buf, valor.tarefas, MAX_TASKS);
        Wire.txt(buf, valor.lembrete, TETO_LEMBRETE);
        buf.method_52974(valor.nascida);
        buf.method_52974(valor.editada);
        // A cor vai com +1 para que "sem cor" (-1) seja escrito como 0.
        buf.method_10804(valor.cor + 1);
        buf.method_52964(valor.fixada);
    }

    private static NoteEntry ler(class_9129 buf) {
        // Java evaluates arguments left to right, so the reads happen in `gravar`'s write order.
        // Subtracting 1 turns a written 0 back into -1.
        return new NoteEntry(Wire.id(buf), Wire.id(buf), Wire.txt(buf, MAX_TITLE),
                Wire.txt(buf, MAX_BODY), Wire.txt(buf, MAX_TASKS), Wire.txt(buf, TETO_LEMBRETE),
                buf.readLong(), buf.readLong(), buf.method_10816() - 1, buf.readBoolean());
    }

    /**
     * When the colour key is missing, the colour falls back to -1; the constructor then normalises
     * every loaded value.
     */
    public static NoteEntry load(class_2487 dados) {
        return new NoteEntry(dados.method_25926(K_ID), dados.method_25926(K_DONO),
                dados.method_10558(K_TITULO), dados.method_10558(K_CORPO),
                dados.method_10558(K_TAREFAS), dados.method_10558(K_LEMBRETE),
                dados.method_10537(K_CRIADA), dados.method_10537(K_EDITADA),
                dados.method_10545(K_COR) ? dados.method_10550(K_COR) : -1,
                dados.method_10577(K_FIXADA));
    }

    public class_2487 save() {
        class_2487 dados = new class_2487();
        dados.method_25927(K_ID, chave);
        dados.method_25927(K_DONO, dono);
        dados.method_10582(K_TITULO, titulo);
        dados.method_10582(K_CORPO, corpo);
        dados.method_10582(K_TAREFAS, tarefas);
        dados.method_10582(K_LEMBRETE, lembrete);
        dados.method_10544(K_CRIADA, nascida);
        dados.method_10544(K_EDITADA, editada);
        // The colour is saved without the +1 offset, so -1 is stored as-is and `load` reads it
        // back directly.
        dados.method_10569(K_COR, cor);
        dados.method_10556(K_FIXADA, fixada);
        return dados;
    }

    public UUID id() { return chave; }
    public UUID ownerId() { return dono; }
    public String title() { return titulo; }
    public String body() { return corpo; }
    public String tasks() { return tarefas; }
    public String reminder() { return lembrete; }
    public long editadoEm() { return editada; }
    public int color() { return cor; }
    public boolean pinned() { return fixada; }

    /**
     * Altera a nota. Devolve {@code false} quando não houve alteração. A data de
     * edição só muda quando o texto muda; um título em branco mantém o atual.
     */
    public boolean edit(
            String titulo,
            String corpo,
            String tarefas,
            String lembrete,
            int cor,
            boolean fixada,
            long quando) {
        // When nothing would change, no field is touched and the edit time stays as it was.
        if (igualA(titulo, corpo, tarefas, lembrete, cor, fixada)) {
            return false;
        }
        // A blank title keeps the current one, using the same rule as `igualA`, so the comparison
        // and the update agree.
        String t = Wire.paragrafo(titulo.isBlank() ? this.titulo : titulo, MAX_TITLE);
        String c = Wire.paragrafo(corpo, MAX_BODY);
        String f = Wire.paragrafo(tarefas, MAX_TASKS);
        String l = Wire.paragrafo(lembrete, TETO_LEMBRETE);
        // Colour and pin changes are left out on purpose: if only the colour goes from 2 to 5,
        // `igualA` is false and the method returns true, but `texto` stays false and `editada`
        // does not change.
        boolean texto = !t.equals(this.titulo) || !c.equals(this.corpo) || !f.equals(this.tarefas)
                || !l.equals(this.lembrete);
        this.titulo = t;
        this.corpo = c;
        this.tarefas = f;
        this.lembrete = l;
        this.cor = corValida(cor);
        this.fixada = fixada;
        if (texto) {
            this.editada = quando;
        }
        return true;
    }

    /**
     * Normalises each argument exactly as `edit` does before comparing, so text that differs only
     * in what normalisation removes counts as equal; the colour is compared after `corValida`.
     */
    public boolean igualA(String titulo, String corpo, String tarefas, String lembrete,
            int cor, boolean fixada) {
        return Wire.paragrafo(titulo.isBlank() ? this.titulo : titulo, MAX_TITLE).equals(this.titulo)
                && Wire.paragrafo(corpo, MAX_BODY).equals(this.corpo)
                && Wire.paragrafo(tarefas, MAX_TASKS).equals(this.tarefas)
                && Wire.paragrafo(lembrete, TETO_LEMBRETE).equals(this.lembrete)
                && corValida(cor) == this.cor && fixada == this.fixada;
    }

    /** Texto completo da nota em formato de livro. */
    public String textoDeLivro() {
        // For example, title "A", body "B", empty tasks and reminder "R" give "A", a blank line,
        // "B", a blank line, "Tasks:", an empty line, a blank line, "Reminder:", "R".
        return titulo + "\n\n" + corpo + "\n\nTasks:\n" + tarefas
                + "\n\nReminder:\n" + lembrete;
    }

    /**
     * Used only by the constructor; `edit` normalises the same way inline so that it can compare
     * before assigning.
     */
    private void preencher(
            String titulo,
            String corpo,
            String tarefas,
            String lembrete) {
        this.titulo = Wire.paragrafo(titulo, MAX_TITLE);
        this.corpo = Wire.paragrafo(corpo, MAX_BODY);
        this.tarefas = Wire.paragrafo(tarefas, MAX_TASKS);
        this.lembrete = Wire.paragrafo(lembrete, TETO_LEMBRETE);
    }
}
