package com.lanvotro.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class NotificationCenter {
    public record Item(String appId, String title, String body, long whenMs, String ref, boolean read,
                       UUID origem) {
        // Cópia marcada como lida (o próprio item, se já estava).
        Item lido() { return read ? this : new Item(appId, title, body, whenMs, ref, true, origem); }
    }

    /**
     * The newest item goes at index 0, so trimming from the end discards the oldest.
     */
    private static final int MAX = 50;
    // Janela do dedup textual.
    private static final long DEDUP_MS = 2000L;

    private static final List<Item> ITEMS = new ArrayList<>();
    // Instante do último push aceito.
    private static long lastPushMs = 0L;
    // Algo já entrou/foi lido nesta sessão.
    private static boolean usada = false;

    private NotificationCenter() {}

    public static void push(String appId, String title, String body, String ref) {
        push(appId, title, body, ref, null);
    }

    public static synchronized void push(String appId, String title, String body, String ref, UUID origem) {
        long now = System.currentTimeMillis();
        // Dedup textual só pra Calm e Music sem origem: o mesmo texto dentro de
        // DEDUP_MS do item mais recente é ignorado.
        if (origem == null && dedupTextual(appId)) {
            for (Item it : ITEMS) {
                // The list is newest-first, so the scan stops at the first item older than the
                // window.
                if (now - it.whenMs() > DEDUP_MS) break;
                // Empty fields are compared as "", matching how items are stored after the
                // null-to-"" conversion.
                if (it.appId().equals(s(appId)) && it.title().equals(s(title)) && it.body().equals(s(body))) return;
            }
        }
        ITEMS.add(0, new Item(s(appId), s(title), s(body), now, s(ref), false, origem));
        lastPushMs = now;
        usada = true;
        while (ITEMS.size() > MAX) ITEMS.remove(ITEMS.size() - 1);
    }

    private static boolean dedupTextual(String appId) {
        return "Calm".equals(appId) || "Music".equals(appId);
    }

    public static synchronized long lastPushMs() { return lastPushMs; }

    public static Item latest() {
        // This takes a copy under the lock, so the check for empty and the read of item 0 see the
        // same snapshot.
        List<Item> all = items();
        return all.isEmpty() ? null : all.get(0);
    }

    public static synchronized List<Item> items() { return List.copyOf(ITEMS); }

    /**
     * After a clear, the center still counts as used, unlike esquecer, which resets it to a
     * fresh-session state.
     */
    public static synchronized void clear() { ITEMS.clear(); usada = true; }

    public static synchronized void esquecer() {
        ITEMS.clear();
        usada = false;
        lastPushMs = 0L;
    }

    public static synchronized boolean usada() { return usada; }

    public static synchronized int unreadCount() {
        int n = 0;
        for (Item it : ITEMS) if (!it.read()) n++;
        return n;
    }

    public static synchronized void markAllRead() {
        for (int i = 0; i < ITEMS.size(); i++) ITEMS.set(i, ITEMS.get(i).lido());
        usada = true;
    }

    /**
     * An index from a stale snapshot may be out of range, and it is ignored. It may also point at
     * a different item after new pushes.
     */
    public static synchronized void markRead(int index) {
        if (index < 0 || index >= ITEMS.size()) return;
        ITEMS.set(index, ITEMS.get(index).lido());
    }

    /** Marca como lidos todos os itens de {@code appId}. */
    public static synchronized void markReadByApp(String appId) {
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).appId().equals(s(appId))) ITEMS.set(i, ITEMS.get(i).lido());
        }
        usada = true;
    }

    /** Marca como lidos os itens de {@code appId} com a referência {@code ref}; ref vazia não faz nada. */
    public static synchronized void markReadByRef(String appId, String ref) {
        if (ref == null || ref.isBlank()) return;
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            if (it.appId().equals(s(appId)) && it.ref().equals(ref)) ITEMS.set(i, it.lido());
        }
    }

    /**
     * Alinha a central com as origens: itens cuja origem foi apagada saem, e os
     * cuja origem foi lida ficam marcados como lidos.
     */
    public static synchronized void reconciliar(Set<UUID> apagadas, Set<UUID> lidas) {
        // Removal happens first, so items whose origin was both deleted and read are dropped
        // rather than marked read.
        ITEMS.removeIf(it -> it.origem() != null && apagadas.contains(it.origem()));
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            if (it.origem() != null && lidas.contains(it.origem())) ITEMS.set(i, it.lido());
        }
    }

    /**
     * O que o toast mostra: Messages, e Social com ref não vazia que não é UUID,
     * entram privados ("New message"); o resto mostra o corpo.
     */
    public static String corpoDoToast(Item it) {
        // A Social item whose ref is a UUID shows its body, while any other non-empty ref is shown
        // as private.
        boolean privado = "Messages".equals(it.appId())
                || ("Social".equals(it.appId()) && !pareceUuid(it.ref()) && !it.ref().isEmpty());
        return privado ? "New message" : it.body();
    }

    private static boolean pareceUuid(String v) {
        try {
            UUID.fromString(v);
            return true;
        } catch (IllegalArgumentException nao) {
            return false;
        }
    }

    private static String s(String v) { return v == null ? "" : v; }
}
