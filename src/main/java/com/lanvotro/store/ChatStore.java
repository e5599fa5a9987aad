/*
 * Holds the server's messaging state in memory: private threads keyed by a participant pair,
 * groups, one status post per owner, dark-theme flags and one expanded view window per viewer.
 * carregar fills these maps from an NBT compound and gravar writes them back under the same keys.
 * Mutating methods return the UUIDs whose view changed, or an empty set when nothing changed, so
 * callers know whom to refresh. painel builds one viewer's snapshot by cutting each thread to a
 * tail window, sorting by latest message and capping the count, with profiles resolved through the
 * shared ProfileStore by player, id or phone number.
 */
package com.lanvotro.store;

import com.lanvotro.data.ContactEntry;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.Wire;
import com.lanvotro.data.chat.ChatGroup;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class ChatStore {
	/**
	 * Maximum messages kept per private thread; podar drops the oldest beyond this after loads and
	 * appends.
	 */
	private static final int HISTORICO = 200;
	/**
	 * Default tail size shown per thread or group in painel; definirJanela treats any request at
	 * or below it as closing the expanded window.
	 */
	private static final int JANELA = 12;
	/**
	 * Caps the thread and group lists in painel for ordinary viewers, and also caps how many
	 * groups one member may belong to in cabeEmMaisUmGrupo.
	 */
	private static final int TETO_NORMAL = 16;
	private static final int TETO_ESPIAO = 16;
	private static final int TETO_STATUS = 64;

	/**
	 * Keys of the four lists stored under the root compound by carregar and gravar.
	 */
	private static final String K_DM = "mensageiro.dm";
	private static final String K_GRUPOS = "mensageiro.grupos";
	private static final String K_STATUS = "mensageiro.status";
	private static final String K_TEMA = "mensageiro.tema";

	/**
	 * Keys used inside each stored thread or theme entry.
	 */
	private static final String K_LADO_A = "a";
	private static final String K_LADO_B = "b";
	private static final String K_MSGS = "msgs";
	private static final String K_DONO = "dono";
	private static final String K_ESCURO = "escuro";

	private final ProfileStore perfis;
	/**
	 * Insertion-ordered, so gravar writes entries in the order they were loaded or created; painel
	 * re-sorts its own copies.
	 */
	private final Map<Dupla, List<ChatMessage>> conversas = new LinkedHashMap<>();
	private final Map<UUID, ChatGroup> grupos = new LinkedHashMap<>();
	/**
	 * One post per owner id: publishing again replaces the previous post.
	 */
	private final Map<UUID, StatusPost> status = new LinkedHashMap<>();
	private final Map<UUID, Boolean> temaEscuro = new LinkedHashMap<>();
	/**
	 * Per viewer, the single expanded thread or group key and its window size; janelaDe falls back
	 * to JANELA for every other key.
	 */
	private final Map<UUID, Map.Entry<String, Integer>> abertas = new HashMap<>();

	ChatStore(ProfileStore perfis) {
		this.perfis = perfis;
	}

	/**
	 * Adds to the existing maps without clearing them; entries sharing a key replace earlier ones.
	 * Entries missing their required UUID fields are skipped, and a null result from
	 * DeviceStore.tentar drops that item.
	 */
	void carregar(CompoundTag raiz) {
		for (Tag bruto : raiz.getList(K_DM, Tag.TAG_COMPOUND)) {
			if (!(bruto instanceof CompoundTag item) || !item.hasUUID(K_LADO_A) || !item.hasUUID(K_LADO_B)) {
				continue;
			}

			List<ChatMessage> fio = new ArrayList<>();
			for (Tag msg : item.getList(K_MSGS, Tag.TAG_COMPOUND)) {
				if (msg instanceof CompoundTag conteudo && conteudo.hasUUID("id")) {
					ChatMessage mensagem = DeviceStore.tentar("private message", () -> ChatMessage.load(conteudo));
					if (mensagem != null) {
						fio.add(mensagem);
					}
				}
			}

			// A stored thread longer than HISTORICO is cut to its newest messages on load.
			podar(fio);
			conversas.put(Dupla.de(item.getUUID(K_LADO_A), item.getUUID(K_LADO_B)), fio);
		}

		for (Tag bruto : raiz.getList(K_GRUPOS, Tag.TAG_COMPOUND)) {
			if (bruto instanceof CompoundTag item && item.hasUUID("id")) {
				ChatGroup grupo = DeviceStore.tentar("group", () -> ChatGroup.load(item));
				if (grupo != null) {
					grupos.put(grupo.id(), grupo);
				}
			}
		}

		for (Tag bruto : raiz.getList(K_STATUS, Tag.TAG_COMPOUND)) {
			if (bruto instanceof CompoundTag item && item.hasUUID(K_DONO)) {
				StatusPost publicacao = DeviceStore.tentar("status", () -> StatusPost.load(item));
				if (publicacao != null) {
					// Keyed by the loaded post's owner, so with two stored posts for one owner the
					// later one wins.
					status.put(publicacao.ownerId(), publicacao);
				}
			}
		}

		for (Tag bruto : raiz.getList(K_TEMA, Tag.TAG_COMPOUND)) {
			if (bruto instanceof CompoundTag item && item.hasUUID(K_DONO)) {
				temaEscuro.put(item.getUUID(K_DONO), item.getBoolean(K_ESCURO));
			}
		}
	}

	/**
	 * Each put replaces any existing tag under that key, so the root ends up holding exactly the
	 * current maps.
	 */
	void gravar(CompoundTag raiz) {
		ListTag fios = new ListTag();
		for (Map.Entry<Dupla, List<ChatMessage>> conversa : conversas.entrySet()) {
			CompoundTag item = new CompoundTag();
			item.putUUID(K_LADO_A, conversa.getKey().um());
			item.putUUID(K_LADO_B, conversa.getKey().outro());

			ListTag mensagens = new ListTag();
			for (ChatMessage mensagem : conversa.getValue()) {
				mensagens.add(mensagem.save());
			}

			item.put(K_MSGS, mensagens);
			fios.add(item);
		}
		raiz.put(K_DM, fios);

		ListTag salas = new ListTag();
		for (ChatGroup grupo : grupos.values()) {
			salas.add(grupo.save());
		}
		raiz.put(K_GRUPOS, salas);

		ListTag publicacoes = new ListTag();
		for (StatusPost publicacao : status.values()) {
			publicacoes.add(publicacao.save());
		}
		raiz.put(K_STATUS, publicacoes);

		ListTag temas = new ListTag();
		for (Map.Entry<UUID, Boolean> preferencia : temaEscuro.entrySet()) {
			CompoundTag item = new CompoundTag();
			item.putUUID(K_DONO, preferencia.getKey());
			item.putBoolean(K_ESCURO, preferencia.getValue());
			temas.add(item);
		}
		raiz.put(K_TEMA, temas);
	}

	/**
	 * An owner with no stored flag counts as light theme, so setting false for a new player
	 * reports no change.
	 */
	public Set<UUID> definirTema(ServerPlayer jogador, boolean escuro) {
		UUID quem = jogador.getUUID();
		boolean anterior = temaEscuro.getOrDefault(quem, false);
		temaEscuro.put(quem, escuro);
		return anterior == escuro ? Set.of() : Set.of(quem);
	}

	/**
	 * Every expired post, of any owner, is purged before the author's new post replaces their old
	 * one; the result is the author plus everyone who has the author as a contact.
	 */
	public Set<UUID> publicarStatus(ServerPlayer jogador, String tipo, String foto, String texto, String legenda,
			int corDeFundo) {
		UserProfile autor = perfis.paraJogador(jogador);
		long agora = jogador.serverLevel().getGameTime();
		// removeIf on the values view removes the matching map entries.
		status.values().removeIf(publicacao -> !publicacao.vivoEm(agora));
		status.put(autor.ownerId(), StatusPost.create(autor.ownerId(), autor.ownerName(), tipo, foto, texto, legenda,
				agora, corDeFundo));
		return plateia(autor.ownerId());
	}

	/**
	 * Returns empty when the player had no post, so nobody is refreshed needlessly.
	 */
	public Set<UUID> limparStatus(ServerPlayer jogador) {
		UserProfile autor = perfis.paraJogador(jogador);
		if (status.remove(autor.ownerId()) == null) {
			return Set.of();
		}
		return plateia(autor.ownerId());
	}

	public Set<UUID> verStatus(ServerPlayer jogador, UUID donoDoStatus) {
		return verStatus(jogador.getUUID(), donoDoStatus);
	}

	/**
	 * Viewing your own post or one already marked viewed changes nothing; otherwise the owner and
	 * the viewer are refreshed.
	 */
	Set<UUID> verStatus(UUID quem, UUID donoDoStatus) {
		StatusPost atual = donoDoStatus == null ? null : status.get(donoDoStatus);
		if (atual == null || quem.equals(donoDoStatus) || atual.viewedByUser(quem)) {
			return Set.of();
		}

		status.put(donoDoStatus, atual.markViewed(quem));
		return Set.of(donoDoStatus, quem);
	}

	/**
	 * A HashSet is built instead of Set.of because liking one's own post gives two equal UUIDs,
	 * which Set.of rejects with an exception.
	 */
	public Set<UUID> curtirStatus(ServerPlayer jogador, UUID donoDoStatus) {
		StatusPost atual = donoDoStatus == null ? null : status.get(donoDoStatus);
		if (atual == null) {
			return Set.of();
		}

		status.put(donoDoStatus, atual.toggleLike(jogador.getUUID()));
		return new HashSet<>(List.of(donoDoStatus, jogador.getUUID()));
	}

	/**
	 * The reply becomes an ordinary private text message to the post owner's phone number,
	 * prefixed with a short quote of the post; any missing piece yields an empty set.
	 */
	public Set<UUID> responderStatus(ServerPlayer jogador, UUID donoDoStatus, String resposta) {
		if (donoDoStatus == null || resposta == null || resposta.isBlank()) {
			return Set.of();
		}

		StatusPost alvo = status.get(donoDoStatus);
		Optional<UserProfile> autor = perfis.porId(donoDoStatus);
		if (alvo == null || autor.isEmpty()) {
			return Set.of();
		}

		String numero = autor.get().phoneNumber();
		if (numero == null || numero.isBlank()) {
			return Set.of();
		}

		String corpo = "↪ [Status: " + amostra(alvo) + "] " + resposta.trim();
		return enviarPrivado(jogador, numero, "text", corpo, "");
	}

	/**
	 * Prefers text, then caption, then "[photo]" if a photo is set, else "status". Over 32
	 * characters it keeps 29 plus "...", so a 40-character text becomes exactly 32.
	 */
	private static String amostra(StatusPost alvo) {
		String bruto = primeiroNaoVazio(alvo.text(), alvo.caption());
		if (bruto == null) {
			bruto = alvo.photo() != null && !alvo.photo().isBlank() ? "[photo]" : "status";
		}

		return bruto.length() > 32 ? bruto.substring(0, 29) + "..." : bruto;
	}

	private static String primeiroNaoVazio(String a, String b) {
		if (a != null && !a.isBlank()) {
			return a;
		}
		return b != null && !b.isBlank() ? b : null;
	}

	/**
	 * Scans every profile's contacts, stopping at the first match per profile; the author is
	 * always included.
	 */
	private Set<UUID> plateia(UUID autorId) {
		Set<UUID> alcance = new HashSet<>();
		alcance.add(autorId);
		for (UserProfile perfil : perfis.todos()) {
			for (ContactEntry contato : perfil.contacts()) {
				if (contato.contactId().equals(autorId)) {
					alcance.add(perfil.ownerId());
					break;
				}
			}
		}
		return alcance;
	}

	/**
	 * An unknown target number yields an empty set. The thread is created on first message and
	 * pruned after each append. The HashSet tolerates messaging one's own number, where both UUIDs
	 * are equal.
	 */
	public Set<UUID> enviarPrivado(ServerPlayer jogador, String numeroAlvo, String tipo, String corpo, String legenda) {
		UserProfile remetente = perfis.paraJogador(jogador);
		Optional<UserProfile> destino = perfis.porNumero(numeroAlvo);
		if (destino.isEmpty()) {
			return Set.of();
		}

		UUID alvo = destino.get().ownerId();
		List<ChatMessage> fio = fio(Dupla.de(remetente.ownerId(), alvo));
		fio.add(ChatMessage.create(remetente.ownerId(), remetente.ownerName(), tipo, corpo, legenda,
				jogador.serverLevel().getGameTime()));
		podar(fio);
		return new HashSet<>(List.of(remetente.ownerId(), alvo));
	}

	/**
	 * The message body is whatever Coord.de produces for the sender.
	 */
	public Set<UUID> enviarLocalizacao(ServerPlayer jogador, String numeroAlvo, String legenda) {
		return enviarPrivado(jogador, numeroAlvo, "location", Coord.de(jogador), legenda);
	}

	/**
	 * Has no player context, so the game time is passed in; fails when the bot has no profile or
	 * the target is not registered.
	 */
	public boolean respostaDeBot(UUID botId, UUID alvoId, String texto, long gameTime) {
		Optional<UserProfile> bot = perfis.porId(botId);
		if (bot.isEmpty() || !perfis.registrado(alvoId)) {
			return false;
		}

		List<ChatMessage> fio = fio(Dupla.de(botId, alvoId));
		fio.add(ChatMessage.create(botId, bot.get().ownerName(), "text", texto, "", gameTime));
		podar(fio);
		return true;
	}

	public Set<UUID> editarPrivado(ServerPlayer jogador, String numeroOutro, UUID mensagemId, String novoCorpo) {
		return editarPrivado(perfis.paraJogador(jogador).ownerId(), numeroOutro, mensagemId, novoCorpo,
				jogador.serverLevel().getGameTime());
	}

	/**
	 * Only the sender may edit, and only text messages; the lambda returns null to refuse, which
	 * aplicar reports as no change.
	 */
	Set<UUID> editarPrivado(UUID quem, String numeroOutro, UUID mensagemId, String novoCorpo, long agora) {
		if (novoCorpo == null || novoCorpo.isBlank()) {
			return Set.of();
		}
		return mexerNoFio(quem, numeroOutro, mensagemId,
				(autor, mensagem) -> mensagem.senderId().equals(autor) && editavel(mensagem)
						? mensagem.edited(novoCorpo, agora)
						: null);
	}

	/**
	 * The moderator flag lets the caller delete any message in their thread with that number, not
	 * just their own.
	 */
	public Set<UUID> apagarPrivado(ServerPlayer jogador, String numeroOutro, UUID mensagemId, boolean moderador) {
		return mexerNoFio(perfis.paraJogador(jogador).ownerId(), numeroOutro, mensagemId,
				(autor, mensagem) -> moderador || mensagem.senderId().equals(autor) ? mensagem.asDeleted() : null);
	}

	/**
	 * If toggleReaction returns the same instance, aplicar treats it as no change.
	 */
	public Set<UUID> reagirPrivado(ServerPlayer jogador, String numeroOutro, UUID mensagemId, String emoji) {
		if (emoji == null || emoji.isBlank()) {
			return Set.of();
		}
		return mexerNoFio(perfis.paraJogador(jogador).ownerId(), numeroOutro, mensagemId,
				(autor, mensagem) -> mensagem.toggleReaction(autor, emoji));
	}

	/**
	 * The forwarded copy keeps type, body and caption but is a new message from the forwarder.
	 */
	public Set<UUID> encaminharPrivado(ServerPlayer jogador, String numeroAlvo, UUID origemId) {
		UserProfile remetente = perfis.paraJogador(jogador);
		return acharParaEncaminhar(remetente.ownerId(), origemId)
				.map(m -> enviarPrivado(jogador, numeroAlvo, m.type(), m.body(), m.caption())).orElse(Set.of());
	}

	public Set<UUID> encaminharGrupo(ServerPlayer jogador, UUID grupoId, UUID origemId) {
		UserProfile remetente = perfis.paraJogador(jogador);
		return acharParaEncaminhar(remetente.ownerId(), origemId)
				.map(m -> enviarGrupo(jogador, grupoId, m.type(), m.body(), m.caption())).orElse(Set.of());
	}

	/**
	 * Searches only threads that include quem, then only groups quem belongs to; the first id
	 * match ends the search, and a deleted match yields empty rather than continuing.
	 */
	Optional<ChatMessage> acharParaEncaminhar(UUID quem, UUID origemId) {
		if (quem == null || origemId == null) {
			return Optional.empty();
		}
		for (Map.Entry<Dupla, List<ChatMessage>> conversa : conversas.entrySet()) {
			if (conversa.getKey().oposto(quem) == null) {
				continue;
			}
			for (ChatMessage m : conversa.getValue()) {
				if (m.id().equals(origemId)) {
					return m.deleted() ? Optional.empty() : Optional.of(m);
				}
			}
		}
		for (ChatGroup grupo : grupos.values()) {
			if (!grupo.members().contains(quem)) {
				continue;
			}
			for (ChatMessage m : grupo.messages()) {
				if (m.id().equals(origemId)) {
					return m.deleted() ? Optional.empty() : Optional.of(m);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Searches every thread regardless of participants and deletes the first match; returns both
	 * participants of that thread.
	 */
	public Set<UUID> apagarPrivadoComoModerador(UUID mensagemId) {
		if (mensagemId == null) {
			return Set.of();
		}
		for (Map.Entry<Dupla, List<ChatMessage>> conversa : conversas.entrySet()) {
			if (aplicar(conversa.getValue(), mensagemId, ChatMessage::asDeleted)) {
				return new HashSet<>(List.of(conversa.getKey().um(), conversa.getKey().outro()));
			}
		}
		return Set.of();
	}

	/**
	 * Marks the other side's messages read; an unknown number or missing thread changes nothing.
	 */
	public Set<UUID> lerPrivado(ServerPlayer jogador, String numeroOutro) {
		UserProfile leitor = perfis.paraJogador(jogador);
		Optional<UserProfile> outro = perfis.porNumero(numeroOutro);
		if (outro.isEmpty()) {
			return Set.of();
		}

		List<ChatMessage> fio = conversas.get(Dupla.de(leitor.ownerId(), outro.get().ownerId()));
		if (fio != null && marcarLidas(fio, leitor.ownerId())) {
			return new HashSet<>(List.of(leitor.ownerId(), outro.get().ownerId()));
		}
		return Set.of();
	}

	public Optional<ChatGroup> grupo(UUID grupoId) {
		return grupoId == null ? Optional.empty() : Optional.ofNullable(grupos.get(grupoId));
	}

	/**
	 * Returns a copy so callers cannot alter the group's member set.
	 */
	public Set<UUID> membros(UUID grupoId) {
		ChatGroup grupo = grupoId == null ? null : grupos.get(grupoId);
		return grupo == null ? Set.of() : new HashSet<>(grupo.members());
	}

	public int quantosGrupos(UUID membro) {
		int quantos = 0;
		for (ChatGroup grupo : grupos.values()) {
			if (grupo.members().contains(membro)) {
				quantos++;
			}
		}
		return quantos;
	}

	public boolean cabeEmMaisUmGrupo(UUID membro) {
		return quantosGrupos(membro) < TETO_NORMAL;
	}

	/**
	 * split with -1 keeps empty trailing pieces, which simply resolve to no profile. Unknown
	 * numbers and invitees already at the group cap are skipped, and adding stops once
	 * ChatGroup.TETO_MEMBROS is reached.
	 */
	public Set<UUID> criarGrupo(ServerPlayer jogador, String nome, String foto, String numerosSeparadosPorVirgula) {
		UserProfile dono = perfis.paraJogador(jogador);
		ChatGroup grupo = ChatGroup.create(dono.ownerId(), nome, foto);
		for (String numero : numerosSeparadosPorVirgula.split(",", -1)) {
			if (grupo.members().size() >= ChatGroup.TETO_MEMBROS) {
				break;
			}
			perfis.porNumero(numero).filter(convidado -> cabeEmMaisUmGrupo(convidado.ownerId()))
					.ifPresent(convidado -> grupo.addMember(dono.ownerId(), convidado.ownerId()));
		}
		grupos.put(grupo.id(), grupo);
		return new HashSet<>(grupo.members());
	}

	/**
	 * Non-members and unknown groups get an empty set; otherwise every member is refreshed.
	 */
	public Set<UUID> enviarGrupo(ServerPlayer jogador, UUID grupoId, String tipo, String corpo, String legenda) {
		UserProfile remetente = perfis.paraJogador(jogador);
		ChatGroup grupo = grupos.get(grupoId);
		if (grupo == null || !grupo.members().contains(remetente.ownerId())) {
			return Set.of();
		}

		grupo.addMessage(ChatMessage.create(remetente.ownerId(), remetente.ownerName(), tipo, corpo, legenda,
				jogador.serverLevel().getGameTime()));
		return new HashSet<>(grupo.members());
	}

	public Set<UUID> enviarLocalizacaoGrupo(ServerPlayer jogador, UUID grupoId, String legenda) {
		return enviarGrupo(jogador, grupoId, "location", Coord.de(jogador), legenda);
	}

	public Set<UUID> editarMensagemGrupo(ServerPlayer jogador, UUID grupoId, UUID mensagemId, String novoCorpo) {
		return editarMensagemGrupo(jogador.getUUID(), grupoId, mensagemId, novoCorpo,
				jogador.serverLevel().getGameTime());
	}

	/**
	 * Same rules as private edits, plus the author must still be a member.
	 */
	Set<UUID> editarMensagemGrupo(UUID autor, UUID grupoId, UUID mensagemId, String novoCorpo, long agora) {
		if (novoCorpo == null || novoCorpo.isBlank()) {
			return Set.of();
		}
		ChatGroup grupo = grupoId == null ? null : grupos.get(grupoId);
		if (grupo == null || !grupo.members().contains(autor)) {
			return Set.of();
		}
		return mexerNoGrupo(grupo, mensagemId,
				mensagem -> mensagem.senderId().equals(autor) && editavel(mensagem)
						? mensagem.edited(novoCorpo, agora)
						: null);
	}

	/**
	 * Moderators skip the membership check; otherwise the sender or anyone
	 * ChatGroup.podeAdministrar allows may delete.
	 */
	public Set<UUID> apagarMensagemGrupo(ServerPlayer jogador, UUID grupoId, UUID mensagemId, boolean moderador) {
		ChatGroup grupo = grupoId == null ? null : grupos.get(grupoId);
		UUID autor = jogador.getUUID();
		if (grupo == null || !moderador && !grupo.members().contains(autor)) {
			return Set.of();
		}
		return mexerNoGrupo(grupo, mensagemId, mensagem -> moderador || mensagem.senderId().equals(autor)
				|| grupo.podeAdministrar(autor) ? mensagem.asDeleted() : null);
	}

	public Set<UUID> reagirMensagemGrupo(ServerPlayer jogador, UUID grupoId, UUID mensagemId, String emoji) {
		ChatGroup grupo = grupoId == null ? null : grupos.get(grupoId);
		UUID autor = jogador.getUUID();
		if (grupo == null || emoji == null || emoji.isBlank() || !grupo.members().contains(autor)) {
			return Set.of();
		}
		return mexerNoGrupo(grupo, mensagemId, mensagem -> mensagem.toggleReaction(autor, emoji));
	}

	/**
	 * Refreshes every member when any message changed, since read state is shown to all.
	 */
	public Set<UUID> lerGrupo(ServerPlayer jogador, UUID grupoId) {
		ChatGroup grupo = grupoId == null ? null : grupos.get(grupoId);
		UUID leitor = jogador.getUUID();
		if (grupo == null || !grupo.members().contains(leitor)) {
			return Set.of();
		}
		return marcarLidas(grupo.messages(), leitor) ? new HashSet<>(grupo.members()) : Set.of();
	}

	public Set<UUID> sairDoGrupo(ServerPlayer jogador, UUID grupoId) {
		return sairDoGrupo(jogador.getUUID(), grupoId);
	}

	/**
	 * The owner leaving removes the whole group; anyone else is removed with the owner as acting
	 * member. The member set from before the change is returned, so the leaver is refreshed too.
	 */
	Set<UUID> sairDoGrupo(UUID quem, UUID grupoId) {
		ChatGroup grupo = grupos.get(grupoId);
		if (grupo == null || !grupo.members().contains(quem)) {
			return Set.of();
		}

		Set<UUID> antes = new HashSet<>(grupo.members());
		if (grupo.ownerId().equals(quem)) {
			grupos.remove(grupoId);
		} else {
			grupo.removeMember(grupo.ownerId(), quem);
		}
		return antes;
	}

	public Set<UUID> administrarGrupo(ServerPlayer jogador, UUID grupoId, String operacao, String valor) {
		return administrarGrupo(perfis.paraJogador(jogador).ownerId(), grupoId, operacao, valor);
	}

	/**
	 * Returns the union of members before and after, so both removed and newly added players are
	 * refreshed; an unknown operation or refused change returns empty.
	 */
	Set<UUID> administrarGrupo(UUID quem, UUID grupoId, String operacao, String valor) {
		ChatGroup grupo = grupos.get(grupoId);
		if (grupo == null) {
			return Set.of();
		}

		Set<UUID> antes = new HashSet<>(grupo.members());
		boolean mudou = switch (operacao) {
		case "name" -> grupo.setName(quem, valor);
		case "photo" -> grupo.setPhoto(quem, valor);
		// The group cap is checked first, so addMember never runs for a player already in 16
		// groups.
		case "add" -> sobreMembro(valor, alvo -> cabeEmMaisUmGrupo(alvo) && grupo.addMember(quem, alvo));
		case "remove" -> sobreMembro(valor, alvo -> grupo.removeMember(quem, alvo));
		case "promote" -> sobreMembro(valor, alvo -> grupo.promote(quem, alvo));
		case "demote" -> sobreMembro(valor, alvo -> grupo.demote(quem, alvo));
		default -> false;
		};

		if (!mudou) {
			return Set.of();
		}
		antes.addAll(grupo.members());
		return antes;
	}

	/**
	 * Returns only whether a group existed; no member set is given for refreshing.
	 */
	public boolean dissolverGrupo(UUID grupoId) {
		return grupos.remove(grupoId) != null;
	}

	/**
	 * Unlike asDeleted, this removes the message from the list entirely.
	 */
	public boolean arrancarMensagem(UUID grupoId, UUID mensagemId) {
		ChatGroup grupo = grupos.get(grupoId);
		return grupo != null && grupo.messages().removeIf(m -> m.id().equals(mensagemId));
	}

	public MessagesView painel(UUID donoId, boolean moderador, long agora) {
		return new MessagesView(temaEscuro.getOrDefault(donoId, false), conversasDe(donoId, moderador),
				gruposDe(donoId, moderador), statusPara(donoId, agora));
	}

	/**
	 * A blank key or a count at or below JANELA closes the window and reports whether one was
	 * open. Otherwise the key is cut to 48 characters and the count capped, e.g. 50 becomes
	 * min(50, ThreadView.JANELA_ABERTA).
	 */
	public boolean definirJanela(UUID donoId, String chave, int quantas) {
		if (chave == null || chave.isBlank() || quantas <= JANELA) {
			return abertas.remove(donoId) != null;
		}

		abertas.put(donoId, Map.entry(Wire.cortar(chave, 48), Math.min(quantas, ThreadView.JANELA_ABERTA)));
		return true;
	}

	/**
	 * Key formats are "p:" plus phone number for threads and "g:" plus group id for groups.
	 */
	private int janelaDe(UUID donoId, String chave) {
		Map.Entry<String, Integer> aberta = abertas.get(donoId);
		return aberta != null && aberta.getKey().equals(chave) ? aberta.getValue() : JANELA;
	}

	/**
	 * The viewer's own threads are titled with the other side's name, or "You" for a self-thread;
	 * moderators also get other people's threads. Threads whose other profile is missing are left
	 * out.
	 */
	private List<ThreadView> conversasDe(UUID donoId, boolean moderador) {
		List<ThreadView> retratos = new ArrayList<>();
		for (Map.Entry<Dupla, List<ChatMessage>> conversa : conversas.entrySet()) {
			UUID outroLado = conversa.getKey().oposto(donoId);
			if (outroLado != null) {
				perfis.porId(outroLado).ifPresent(outro -> retratos.add(new ThreadView(outro.ownerId(),
						outro.ownerId().equals(donoId) ? "You" : outro.ownerName(), outro.phoneNumber(),
						cauda(conversa.getValue(), janelaDe(donoId, "p:" + outro.phoneNumber())))));
			} else if (moderador) {
				retratoDeTerceiros(conversa.getKey(), conversa.getValue()).ifPresent(retratos::add);
			}
		}
		ordenarPorRecencia(retratos, ThreadView::messages);
		// List.sort is stable, so this moves moderator-view threads after the viewer's own while
		// keeping the recency order within each part.
		retratos.sort(Comparator.comparing(t -> t.otherNumber() != null && t.otherNumber().startsWith(PREFIXO_ESPIADA)));
		return recortar(retratos, moderador ? TETO_ESPIAO : TETO_NORMAL);
	}

	/**
	 * Marks synthetic numbers given to moderator views of other people's threads.
	 */
	public static final String PREFIXO_ESPIADA = "op:";

	/**
	 * Requires both participants' profiles; the title is cut to 32 characters and the window is
	 * always the default JANELA.
	 */
	private Optional<ThreadView> retratoDeTerceiros(Dupla chave, List<ChatMessage> fio) {
		Optional<UserProfile> ladoA = perfis.porId(chave.um());
		Optional<UserProfile> ladoB = perfis.porId(chave.outro());
		if (ladoA.isEmpty() || ladoB.isEmpty()) {
			return Optional.empty();
		}

		String titulo = Wire.cortar("[OP] " + ladoA.get().ownerName() + " <-> " + ladoB.get().ownerName(), 32);
		return Optional.of(new ThreadView(chave.um(), titulo, numeroDaEspiada(chave), cauda(fio, JANELA)));
	}

	/**
	 * A name-based UUID of "um|outro" with dashes removed, keeping 12 hex characters, so the same
	 * pair always gets the same number across calls.
	 */
	static String numeroDaEspiada(Dupla chave) {
		UUID marca = UUID.nameUUIDFromBytes((chave.um() + "|" + chave.outro()).getBytes(StandardCharsets.UTF_8));
		return PREFIXO_ESPIADA + marca.toString().replace("-", "").substring(0, 12);
	}

	/**
	 * Moderators see every group; each shown message passes through paraQuemVe for this viewer,
	 * and member ids without a profile get an empty name.
	 */
	private List<GroupView> gruposDe(UUID donoId, boolean moderador) {
		List<GroupView> retratos = new ArrayList<>();
		for (ChatGroup grupo : grupos.values()) {
			if (!moderador && !grupo.members().contains(donoId)) {
				continue;
			}

			List<ChatMessage> janela = new ArrayList<>();
			for (ChatMessage m : cauda(grupo.messages(), janelaDe(donoId, "g:" + grupo.id()))) {
				janela.add(m.paraQuemVe(donoId));
			}
			retratos.add(grupo.snapshot(janela,
					membro -> perfis.porId(membro).map(UserProfile::ownerName).orElse("")));
		}
		ordenarPorRecencia(retratos, GroupView::messages);
		// Stable sort: groups the viewer belongs to come first, each part still ordered by
		// recency.
		retratos.sort(Comparator.comparing(g -> !g.members().contains(donoId)));
		return recortar(retratos, moderador ? TETO_ESPIAO : TETO_NORMAL);
	}

	/**
	 * Only the viewer's own post and their contacts' posts that are still live are shown, newest
	 * first, capped at TETO_STATUS.
	 */
	private List<StatusPost> statusPara(UUID donoId, long agora) {
		Set<UUID> visiveis = new HashSet<>();
		visiveis.add(donoId);
		perfis.porId(donoId).ifPresent(perfil -> perfil.contacts().forEach(contato -> visiveis.add(contato.contactId())));

		List<StatusPost> retratos = new ArrayList<>();
		for (UUID quem : visiveis) {
			StatusPost publicacao = status.get(quem);
			if (publicacao != null && publicacao.vivoEm(agora)) {
				retratos.add(publicacao.paraQuemVe(donoId));
			}
		}
		retratos.sort(Comparator.comparingLong(StatusPost::gameTime).reversed());
		return recortar(retratos, TETO_STATUS);
	}

	/**
	 * The Retoque receives the acting id so a rule can compare it with the sender; an unknown
	 * number, null id or missing thread gives an empty set.
	 */
	private Set<UUID> mexerNoFio(UUID autorId, String numeroOutro, UUID mensagemId, Retoque retoque) {
		if (mensagemId == null) {
			return Set.of();
		}

		Optional<UserProfile> outro = perfis.porNumero(numeroOutro);
		if (outro.isEmpty()) {
			return Set.of();
		}

		List<ChatMessage> fio = conversas.get(Dupla.de(autorId, outro.get().ownerId()));
		if (fio != null && aplicar(fio, mensagemId, m -> retoque.aplicar(autorId, m))) {
			return new HashSet<>(List.of(autorId, outro.get().ownerId()));
		}

		return Set.of();
	}

	private Set<UUID> mexerNoGrupo(ChatGroup grupo, UUID mensagemId, UnaryOperator<ChatMessage> retoque) {
		return mensagemId != null && aplicar(grupo.messages(), mensagemId, retoque) ? new HashSet<>(grupo.members())
				: Set.of();
	}

	/**
	 * Acts on the first message with that id. Deleted messages cannot change, and a null or
	 * identical result means refused or no-op; otherwise the new message replaces the old one in
	 * place.
	 */
	private static boolean aplicar(List<ChatMessage> fio, UUID mensagemId, UnaryOperator<ChatMessage> retoque) {
		for (int i = 0; i < fio.size(); i++) {
			ChatMessage atual = fio.get(i);
			if (!atual.id().equals(mensagemId)) {
				continue;
			}
			if (atual.deleted()) {
				return false;
			}

			ChatMessage nova = retoque.apply(atual);
			if (nova == null || nova == atual) {
				return false;
			}

			fio.set(i, nova);
			return true;
		}
		return false;
	}

	/**
	 * Skips deleted messages, the reader's own messages and ones already read, so repeated reads
	 * report no change.
	 */
	private static boolean marcarLidas(List<ChatMessage> fio, UUID leitor) {
		boolean mexeu = false;
		for (int i = 0; i < fio.size(); i++) {
			ChatMessage atual = fio.get(i);
			if (atual.deleted() || atual.senderId().equals(leitor) || atual.isReadBy(leitor)) {
				continue;
			}
			fio.set(i, atual.markRead(leitor));
			mexeu = true;
		}
		return mexeu;
	}

	private static boolean editavel(ChatMessage mensagem) {
		return "text".equalsIgnoreCase(mensagem.type());
	}

	private boolean sobreMembro(String identificador, Predicate<UUID> acao) {
		return perfis.resolver(identificador).map(alvo -> acao.test(alvo.ownerId())).orElse(false);
	}

	/**
	 * Creates and stores an empty thread on first use; novoFio ignores its key.
	 */
	private List<ChatMessage> fio(Dupla chave) {
		return conversas.computeIfAbsent(chave, ChatStore::novoFio);
	}

	private static List<ChatMessage> novoFio(Dupla chave) {
		return new ArrayList<>();
	}

	/**
	 * With 205 messages, excedente is 5 and the first five (oldest) are removed.
	 */
	private static void podar(List<ChatMessage> fio) {
		int excedente = fio.size() - HISTORICO;
		if (excedente > 0) {
			fio.subList(0, excedente).clear();
		}
	}

	/**
	 * Returns a copy of the last quantas messages; with 5 messages and quantas 12, the start is
	 * max(0, -7) = 0, so all 5 are kept.
	 */
	private static List<ChatMessage> cauda(List<ChatMessage> fio, int quantas) {
		return new ArrayList<>(fio.subList(Math.max(0, fio.size() - quantas), fio.size()));
	}

	/**
	 * Newest last message first; empty lists count as time 0 and sink to the end.
	 */
	private static <T> void ordenarPorRecencia(List<T> retratos, Function<T, List<ChatMessage>> fioDe) {
		retratos.sort(Comparator.comparingLong((T item) -> {
			List<ChatMessage> fio = fioDe.apply(item);
			return fio.isEmpty() ? 0L : fio.get(fio.size() - 1).gameTime();
		}).reversed());
	}

	/**
	 * Returns the same list when it fits, otherwise a copy of the first teto items.
	 */
	private static <T> List<T> recortar(List<T> itens, int teto) {
		return itens.size() <= teto ? itens : new ArrayList<>(itens.subList(0, teto));
	}

	/**
	 * Like UnaryOperator but also receives the acting player's id; returning null refuses the
	 * change.
	 */
	@FunctionalInterface
	private interface Retoque {
		ChatMessage aplicar(UUID autor, ChatMessage mensagem);
	}
}
