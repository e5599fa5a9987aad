/*
 * End-to-end tests of the phone's Social app. Each test powers on a device screen with
 * Aparelho.ligar, opens apps and drives them with taps and key presses. The tap coordinates come
 * from calling the app's own layout methods by name through Aparelho.chamar and reading its fields
 * through Aparelho.estado. Results are read back from the client's latest snapshot through rede
 * and post, and Jogo.ate waits until the expected change shows up. A second player, Bruno, is made
 * directly on the server so there is someone to like, follow and message.
 */
package com.lanvotro.gui.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvotro.Jogo;
import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.social.SocialPost;
import com.lanvotro.data.social.SocialView;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.AppIds;
import com.lanvotro.gui.CelularScreen;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.store.DeviceStore;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SocialAppTest {

    /**
     * Fetched anew on every call, so each wait condition sees the most recent snapshot rather than
     * one captured when the lambda was built.
     */
    private static SocialView rede() {
        return DeviceClient.lastSnapshot().redeSocial();
    }

    private static SocialPost post(String texto) {
        // Exact text match, and the first hit wins; null when no post has that text, which the
        // waits treat as not there yet.
        return rede().feed().stream().filter(p -> p.text().equals(texto)).findFirst().orElse(null);
    }

    /** Another player with a Social account and one post, made on the server as that player would. */
    private static void outroJogador() {
        MinecraftServer servidor = Jogo.servidor();
        // nameUUIDFromBytes gives the same name-based UUID for "bruno" on every run, so Bruno's
        // identity is stable from test to test.
        ServerPlayer bruno = new ServerPlayer(servidor, servidor.overworld(), new GameProfile(UUID.nameUUIDFromBytes("bruno".getBytes()), "Bruno"));
        DeviceStore.get(servidor).social().criarConta(bruno, "bruno", "", "Outro jogador");
        DeviceStore.get(servidor).social().publicar(bruno, "Post", "Ola do Bruno", "");
    }

    /**
     * The app's content frame as four ints, which the tests read as x, y, width and height.
     */
    private static int[] quadro(CelularScreen tela, SocialApp app) {
        return (int[]) Aparelho.chamar(app, "frame", Aparelho.contexto(tela));
    }

    private static void tocarCampo(CelularScreen tela, SocialApp app, String campo) {
        EditBox caixa = (EditBox) Aparelho.estado(app, campo);
        // Taps 4 pixels inside the field's left edge at its vertical middle, which lands in the
        // box whatever its width; the key press that follows goes to the field before any text is
        // typed.
        Aparelho.tocar(tela, caixa.getX() + 4, caixa.getY() + caixa.getHeight() / 2);
        tela.keyPressed(269, 0, 0);
    }

    /** Taps a pill (0 reply, 1 repost, 2 like) on the post's card in the feed, where the app laid it out. */
    private static void tocarPilula(CelularScreen tela, SocialApp app, SocialPost post, int pilula) {
        AppContext ctx = Aparelho.contexto(tela);
        // pillX is given the rail's x plus 12 as its base, along with this post's pill widths;
        // with widths {30, 34, 28} and pill 1, the tap lands at pillX's result plus 17.
        int baseX = (int) Aparelho.chamar(app, "railX", quadro(tela, app)[0]) + 12;
        int[] larguras = (int[]) Aparelho.chamar(app, "pillWidths", ctx, post);
        for (Object slot : List.copyOf((List<?>) Aparelho.estado(app, "slots")))
            if (post.id().equals(Aparelho.chamar(slot, "id"))) {
                Aparelho.tocar(tela, (int) Aparelho.chamar(app, "pillX", baseX, larguras, pilula) + larguras[pilula] / 2,
                        (int) Aparelho.chamar(slot, "pillsY") + 4);
                return;
            }
        fail("no card for " + post.text());
    }

    /** The join form, as a first-time user fills it (a tap on "Join" with no handle makes nothing). */
    private static void criarConta(CelularScreen tela, SocialApp app) {
        // No-op when the snapshot already shows an account, so callers need not check first.
        if (rede().hasAccount()) return;
        int[] q = quadro(tela, app);
        int ctaY = (int) Aparelho.chamar(app, "joinCtaY", q[1], q[3]) + 18;
        Aparelho.tocar(tela, q[0] + q[2] / 2, ctaY);
        // A few ticks pass before checking that the tap with empty fields made no account.
        Jogo.ticks(3);
        assertFalse(rede().hasAccount());
        tocarCampo(tela, app, "joinNameField");
        Aparelho.escrever(tela, "dev_ana");
        tocarCampo(tela, app, "joinBioField");
        Aparelho.escrever(tela, "Construo casas");
        Aparelho.tocar(tela, q[0] + q[2] / 2, ctaY);
        assertTrue(Jogo.ate(() -> rede().hasAccount(), 40));
        Aparelho.tempoReal(6);
    }

    @Test
    void accountPostLikeRepostCommentFollowMessageAndProfileEdit() {
        CelularScreen tela = Aparelho.ligar();
        outroJogador();
        SocialApp app = Aparelho.abrirApp(tela, AppIds.SOCIAL, SocialApp.class);
        criarConta(tela, app);
        assertEquals("dev_ana", rede().profile().username());
        int[] q = quadro(tela, app);
        int x = q[0], y = q[1], w = q[2], h = q[3];

        Aparelho.tocar(tela, (int) Aparelho.chamar(app, "fabX", x, w) + 22, (int) Aparelho.chamar(app, "fabY", y, h) + 22);
        // Submitting an empty post must not publish: the app only shows the warning checked next,
        // and the second press after typing does post.
        Aparelho.tecla(tela, 257);
        assertEquals("Write something to post", Aparelho.aviso(tela));
        Aparelho.escrever(tela, "Meu primeiro post");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> post("Meu primeiro post") != null, 40));
        Aparelho.tempoReal(4);

        // tocarPilula finds cards by id, so this early copy still works after the post's counts
        // change; fresh counts are read through post instead.
        SocialPost doBruno = post("Ola do Bruno");
        tocarPilula(tela, app, doBruno, 2);
        tocarPilula(tela, app, doBruno, 1);
        assertTrue(Jogo.ate(() -> post("Ola do Bruno").likeCount() == 1 && post("Ola do Bruno").repostCount() == 1, 40));
        tocarPilula(tela, app, doBruno, 0);                            // opens the post page
        assertEquals(doBruno.id(), Aparelho.estado(app, "openPostId"));
        tocarCampo(tela, app, "replyField");
        Aparelho.escrever(tela, "Bem-vindo!");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> post("Ola do Bruno").commentCount() == 1, 40));
        Aparelho.foto("social-post");

        Aparelho.tocar(tela, x + 30, y + 20);                                // Back
        Aparelho.tempoReal(4);
        for (Object slot : List.copyOf((List<?>) Aparelho.estado(app, "slots")))          // the author's avatar: his profile
            if (doBruno.id().equals(Aparelho.chamar(slot, "id")))
                Aparelho.tocar(tela, (int) Aparelho.chamar(app, "railX", x) + 12 + 10, (int) Aparelho.chamar(slot, "y") + 14 + 12 + 10);
        assertEquals("bruno", Aparelho.estado(app, "guestHandle"));
        int btnY = (int) Aparelho.chamar(app, "profBtnY", y) + 8, btnX = x + w - 76 - 16;
        Aparelho.tocar(tela, btnX + 30, btnY);                               // Follow
        assertTrue(Jogo.ate(() -> rede().followingUsernames().contains("bruno"), 40));
        Aparelho.tocar(tela, x + w - 88 - 16 - 38 + 15, btnY);             // message (the button moved: "Following")
        Aparelho.escrever(tela, "Oi Bruno, tudo bem?");
        Aparelho.tecla(tela, 257);
        assertTrue(Jogo.ate(() -> rede().dms().stream().anyMatch(t -> "bruno".equals(t.otherUsername())
                && t.messages().stream().anyMatch(m -> m.text().equals("Oi Bruno, tudo bem?"))), 40));
        Aparelho.foto("social-dm");

        // dockTop and dockSlotW take only the frame, so they can be read while the chat is still
        // open.
        int dockY = (int) Aparelho.chamar(app, "dockTop", y, h) + 10, slotW = (int) Aparelho.chamar(app, "dockSlotW", w);
        Aparelho.tocar(tela, x + 30, y + 20);                                // Back out of the chat
        // Me is dock slot 4, counted from 0, and is tapped at its middle: with slotW 40 that is x
        // + 8 + 160 + 20 = x + 188.
        Aparelho.tocar(tela, x + 8 + 4 * slotW + slotW / 2, dockY);        // Me
        Aparelho.tocar(tela, x + w - 96 - 16 + 40, btnY);                   // Edit profile
        tocarCampo(tela, app, "editorBioField");
        Aparelho.escrever(tela, " e castelos");
        Aparelho.tocar(tela, x + w - 68 - 12 + 34, y + 20);                 // Save
        assertTrue(Jogo.ate(() -> "Construo casas e castelos".equals(rede().profile().bio()), 40));
        Aparelho.foto("social-profile");
    }

    @Test
    void aGalleryPhotoIsSharedToSocial() {
        CelularScreen tela = Aparelho.ligar();
        criarConta(tela, Aparelho.abrirApp(tela, AppIds.SOCIAL, SocialApp.class));
        CameraApp camera = Aparelho.abrirApp(tela, AppIds.CAMERA, CameraApp.class);
        Aparelho.escrever(tela, "Vista");
        Aparelho.tocar(tela, (int) Aparelho.estado(camera, "discoCx"), (int) Aparelho.estado(camera, "discoCy"));
        assertTrue(Jogo.ate(() -> DeviceClient.lastSnapshot().gallery().photos().stream().anyMatch(f -> f.caption().equals("Vista")), 40));
        GalleryApp galeria = Aparelho.abrirApp(tela, AppIds.GALLERY, GalleryApp.class);
        Aparelho.tocarCelula(tela, Aparelho.celulasDaGaleria(tela, galeria).get(0));
        DeviceLayout m = Aparelho.medidas(tela);
        // The content box starts 22 below the screen top and runs down to the nav bar, but is
        // never under 40 high; with screenY 30 and navBarY 60, y is 52 and h is max(40, 8) = 40.
        int x = m.screenX, y = m.screenY + 22, w = m.screenW, h = Math.max(40, m.navBarY - y);
        int[] cartao = (int[]) Aparelho.chamar(galeria, "caixaCartao", x, y, w, h);
        Aparelho.tocar(tela, (int) Aparelho.chamar(galeria, "acaoX", x, w, 0) + 10, cartao[1] + 59);   // Post
        // Any feed post with a non-empty photo counts as the share arriving.
        assertTrue(Jogo.ate(() -> rede().feed().stream().anyMatch(p -> p.photo() != null && !p.photo().isEmpty()), 40));
        assertEquals("Photo posted to Social", Aparelho.aviso(tela));
        Aparelho.abrirApp(tela, AppIds.SOCIAL, SocialApp.class);
        Aparelho.foto("social-shared-photo");
    }
}

