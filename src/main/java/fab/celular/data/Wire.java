/*
 * Static helpers that clean and bound text and move ids and lists through the network buffer and
 * saved tags. All text cleanup goes through aparar, and the three public wrappers choose whether
 * newlines are flattened and '|' is replaced. The buffer list and id-set readers and writers write
 * a count first and then the items, clamping the count to a caller limit. The tag helpers keep two
 * layouts for id collections: one compound per id, or a flat list converted through class_2512.
 */
package fab.celular.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Wire {
	public static final int TETO_IMAGEM=8192;
	private Wire(){}

	/**
	 * Flattens newlines and replaces '|'; paragrafo keeps LF, and simples leaves '|' as is.
	 */
	public static String texto(String bruto, int teto){
		return aparar(bruto,teto,true,true);
	}

	public static String paragrafo(String bruto, int teto){
		return aparar(bruto,teto,false,true);
	}

	public static String simples(String bruto, int teto){
		return aparar(bruto,teto,true,false);
	}

	// replaces CR (and LF when flattening) with spaces, optionally '|' with '/', then trims and truncates
	private static String aparar(String bruto, int teto, boolean achatar, boolean escaparBarra){
		if(bruto==null||bruto.isEmpty()) return "";
		StringBuilder saida = new StringBuilder(Math.min(bruto.length(),teto));
		for(int i=0;i<bruto.length();i++){
			char c=bruto.charAt(i);
			if(c=='\r'||(achatar&&c=='\n')) c=' ';
			else if(escaparBarra&&c=='|') c='/';
			saida.append(c);
		}
		// Trimming happens before truncation, so a cut can leave a trailing space: "ab c" with a
		// limit of 3 gives "ab ".
		String podado=saida.toString().trim();
		return podado.length()>teto ? podado.substring(0,teto) : podado;
	}

	/**
	 * Cuts only, with no trimming or character replacement; null becomes "".
	 */
	public static String cortar(String bruto, int teto){
		if(bruto==null) return "";
		return bruto.length()>teto ? bruto.substring(0,teto) : bruto;
	}

	public static UUID id(net.minecraft.class_9129 buf){
		long alto=buf.readLong();
		return new UUID(alto,buf.readLong());
	}

	/**
	 * Null is written as the all-zero id, so the reader gets ZERO back rather than null.
	 */
	public static void id(net.minecraft.class_9129 buf, UUID valor){
		UUID seguro=valor==null ? ZERO : valor;
		buf.method_52974(seguro.getMostSignificantBits());
		buf.method_52974(seguro.getLeastSignificantBits());
	}

	public static final UUID ZERO=new UUID(0L,0L);

	public static String txt(net.minecraft.class_9129 buf, int teto){
		return buf.method_10800(teto);
	}

	public static void txt(net.minecraft.class_9129 buf, String valor, int teto){
		// The value is cut to the limit before writing, so an overlong string is shortened rather
		// than passed to the write at full length.
		buf.method_10788(cortar(valor==null?"":valor,teto),teto);
	}

	/**
	 * The count read from the buffer is clamped to the limit, so both sides must pass the same
	 * limit, or items beyond it are left unread in the buffer.
	 */
	public static <T> List<T> lista(net.minecraft.class_9129 buf, int teto, net.minecraft.class_9139<net.minecraft.class_9129, T> item){
		int quantos=Math.min(teto,buf.method_10816());
		List<T> saida=new ArrayList<>(Math.max(0,quantos));
		for(int i=0;i<quantos;i++) saida.add(item.decode(buf));
		return saida;
	}

	public static <T> void lista(net.minecraft.class_9129 buf, List<T> itens, int teto, net.minecraft.class_9139<net.minecraft.class_9129, T> item){
		List<T> fonte=itens==null ? List.of() : itens;
		int quantos=Math.min(teto,fonte.size());
		buf.method_10804(quantos);
		for(int i=0;i<quantos;i++) item.encode(buf,fonte.get(i));
	}

	// writes only the last items of the list, up to the limit
	public static <T> void cauda(net.minecraft.class_9129 buf, List<T> itens, int teto, net.minecraft.class_9139<net.minecraft.class_9129, T> item){
		List<T> fonte=itens==null ? List.of() : itens;
		int quantos=Math.min(teto,fonte.size());
		buf.method_10804(quantos);
		for(int i=fonte.size()-quantos;i<fonte.size();i++) item.encode(buf,fonte.get(i));
	}

	public static Set<UUID> ids(net.minecraft.class_9129 buf, int teto){
		int quantos=Math.min(teto,buf.method_10816());
		// The set keeps arrival order and collapses repeated ids, so it can end up smaller than
		// the count read.
		Set<UUID> saida=new LinkedHashSet<>(Math.max(4,quantos));
		for(int i=0;i<quantos;i++) saida.add(id(buf));
		return saida;
	}

	public static void ids(net.minecraft.class_9129 buf, Collection<UUID> valores, int teto){
		Collection<UUID> fonte=valores==null ? List.of() : valores;
		int quantos=Math.min(teto,fonte.size());
		buf.method_10804(quantos);
		int escritos=0;
		for(UUID valor : fonte){
			// Stops once the count has been written, so a larger collection is cut to its first
			// items in iteration order.
			if(escritos++>=quantos) break;
			id(buf,valor);
		}
	}

	private static final String CHAVE_ID="i";

	/**
	 * Each id is wrapped in its own compound under key "i", which lerIdsNbt checks for before
	 * reading.
	 */
	public static net.minecraft.class_2499 idsNbt(Collection<UUID> ids){
		net.minecraft.class_2499 lista=new net.minecraft.class_2499();
		if(ids==null) return lista;
		for(UUID valor : ids){
			net.minecraft.class_2487 item=new net.minecraft.class_2487();
			item.method_25927(CHAVE_ID,valor);
			lista.add(item);
		}
		return lista;
	}

	public static void lerIdsNbt(net.minecraft.class_2487 tag, String chave, Collection<UUID> destino){
		for(net.minecraft.class_2520 bruto : tag.method_10554(chave,10)){
			if(bruto instanceof net.minecraft.class_2487 item&&item.method_25928(CHAVE_ID)) destino.add(item.method_25926(CHAVE_ID));
		}
	}

	public static net.minecraft.class_2499 idsCurtos(Collection<UUID> ids){
		net.minecraft.class_2499 lista=new net.minecraft.class_2499();
		if(ids==null) return lista;
		for(UUID valor : ids) lista.add(net.minecraft.class_2512.method_25929(valor));
		return lista;
	}

	public static void lerIdsCurtos(net.minecraft.class_2487 tag, String chave, Collection<UUID> destino){
		// Returns without touching destino when the key is missing or holds another tag type; ids
		// that convert to null are skipped.
		if(!tag.method_10573(chave,9)) return;
		net.minecraft.class_2499 lista=tag.method_10554(chave,11);
		for(int i=0;i<lista.size();i++){
			UUID valor=net.minecraft.class_2512.method_25930(lista.method_10534(i));
			if(valor!=null) destino.add(valor);
		}
	}
}
