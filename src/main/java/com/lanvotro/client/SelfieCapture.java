package com.lanvotro.client;

import com.lanvotro.data.calls.CallView;
import com.lanvotro.gui.SceneMirror;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Builds the outgoing selfie image: a throttled copy of the live world plus a
 * self-portrait of the player. The framebuffer copy only runs while
 * {@link DeviceClient#isVideoSharingActive} and the call is in 'active', so with
 * no call no world pixels are touched at all.
 */
public final class SelfieCapture {
    /**
     * Side length, in pixels, of the square capture buffer.
     */
    private static final int LADO = 352;
    /** Intervalo minimo (ms) entre capturas do mundo. */
    private static final long PERIODO_MS = 200L;

    /** Zoom of the world copy when the camera is in front-facing third person. */
    private static final float ZOOM_FRONTAL = 0.33F;
    /** Zoom of the world copy for the other camera modes. */
    private static final float ZOOM_DE_FUNDO = 0.6F;
    /** Fatia da altura do jogador que cabe no quadro (menor = personagem maior). */
    private static final float FATIA_VISIVEL = 0.53F;
    /** Altura (fracao da altura do jogador) que fica no centro do quadro. */
    private static final float CENTRO_DO_QUADRO = 0.77F;

    /**
     * One shared mirror for the whole client; it is released only by esquecer.
     */
    private static final SceneMirror BUFFER = new SceneMirror();
    private static long ultimoMs = 0L;
    /** True when a new capture is waiting for the self-portrait to be composed on top of it. */
    private static boolean mundoFresco = false;
    /** True when the world is not copied (shader pack active): the player is drawn on a solid colour. */
    private static boolean semMundo = false;
    /** Cor lisa do fundo no modo sem mundo. */
    private static final float[] FUNDO_SEM_MUNDO = {0.16F, 0.20F, 0.27F};

    private SelfieCapture() {
    }

    public static SceneMirror buffer() {
        return BUFFER;
    }

    /** Descarta o estado e o buffer da captura. */
    public static void esquecer() {
        mundoFresco = false;
        ultimoMs = 0L;
        // Resetting ultimoMs lets the next capturarMundo run at once, without waiting for the
        // throttle.
        BUFFER.dispose();
    }

    /** Is local video being shared while the call is `active`. */
    public static boolean querMundo() {
        if (!DeviceClient.isVideoSharingActive()) return false;
        CallView c = DeviceClient.lastCallSnapshot();
        // The state check ignores case; a null snapshot counts as not in a call.
        return c != null && c.inCall() && "active".equalsIgnoreCase(c.state());
    }

    private static boolean comCameraFrontal() {
        Minecraft mc = Minecraft.getInstance();
        // Options can be null during early startup; that case counts as not front-facing.
        return mc.options != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT;
    }

    /** Copies the live world into the mirror, throttled. No-op outside an active video call. */
    public static void capturarMundo() {
        if (!querMundo()) return;
        long agora = Util.getMillis();
        // Limits world copies to at most one every 200 ms, about 5 per second.
        if (agora - ultimoMs < PERIODO_MS) return;
        ultimoMs = agora;
        // Com shaderpack ativo o mundo nao e copiado: o retrato vai sobre o fundo liso.
        if (Shaders.ativo()) {
            semMundo = true;
            mundoFresco = true;
            return;
        }
        try {
            BUFFER.ensure(LADO, LADO);
            // If the buffer could not be allocated, the frame is skipped, and mundoFresco stays
            // false.
            if (!BUFFER.isReady()) return;
            // Front-facing third person uses a closer zoom than the other camera modes.
            BUFFER.copiarDoPrincipal(comCameraFrontal() ? ZOOM_FRONTAL : ZOOM_DE_FUNDO);
            semMundo = false;
            mundoFresco = true;
        } catch (Throwable ignorado) {
            // best-effort screen content; never let it break anything.
        }
    }

    /**
     * Composes a self-portrait of the player into the mirror. Called every frame, but only
     * re-renders when a new capture was made by {@link #capturarMundo}.
     */
    public static void atualizar() {
        if (!mundoFresco) return;        // reuse the last frame — do not re-render the player every frame
        // The flag is cleared before the render, so a failing portrait is not retried every frame.
        mundoFresco = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // No-world mode draws into a solid-colour buffer; with a world copy and the front-facing
        // camera the player is already in the copied frame, so no portrait is drawn.
        if (semMundo) BUFFER.ensure(LADO, LADO);
        if (!BUFFER.isReady()) return;
        // Front-facing third person already shows the player in the copied world, so no second
        // player is drawn over it.
        if (comCameraFrontal() && !semMundo) return;
        try {
            compor(mc, mc.player, semMundo);
        } catch (Throwable ignorado) {
            // a broken portrait must not break the module.
        }
    }

    private static void compor(Minecraft mc, Player jogador, boolean fundoLiso) {
        // Set up a GUI-style ortho projection and model-view for the portrait, draw it into
        // the mirror, then restore everything for the rest of the frame.
        RenderSystem.backupProjectionMatrix();
        // Near and far planes of 1000..21000 bracket the -11000 model-view shift, matching GUI
        // entity rendering depth.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, LADO, LADO, 0, 1000.0F, 21000.0F),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack pilha = RenderSystem.getModelViewStack();
        pilha.pushMatrix();
        pilha.translation(0.0F, 0.0F, -11000.0F);
        RenderSystem.applyModelViewMatrix();

        BUFFER.ligarAlvo();
        try {
            if (fundoLiso) {
                // Solid colour for the no-world mode: clear color+depth with our colour,
                // then put the previous clear colour back.
                float[] antes = new float[4];
                // The current clear colour is saved, so painting our background does not change
                // the clear colour the rest of the frame uses.
                GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, antes);
                RenderSystem.clearColor(FUNDO_SEM_MUNDO[0], FUNDO_SEM_MUNDO[1], FUNDO_SEM_MUNDO[2], 1.0F);
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
                RenderSystem.clearColor(antes[0], antes[1], antes[2], antes[3]);
            } else {
                // Clear depth only, keeping the copied world, then draw the player.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            }
            GuiGraphics tela = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            retrato(tela, jogador);
            tela.flush();
        } finally {
            // Unbinding happens before the matrices are popped; every change here must be undone
            // even if drawing throws.
            BUFFER.soltarAlvo();
            pilha.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Pinta o retrato do jogador, de frente, no centro do quadro. */
    private static void retrato(GuiGraphics tela, Player jogador) {
        // Save what the preview touches — body/head yaw, pitch and the
        // previous head yaw — then flatten only what we render, then put
        // it all back so the player is left untouched.
        float yBodyAntes = jogador.yBodyRot;
        // These five values are changed below and must all be restored in the finally block, or
        // the real player stays turned.
        float yRotAntes = jogador.getYRot();
        float xRotAntes = jogador.getXRot();
        float yHeadAntes = jogador.yHeadRot;
        float yHeadOAntes = jogador.yHeadRotO;
        // Face the camera (180) and look straight ahead.
        jogador.yBodyRot = 180.0F;
        jogador.setYRot(180.0F);
        jogador.setXRot(0.0F);
        jogador.yHeadRot = 180.0F;
        jogador.yHeadRotO = 180.0F;
        try {
            // A escala do jogador encolhe a entidade; o zoom a desconta para manter o enquadramento.
            float altura = Math.max(0.5F, jogador.getBbHeight());
            // For example, with height 1.8 and scale 1, 352/(1.8*0.53) is about 369; the scale is
            // floored at 0.05 to avoid dividing by zero.
            float zoomRetrato = (LADO / (altura * FATIA_VISIVEL)) / Math.max(0.05F, jogador.getScale());
            Vector3f centro = new Vector3f(0.0F, altura * CENTRO_DO_QUADRO, 0.0F);
            // A rotation of pi about Z flips the model upright for the top-down ortho projection.
            InventoryScreen.renderEntityInInventory(tela, LADO / 2.0F, LADO / 2.0F, zoomRetrato,
                    centro, new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), jogador);
        } finally {
            jogador.yBodyRot = yBodyAntes;
            jogador.setYRot(yRotAntes);
            jogador.setXRot(xRotAntes);
            jogador.yHeadRot = yHeadAntes;
            jogador.yHeadRotO = yHeadOAntes;
        }
    }

}
