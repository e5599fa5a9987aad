package fab.celular.gui.apps;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Peças de xadrez como texturas PNG, um arquivo por peça em {@code textures/gui/xadrez/pecas/}:
 * {@code w_} para as brancas (letra FEN maiúscula) e {@code b_} para as pretas (minúscula). */
final class ChessPieces {

	private static final Map<Character, class_2960> PNG = new HashMap<>();

	static {
		for (char tipo : new char[]{'k', 'q', 'r', 'b', 'n', 'p'}) {
			// Uppercase FEN letters map to white ("w_") files and lowercase to black ("b_"), so
			// map keys are case-sensitive.
			PNG.put(Character.toUpperCase(tipo), arquivo("w_" + tipo));
			PNG.put(tipo, arquivo("b_" + tipo));
		}
	}

	private ChessPieces() {}

	private static class_2960 arquivo(String nome) {
		return class_2960.method_60655("celular", "textures/gui/xadrez/pecas/" + nome + ".png");
	}

	/** Textura da letra FEN ({@code null} para vazio ou inválido). */
	static class_2960 textura(char peca) {
		return PNG.get(peca);
	}

	/** Desenha a peça FEN no quadrado de lado {@code lado}, sem tinta; ignora se não houver textura. */
	static void desenhar(class_332 g, char peca, int x, int y, int lado) {
		desenhar(g, peca, x, y, lado, 0xFFFFFFFF);
	}

	/** Desenha a peça multiplicando a textura pela {@code tinta} (ARGB); branco opaco não tinge e
	 * alfa zero não desenha. */
	static void desenhar(class_332 g, char peca, int x, int y, int lado, int tinta) {
		class_2960 png = PNG.get(peca);
		// Unknown letters, squares under 4px or fully transparent tints draw nothing.
		if (png == null || lado < 4 || (tinta >>> 24) == 0) {
			return;
		}
		RenderSystem.enableBlend();
		linear(png);
		// The current shader colour is saved so the tint multiplies it and is restored afterwards;
		// untinted draws leave it untouched.
		float[] antes = RenderSystem.getShaderColor();
		float pr = antes[0], pg = antes[1], pb = antes[2], pa = antes[3];
		boolean tingir = tinta != 0xFFFFFFFF;
		if (tingir) {
			g.method_51422(canal(tinta, 16) * pr, canal(tinta, 8) * pg, canal(tinta, 0) * pb, canal(tinta, 24) * pa);
		}
		// Source region is the full 64x64 texture, stretched to lado x lado.
		g.method_25293(png, x, y, lado, lado, 0.0f, 0.0f, 64, 64, 64, 64);
		if (tingir) {
			g.method_51422(pr, pg, pb, pa);
		}
	}

	/** Canal de uma ARGB até {@code 0..1}. */
	private static float canal(int argb, int deslocamento) {
		return ((argb >>> deslocamento) & 0xFF) / 255.0f;
	}

	/** Liga filtro linear na textura (arte de 64px esticada fica pixelada em escala grande). */
	private static void linear(class_2960 png) {
		try {
			// Any failure, such as a texture that is not loaded, is ignored and drawing continues
			// unfiltered.
			class_310.method_1551().method_1531().method_4619(png).method_4527(true, false);
		} catch (Throwable ignorado) {
			// textura ausente, sem o que suavizar
		}
	}
}
