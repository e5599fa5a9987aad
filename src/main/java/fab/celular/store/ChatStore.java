package fab.celular.store;

import fab.celular.data.ContactEntry;
import fab.celular.data.UserProfile;
import fab.celular.data.Wire;
import fab.celular.data.chat.ChatGroup;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.MessagesView;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;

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

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;

/**
 * Conversas privadas, grupos, status e tema do mensageiro. O painel recebe so recortes (as mensagens mais
 * recentes de cada fio), nunca o historico inteiro. Para moderadores, DMs entre terceiros viram threads "op:".
 */
public final class ChatStore {
  private static final int HISTORICO = 200, JANELA = 12, TETO_NORMAL = 16, TETO_ESPIAO = 16, TETO_STATUS = 64;
  private static final String K_DM = "mensageiro.dm", K_GRUPOS = "mensageiro.grupos", K_STATUS = "mensageiro.status", K_TEMA = "mensageiro.tema";
  private static final String K_LADO_A = "a", K_LADO_B = "b", K_MSGS = "msgs", K_DONO = "dono", K_ESCURO = "escuro";
  /** Prefixo das threads espiadas por moderador: "op:" + 12 hex, sem o numero real. */
  public static final String PREFIXO_ESPIADA = "op:";

  private final ProfileStore perfis;
  private final Map<Dupla, List<ChatMessage>> conversas = new LinkedHashMap<>();
  private final Map<UUID, ChatGroup> grupos = new LinkedHashMap<>();
  private final Map<UUID, StatusPost> status = new LinkedHashMap<>();
  private final Map<UUID, Boolean> temaEscuro = new LinkedHashMap<>();
  /** Janelas abertas no celular: donoId -> [chave, quantas mensagens]. Nao persiste. */
  private final Map<UUID, Map.Entry<String, Integer>> abertas = new HashMap<>();

  ChatStore(ProfileStore perfis) { this.perfis = perfis; }

  // ---------- persistencia ----------

  void carregar(class_2487 raiz) {
    // Type 10 is the compound tag; list entries of any other type are skipped.
    for (class_2520 i : raiz.method_10554(K_DM, 10)) {
      if (!(i instanceof class_2487 d) || !d.method_25928(K_LADO_A) || !d.method_25928(K_LADO_B)) continue;
      List<ChatMessage> msgs = new ArrayList<>();
      for (class_2520 j : d.method_10554(K_MSGS, 10)) {
        if (!(j instanceof class_2487 m) || !m.method_25928("id")) continue;
        ChatMessage mm = DeviceStore.tentar("private message", () -> ChatMessage.load(m));
        if (mm != null) msgs.add(mm);
      }
      // Loaded threads are pruned as well, so stored history longer than 200 is cut down when it
      // is read back.
      podar(msgs);
      // Both sides go through Dupla.de, the same key that sending uses, so a loaded thread merges
      // with later messages.
      conversas.put(Dupla.de(d.method_25926(K_LADO_A), d.method_25926(K_LADO_B)), msgs);
    }
    for (class_2520 i : raiz.method_10554(K_GRUPOS, 10)) {
      if (i instanceof class_2487 g && g.method_25928("id")) {
        ChatGroup cg = DeviceStore.tentar("group", () -> ChatGroup.load(g));
        if (cg != null) grupos.put(cg.id(), cg);
      }
    }
    for (class_2520 i : raiz.method_10554(K_STATUS, 10)) {
      if (i instanceof class_2487 s && s.method_25928(K_DONO)) {
        StatusPost sp = DeviceStore.tentar("status", () -> StatusPost.load(s));
        if (sp != null) status.put(sp.ownerId(), sp);
      }
    }
    for (class_2520 i : raiz.method_10554(K_TEMA, 10)) {
      // Reading a missing "escuro" key gives false, the light theme.
      if (i instanceof class_2487 t && t.method_25928(K_DONO)) temaEscuro.put(t.method_25926(K_DONO), t.method_10577(K_ESCURO));
    }
  }

  void gravar(class_2487 raiz) {
    class_2499 dms = new class_2499();
    for (var e : conversas.entrySet()) {
      class_2487 d = new class_2487();
      d.method_25927(K_LADO_A, e.getKey().um());
      d.method_25927(K_LADO_B, e.getKey().outro());
      class_2499 msgs = new class_2499();
      for (ChatMessage m : e.getValue()) msgs.add(m.save());
      d.method_10566(K_MSGS, msgs);
      dms.add(d);
    }
    raiz.method_10566(K_DM, dms);
    class_2499 gs = new class_2499();
    for (ChatGroup g : grupos.values()) gs.add(g.save());
    raiz.method_10566(K_GRUPOS, gs);
    class_2499 ss = new class_2499();
    for (StatusPost s : status.values()) ss.add(s.save());
    raiz.method_10566(K_STATUS, ss);
    class_2499 ts = new class_2499();
    for (var e : temaEscuro.entrySet()) {
      class_2487 t = new class_2487();
      t.method_25927(K_DONO, e.getKey());
      t.method_10556(K_ESCURO, e.getValue());
      ts.add(t);
    }
    raiz.method_10566(K_TEMA, ts);
  }

  // ---------- tema ----------

  /** Define o tema do dono; devolve o dono so se o tema de fato mudou. */
  public Set<UUID> definirTema(class_3222 dono, boolean escuro) {
    UUID id = dono.method_5667();
    boolean antes = temaEscuro.getOrDefault(id, false);
    temaEscuro.put(id, escuro);
    // The default theme is light; setting light on an owner with no saved entry still stores false
    // but notifies nobody.
    return antes == escuro ? Set.of() : Set.of(id);
  }

  // ---------- status (quem tem o autor nos contatos ve; o autor ve o proprio) ----------

  public Set<UUID> publicarStatus(class_3222 dono, String tipo, String foto, String texto, String legenda, int fundo) {
    UserProfile autor = perfis.paraJogador(dono);
    long gt = dono.method_51469().method_8510();
    // Expired posts from every author are removed whenever anyone publishes; this is the only
    // pruning of the status map.
    status.values().removeIf(s -> !s.vivoEm(gt)); // descarta os status expirados
    // Each author holds at most one status; a new post replaces the old one, along with its views
    // and likes.
    status.put(autor.ownerId(), StatusPost.create(autor.ownerId(), autor.ownerName(), tipo, foto, texto, legenda, gt, fundo));
    return plateia(autor.ownerId());
  }

  public Set<UUID> limparStatus(class_3222 dono) {
    UserProfile autor = perfis.paraJogador(dono);
    if (status.remove(autor.ownerId()) == null) return Set.of();
    return plateia(autor.ownerId());
  }

  /** Marca o status do alvo como visto por quem chama. */
  public Set<UUID> verStatus(class_3222 quem, UUID alvo) { return verStatus(quem.method_5667(), alvo); }

  /** Nao marca o proprio status nem marca de novo o que ja foi visto. */
  Set<UUID> verStatus(UUID quem, UUID alvo) {
    StatusPost s = alvo == null ? null : status.get(alvo);
    // Viewing your own status, or a status you have already viewed, changes nothing and notifies
    // nobody.
    if (s == null || quem.equals(alvo) || s.viewedByUser(quem)) return Set.of();
    status.put(alvo, s.markViewed(quem));
    return Set.of(alvo, quem);
  }

  /** Curte/descurte o status do alvo. */
  public Set<UUID> curtirStatus(class_3222 quem, UUID alvo) {
    StatusPost s = alvo == null ? null : status.get(alvo);
    if (s == null) return Set.of();
    status.put(alvo, s.toggleLike(quem.method_5667()));
    return new HashSet<>(List.of(alvo, quem.method_5667()));
  }

  /** Responde o status do alvo: vira um DM de texto com o cabecalho "[Status: ...]". Retorna o conjunto notificavel. */
  public Set<UUID> responderStatus(class_3222 quem, UUID alvo, String texto) {
    if (alvo == null || texto == null || texto.isBlank()) return Set.of();
    StatusPost s = status.get(alvo);
    Optional<UserProfile> autor = perfis.porId(alvo);
    if (s == null || autor.isEmpty()) return Set.of();
    String tel = autor.get().phoneNumber();
    // A reply goes out as a DM to the author's phone number; an author with no number cannot be
    // reached by message.
    if (tel == null || tel.isBlank()) return Set.of(); // sem numero nao ha como entregar
    String corpo = "↪ [Status: " + amostra(s) + "] " + texto.trim();
    return enviarPrivado(quem, tel, "text", corpo, "");
  }

  /** Amostra do status pro cabecalho da resposta: texto (ou legenda, ou "[photo]") recortado com reticencias. */
  private static String amostra(StatusPost s) {
    String base = primeiroNaoVazio(s.text(), s.caption());
    if (base == null) base = s.photo() != null && !s.photo().isBlank() ? "[photo]" : "status";
    // Text over 32 chars keeps its first 29 plus "...", so the result is at most 32 chars: a
    // 40-char text becomes 29 chars and the dots.
    return base.length() > 32 ? base.substring(0, 29) + "..." : base;
  }

  private static String primeiroNaoVazio(String a, String b) {
    if (a != null && !a.isBlank()) return a;
    return b != null && !b.isBlank() ? b : null;
  }

  private Set<UUID> plateia(UUID ownerId) {
    Set<UUID> s = new HashSet<>();
    s.add(ownerId);
    for (UserProfile u : perfis.todos())
      for (ContactEntry c : u.contacts()) if (c.contactId().equals(ownerId)) { s.add(u.ownerId()); break; }
    return s;
  }

  // ---------- privado ----------

  public Set<UUID> enviarPrivado(class_3222 de, String paraTelefone, String type, String body, String caption) {
    UserProfile autor = perfis.paraJogador(de);
    Optional<UserProfile> alvo = perfis.porNumero(paraTelefone);
    if (alvo.isEmpty()) return Set.of();
    UUID para = alvo.get().ownerId();
    List<ChatMessage> conversa = fio(Dupla.de(autor.ownerId(), para));
    // Messages are stamped with the world game time, not wall-clock time, so ordering and status
    // expiry use game ticks.
    conversa.add(ChatMessage.create(autor.ownerId(), autor.ownerName(), type, body, caption, de.method_51469().method_8510()));
    // Pruning runs after every append, so a DM thread never holds more than 200 messages in
    // memory.
    podar(conversa);
    return new HashSet<>(List.of(autor.ownerId(), para));
  }

  /** Manda a propria localizacao num DM. */
  public Set<UUID> enviarLocalizacao(class_3222 de, String paraTelefone, String legenda) {
    return enviarPrivado(de, paraTelefone, "location", Coord.de(de), legenda);
  }

  /** Grava uma resposta de texto do bot no DM com o jogador registrado. */
  public boolean respostaDeBot(UUID botId, UUID jogador, String body, long gameTime) {
    Optional<UserProfile> bot = perfis.porId(botId);
    if (bot.isEmpty() || !perfis.registrado(jogador)) return false;
    List<ChatMessage> conversa = fio(Dupla.de(botId, jogador));
    conversa.add(ChatMessage.create(botId, bot.get().ownerName(), "text", body, "", gameTime));
    podar(conversa);
    return true;
  }

  // ---------- editar / apagar / reagir no privado ----------

  /** Edita o corpo de um texto enviado pelo proprio dono. */
  public Set<UUID> editarPrivado(class_3222 de, String paraTelefone, UUID mensagem, String texto) {
    return editarPrivado(perfis.paraJogador(de).ownerId(), paraTelefone, mensagem, texto, de.method_51469().method_8510());
  }

  Set<UUID> editarPrivado(UUID quem, String paraTelefone, UUID mensagem, String texto, long gt) {
    if (texto == null || texto.isBlank()) return Set.of();
    return mexerNoFio(quem, paraTelefone, mensagem,
      (dono, m) -> m.senderId().equals(dono) && editavel(m) ? m.edited(texto, gt) : null);
  }

  /** Apaga o proprio envio ou, sendo moderador, qualquer mensagem da conversa. */
  public Set<UUID> apagarPrivado(class_3222 de, String paraTelefone, UUID mensagem, boolean mortalKombat) {
    return mexerNoFio(perfis.paraJogador(de).ownerId(), paraTelefone, mensagem,
      (dono, m) -> mortalKombat || m.senderId().equals(dono) ? m.asDeleted() : null);
  }

  /** Alterna a reacao com emoji do dono numa mensagem. */
  public Set<UUID> reagirPrivado(class_3222 de, String paraTelefone, UUID mensagem, String emoji) {
    if (emoji == null || emoji.isBlank()) return Set.of();
    return mexerNoFio(perfis.paraJogador(de).ownerId(), paraTelefone, mensagem,
      (dono, m) -> m.toggleReaction(dono, emoji));
  }

  /** Encaminha uma mensagem acessivel ao dono pra outro numero, como um envio novo. */
  public Set<UUID> encaminharPrivado(class_3222 de, String paraTelefone, UUID mensagem) {
    UserProfile dono = perfis.paraJogador(de);
    return acharParaEncaminhar(dono.ownerId(), mensagem)
      .map(m -> enviarPrivado(de, paraTelefone, m.type(), m.body(), m.caption())).orElse(Set.of());
  }

  /** Encaminha uma mensagem acessivel ao dono pra um grupo, como um envio novo (mesmo caminho de enviarGrupo). */
  public Set<UUID> encaminharGrupo(class_3222 de, UUID grupo, UUID mensagem) {
    UserProfile dono = perfis.paraJogador(de);
    return acharParaEncaminhar(dono.ownerId(), mensagem)
      .map(m -> enviarGrupo(de, grupo, m.type(), m.body(), m.caption())).orElse(Set.of());
  }

  /**
   * Procura pelo id uma mensagem nao apagada num DM do dono ou num grupo de que ele e membro.
   */
  Optional<ChatMessage> acharParaEncaminhar(UUID dono, UUID id) {
    if (dono == null || id == null) return Optional.empty();
    for (var e : conversas.entrySet()) {
      // oposto returns null when the owner is not one of the two sides; a self-chat still counts.
      if (e.getKey().oposto(dono) == null) continue; // so DM onde o dono e um dos lados
      // The first message with a matching id ends the search; if it is deleted, the result is
      // empty and no other thread is searched.
      for (ChatMessage m : e.getValue()) if (m.id().equals(id)) return m.deleted() ? Optional.empty() : Optional.of(m);
    }
    for (ChatGroup g : grupos.values()) {
      if (!g.members().contains(dono)) continue;
      for (ChatMessage m : g.messages()) if (m.id().equals(id)) return m.deleted() ? Optional.empty() : Optional.of(m);
    }
    return Optional.empty();
  }

  /** Apaga qualquer mensagem de qualquer DM, seja quem for o remetente. */
  public Set<UUID> apagarPrivadoComoModerador(UUID id) {
    if (id == null) return Set.of();
    for (var e : conversas.entrySet()) {
      if (aplicar(e.getValue(), id, ChatMessage::asDeleted))
        return new HashSet<>(List.of(e.getKey().um(), e.getKey().outro()));
    }
    return Set.of();
  }

  // ---------- leitura (DMs + grupos) ----------

  /** O dono leu a conversa com este numero: as mensagens recebidas nela passam a constar como lidas por ele. */
  public Set<UUID> lerPrivado(class_3222 de, String paraTelefone) {
    UserProfile quem = perfis.paraJogador(de);
    Optional<UserProfile> outro = perfis.porNumero(paraTelefone);
    if (outro.isEmpty()) return Set.of();
    List<ChatMessage> fio = conversas.get(Dupla.de(quem.ownerId(), outro.get().ownerId()));
    if (fio == null || !marcarLidas(fio, quem.ownerId())) return Set.of();
    return new HashSet<>(List.of(quem.ownerId(), outro.get().ownerId()));
  }

  // ---------- grupos ----------

  public Optional<ChatGroup> grupo(UUID id) { return id == null ? Optional.empty() : Optional.ofNullable(grupos.get(id)); }
  public Set<UUID> membros(UUID gid) {
    ChatGroup g = gid == null ? null : grupos.get(gid);
    return g == null ? Set.of() : new HashSet<>(g.members());
  }

  /** Em quantos grupos este jogador ja esta. */
  public int quantosGrupos(UUID membro) {
    int n = 0;
    for (ChatGroup g : grupos.values()) if (g.members().contains(membro)) n++;
    return n;
  }

  /** Cabe em mais um grupo? Cada pessoa fica em ate 16 grupos. */
  public boolean cabeEmMaisUmGrupo(UUID membro) { return quantosGrupos(membro) < 16; }

  public Set<UUID> criarGrupo(class_3222 dono, String nome, String foto, String membrosCsv) {
    UserProfile autor = perfis.paraJogador(dono);
    ChatGroup g = ChatGroup.create(autor.ownerId(), nome, foto);
    // The -1 limit keeps empty trailing fields; a blank or unknown number simply resolves to no
    // profile.
    for (String tel : membrosCsv.split(",", -1)) {
      // The creator is presumably counted in members, so the group stops at 100 members, and later
      // numbers in the list are ignored.
      if (g.members().size() >= 100) break;
      perfis.porNumero(tel)
        .filter(p -> cabeEmMaisUmGrupo(p.ownerId())) // quem ja esta em 16 grupos nao entra
        .ifPresent(p -> g.addMember(autor.ownerId(), p.ownerId()));
    }
    grupos.put(g.id(), g);
    return new HashSet<>(g.members());
  }

  public Set<UUID> enviarGrupo(class_3222 de, UUID gid, String type, String body, String caption) {
    UserProfile autor = perfis.paraJogador(de);
    ChatGroup g = grupos.get(gid);
    if (g == null || !g.members().contains(autor.ownerId())) return Set.of();
    g.addMessage(ChatMessage.create(autor.ownerId(), autor.ownerName(), type, body, caption, de.method_51469().method_8510()));
    return new HashSet<>(g.members());
  }

  public Set<UUID> enviarLocalizacaoGrupo(class_3222 de, UUID gid, String legenda) {
    return enviarGrupo(de, gid, "location", Coord.de(de), legenda);
  }

  // ---------- mensagens de grupo (membro edita as proprias, admin/moderador apaga qualquer uma, membro reage) ----------

  public Set<UUID> editarMensagemGrupo(class_3222 de, UUID gid, UUID mensagem, String texto) {
    return editarMensagemGrupo(de.method_5667(), gid, mensagem, texto, de.method_51469().method_8510());
  }

  Set<UUID> editarMensagemGrupo(UUID quem, UUID gid, UUID mensagem, String texto, long gt) {
    if (texto == null || texto.isBlank()) return Set.of();
    ChatGroup g = gid == null ? null : grupos.get(gid);
    if (g == null || !g.members().contains(quem)) return Set.of();
    return mexerNoGrupo(g, mensagem, m -> m.senderId().equals(quem) && editavel(m) ? m.edited(texto, gt) : null);
  }

  /**
   * Apaga uma mensagem do grupo. Moderador: qualquer mensagem, mesmo sem ser membro.
   * Membro: as proprias; membro que pode administrar o grupo: qualquer uma.
   */
  public Set<UUID> apagarMensagemGrupo(class_3222 de, UUID gid, UUID mensagem, boolean mortalKombat) {
    ChatGroup g = gid == null ? null : grupos.get(gid);
    UUID quem = de.method_5667();
    // A moderator can act on a group without being a member; anyone else must be a member.
    if (g == null || (!mortalKombat && !g.members().contains(quem))) return Set.of();
    return mexerNoGrupo(g, mensagem,
      m -> mortalKombat || m.senderId().equals(quem) || g.podeAdministrar(quem) ? m.asDeleted() : null);
  }

  public Set<UUID> reagirMensagemGrupo(class_3222 de, UUID gid, UUID mensagem, String emoji) {
    ChatGroup g = gid == null ? null : grupos.get(gid);
    UUID quem = de.method_5667();
    if (g == null || emoji == null || emoji.isBlank() || !g.members().contains(quem)) return Set.of();
    return mexerNoGrupo(g, mensagem, m -> m.toggleReaction(quem, emoji));
  }

  /** Leu o grupo: marca as mensagens como lidas e devolve todos os membros. */
  public Set<UUID> lerGrupo(class_3222 de, UUID gid) {
    ChatGroup g = gid == null ? null : grupos.get(gid);
    UUID quem = de.method_5667();
    if (g == null || !g.members().contains(quem) || !marcarLidas(g.messages(), quem)) return Set.of();
    return new HashSet<>(g.members());
  }

  /** Sai do grupo; se quem sai e o dono, o grupo e dissolvido. */
  public Set<UUID> sairDoGrupo(class_3222 de, UUID gid) { return sairDoGrupo(de.method_5667(), gid); }

  Set<UUID> sairDoGrupo(UUID quem, UUID gid) {
    ChatGroup g = grupos.get(gid);
    if (g == null || !g.members().contains(quem)) return Set.of();
    Set<UUID> antes = new HashSet<>(g.members());
    // When the owner leaves, the whole group is removed; the returned members from before still
    // let everyone be notified.
    if (g.ownerId().equals(quem)) grupos.remove(gid); else g.removeMember(g.ownerId(), quem);
    return antes;
  }

  public Set<UUID> administrarGrupo(class_3222 de, UUID gid, String op, String alvoTelefone) {
    return administrarGrupo(perfis.paraJogador(de).ownerId(), gid, op, alvoTelefone);
  }

  Set<UUID> administrarGrupo(UUID quem, UUID gid, String op, String alvoTelefone) {
    ChatGroup g = grupos.get(gid);
    if (g == null) return Set.of();
    // The members from before the change are merged with the members after it, so someone removed
    // is still notified of their removal.
    Set<UUID> antes = new HashSet<>(g.members());
    // A null op throws from the switch on a string; an unknown op returns an empty set.
    boolean ok = switch (op) {
      case "name" -> g.setName(quem, alvoTelefone);
      case "photo" -> g.setPhoto(quem, alvoTelefone);
      // add/remove/promote/demote resolvem o valor para o perfil alvo e agem sobre o uuid dele
      case "add" -> sobreMembro(alvoTelefone, u -> cabeEmMaisUmGrupo(u) && g.addMember(quem, u)); // quem ja esta em 16 grupos nao entra
      case "remove" -> sobreMembro(alvoTelefone, u -> g.removeMember(quem, u));
      case "promote" -> sobreMembro(alvoTelefone, u -> g.promote(quem, u));
      case "demote" -> sobreMembro(alvoTelefone, u -> g.demote(quem, u));
      default -> false;
    };
    if (!ok) return Set.of();
    antes.addAll(g.members());
    return antes;
  }

  public boolean dissolverGrupo(UUID gid) { return grupos.remove(gid) != null; }

  /** Remove uma mensagem de um fio de grupo, pelo id, sem checar autoria. */
  public boolean arrancarMensagem(UUID gid, UUID mensagem) {
    ChatGroup g = grupos.get(gid);
    // This bypasses the deleted check in aplicar and removes the entry completely instead of
    // marking it deleted.
    return g != null && g.messages().removeIf(m -> m.id().equals(mensagem));
  }

  // ---------- retratos pro painel ----------

  public MessagesView painel(UUID dono, boolean ambientOp, long gameTime) {
    return new MessagesView(temaEscuro.getOrDefault(dono, false), conversasDe(dono, ambientOp), gruposDe(dono, ambientOp), statusPara(dono, gameTime));
  }

  /**
   * Registra que o celular abriu esta thread mostrando {@code quantas} das mais recentes (ate 48; chave nula/vazia ou ate 12 fecha a janela).
   * Retorna true se abriu a janela ou se havia uma janela aberta que foi fechada.
   */
  public boolean definirJanela(UUID donoId, String idThread, int quantas) {
    // A key of null or blank, or a count of 12 or less, closes the window, because 12 is already
    // the default slice; the stored key is cut to 48 chars and the count is capped at 48.
    if (idThread == null || idThread.isBlank() || quantas <= JANELA) {
      return abertas.remove(donoId) != null;
    }
    abertas.put(donoId, Map.entry(Wire.cortar(idThread, 48), Math.min(quantas, 48)));
    return true;
  }

  private int janelaDe(UUID donoId, String idThread) {
    Map.Entry<String, Integer> e = abertas.get(donoId);
    // A window only applies to the thread it was opened on; any other thread, or an owner with no
    // open window, gets the default of 12.
    return e != null && e.getKey().equals(idThread) ? e.getValue() : JANELA;
  }

  private List<ThreadView> conversasDe(UUID dono, boolean ambientOp) {
    List<ThreadView> out = new ArrayList<>();
    for (var e : conversas.entrySet()) {
      UUID outro = e.getKey().oposto(dono);
      if (outro != null) {
        // conversa consigo mesmo aparece como "You"
        perfis.porId(outro).ifPresent(u -> out.add(new ThreadView(u.ownerId(), u.ownerId().equals(dono) ? "You" : u.ownerName(), u.phoneNumber(), recentes(e.getValue(), janelaDe(dono, "p:" + u.phoneNumber())))));
        continue;
      }
      // A pair that does not include the owner is shown only to a moderator, and then only in the
      // anonymised "op:" form.
      if (ambientOp) retratoDeTerceiros(e.getKey(), e.getValue()).ifPresent(out::add);
    }
    // conversa com a mensagem mais nova primeiro
    ordenarPorRecencia(out, ThreadView::messages);
    // threads espiadas depois das proprias (ordenacao estavel mantem a recencia)
    out.sort(Comparator.comparing(t -> t.otherNumber() != null && t.otherNumber().startsWith(PREFIXO_ESPIADA)));
    return recortar(out, ambientOp ? TETO_ESPIAO : TETO_NORMAL);
  }

  /** Conversa entre terceiros vista pelo moderador: thread "[OP] A <-> B" com numero "op:...". */
  private Optional<ThreadView> retratoDeTerceiros(Dupla lados, List<ChatMessage> fio) {
    // so aparece se os dois lados tem perfil
    Optional<UserProfile> a = perfis.porId(lados.um());
    Optional<UserProfile> b = perfis.porId(lados.outro());
    if (a.isEmpty() || b.isEmpty()) return Optional.empty();
    String nome = Wire.cortar("[OP] " + a.get().ownerName() + " <-> " + b.get().ownerName(), 32);
    return Optional.of(new ThreadView(lados.um(), nome, numeroDaEspiada(lados), recentes(fio, JANELA)));
  }

  /** "op:" + 12 hex derivados da dupla (UUID por nome): estavel entre reinicios, sem expor os numeros. */
  static String numeroDaEspiada(Dupla d) {
    // The hash input takes the pair in its stored order, so Dupla.de must normalise the order of
    // the two sides or the same pair would yield two different numbers.
    UUID h = UUID.nameUUIDFromBytes((d.um() + "|" + d.outro()).getBytes(StandardCharsets.UTF_8));
    // The 32 hex digits without dashes are cut to the first 12, giving a number such as "op:"
    // followed by 12 hex characters.
    return PREFIXO_ESPIADA + h.toString().replace("-", "").substring(0, 12);
  }

  private List<GroupView> gruposDe(UUID dono, boolean ambientOp) {
    List<GroupView> out = new ArrayList<>();
    for (ChatGroup g : grupos.values()) {
      if (!ambientOp && !g.members().contains(dono)) continue;
      // recorte das mensagens mais recentes, ajustado para quem ve
      List<ChatMessage> recortadas = new ArrayList<>();
      // The group window key is "g:" plus the group id; each message is adjusted to the viewer
      // before it is sent.
      for (ChatMessage m : recentes(g.messages(), janelaDe(dono, "g:" + g.id()))) recortadas.add(m.paraQuemVe(dono));
      out.add(g.snapshot(recortadas, u -> perfis.porId(u).map(UserProfile::ownerName).orElse("")));
    }
    // grupo com mensagem mais nova primeiro
    ordenarPorRecencia(out, GroupView::messages);
    // grupos de que o dono e membro antes dos demais (ordenacao estavel mantem a recencia)
    out.sort(Comparator.comparing(g -> !g.members().contains(dono)));
    return recortar(out, ambientOp ? TETO_ESPIAO : TETO_NORMAL);
  }

  private List<StatusPost> statusPara(UUID dono, long gameTime) {
    Set<UUID> vinculo = new HashSet<>();
    vinculo.add(dono);
    perfis.porId(dono).ifPresent(u -> u.contacts().forEach(c -> vinculo.add(c.contactId())));
    List<StatusPost> out = new ArrayList<>();
    for (UUID autor : vinculo) {
      StatusPost s = status.get(autor);
      if (s != null && s.vivoEm(gameTime)) out.add(s.paraQuemVe(dono));
    }
    out.sort(Comparator.comparingLong(StatusPost::gameTime).reversed());
    return recortar(out, TETO_STATUS);
  }

  // ---------- acha a mensagem no fio entre o dono e o numero alvo ----------

  private Set<UUID> mexerNoFio(UUID donoId, String alvoTelefone, UUID mensagem, Retoque trocar) {
    if (mensagem == null) return Set.of();
    Optional<UserProfile> alvo = perfis.porNumero(alvoTelefone);
    if (alvo.isEmpty()) return Set.of();
    List<ChatMessage> fio = conversas.get(Dupla.de(donoId, alvo.get().ownerId()));
    if (fio == null || !aplicar(fio, mensagem, m -> trocar.aplicar(donoId, m)))
      return Set.of();
    return new HashSet<>(List.of(donoId, alvo.get().ownerId()));
  }

  private Set<UUID> mexerNoGrupo(ChatGroup g, UUID mensagem, UnaryOperator<ChatMessage> trocar) {
    return mensagem != null && aplicar(g.messages(), mensagem, trocar) ? new HashSet<>(g.members()) : Set.of();
  }

  private static boolean aplicar(List<ChatMessage> fio, UUID mensagem, UnaryOperator<ChatMessage> trocar) {
    for (int i = 0; i < fio.size(); i++) {
      ChatMessage m = fio.get(i);
      if (!m.id().equals(mensagem)) continue;
      // A deleted message is never replaced again, so editing, reacting or deleting twice all
      // return false.
      if (m.deleted()) return false; // ja apagada: nao edita, nao reage
      ChatMessage novo = trocar.apply(m);
      // Returning null or the same instance counts as a refusal; the list is left unchanged and
      // the caller reports nobody to notify.
      if (novo == null || novo == m) return false;
      fio.set(i, novo);
      return true;
    }
    return false;
  }

  // ---------- leitura ----------

  /** Marca como lidas pra este leitor todas as recebidas ainda nao-lidas da lista; true se alguma mudou. */
  private static boolean marcarLidas(List<ChatMessage> fio, UUID leitor) {
    boolean mudou = false;
    for (int i = 0; i < fio.size(); i++) {
      ChatMessage m = fio.get(i);
      // Deleted messages, your own messages and ones already read are skipped, so reading the same
      // thread again returns false and notifies nobody.
      if (m.deleted() || m.senderId().equals(leitor) || m.isReadBy(leitor)) continue;
      fio.set(i, m.markRead(leitor));
      mudou = true;
    }
    return mudou;
  }

  /** So mensagens de texto podem ser editadas. */
  private static boolean editavel(ChatMessage m) { return "text".equalsIgnoreCase(m.type()); }

  /** Resolve o alvo e aplica a acao com o uuid dele; false se nao achou ou a acao recusou. */
  private boolean sobreMembro(String alvo, Predicate<UUID> acao) {
    return perfis.resolver(alvo).map(u -> acao.test(u.ownerId())).orElse(false);
  }

  // ---------- internos ----------

  private List<ChatMessage> fio(Dupla d) { return conversas.computeIfAbsent(d, k -> new ArrayList<>()); }

  private static void podar(List<ChatMessage> fio) {
    int excesso = fio.size() - HISTORICO;
    // Drops the oldest entries from the front so only the last 200 remain; with 205 messages the
    // first 5 go.
    if (excesso > 0) fio.subList(0, excesso).clear();
  }

  private static List<ChatMessage> recentes(List<ChatMessage> fio, int n) {
    // Copies the last n messages; a thread shorter than n is returned whole, so an empty thread
    // gives an empty list.
    return new ArrayList<>(fio.subList(Math.max(0, fio.size() - n), fio.size()));
  }

  /** Ordena os itens pela hora da ultima mensagem, mais recente primeiro; fios vazios contam como 0. */
  private static <T> void ordenarPorRecencia(List<T> itens, Function<T, List<ChatMessage>> fio) {
    itens.sort(Comparator.comparingLong((T t) -> {
      List<ChatMessage> msgs = fio.apply(t);
      // An empty thread sorts with time 0, which puts it after every thread that has messages.
      return msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).gameTime();
    }).reversed());
  }

  private static <T> List<T> recortar(List<T> lista, int teto) {
    // Lists already within the cap are returned as they are; only longer ones are copied and cut.
    return lista.size() <= teto ? lista : new ArrayList<>(lista.subList(0, teto));
  }

  @FunctionalInterface
  private interface Retoque { ChatMessage aplicar(UUID dono, ChatMessage m); }
}
