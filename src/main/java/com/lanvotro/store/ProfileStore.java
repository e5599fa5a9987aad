package com.lanvotro.store;

import com.lanvotro.data.ContactEntry;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.Wire;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Cadastros de perfis, linhas telefônicas (o reverso {@code número→dono}) e
 * a lista de bots.
 *
 * <p>Cuida do índice, do reconcerto após o carregamento, da regeneração de
 * linha colidida e da propagação de retrato/número pelas agendas ligadas.
 */
public final class ProfileStore {

    private static final String K_PERFIS = "perfis";
    private static final String K_BOTS = "bots";

    private final Map<UUID, UserProfile> cadastros = new LinkedHashMap<>();
    private final Map<String, UUID> indice = new HashMap<>();
    private final Set<UUID> bots = new HashSet<>();

    /** carga + reconcerto: linhas fora do padrão ou repetidas ganham uma nova */
    void carregar(CompoundTag raiz) {
        for (Tag bruto : raiz.getList(K_PERFIS, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag item && item.hasUUID("dono")) {
                UserProfile perfil = UserProfile.load(item);
                cadastros.put(perfil.ownerId(), perfil);
            }
        }
        Wire.lerIdsNbt(raiz, K_BOTS, bots);
        // Reindexing has to come after every profile is loaded, because a collision can only be
        // seen once all the lines are known.
        reindexar();
    }

    void gravar(CompoundTag raiz) {
        ListTag lista = new ListTag();
        for (UserProfile perfil : cadastros.values()) {
            lista.add(perfil.save());
        }
        raiz.put(K_PERFIS, lista);
        raiz.put(K_BOTS, Wire.idsNbt(bots));
    }

    // ─── leitura ──────────────────────────────────────────────────────────

    public boolean registrado(UUID ownerId) {
        return cadastros.containsKey(ownerId);
    }

    public Optional<UserProfile> porId(UUID ownerId) {
        return Optional.ofNullable(cadastros.get(ownerId));
    }

    public Optional<UserProfile> porNumero(String numero) {
        // The index is looked up with the normalized form, so the keys are expected to be stored
        // already normalized too.
        return porId(indice.get(Numbers.normalizar(numero)));
    }

    /** a entrada da discagem: UUID cru ou número */
    public Optional<UserProfile> resolver(String identificador) {
        if (identificador == null || identificador.isEmpty()) {
            return Optional.empty();
        }
        try {
            // An id that is a valid UUID but has no profile is not a failure; it goes on to the
            // number lookup below.
            Optional<UserProfile> porUuid = porId(UUID.fromString(identificador));
            if (porUuid.isPresent()) {
                return porUuid;
            }
        } catch (IllegalArgumentException ignorado) {
            // não é UUID — tenta como número
        }
        return porNumero(identificador);
    }

    public Collection<UserProfile> todos() {
        return cadastros.values();
    }

    public Map<UUID, UserProfile> mapa() {
        // This returns the live map rather than a copy, so whatever the caller changes lands
        // straight in the registry.
        return cadastros;
    }

    public int quantidade() {
        return cadastros.size();
    }

    public boolean ehBot(UUID id) {
        return id != null && bots.contains(id);
    }

    // ─── escrita ──────────────────────────────────────────────────────────

    /** perfil do jogador: atualiza o existente ou cadastra um novo com linha nova */
    public UserProfile paraJogador(ServerPlayer jogador) {
        String apelido = jogador.getGameProfile().getName();
        long agora = jogador.serverLevel().getGameTime();
        UserProfile existente = cadastros.get(jogador.getUUID());
        if (existente != null) {
            existente.updateSeen(apelido, agora);
            // Stale profiles are only caught on login. A line that fails the check is replaced and
            // every contact holding it is updated.
            if (!linhaSaudavel(existente)) {
                // linha inválida ou tomada por outro dono: ganha número novo
                trocarLinha(existente);
            }
            return existente;
        }
        // A new profile always gets a freshly generated line, so it can never take one that is
        // already in the index.
        return cadastrar(new UserProfile(jogador.getUUID(), apelido, novaLinha(), agora));
    }

    /** cadastra um bot com id e linha novos */
    public UserProfile criarBot(String nome, long gameTime) {
        UserProfile bot = cadastrar(new UserProfile(UUID.randomUUID(), nome, novaLinha(), gameTime));
        bots.add(bot.ownerId());
        return bot;
    }

    /** empurra o retrato de {@code dono} a todo cartão ligado a ele nas agendas */
    public Set<UUID> propagarRetrato(UserProfile dono) {
        Set<UUID> alterados = new HashSet<>();
        for (UserProfile outro : cadastros.values()) {
            // The owner's own profile is skipped, so an owner's card for themself is never synced.
            if (outro.ownerId().equals(dono.ownerId())) {
                continue;
            }
            for (ContactEntry contato : outro.contacts()) {
                if (contato.contactId().equals(dono.ownerId())
                        && contato.syncPhoto(dono.profilePhoto())) {
                    alterados.add(outro.ownerId());
                }
            }
        }
        return alterados;
    }

    /** donos que têm {@code alvo} na agenda */
    public Set<UUID> quemTemNaAgenda(UUID alvo) {
        Set<UUID> donos = new HashSet<>();
        for (UserProfile outro : cadastros.values()) {
            if (outro.ownerId().equals(alvo)) {
                continue;
            }
            for (ContactEntry contato : outro.contacts()) {
                if (contato.contactId().equals(alvo)) {
                    donos.add(outro.ownerId());
                    // One matching card is enough to add this owner, so the rest of the list is
                    // not scanned.
                    break;
                }
            }
        }
        return donos;
    }

    /** donos cujas agendas mudaram desde a última chamada */
    public Set<UUID> drenarAgendasTocadas() {
        if (agendasTocadas.isEmpty()) {
            return Set.of();
        }
        // The set is copied before it is cleared, so the caller keeps the changes even after the
        // next drain.
        Set<UUID> saida = new HashSet<>(agendasTocadas);
        agendasTocadas.clear();
        return saida;
    }

    /** donos cujas agendas mudaram por troca de linha de um contato */
    private final Set<UUID> agendasTocadas = new HashSet<>();

    // ─── internos ─────────────────────────────────────────────────────────

    private UserProfile cadastrar(UserProfile perfil) {
        cadastros.put(perfil.ownerId(), perfil);
        // The number goes into the index exactly as stored, without normalizing, so it has to come
        // from novaLinha.
        indice.put(perfil.phoneNumber(), perfil.ownerId());
        return perfil;
    }

    /** linha de 11 dígitos, válida e livre (ou do próprio dono) no índice */
    private boolean linhaSaudavel(UserProfile perfil) {
        String numero = perfil.phoneNumber();
        // Besides Numbers.valido, a line must be exactly 11 digits long. This check is stricter
        // than the one reindexar uses.
        if (numero == null || numero.length() != Numbers.DIGITOS || !Numbers.valido(numero)) {
            return false;
        }
        UUID dono = indice.get(numero);
        // A line nobody owns still counts as healthy; cadastrar or reindexar puts it in the index.
        return dono == null || dono.equals(perfil.ownerId());
    }

    private String novaLinha() {
        return Numbers.gerar(indice.keySet());
    }

    /** dá nova linha ao dono, atualiza o índice e as agendas alheias */
    private void trocarLinha(UserProfile perfil) {
        UUID dono = perfil.ownerId();
        // Every index entry that points to this owner is removed, because an old number could
        // otherwise still find them.
        indice.values().removeIf(dono::equals);
        // The new line is generated only after the old one is out of the index, so the set that
        // gerar avoids no longer holds the stale number.
        String numero = novaLinha();
        perfil.setPhoneNumber(numero);
        indice.put(numero, dono);
        agendasTocadas.addAll(propagarNumero(perfil));
    }

    /** empurra o número de {@code dono} a todo cartão ligado a ele nas agendas */
    Set<UUID> propagarNumero(UserProfile dono) {
        Set<UUID> alterados = new HashSet<>();
        for (UserProfile outro : cadastros.values()) {
            if (outro.ownerId().equals(dono.ownerId())) {
                continue;
            }
            for (ContactEntry contato : outro.contacts()) {
                if (contato.contactId().equals(dono.ownerId())
                        && contato.syncNumber(dono.phoneNumber())) {
                    alterados.add(outro.ownerId());
                }
            }
        }
        return alterados;
    }

    /** refaz o índice: o primeiro cadastro fica com a linha, quem colidir ou for inválido ganha nova */
    private void reindexar() {
        indice.clear();
        for (UserProfile perfil : cadastros.values()) {
            String numero = perfil.phoneNumber();
            // A profile is judged in map order, which is insertion order, so the earlier one keeps
            // a shared line and the later one gets a new number.
            if (!Numbers.valido(numero) || indice.containsKey(numero)) {
                numero = novaLinha();
                perfil.setPhoneNumber(numero);
            }
            indice.put(numero, perfil.ownerId());
        }
        // cópias nas agendas alheias acompanham
        for (UserProfile perfil : cadastros.values()) {
            propagarRetrato(perfil);
            propagarNumero(perfil);
        }
    }
}
