package fab.celular.gui;

import java.util.Base64;

import net.minecraft.class_1011;

/** Codifica uma foto como texto curto. Primeiro tenta PNG em base64 (prefixo "PNG:") se couber em
 * até 26000 caracteres, depois reduz para um lado menor (256/160/96px) e, como última opção,
 * converte numa paleta compacta de 64 x 64 via {@link PaletteEncoder}. */
public final class WirePhoto {

	/**
	 * Reduced edges are tried from largest to smallest; only those strictly below the current edge
	 * are used, so a 200px photo skips 256 and tries 160 then 96.
	 */
	private static final int[] LADOS = {256, 160, 96};
	private static final int LADO_PALETA = 64;

	private WirePhoto() {}

	/** @param imagem foto enviada (RGBA)
	 * @param lado  aresta atual
	 * @return texto "PNG:" em base64 ou a paleta, vazio se a imagem for nula, o lado inválido ou tudo falhar */
	public static String codificar(class_1011 imagem, int lado) {
		if (imagem == null || lado <= 0) {
			return "";
		}
		String direto = png(imagem);
		if (cabe(direto)) {
			return direto;
		}
		for (int menor : LADOS) {
			if (menor < lado) {
				String tentativa = reduzirEcodificar(imagem, menor);
				if (cabe(tentativa)) {

					return tentativa;

				}

			}

		}

		// Reached when direct PNG and every reduction exceeded 26000 characters or failed; the
		// palette result is returned without a size check.
		return paleta(imagem);

	}



	private static boolean cabe(String carga) {

		// Null, empty or over-26000-character payloads all count as not fitting, so a failed
		// encode ("") moves on to the next option.
		return carga != null && !carga.isEmpty() && carga.length() <= 26000;

	}



	private static String png(class_1011 imagem) {

		try {

			byte[] bytes = imagem.method_24036();

			return bytes == null || bytes.length == 0

					? ""

					: "PNG:" + Base64.getEncoder().encodeToString(bytes);

		} catch (Throwable falha) {

			return "";

		}

	}



	private static String reduzirEcodificar(class_1011 imagem, int lado) {

		// The reduced image is closed by try-with-resources whether encoding succeeds or throws.
		try (class_1011 menor = new class_1011(class_1011.class_1012.field_4997, lado, lado, false)) {

			imagem.method_4300(0, 0, imagem.method_4307(), imagem.method_4323(), menor);

			return png(menor);

		} catch (Throwable ignorado) {

			return "";

		}

	}



	private static String paleta(class_1011 imagem) {

		try (class_1011 menor =

					new class_1011(class_1011.class_1012.field_4997, LADO_PALETA, LADO_PALETA, false)) {

			imagem.method_4300(0, 0, imagem.method_4307(), imagem.method_4323(), menor);

			return PaletteEncoder.encode(menor, LADO_PALETA, LADO_PALETA, false);

		} catch (Throwable ignorado) {

			return "";

		}

	}

}
