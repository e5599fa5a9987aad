package fab.celular.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fab.celular.data.calls.CallView;
import fab.celular.gui.SceneMirror;

import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_5498;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Camera frontal do celular durante chamada de video ativa.
 *
 * Copia o mundo do framebuffer principal para um buffer quadrado e, quando
 * necessario, desenha o proprio jogador de frente por cima. Com shader (Iris)
 * ligado o mundo nao e copiado: o fundo vira um cinza uniforme.
 *
 * Fora de chamada de video ativa nada e capturado.
 */
public final class SelfieCapture {

    /** Lado do buffer quadrado, em pixels. */
    private static final int LADO = 352;
    /** Throttle entre capturas (ms) — 200 = 5fps. */
    private static final long PERIODO_MS = 200L;

    /** Zoom ao copiar o mundo com camera frontal. */
    private static final float ZOOM_FRONTAL = 0.33f;
    /** Zoom ao copiar o mundo nas demais cameras. */
    private static final float ZOOM_DE_FUNDO = 0.6f;

    /** Fracao da altura do jogador que ocupa o quadro inteiro. */
    private static final float FATIA_VISIVEL = 0.53f;
    /** Ponto do jogador centrado no quadro, em fracao da altura (pes = 0). */
    private static final float CENTRO_DO_QUADRO = 0.77f;

    /**
     * Single square buffer shared by capture and composition; it is released only in esquecer()
     * and recreated by ensure().
     */
    private static final SceneMirror BUFFER = new SceneMirror();
    private static long ultimoMs = 0L;
    private static boolean mundoFresco = false;
    /** Verdadeiro quando o mundo nao foi copiado (shader ligado): o fundo
     *  e pintado com este cinza uniforme. */
    private static boolean semMundo = false;

    private static final float[] FUNDO_SEM_MUNDO = new float[] { 0.16f, 0.20f, 0.27f };

    private SelfieCapture() {
    }

    public static SceneMirror buffer() {
        return BUFFER;
    }

    /**
     * Resets the throttle so the next capture happens immediately, and releases the GPU buffer.
     */
    public static void esquecer() {
        mundoFresco = false;
        ultimoMs = 0L;
        BUFFER.dispose();
    }

    public static boolean querMundo() {
        if (!DeviceClient.isVideoSharingActive()) {
            return false;
        }
        CallView chamada = DeviceClient.lastCallSnapshot();
        // Needs an active video share and a call in "active" state (case ignored); a null snapshot
        // yields false.
        return chamada != null && chamada.inCall() && "active".equalsIgnoreCase(chamada.state());
    }

    private static boolean comCameraFrontal() {
        class_310 mc = class_310.method_1551();
        return mc.field_1690 != null && mc.field_1690.method_31044() == class_5498.field_26666;
    }

    public static void capturarMundo() {
        // Captura so durante chamada de video ativa.
        if (!querMundo()) {
            return;
        }
        long agora = class_156.method_658();
        // With PERIODO_MS = 200, a capture at t=1000 blocks until t=1200, which gives at most 5
        // captures per second.
        if (agora - ultimoMs < PERIODO_MS) {
            return;
        }
        // The timestamp advances before the attempt, so a failure below also waits for the next
        // period.
        ultimoMs = agora;
        if (fab.celular.client.Shaders.ativo()) {
            // Com shader (Iris) o framebuffer do jogo nao serve para copiar o
            // mundo. Aqui o fundo vira cinza uniforme e o jogador ainda entra
            // por cima.
            semMundo = true;
            // Marks fresh even without a copy so that atualizar() still paints the background and
            // the player.
            mundoFresco = true;
            return;
        }
        try {
            BUFFER.ensure(LADO, LADO);
            if (!BUFFER.isReady()) {
                // Without a ready buffer, mundoFresco stays false and nothing is composed.
                return;
            }
            BUFFER.copiarDoPrincipal(comCameraFrontal() ? ZOOM_FRONTAL : ZOOM_DE_FUNDO);
            // Cleared only after a successful copy, so the flag never claims a world that was not
            // copied.
            semMundo = false;
            mundoFresco = true;
        } catch (Throwable t) {
            // best-effort
        }
    }

    public static void atualizar() {
        if (!mundoFresco) {
            return;
        }
        // Consumimos a flag independentemente do sucesso — se um frame ruim
        // pular aqui, espera-se o proximo throttle.
        mundoFresco = false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        if (semMundo) {
            // Sem copia do mundo o buffer pode nao existir ainda.
            BUFFER.ensure(LADO, LADO);
        }
        if (!BUFFER.isReady()) {
            return;
        }
        // The player is drawn over the copied world only outside the front camera; with shaders it
        // is always drawn.
        if (comCameraFrontal() && !semMundo) {
            // O mundo copiado com camera frontal ja mostra o jogador.
            return;
        }
        try {
            compor(mc, mc.field_1724, semMundo);
        } catch (Throwable t) {
            // best-effort
        }
    }

    private static void compor(class_310 mc, class_1657 eu, boolean pintarFundo) {
        RenderSystem.backupProjectionMatrix();
        // Top-left origin, Y growing downward, with a depth range of 1000 to 21000; the -11000
        // translation places the models in the middle of it.
        Matrix4f ortho = new Matrix4f().setOrtho(0.0f, LADO, LADO, 0.0f, 1000.0f, 21000.0f);
        RenderSystem.setProjectionMatrix(ortho, class_8251.field_43361);

        Matrix4fStack mvs = RenderSystem.getModelViewStack();
        mvs.pushMatrix();
        mvs.translation(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();

        BUFFER.ligarAlvo();
        try {
            if (pintarFundo) {
                float[] corAntes = new float[4];
                // Saves the global clear color because changing it would affect the next clears of
                // the game.
                GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, corAntes);
                RenderSystem.clearColor(FUNDO_SEM_MUNDO[0], FUNDO_SEM_MUNDO[1], FUNDO_SEM_MUNDO[2], 1.0f);
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
                RenderSystem.clearColor(corAntes[0], corAntes[1], corAntes[2], corAntes[3]);
            } else {
                // Only the depth is cleared, keeping the copied world as the background under the
                // player.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
            }

            class_332 tela = new class_332(mc, mc.method_22940().method_23000());
            retrato(tela, eu);
            // Flushes the pending draws while the buffer is still bound as the target.
            tela.method_51452();
        } finally {
            // Unbinding and restoring the matrices in the finally block keep the main render
            // intact even if the drawing throws.
            BUFFER.soltarAlvo();
            mvs.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    private static void retrato(class_332 tela, class_1657 eu) {
        // Salva a rotacao do jogador para restaurar depois.
        float bybBak = eu.field_6283;
        float yawBak = eu.method_36454();
        float pitchBak = eu.method_36455();
        float yhrBak = eu.field_6241;
        float prevhrBak = eu.field_6259;

        try {
            // 180deg = olhar de frente pra camera (selfie).
            eu.field_6283 = 180.0f;
            eu.method_36456(180.0f);
            eu.method_36457(0.0f);
            eu.field_6241 = 180.0f;
            eu.field_6259 = 180.0f;

            // Minimum height of 0.5 and minimum scale of 0.05 avoid division by zero or an
            // exploding scale. With a height of 1.8, 352/(1.8*0.53) is about 369 px per block at
            // scale 1.
            float alturaCorpo = Math.max(0.5f, eu.method_17682());
            // A fatia visivel da altura enche o quadro; compensa a escala do jogador.
            float escala = LADO / (alturaCorpo * FATIA_VISIVEL) / Math.max(0.05f, eu.method_55693());

            // Ponto do corpo que fica no centro do quadro.
            Vector3f offset = new Vector3f(0.0f, alturaCorpo * CENTRO_DO_QUADRO, 0.0f);

            // Gira 180deg em Z para o jogador ficar de pe na projecao ortogonal.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf towards = new Quaternionf();

            class_490.method_48472(tela, LADO / 2.0f, LADO / 2.0f,
                    escala, offset, pose, towards, eu);
        } finally {
            eu.field_6283 = bybBak;
            eu.method_36456(yawBak);
            eu.method_36457(pitchBak);
            eu.field_6241 = yhrBak;
            eu.field_6259 = prevhrBak;
        }
    }
}
