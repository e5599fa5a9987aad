package com.lanvotro.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Saneamento de texto e leitura ou gravacao de uuids e listas, em rede
 * e em NBT, sempre com a conta do limite antes do laco.
 */
public final class Wire {
    /**
     * Teto de imagem guardada como texto.
     */
    public static final int TETO_IMAGEM = 8192;

    private Wire() {
    }

    /**
     * Texto de uma linha: salto vira espaco e a barra vertical vira '/'.
     */
    public static String texto(String valor, int limite) {
        return aparar(valor, limite, true, true);
    }

    /**
     * Texto de varias linhas: o salto fica, o retorno de carro vira
     * espaco e a barra vertical vira '/'.
     */
    public static String paragrafo(String valor, int limite) {
        return aparar(valor, limite, false, true);
    }

    /**
     * Texto de uma linha: salto vira espaco, a barra vertical fica.
     */
    public static String simples(String valor, int limite) {
        return aparar(valor, limite, true, false);
    }

    private static String aparar(String valor, int limite, boolean semSalto, boolean semBarra) {
        if (valor == null || valor.isEmpty()) {
            return "";
        }
        // Capacity is only a hint; the builder still takes every char before the trim and cut.
        StringBuilder saida = new StringBuilder(Math.min(valor.length(), limite));
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c == '\r' || (semSalto && c == '\n')) {
                c = ' ';
            } else if (semBarra && c == '|') {
                c = '/';
            }
            saida.append(c);
        }
        // Trim happens before the cut, so leading spaces never use up the limit; a cut can leave
        // trailing spaces.
        String aparado = saida.toString().trim();
        // Example: limit 5, "  ab\ncdef " becomes "ab cdef" after replacement and trim, then "ab
        // cd".
        return aparado.length() > limite ? aparado.substring(0, limite) : aparado;
    }

    /**
     * Corte cru no limite, sem saneamento.
     */
    public static String cortar(String valor, int limite) {
        if (valor == null) {
            return "";
        }
        // Cuts by UTF-16 length and can split a surrogate pair.
        return valor.length() > limite ? valor.substring(0, limite) : valor;
    }

    // uuid como dois longs; nulo vai como ZERO.
    public static final UUID ZERO = new UUID(0L, 0L);

    public static UUID id(RegistryFriendlyByteBuf self) {
        // The high bits are read first, matching the write order in the overload below.
        long alto = self.readLong();
        return new UUID(alto, self.readLong());
    }

    public static void id(RegistryFriendlyByteBuf self, UUID valor) {
        UUID seguro = valor == null ? ZERO : valor;
        self.writeLong(seguro.getMostSignificantBits());
        self.writeLong(seguro.getLeastSignificantBits());
    }

    public static String txt(RegistryFriendlyByteBuf self, int limite) {
        return self.readUtf(limite);
    }

    public static void txt(RegistryFriendlyByteBuf self, String valor, int limite) {
        // The cut keeps writeUtf from failing on an over-long string; the reader must use the same
        // limit.
        self.writeUtf(cortar(valor == null ? "" : valor, limite), limite);
    }

    /**
     * Le uma lista, limitada ao teto.
     */
    public static <T> List<T> lista(RegistryFriendlyByteBuf self, int teto, StreamCodec<RegistryFriendlyByteBuf, T> item) {
        // The count comes off the wire and is capped at teto before allocating, so a huge count
        // cannot size the list; a negative one gives zero iterations.
        int qtd = Math.min(teto, self.readVarInt());
        List<T> saida = new ArrayList<>(Math.max(0, qtd));
        for (int i = 0; i < qtd; i++) {
            saida.add(item.decode(self));
        }
        return saida;
    }

    /**
     * Grava uma lista. Passa do teto: fica o inicio.
     */
    public static <T> void lista(RegistryFriendlyByteBuf self, List<T> valores, int teto, StreamCodec<RegistryFriendlyByteBuf, T> item) {
        List<T> origem = valores == null ? List.of() : valores;
        // The written count equals the items encoded, so the reader stays aligned.
        int qtd = Math.min(teto, origem.size());
        self.writeVarInt(qtd);
        for (int i = 0; i < qtd; i++) {
            item.encode(self, origem.get(i));
        }
    }

    /**
     * Grava uma lista. Passa do teto: fica o fim.
     */
    public static <T> void cauda(RegistryFriendlyByteBuf self, List<T> valores, int teto, StreamCodec<RegistryFriendlyByteBuf, T> item) {
        List<T> origem = valores == null ? List.of() : valores;
        int qtd = Math.min(teto, origem.size());
        self.writeVarInt(qtd);
        // Example: size 10, teto 3 writes indices 7, 8 and 9.
        for (int i = origem.size() - qtd; i < origem.size(); i++) {
            item.encode(self, origem.get(i));
        }
    }

    private static final String CHAVE_ID = "i";

    public static Set<UUID> ids(RegistryFriendlyByteBuf self, int teto) {
        int qtd = Math.min(teto, self.readVarInt());
        // Duplicates on the wire collapse, so the set can hold fewer than the count read.
        Set<UUID> saida = new LinkedHashSet<>(Math.max(4, qtd));
        for (int i = 0; i < qtd; i++) {
            saida.add(id(self));
        }
        return saida;
    }

    /**
     * Grava um conjunto de uuids. Passa do teto: fica o inicio.
     */
    public static void ids(RegistryFriendlyByteBuf self, Collection<UUID> valores, int teto) {
        Collection<UUID> origem = valores == null ? List.of() : valores;
        int qtd = Math.min(teto, origem.size());
        self.writeVarInt(qtd);
        int indice = 0;
        for (UUID valor : origem) {
            // The count was written up front, so iteration stops exactly there even if the
            // collection is larger.
            if (indice++ >= qtd) {
                break;
            }
            id(self, valor);
        }
    }

    public static ListTag idsNbt(Collection<UUID> ids) {
        ListTag lista = new ListTag();
        if (ids == null)
            return lista;
        // Each uuid is wrapped in a compound under "i"; lerIdsNbt reads this form, not
        // lerIdsCurtos.
        for (UUID valor : ids) {
            CompoundTag entrada = new CompoundTag();
            entrada.putUUID(CHAVE_ID, valor);
            lista.add(entrada);
        }
        return lista;
    }

    public static void lerIdsNbt(CompoundTag tag, String chave, Collection<UUID> saida) {
        for (Tag bruto : tag.getList(chave, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag entrada && entrada.hasUUID(CHAVE_ID))
                saida.add(entrada.getUUID(CHAVE_ID));
        }
    }

    /**
     * Variante compacta: cada uuid vira um int array direto na lista.
     */
    public static ListTag idsCurtos(Collection<UUID> ids) {
        ListTag lista = new ListTag();
        if (ids == null)
            return lista;
        for (UUID valor : ids)
            lista.add(NbtUtils.createUUID(valor));
        return lista;
    }

    public static void lerIdsCurtos(CompoundTag tag, String chave, Collection<UUID> saida) {
        // A missing key or one of another type leaves saida untouched.
        if (!tag.contains(chave, Tag.TAG_LIST))
            return;
        // Elements that are not int arrays give an empty list, so an old compound-form list reads
        // as nothing.
        ListTag lista = tag.getList(chave, Tag.TAG_INT_ARRAY);
        for (int i = 0; i < lista.size(); i++) {
            UUID valor = NbtUtils.loadUUID(lista.get(i));
            if (valor != null)
                saida.add(valor);
        }
    }
}
