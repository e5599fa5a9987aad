/*
 * Holds one player's phone profile: owner id, nickname, line number, status phrase, theme,
 * portrait, creation and last-seen times, a PIN hash and a contact book keyed by contact id. load
 * and save convert it to and from an NBT compound under fixed short keys, and load runs the stored
 * text through the same caps and defaults as the setters. The setters return whether anything
 * changed, so a caller can skip work when nothing did. snapshot packs the current state, together
 * with views the caller supplies, into a DeviceView whose contacts are sorted by number and
 * capped.
 */
package com.lanvotro.data;

import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.gallery.GalleryView;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.games.chess.ChessView;
import com.lanvotro.data.legacychat.LegacyChatView;
import com.lanvotro.data.notes.NotesView;
import com.lanvotro.data.paint.PaintView;
import com.lanvotro.data.social.SocialView;
import com.lanvotro.store.ImageVault;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class UserProfile {
    /**
     * Character caps applied after trimming; the portrait cap reuses Wire.TETO_IMAGEM, 8192.
     */
    private static final int TETO_APELIDO = 32;
    private static final int TETO_FRASE = 64;
    private static final int TETO_TEMA = 32;
    private static final int TETO_RETRATO = Wire.TETO_IMAGEM;
    private static final int TETO_RESUMO = 80;

    /**
     * Fallbacks that ouPadrao uses when the phrase or theme comes in blank.
     */
    private static final String FRASE_PADRAO = "Online";
    private static final String TEMA_PADRAO = "dark";

    /**
     * NBT key names; renaming one makes profiles already saved read that field as missing.
     */
    private static final String K_DONO = "dono";
    private static final String K_APELIDO = "nick";
    private static final String K_LINHA = "num";
    private static final String K_FRASE = "frase";
    private static final String K_TEMA = "tema";
    private static final String K_RETRATO = "foto";
    private static final String K_CRIADO = "nasc";
    private static final String K_VISTO = "visto";
    private static final String K_PIN = "pin";
    private static final String K_AGENDA = "agenda";

    private final UUID dono;
    private String apelido;
    private String linha;
    private String frase = FRASE_PADRAO;
    private String tema = TEMA_PADRAO;
    private String retrato = "";
    private final long criadoEm;
    private long vistoEm;
    private String resumoPin = "";
    /**
     * Insertion-ordered, so save writes contacts in the order they were added; only the snapshot
     * re-sorts them.
     */
    private final Map<UUID, ContactEntry> agenda = new LinkedHashMap<>();

    /**
     * The last-seen time starts equal to the creation time until load or updateSeen replaces it.
     */
    public UserProfile(UUID dono, String apelido, String linha, long criadoEm) {
        this.dono = Objects.requireNonNull(dono, "ownerId");
        this.apelido = Wire.simples(apelido, TETO_APELIDO);
        this.linha = Numbers.normalizar(linha);
        this.criadoEm = criadoEm;
        this.vistoEm = criadoEm;
    }

    public static UserProfile load(CompoundTag tag) {
        UserProfile perfil = new UserProfile(
                tag.getUUID(K_DONO),
                tag.getString(K_APELIDO),
                tag.getString(K_LINHA),
                tag.getLong(K_CRIADO));
        // A stored phrase of only spaces trims to "" and comes back as "Online", not as blank.
        perfil.frase = ouPadrao(tag.getString(K_FRASE), FRASE_PADRAO, TETO_FRASE);
        perfil.tema = ouPadrao(tag.getString(K_TEMA), TEMA_PADRAO, TETO_TEMA);
        perfil.retrato = ImageVault.naCarga(Wire.simples(tag.getString(K_RETRATO), TETO_RETRATO));
        // Overwrites the last-seen time the constructor copied from the creation time.
        perfil.vistoEm = tag.getLong(K_VISTO);
        perfil.resumoPin = Wire.simples(tag.getString(K_PIN), TETO_RESUMO);
        // Entries without an "alvo" uuid are skipped; if two entries share a contact id, put keeps
        // the later one.
        for (Tag bruto : tag.getList(K_AGENDA, Tag.TAG_COMPOUND)) {
            if (bruto instanceof CompoundTag entrada && entrada.hasUUID("alvo")) {
                ContactEntry contato = ContactEntry.load(entrada);
                // Descarta contato com linha invalida ou que aponta para o proprio dono.
                if (!Numbers.valido(contato.number()))
                    continue;
                if (contato.contactId().equals(perfil.dono))
                    continue;
                perfil.agenda.put(contato.contactId(), contato);
            }
        }
        return perfil;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(K_DONO, dono);
        tag.putString(K_APELIDO, apelido);
        tag.putString(K_LINHA, linha);
        tag.putString(K_FRASE, frase);
        tag.putString(K_TEMA, tema);
        tag.putString(K_RETRATO, retrato);
        tag.putLong(K_CRIADO, criadoEm);
        tag.putLong(K_VISTO, vistoEm);
        tag.putString(K_PIN, resumoPin);

        ListTag itens = new ListTag();
        for (ContactEntry contato : agenda.values()) {
            itens.add(contato.save());
        }
        tag.put(K_AGENDA, itens);
        return tag;
    }

    /**
     * The boolean parameter dono shadows the field, so this.dono is needed to pass the owner uuid
     * rather than the flag.
     */
    public DeviceView snapshot(boolean online, int aparelhosVistos,
            SearchResult resultado, MessagesView mensagens,
            SocialView rede, GalleryView galeria, NotesView notas, LegacyChatView grupo,
            TetrisStats tetris, PaintView pintura, ChessView xadrez, boolean dono) {
        return new DeviceView(
                this.dono, apelido, linha, frase, tema, retrato,
                online, aparelhosVistos, contatosVisiveis(), resultado, mensagens, rede, galeria, notas,
                grupo, tetris, pintura, xadrez, hasPassword(), dono);
    }

    public boolean hasPassword() {
        return !resumoPin.isEmpty();
    }

    public void setPassword(String pin) {
        // Null or empty clears the password; anything else stores only its hash, never the PIN
        // itself.
        resumoPin = (pin == null || pin.isEmpty()) ? "" : hashPin(pin, dono);
    }

    public boolean verifyPassword(String pin) {
        if (!hasPassword())
            return true; // sem senha, portao segue livre
        // Recomputes the hash with the same owner salt and compares it with the stored hex string.
        return pin != null && !pin.isEmpty() && resumoPin.equals(hashPin(pin, dono));
    }

    /**
     * Resumo da senha: SHA-256 salgado pelo dono do perfil, para o mesmo
     * PIN nao virar o mesmo hash em dois perfis.
     */
    public static String hashPin(String pin, UUID dono) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The input is the owner uuid's string form, a colon, then the PIN, in UTF-8; the
            // result is 64 hex characters.
            md.update((dono + ":" + pin).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException semAlgoritmo) {
            return "";
        }
    }

    public UUID ownerId() {
        return dono;
    }

    public String ownerName() {
        return apelido;
    }

    public String phoneNumber() {
        return linha;
    }

    public String statusMessage() {
        return frase;
    }

    public String themeId() {
        return tema;
    }

    public String profilePhoto() {
        return retrato;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<ContactEntry> contacts() {
        return agenda.values();
    }

    public void setPhoneNumber(String novoNumero) {
        this.linha = Numbers.normalizar(novoNumero);
    }

    /**
     * Refreshes the nickname and the seen time together on each call.
     */
    public void updateSeen(String apelido, long agora) {
        this.apelido = Wire.simples(apelido, TETO_APELIDO);
        this.vistoEm = agora;
    }

    /**
     * Example: "  Online  " trims to "Online", equals the current phrase, and returns false
     * without changing anything.
     */
    public boolean setStatusMessage(String valor) {
        String novo = ouPadrao(valor, FRASE_PADRAO, TETO_FRASE);
        if (frase.equals(novo))
            return false;
        frase = novo;
        return true;
    }

    public boolean setThemeId(String valor) {
        String novo = ouPadrao(valor, TEMA_PADRAO, TETO_TEMA);
        if (tema.equals(novo))
            return false;
        tema = novo;
        return true;
    }

    /**
     * Unlike the phrase and theme, a blank photo has no default and stays "".
     */
    public boolean setProfilePhoto(String valor) {
        String novo = Wire.simples(valor, TETO_RETRATO);
        if (retrato.equals(novo))
            return false;
        retrato = novo;
        return true;
    }

    /**
     * Refuses the owner. A blank nickname or photo falls back to the other profile's own; an
     * existing entry is only updated, so its stored number is left as it was.
     */
    public boolean addContact(UserProfile contato, String apelido, String fotoPersonalizada) {
        if (contato.ownerId().equals(dono))
            return false;
        String nome = apelido == null || apelido.isBlank() ? contato.ownerName() : apelido;
        String foto = fotoPersonalizada == null || fotoPersonalizada.isBlank()
                ? contato.profilePhoto()
                : fotoPersonalizada;
        ContactEntry existente = agenda.get(contato.ownerId());
        if (existente != null)
            return existente.update(nome, foto);
        agenda.put(contato.ownerId(), new ContactEntry(contato.ownerId(), contato.phoneNumber(), nome, foto));
        return true;
    }

    /**
     * A contact with no profile behind it gets a random uuid as its key. Invalid numbers and the
     * owner's own line are refused, and a number already in the book updates that entry instead of
     * adding a second one.
     */
    public boolean addOfflineContact(String numero, String apelido, String fotoPersonalizada) {
        String linhaLimpa = Numbers.normalizar(numero);
        if (!Numbers.valido(linhaLimpa) || linhaLimpa.equals(linha))
            return false;
        ContactEntry mesmaLinha = porLinha(linhaLimpa);
        if (mesmaLinha != null) {
            return mesmaLinha.update(apelido, fotoPersonalizada);
        }
        UUID alvoSintetico = UUID.randomUUID();
        agenda.put(alvoSintetico, new ContactEntry(alvoSintetico, linhaLimpa, apelido, fotoPersonalizada));
        return true;
    }

    /**
     * True only when an entry with that id existed.
     */
    public boolean removeContact(UUID contatoId) {
        return agenda.remove(contatoId) != null;
    }

    public boolean editContact(UUID contatoId, String apelido, String fotoPersonalizada) {
        ContactEntry contato = agenda.get(contatoId);
        return contato != null && contato.update(apelido, fotoPersonalizada);
    }

    public boolean editContactByNumber(String numero, String apelido, String fotoPersonalizada) {
        // Normalizing first lets differently formatted input match the stored, normalized number.
        ContactEntry contato = porLinha(Numbers.normalizar(numero));
        return contato != null && contato.update(apelido, fotoPersonalizada);
    }

    public boolean removeContactByNumber(String numero) {
        ContactEntry contato = porLinha(Numbers.normalizar(numero));
        return contato != null && removeContact(contato.contactId());
    }

    public boolean temNumero(String numero) {
        return porLinha(Numbers.normalizar(numero)) != null;
    }

    /**
     * Linear scan that returns the first match in insertion order, or null when none matches.
     */
    private ContactEntry porLinha(String linhaLimpa) {
        for (ContactEntry contato : agenda.values()) {
            if (contato.number().equals(linhaLimpa)) {
                return contato;
            }
        }
        return null;
    }

    private List<ContactView> contatosVisiveis() {
        // Sorts a stream copy, so the map order is untouched; the comparison is by string, so
        // "100" comes before "20". Only the first TETO_CONTATOS contacts are kept.
        List<ContactView> saida = new ArrayList<>(Math.min(agenda.size(), DeviceView.TETO_CONTATOS));
        agenda.values().stream()
                .sorted(Comparator.comparing(ContactEntry::number))
                .limit(DeviceView.TETO_CONTATOS)
                .forEach(contato -> saida.add(contato.snapshot()));
        return saida;
    }

    private static String ouPadrao(String bruto, String padrao, int limite) {
        // Example: "\n\n" turns into spaces, trims to "", and so yields the default.
        String limpo = Wire.simples(bruto, limite);
        return limpo.isBlank() ? padrao : limpo;
    }
}
