/*
 * Holds one player's phone profile: nickname, normalized number, status line, theme, photo,
 * timestamps, a salted PIN digest and a contact book keyed by contact id. load and save use the
 * same keys, and load runs stored text through the same cleanup and limits as the setters,
 * dropping contacts with invalid numbers or ones that point at the owner. The boolean setters
 * report whether the value actually changed. snapshot builds the outward DeviceView from these
 * fields, the caller-supplied views and at most 64 contacts sorted by number.
 */
package fab.celular.data;

import fab.celular.data.chat.MessagesView;
import fab.celular.data.gallery.GalleryView;
import fab.celular.data.games.TetrisStats;
import fab.celular.data.games.chess.ChessView;
import fab.celular.data.legacychat.LegacyChatView;
import fab.celular.data.notes.NotesView;
import fab.celular.data.paint.PaintView;
import fab.celular.data.social.SocialView;
import fab.celular.store.ImageVault;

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

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

public final class UserProfile {
	/**
	 * Character limits passed to Wire.simples; the photo shares Wire's image limit of 8192.
	 */
	private static final int TETO_APELIDO=32;
	private static final int TETO_FRASE=64;
	private static final int TETO_TEMA=32;
	private static final int TETO_RETRATO=Wire.TETO_IMAGEM;
	private static final int TETO_RESUMO=80;
	private static final String FRASE_PADRAO="Online";
	private static final String TEMA_PADRAO="dark";

	private static final String K_DONO="dono";
	private static final String K_APELIDO="nick";
	private static final String K_LINHA="num";
	private static final String K_FRASE="frase";
	private static final String K_TEMA="tema";
	private static final String K_RETRATO="foto";
	private static final String K_CRIADO="nasc";
	private static final String K_VISTO="visto";
	private static final String K_PIN="pin";
	private static final String K_AGENDA="agenda";

	private final UUID dono;
	private String apelido;
	private String linha;
	private String frase=FRASE_PADRAO;
	private String tema=TEMA_PADRAO;
	private String retrato="";
	private final long criadoEm;
	private long vistoEm;
	private String resumoPin="";
	/**
	 * LinkedHashMap keeps contacts in insertion order, which is the order save writes them and
	 * porLinha searches them.
	 */
	private final Map<UUID,ContactEntry> agenda = new LinkedHashMap<>();
	
	public UserProfile(UUID quem, String comoSeChama, String linhaTelefonica, long nascimento){
		this.dono=Objects.requireNonNull(quem,"ownerId");
		this.apelido=Wire.simples(comoSeChama,TETO_APELIDO);
		this.linha=Numbers.normalizar(linhaTelefonica);
		this.criadoEm=nascimento;
		// Last-seen starts equal to creation time; load overwrites it with the stored value
		// afterwards.
		this.vistoEm=nascimento;
	}

	public static UserProfile load(class_2487 dados){
		// Going through the constructor gives stored nick and number the same cleanup and
		// normalization as new profiles.
		UserProfile perfil = new UserProfile(dados.method_25926(K_DONO),dados.method_10558(K_APELIDO),dados.method_10558(K_LINHA),dados.method_10537(K_CRIADO));
		perfil.frase = ouPadrao(dados.method_10558(K_FRASE),FRASE_PADRAO,TETO_FRASE);
		perfil.tema = ouPadrao(dados.method_10558(K_TEMA),TEMA_PADRAO,TETO_TEMA);
		perfil.retrato = ImageVault.naCarga(Wire.simples(dados.method_10558(K_RETRATO),TETO_RETRATO));
		perfil.vistoEm = dados.method_10537(K_VISTO);
		perfil.resumoPin = Wire.simples(dados.method_10558(K_PIN),TETO_RESUMO);
		// Entries that are not compounds or lack the "alvo" key are skipped before
		// ContactEntry.load is attempted.
		for(class_2520 bruto : dados.method_10554(K_AGENDA,10)){
			if(!(bruto instanceof class_2487 item) || !item.method_25928("alvo")) continue;
			ContactEntry contato = ContactEntry.load(item);
			// skip invalid numbers and entries pointing at the owner
			if(!Numbers.valido(contato.number()) || contato.contactId().equals(perfil.dono)) continue;
			// A repeated contact id replaces the earlier entry's value but keeps its original
			// position in the map.
			perfil.agenda.put(contato.contactId(),contato);
		}
		return perfil;
	}

	public class_2487 save(){
		class_2487 dados = new class_2487();
		dados.method_25927(K_DONO,dono);
		dados.method_10582(K_APELIDO,apelido);
		dados.method_10582(K_LINHA,linha);
		dados.method_10582(K_FRASE,frase);
		dados.method_10582(K_TEMA,tema);
		dados.method_10582(K_RETRATO,retrato);
		dados.method_10544(K_CRIADO,criadoEm);
		dados.method_10544(K_VISTO,vistoEm);
		dados.method_10582(K_PIN,resumoPin);
		class_2499 lista = new class_2499();
		// Contacts are written in map order, so a save and load round trip keeps their order.
		for(ContactEntry contato : agenda.values()) lista.add(contato.save());
		dados.method_10566(K_AGENDA,lista);
		return dados;
	}

	public DeviceView snapshot(boolean online, int knownProfiles, SearchResult busca, MessagesView mensageiro, SocialView rede, GalleryView galeria, NotesView caderno, LegacyChatView mural, TetrisStats placar, PaintView pintura, ChessView xadrez, boolean moderador){
		return new DeviceView(dono,apelido,linha,frase,tema,retrato,online,knownProfiles,contatosVisiveis(),busca,mensageiro,rede,galeria,caderno,mural,placar,pintura,xadrez,hasPassword(),moderador);
	}

	/**
	 * An empty digest is what marks "no PIN", so setPassword with null or "" clears it.
	 */
	public boolean hasPassword(){ return !resumoPin.isEmpty(); }

	/**
	 * Salting with the owner id means the same PIN gives different digests for different owners.
	 */
	public void setPassword(String pin){ resumoPin = pin==null||pin.isEmpty() ? "" : hashPin(pin,dono); }

	/**
	 * With no PIN set, every input passes, including null; otherwise the given PIN is hashed again
	 * and compared with the stored digest.
	 */
	public boolean verifyPassword(String pin){
		if(!hasPassword()) return true;
		return pin!=null&&!pin.isEmpty()&&resumoPin.equals(hashPin(pin,dono));
	}

	// SHA-256 of "salt:pin" as hex; the owner's id serves as the salt
	public static String hashPin(String pin, UUID sal){
		try{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update((sal+":"+pin).getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(sha.digest());
		}catch(NoSuchAlgorithmException semAlgoritmo){
			return "";
		}
	}

	public UUID ownerId(){
		return dono;
	}

	public String ownerName(){
		return apelido;
	}

	public String phoneNumber(){
		return linha;
	}
	
	public String statusMessage(){
		return frase;
	}
	
	public String themeId(){
		return tema;
	}
	
	public String profilePhoto(){
		return retrato;
	}

	/**
	 * Returns the map's live values view, so later changes to the book show up in it, and removing
	 * through it removes contacts.
	 */
	public Collection<ContactEntry> contacts(){
		return agenda.values();
	}	

	public void setPhoneNumber(String linhaNova){
		linha=Numbers.normalizar(linhaNova);
	}

	/**
	 * The nick is cleaned again on every update with the same 32-character limit as in the
	 * constructor.
	 */
	public void updateSeen(String comoSeChama, long quando){
		apelido=Wire.simples(comoSeChama,TETO_APELIDO);
		vistoEm=quando;
	}

	/**
	 * Null or blank input falls back to "Online"; for example, "   " while the status is already
	 * "Online" returns false.
	 */
	public boolean setStatusMessage(String recado){
		String proxima=ouPadrao(recado,FRASE_PADRAO,TETO_FRASE);
		if(frase.equals(proxima)) return false;
		frase=proxima;
		return true;
	}

	public boolean setThemeId(String estilo){
		String proximo=ouPadrao(estilo,TEMA_PADRAO,TETO_TEMA);
		if(tema.equals(proximo)) return false;
		tema=proximo;
		return true;
	}

	/**
	 * There is no default here, so blank input clears the photo to "".
	 */
	public boolean setProfilePhoto(String rosto){
		String proximo=Wire.simples(rosto,TETO_RETRATO);
		if(retrato.equals(proximo)) return false;
		retrato=proximo;
		return true;
	}

	/**
	 * Refuses to add the owner. A blank name or photo falls back to the target's current nick or
	 * photo. An existing entry is only renamed or re-imaged, and keeps the number it was stored
	 * with.
	 */
	public boolean addContact(UserProfile alvo, String comoChamo, String rosto){
		if(alvo.ownerId().equals(dono)) return false;
		String nome=emBranco(comoChamo)?alvo.ownerName():comoChamo;
		String imagem=emBranco(rosto)?alvo.profilePhoto():rosto;
		ContactEntry existente=agenda.get(alvo.ownerId());
		if(existente!=null) return existente.update(nome,imagem);
		agenda.put(alvo.ownerId(),new ContactEntry(alvo.ownerId(),alvo.phoneNumber(),nome,imagem));
		return true;
	}

	/**
	 * Rejects invalid numbers and the owner's own number. A match by number covers every contact,
	 * including those tied to a player, and that match is updated instead of a duplicate being
	 * added.
	 */
	public boolean addOfflineContact(String linhaAvulsa, String comoChamo, String rosto){
		String numero=Numbers.normalizar(linhaAvulsa);
		if(!Numbers.valido(numero)||numero.equals(linha)) return false;
		ContactEntry existente=porLinha(numero);
		if(existente!=null) return existente.update(comoChamo,rosto);
		// contacts without a known player get a random id
		UUID sintetico=UUID.randomUUID();
		agenda.put(sintetico,new ContactEntry(sintetico,numero,comoChamo,rosto));
		return true;
	}

	public boolean removeContact(UUID contatoId){
		return agenda.remove(contatoId)!=null;
	}

	public boolean editContact(UUID contatoId, String comoChamo, String rosto){
		ContactEntry contato=agenda.get(contatoId);
		return contato!=null&&contato.update(comoChamo,rosto);
	}

	public boolean editContactByNumber(String linhaAlvo, String comoChamo, String rosto){
		ContactEntry contato=porLinha(Numbers.normalizar(linhaAlvo));
		return contato!=null&&contato.update(comoChamo,rosto);
	}

	/**
	 * Only the first contact with that number, in insertion order, is removed.
	 */
	public boolean removeContactByNumber(String linhaAlvo){
		ContactEntry contato=porLinha(Numbers.normalizar(linhaAlvo));
		return contato!=null&&removeContact(contato.contactId());
	}

	public boolean temNumero(String linha){
		return porLinha(Numbers.normalizar(linha))!=null;
	}

	/**
	 * Linear scan returning the first match; callers must pass an already normalized number,
	 * because the comparison is exact string equality.
	 */
	private ContactEntry porLinha(String numero){
		for(ContactEntry contato : agenda.values()) if(contato.number().equals(numero)) return contato;
		return null;
	}

	/**
	 * Contacts are sorted by number as strings and capped at 64, so with 100 contacts only the 64
	 * lowest numbers in string order are shown.
	 */
	private List<ContactView> contatosVisiveis(){
		List<ContactView> saida = new ArrayList<>(Math.min(agenda.size(),64));
		agenda.values().stream().sorted(Comparator.comparing(ContactEntry::number)).limit(64).forEach(contato -> saida.add(contato.snapshot()));
		return saida;
	}

	/**
	 * Wire.simples trims first, so whitespace-only input becomes blank and takes the default.
	 */
	private static String ouPadrao(String bruto, String padrao, int teto){
		String limpo = Wire.simples(bruto,teto);
		return limpo.isBlank() ? padrao : limpo;
	}

	private static boolean emBranco(String valor){
		return valor==null||valor.isBlank();
	}
}
