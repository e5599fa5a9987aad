package com.lanvotro.calls;

import com.lanvotro.client.ChamadaRegras;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.data.calls.CallParticipant;
import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.CelularScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/**
 * Test helper: what a player does and sees in a client subprocess, one step at a time, run on the
 * game thread by {@link Remoto} (names and String arguments as {@link Processo#passo} sends them).
 */
final class Passos {

    private Passos() {}

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static UUID eu() {
        return mc().player.getUUID();
    }

    static boolean noMundo() {
        return mc().player != null && mc().getConnection() != null && DeviceClient.lastSnapshot().phoneNumber() != null;
    }

    /** Right click with the held item (the phone: the first use links it, every use opens it). */
    static void usarItem() {
        mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
    }

    /** The phone is open and unlocked (Enter on the lock screen). */
    static boolean celularAberto() {
        if (!(mc().screen instanceof CelularScreen tela)) return false;
        // 257 is GLFW Enter. The check is polled, so a press that does not unlock is retried on
        // the next poll.
        if (tela.isLocked()) tela.keyPressed(257, 0, 0);
        return !tela.isLocked();
    }

    static void fecharTela() {
        mc().setScreen(null);
    }

    static String numero() {
        return DeviceClient.lastSnapshot().phoneNumber();
    }

    static boolean temContato(String numero) {
        return DeviceClient.lastSnapshot().contacts().stream().anyMatch(c -> numero.equals(c.number()));
    }

    static void salvarContato(String numero, String nome) {
        DeviceClient.addContact(eu(), numero, nome, "");
    }

    /** Contacts: the contact's card (as a tap on its row opens it), then Enter dials. */
    static void ligarPelosContatos(String numero) {
        // The phone must already be open and unlocked; see celularAberto.
        CelularScreen tela = (CelularScreen) mc().screen;
        tela.openApp(0);
        chamar(tela.activeAppInstance(), "showCard", numero);
        tela.keyPressed(257, 0, 0);
    }

    /** Contacts: the card's video verb. */
    static void videochamadaPelosContatos(String numero) throws ReflectiveOperationException {
        CelularScreen tela = (CelularScreen) mc().screen;
        tela.openApp(0);
        Object app = tela.activeAppInstance();
        chamar(app, "showCard", numero);
        Class<?> verbos = Class.forName(app.getClass().getName() + "$Verb");
        // The verb is matched by its text, and the lookup throws when there is no VIDEO verb.
        Object video = java.util.Arrays.stream(verbos.getEnumConstants()).filter(v -> v.toString().equals("VIDEO")).findFirst().orElseThrow();
        // Wrapping null in an array makes argumentos hold one null element, so the one-parameter
        // contexto matches. A bare null would pass a null array instead.
        chamar(app, "runVerb", chamar(tela, "contexto", new Object[] {null}), video);
    }

    /** A key pressed and released through the game's keyboard handler (GLFW code). */
    static void tecla(String codigo) {
        int tecla = Integer.parseInt(codigo);
        long janela = mc().getWindow().getWindow();
        // Action 1 is a GLFW press and action 0 a release. Both are sent, so the key acts as one
        // full stroke.
        mc().keyboardHandler.keyPress(janela, tecla, 0, 1, 0);
        mc().keyboardHandler.keyPress(janela, tecla, 0, 0, 0);
    }

    /** The call as this client holds it: state, kind, then each participant as name:accepted:muted:video. */
    static String chamada() {
        CallView c = DeviceClient.lastCallSnapshot();
        // A missing snapshot and a finished call both give "idle". semChamada compares against
        // that exact word.
        if (c == null || !c.inCall()) return "idle";
        StringJoiner texto = new StringJoiner(" ").add(c.state()).add(c.kind());
        // Participants are sorted by name, so both clients give the same text, e.g. "active voice
        // Ana:accepted Bia:accepted".
        for (CallParticipant p : c.participants().stream().sorted(java.util.Comparator.comparing(CallParticipant::name)).toList()) {
            texto.add(p.name() + (p.accepted() ? ":accepted" : "") + (p.muted() ? ":muted" : "") + (p.videoOn() ? ":video" : ""));
        }
        return texto.toString();
    }

    static boolean emChamadaAtiva() {
        return chamada().startsWith("active");
    }

    static boolean chamadaTem(String trecho) {
        return chamada().contains(trecho);
    }

    static boolean semChamada() {
        return "idle".equals(chamada());
    }

    static boolean tocandoParaMim() {
        return ChamadaRegras.tocandoPara(DeviceClient.lastCallSnapshot(), eu());
    }

    /** A frame is drawn; whether the HUD's incoming-call banner showed this call. */
    static boolean faixaDaChamadaNaHud() {
        // A frame is drawn first, so the HUD records which ringing call it showed. The field is
        // static, hence the null target.
        mc().renderFrame();
        Object vista = campo(com.lanvotro.client.CallHud.class, null, "chamadaTocandoVista");
        return vista != null && vista.equals(DeviceClient.lastCallSnapshot().callId());
    }

    /** The phone screen's in-call overlay offers answer and decline to this player. */
    static boolean telaTocando() {
        return mc().screen instanceof CelularScreen tela && (boolean) chamar(tela, "estaTocandoPraMim");
    }

    /** A tap on the overlay's answer button (left circle) or decline button (right), from the screen's own geometry. */
    static void tocarBotaoDaChamada(String qual) {
        CelularScreen tela = (CelularScreen) mc().screen;
        // Answer is 58 to the left of the centre and decline 58 to the right, both 96 above the
        // bottom. With telaX 0 and telaW 200 they land at x 42 and x 158.
        int x = (int) chamar(tela, "telaX") + (int) chamar(tela, "telaW") / 2 + ("answer".equals(qual) ? -58 : 58);
        int y = (int) chamar(tela, "telaY") + (int) chamar(tela, "telaH") - 96;
        tocarNaTela(tela, x, y);
    }

    /** A tap on button {@code i} of the video call's bottom bar (mute, camera, shrink, end), from the screen's own geometry. */
    static void tocarBotaoDoVideo(String i) {
        CelularScreen tela = (CelularScreen) mc().screen;
        int x = (int) chamar(tela, "centroDoBotao", 4, Integer.parseInt(i), 38, 14);
        int y = (int) chamar(tela, "telaY") + (int) chamar(tela, "telaH") - 36;
        tocarNaTela(tela, x, y);
    }

    /** A tap at a point of the phone's own coordinates. */
    private static void tocarNaTela(CelularScreen tela, int x, int y) {
        // Phone coordinates become GUI coordinates. With offset 100, scale 1.5 and x 40 the result
        // is 160.
        double gx = tela.phoneScreenOffsetX() + x * tela.phoneScale();
        double gy = tela.phoneScreenOffsetY() + y * tela.phoneScale();
        tela.mouseClicked(gx, gy, 0);
        tela.mouseReleased(gx, gy, 0);
    }

    static boolean chamadaEmTelaCheia() {
        return mc().screen instanceof CelularScreen tela && tela.callFullscreen();
    }

    /** Drags my own video window from the top-right corner to the bottom-left one, a pixel per move, as a slow hand does. */
    static void arrastarPipDevagar() {
        CelularScreen tela = (CelularScreen) mc().screen;
        // cantoDoPip gives the top-left of the 84-by-84 window. The drag grabs it at its centre,
        // 42 pixels in.
        int[] de = (int[]) chamar(tela, "cantoDoPip", 1, 84, 84), para = (int[]) chamar(tela, "cantoDoPip", 3, 84, 84);
        double e = tela.phoneScale(), ox = tela.phoneScreenOffsetX(), oy = tela.phoneScreenOffsetY();
        // One move per pixel along the longer axis, so neither coordinate jumps more than a pixel.
        // From (200,10) to (10,300) that is 290 moves.
        int moves = Math.max(Math.abs(para[0] - de[0]), Math.abs(para[1] - de[1]));
        tela.mouseClicked(ox + (de[0] + 42) * e, oy + (de[1] + 42) * e, 0);
        for (int k = 1; k <= moves; k++) {
            double x = de[0] + 42 + (para[0] - de[0]) * k / (double) moves, y = de[1] + 42 + (para[1] - de[1]) * k / (double) moves;
            tela.mouseDragged(ox + x * e, oy + y * e, 0, 0, 0);
        }
        tela.mouseReleased(ox + (para[0] + 42) * e, oy + (para[1] + 42) * e, 0);
    }

    /** My video window's corner (0 top-left to 3 bottom-left) and which camera it shows. */
    static String pip() {
        CelularScreen tela = (CelularScreen) mc().screen;
        return campo(CelularScreen.class, tela, "cantoPip") + ((boolean) campo(CelularScreen.class, tela, "cameraFrontal") ? " front" : " back");
    }

    static int vozRecebida() {
        return com.lanvotro.calls.VoiceStatus.pacotesRecebidos();
    }

    static boolean vozRecebidaAte(String pacotes) {
        return vozRecebida() >= Integer.parseInt(pacotes);
    }

    static int picoRecebido() {
        return com.lanvotro.calls.VoiceStatus.picoRecebido();
    }

    /** A "/" command or chat line, sent as the player types it. */
    static void digitar(String linha) {
        // sendCommand takes the command without its leading slash.
        if (linha.startsWith("/")) mc().getConnection().sendCommand(linha.substring(1));
        else mc().getConnection().sendChat(linha);
    }

    /** Whether a chat line holds the text. */
    static boolean noChat(String trecho) {
        // The whole chat history is searched, so text seen in an earlier step or test still
        // matches.
        return mc().gui.getChat().getMessages().stream().map(Component::getString).anyMatch(l -> l.contains(trecho));
    }

    static String barra() {
        Component barra = mc().gui.getOverlayMessage();
        return barra == null ? "" : barra.getString();
    }

    static String notificacoes() {
        StringJoiner texto = new StringJoiner(" | ");
        // Each item reads "appId: title: body", and items are joined by " | ".
        for (NotificationCenter.Item item : NotificationCenter.items()) texto.add(item.appId() + ": " + item.title() + ": " + item.body());
        return texto.toString();
    }

    /** The last chat line that holds the text, or "". */
    static String linhaDoChat(String trecho) {
        // The reduce keeps the last matching line, or "" when none matches.
        return mc().gui.getChat().getMessages().stream().map(Component::getString).filter(l -> l.contains(trecho))
                .reduce("", (antes, depois) -> depois);
    }

    /** The other side's camera frame arrived, and the HUD's video window drew it through its VideoTextures. */
    static boolean quadroDoOutro() {
        CallParticipant outro = ChamadaRegras.outroLado(DeviceClient.lastCallSnapshot(), eu());
        // The check stays false until the other side exists and its camera frame has arrived.
        if (outro == null || DeviceClient.remoteCameraFrame(outro.playerId()) == null) return false;
        mc().renderFrame();
        Object quadros = campo(com.lanvotro.client.CallHud.class, null, "QUADROS");
        return ((java.util.Map<?, ?>) campo(com.lanvotro.gui.VideoTextures.class, quadros, "porParticipante")).containsKey(outro.playerId());
    }

    static int quadrosEnviados() {
        return DeviceClient.framesSent();
    }

    /**
     * Index into the played-sound list where marcarSons last left it.
     */
    private static int sonsAntes;

    static void marcarSons() {
        sonsAntes = mc().getSoundManager().played().size();
    }

    /** The sounds played since {@link #marcarSons}, by location. */
    static String sonsDesde() {
        java.util.List<net.minecraft.client.resources.sounds.SoundInstance> tocados = mc().getSoundManager().played();
        StringJoiner texto = new StringJoiner(" ");
        for (int i = sonsAntes; i < tocados.size(); i++) texto.add(String.valueOf(tocados.get(i).getLocation()));
        return texto.toString();
    }

    static boolean notificado(String trecho) {
        return notificacoes().contains(trecho);
    }

    static void mensagem(String numero, String texto) {
        DeviceClient.sendChatPrivateText(eu(), numero, texto);
    }

    /** Whether the private thread with {@code numero} holds the text. */
    static boolean conversaTem(String numero, String texto) {
        return DeviceClient.lastSnapshot().caixaDeMensagens().privateThreads().stream()
                .filter(t -> numero.equals(t.otherNumber())).flatMap(t -> t.messages().stream())
                .anyMatch(m -> texto.equals(m.body()));
    }

    static void contaSocial(String handle) {
        DeviceClient.createSocialAccount(eu(), handle, "");
    }

    static void seguir(String handle) {
        DeviceClient.followSocial(eu(), handle);
    }

    static void publicar(String titulo, String texto) {
        DeviceClient.createSocialPost(eu(), titulo, texto, "");
    }

    static void desafiarNoXadrez(String numero) {
        DeviceClient.sendAction(eu(), "chess.challenge", numero + "|10");
    }

    static void importarMidi() {
        com.lanvotro.client.midi.MidiSongs.importarPasta();
    }

    static int acervo() {
        return com.lanvotro.client.midi.MidiSongs.lista().size();
    }

    /** Music: the first song of the library, played to everyone nearby. */
    static void tocarParaTodos() {
        // The library must hold at least one song.
        com.lanvotro.client.midi.SongPlayer.tocarParaTodos(eu(), com.lanvotro.client.midi.MidiSongs.lista().get(0), 100);
    }

    static String musicaDeOutros() {
        com.lanvotro.client.midi.SongPlayer.Tocando t = com.lanvotro.client.midi.SongPlayer.deOutros();
        return t == null ? "" : t.musica();
    }

    static boolean acervoTem(String quantas) {
        return acervo() >= Integer.parseInt(quantas);
    }

    static boolean musicaDeOutrosTem(String nome) {
        return musicaDeOutros().contains(nome);
    }

    static boolean notasAte(String quantas) {
        return notasTocadas() >= Integer.parseInt(quantas);
    }

    static int notasTocadas() {
        return com.lanvotro.client.midi.SongPlayer.notasTocadas();
    }

    static int chamadasPerdidas() {
        return com.lanvotro.client.PocketRinger.missedCalls();
    }

    static boolean toastTem(String trecho) {
        return toast().contains(trecho);
    }

    static String toast() {
        // String.valueOf turns a null caption into "null".
        return mc().screen instanceof CelularScreen tela ? String.valueOf(campo(CelularScreen.class, tela, "legendaDaFoto")) : "";
    }

    // ---- reflection on the project's private members (the screen's geometry, the HUD's state) ----

    static Object chamar(Object alvo, String metodo, Object... argumentos) {
        // Private methods are found too, up the class chain. A method matches on name and argument
        // count only, and the first match wins.
        for (Class<?> c = alvo.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(metodo) || m.getParameterCount() != argumentos.length) continue;
                try {
                    m.setAccessible(true);
                    // Static methods are invoked with no receiver.
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : alvo, argumentos);
                } catch (ReflectiveOperationException falha) {
                    // A failure inside the called method arrives wrapped as well.
                    throw new IllegalStateException(falha);
                }
            }
        }
        throw new IllegalArgumentException("No " + metodo + " in " + alvo.getClass());
    }

    static Object campo(Class<?> classe, Object alvo, String nome) {
        try {
            // Only fields declared on classe itself are found, not inherited ones. A null alvo
            // reads a static field.
            Field f = classe.getDeclaredField(nome);
            f.setAccessible(true);
            return f.get(alvo);
        } catch (ReflectiveOperationException falha) {
            throw new IllegalStateException(falha);
        }
    }
}
