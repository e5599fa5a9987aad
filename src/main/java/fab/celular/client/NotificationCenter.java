package fab.celular.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Central de notificacoes do cliente, mantida em memoria estatica: sobrevive a
 * fechar a tela e a recriar o jogador, mas nao ao fim do processo.
 */
public final class NotificationCenter {

    /** Cap simples para nao crescer infinito em sessao longa. */
    private static final int MAX = 50;
    /** Janela do dedup das notificacoes textuais dos apps: duas identicas em
     *  menos de 2 segundos contam como uma. */
    private static final long DEDUP_MS = 2_000L;

    /**
     * @param origem id do alerta vindo de outro jogador; null = alerta local.
     *     Permite reconciliar este registro contra o que ainda esta no servidor.
     */
    public record Item(String appId, String title, String body, long whenMs, String ref, boolean read, UUID origem) {
        /** Copia ja marcada como lida (mesmo conteudo). */
        Item lido() { return read ? this : new Item(appId, title, body, whenMs, ref, true, origem); }
    }

    private static final List<Item> ITEMS = new ArrayList<>();

    /** Instante da ultima notificacao que entrou na lista. */
    private static long lastPushMs = 0L;
    /** Se a central ja foi usada nesta sessao. */
    private static boolean usada = false;

    private NotificationCenter() {}

    /** Notificacao local (sem origem). */
    public static void push(String appId, String title, String body, String ref) {
        push(appId, title, body, ref, null);
    }

    public static synchronized void push(String appId, String title, String body, String ref, UUID origem) {
        long now = System.currentTimeMillis();
        // duplicata recente exata: mesmo app + titulo + corpo dentro da janela
        // nao entra de novo. Vale so para notificacao textual local (origem null)
        // dos apps de dedupTextual.
        if (origem == null && dedupTextual(appId)) {
            for (Item it : ITEMS) {
                // The list is newest-first, so the scan can stop at the first item outside the 2 s
                // window.
                if (now - it.whenMs() > DEDUP_MS) break;   // lista e recente-primeiro
                // Arguments are normalised with s(), because stored fields were normalised on
                // insert.
                if (it.appId().equals(s(appId)) && it.title().equals(s(title)) && it.body().equals(s(body))) return;
            }
        }
        // New items go to the head, with null text fields stored as "". Items beyond 50 are then
        // dropped from the tail, oldest first.
        ITEMS.add(0, new Item(s(appId), s(title), s(body), now, s(ref), false, origem));
        lastPushMs = now;
        usada = true;
        while (ITEMS.size() > MAX) ITEMS.remove(ITEMS.size() - 1);
    }

    /** Apps cujas notificacoes locais passam pelo dedup textual. */
    private static boolean dedupTextual(String appId) {
        return "Calm".equals(appId) || "Music".equals(appId);
    }

    /** Muda a cada notificacao que entra; quem desenha compara para reagir. */
    public static synchronized long lastPushMs() { return lastPushMs; }

    /** Mais recente (topo) ou null se vazio. */
    public static Item latest() {
        // This reads through the snapshot, so it needs no lock of its own.
        List<Item> all = items();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Snapshot imutavel para iteracao segura. */
    public static synchronized List<Item> items() {
        return List.copyOf(ITEMS);
    }

    public static synchronized void clear() {
        ITEMS.clear();
        usada = true;
    }

    /** Esquece a sessao (logout). */
    public static synchronized void esquecer() {
        ITEMS.clear();
        usada = false;
        lastPushMs = 0L;
    }

    /**
     * Se a central ja foi usada: true a partir da primeira notificacao, de
     * limpar ou de marcar lidas.
     */
    public static synchronized boolean usada() { return usada; }

    public static synchronized int unreadCount() {
        int n = 0;
        for (Item it : ITEMS) if (!it.read()) n++;
        return n;
    }

    public static synchronized void markAllRead() {
        // lido() returns the same instance when the item is already read.
        for (int i = 0; i < ITEMS.size(); i++) ITEMS.set(i, ITEMS.get(i).lido());
        usada = true;
    }

    /** Marca um registro lido pelo indice atual da lista. */
    public static synchronized void markRead(int index) {
        // An out-of-range index is ignored. Indices shift with every push, clear or reconcile.
        if (index < 0 || index >= ITEMS.size()) return;
        // Unlike the bulk marks, this does not set usada.
        ITEMS.set(index, ITEMS.get(index).lido());
    }

    /** Marca lido todo registro do app. */
    public static synchronized void markReadByApp(String appId) {
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).appId().equals(s(appId))) ITEMS.set(i, ITEMS.get(i).lido());
        }
        usada = true;
    }

    /** Marca lidos so os registros do app que apontam para essa referencia. */
    public static synchronized void markReadByRef(String appId, String ref) {
        // A blank reference marks nothing.
        if (ref == null || ref.isBlank()) return;
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            if (it.appId().equals(s(appId)) && it.ref().equals(ref)) ITEMS.set(i, it.lido());
        }
    }

    /**
     * Reconcilia com o servidor: alertas cuja origem foi apagada saem da lista,
     * e os de origem ja lida sao marcados como lidos.
     */
    public static synchronized void reconciliar(Set<UUID> apagadas, Set<UUID> lidas) {
        // Removal happens before marking. Local alerts (null origem) are never touched.
        ITEMS.removeIf(it -> it.origem() != null && apagadas.contains(it.origem()));
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            if (it.origem() != null && lidas.contains(it.origem())) ITEMS.set(i, it.lido());
        }
    }

    /**
     * Texto do toast: mensagem privada (app Messages, ou Social com referencia
     * nao vazia que nao e uuid) vira o generico "New message"; o resto mostra
     * o corpo.
     */
    public static String corpoDoToast(Item it) {
        // ref is never null here, because push stores "". For Social, an empty ref or a UUID ref
        // shows the body, and any other ref shows "New message".
        boolean privado = "Messages".equals(it.appId())
            || ("Social".equals(it.appId()) && !pareceUuid(it.ref()) && !it.ref().isEmpty());
        return privado ? "New message" : it.body();
    }

    private static boolean pareceUuid(String v) {
        try { UUID.fromString(v); return true; } catch (IllegalArgumentException nao) { return false; }
    }

    private static String s(String v) { return v == null ? "" : v; }
}
