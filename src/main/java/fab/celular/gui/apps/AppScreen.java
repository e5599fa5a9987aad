package fab.celular.gui.apps;

import fab.celular.gui.AppContext;
import fab.celular.gui.CelularScreen;
import fab.celular.gui.DeviceApp;
import fab.celular.gui.DeviceTheme;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Classe base para telas do celular, tem metodos de desenho para a modularidade do celular */
public abstract class AppScreen implements DeviceApp {

	private static final int LINHA = 9;
	/**
	 * Tables are keyed by radius and filled lazily; the map is a plain HashMap with no
	 * synchronization.
	 */
	private static final Map<Integer, int[]> CURVAS = new HashMap<>();
	private static final int[] SEM_CURVA = new int[0];

	/** Index que usa {@link DeviceTheme#appAccent}. */
	protected final int indiceDoApp;
	protected final String id;

	protected AppScreen(String nome, int posicao) {
		this.id = nome;
		this.indiceDoApp = posicao;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public int indiceDoApp() {
		return indiceDoApp;
	}

	@Override
	public int corDeDestaque(DeviceTheme tema) {
		return tema.appAccent(indiceDoApp);
	}

	/** Texto sem sombra nas coordenadas dadas. */
	protected static void draw(class_332 g, class_327 fonte, String texto, int ex, int ey, int cor) {
		g.method_51433(fonte, texto, ex, ey, cor, false);
	}

	/** Alinha o texto à direita, terminando em fimX. */
	protected static void drawRight(class_332 g, class_327 fonte, String texto, int fimX, int ey, int cor) {
		draw(g, fonte, texto, fimX - fonte.method_1727(texto), ey, cor);
	}

	/** Texto Centrado horizontal, para largura {@code larg}. */
	protected static void drawCentered(class_332 g, class_327 fonte, String texto, int ex, int ey, int larg, int cor) {
		draw(g, fonte, texto, ex + (larg - fonte.method_1727(texto)) / 2, ey, cor);
	}

	/** Escala uniforme do texto, posicionado no ponto (ex,ey). */
	protected static void drawScaled(class_332 g, class_327 fonte, String texto, int ex, int ey, float escala, int cor) {
		g.method_51448().method_22903();
		g.method_51448().method_46416(ex, ey, 0);
		g.method_51448().method_22905(escala, escala, 1);
		g.method_51433(fonte, texto, 0, 0, cor, false);
		g.method_51448().method_22909();
	}

	/** Centraliza o texto escalado em volta de meioX (mantendo o mesmo Y base). */
	protected static void textoEscaladoNoCentro(class_332 g, class_327 fonte, String texto, int meioX, int ey,
			float escala, int cor) {
		g.method_51448().method_22903();
		g.method_51448().method_46416(meioX - fonte.method_1727(texto) * escala / 2f, ey, 0);
		g.method_51448().method_22905(escala, escala, 1);
		g.method_51433(fonte, texto, 0, 0, cor, false);
		g.method_51448().method_22909();
	}

	/** Alinha o texto escalado a direita, até fimX (mesma semantica de {@link #drawRight}). */
	protected static void drawScaledRight(class_332 g, class_327 fonte, String texto, int fimX, int ey, float escala,
			int cor) {
		drawScaled(g, fonte, texto, fimX - (int) (fonte.method_1727(texto) * escala), ey, escala, cor);
	}

	/** Variantes do(g, font) para telas que carregam o {@link AppContext}. */
	protected static void draw(AppContext contexto, String texto, int ex, int ey, int cor) {
		draw(contexto.graphics(), contexto.font(), texto, ex, ey, cor);
	}

	protected static void drawRight(AppContext contexto, String texto, int fimX, int ey, int cor) {
		drawRight(contexto.graphics(), contexto.font(), texto, fimX, ey, cor);
	}

	protected static void drawCentered(AppContext contexto, String texto, int ex, int ey, int larg, int cor) {
		drawCentered(contexto.graphics(), contexto.font(), texto, ex, ey, larg, cor);
	}

	protected static void textoEscaladoNoCentro(AppContext contexto, String texto, int meioX, int ey, float escala,
			int cor) {
		textoEscaladoNoCentro(contexto.graphics(), contexto.font(), texto, meioX, ey, escala, cor);
	}

	// ====== Paleta "v2" ======

	// @formatter:off
	/** Fundo das telas, {@code #0F1218} (escuro) / {@code #F5F7FA} (claro). */
	protected static int v2Bg(DeviceTheme tema) { return tema.dark ? 0xFF0F1218 : 0xFFF5F7FA; }
	/** Superfícies cartão/painel, {@code #1A1F2A} / branco. */
	protected static int v2Card(DeviceTheme tema) { return tema.dark ? 0xFF1A1F2A : 0xFFFFFFFF; }
	/** Superfície alta, {@code #242A38} / {@code #EDF0F5}. */
	protected static int v2High(DeviceTheme tema) { return tema.dark ? 0xFF242A38 : 0xFFEDF0F5; }
	/** Texto secundário, {@code #A3ACBC} / {@code #5B6472}. */
	protected static int v2Muted(DeviceTheme tema) { return tema.dark ? 0xFFA3ACBC : 0xFF5B6472; }
	// @formatter:on

	/** Cor do conteúdo sobre um fundo de destaque: escuro sobre destaques claros, branco sobre os
	 * escuros, escolhido pela luminância da própria cor. */
	protected static int v2OnAccent(int destaque) {
		int r = (destaque >> 16) & 0xFF;
		int g = (destaque >> 8) & 0xFF;
		int b = destaque & 0xFF;
		// Weighted luminance 299/587/114 over 1000; e.g. pure yellow 0xFFFFFF00 gives
		// (255*299+255*587)/1000 = 225 > 170, so dark content.
		return (r * 299 + g * 587 + b * 114) / 1000 > 170 ? 0xFF10141C : 0xFFFFFFFF;
	}

	/** Aplica opacidade (0 a 255) a uma ARGB mantendo a própria cor. */
	protected static int withAlpha(int corBase, int alfa) {
		// Alpha is clamped to 0..255 before shifting, so out-of-range values cannot spill into the
		// RGB bits.
		return (class_3532.method_15340(alfa, 0, 255) << 24) | (corBase & 0x00FFFFFF);
	}

	/** Encurta o texto com "..." para caber em {@code largMax} px (se já couber, retorna igual). */
	protected static String fit(class_327 fonte, String texto, int largMax) {
		if (fonte.method_1727(texto) <= largMax) {
			return texto;
		}
		String cortado = texto;
		// Stops at 3 characters even if still too wide, so the result can exceed largMax; each
		// step measures the text with "..." appended.
		while (cortado.length() > 3 && fonte.method_1727(cortado + "...") > largMax) {
			cortado = cortado.substring(0, cortado.length() - 1);
		}
		return cortado + "...";
	}

	protected static String fit(AppContext contexto, String texto, int largMax) {
		return fit(contexto.font(), texto, largMax);
	}

	/** Valor salvo, ou {@code padrao} quando está nulo/em branco. */
	protected static String blank(String valor, String padrao) {
		return (valor == null || valor.isBlank()) ? padrao : valor;
	}

	/** Se o ponto relativo ao app cai num retângulo. */
	protected static boolean inside(double pontoX, double pontoY, int ex, int ey, int larg, int alt) {
		return pontoX >= ex && pontoY >= ey && pontoX < ex + larg && pontoY < ey + alt;
	}

	/** Recorta o conteúdo do app a um retângulo lógico, convertido pela escala e deslocamento do
	 * celular quando a tela é uma {@link CelularScreen}. */
	protected static void scissorLogical(AppContext contexto, int ex, int ey, int fimX, int fimY) {
		if (contexto.screen() instanceof CelularScreen tela) {
			float escala = tela.phoneScale();
			int dx = tela.phoneScreenOffsetX();
			int dy = tela.phoneScreenOffsetY();
			// Logical coordinates are scaled and shifted to screen space; start corners are
			// floored and end corners ceiled so the clip never cuts inside the rectangle.
			contexto.graphics().method_44379(
					(int) Math.floor(ex * escala + dx), (int) Math.floor(ey * escala + dy),
					(int) Math.ceil(fimX * escala + dx), (int) Math.ceil(fimY * escala + dy));
		} else {
			contexto.graphics().method_44379(ex, ey, fimX, fimY);
		}
	}

	/** Libera o recorte. */
	protected static void semRecorte(AppContext contexto) {
		contexto.graphics().method_44380();
	}

	// ====== Geometria compartilhada ===== //
	// ======(cantos arredondados, preenchimento, sombra e círculo), uma aproximação por linhas ====== //
	// ====== horizontais de preenchimento ======== //

	/** Preenche um retângulo de cantos arredondados com a cor {@code cor}. Se {@code borda} tiver alfa,
	 * desenha um traço de 1px no topo e outro mais transparente na base, entre os cantos. */
	protected static void roundedPanel(class_332 g, int ex, int ey, int larg, int alt, int raio, int cor, int borda) {
		if (larg <= 0 || alt <= 0) {
			return;
		}
		// Radius is clamped to half the shorter side so top and bottom corners never overlap; e.g.
		// larg 40, alt 10, raio 7 gives r = 5.
		int r = Math.max(0, Math.min(raio, Math.min(larg, alt) / 2));
		int[] curva = curva(r);
		for (int linha = 0; linha < alt; linha++) {
			int recuo = 0;
			if (linha < r) {
				recuo = curva[linha];
			} else if (linha >= alt - r) {
				// The bottom rows reuse the top table mirrored: the last row (linha = alt-1) takes
				// curva[0], the widest inset.
				recuo = curva[alt - 1 - linha];
			}
			g.method_25294(ex + recuo, ey + linha, ex + larg - recuo, ey + linha + 1, cor);
		}
		// The border is drawn only when its alpha byte is nonzero; the bottom line gets fixed
		// alpha 0x46, so it is fainter than the top.
		if ((borda >>> 24) != 0) {
			g.method_25294(ex + r, ey, ex + larg - r, ey + 1, borda);
			g.method_25294(ex + r, ey + alt - 1, ex + larg - r, ey + alt, withAlpha(borda, 0x46));
		}
	}

	/** Atalho para um painel de raio fixo 7. */
	protected static void fillPanel(class_332 g, int ex, int ey, int larg, int alt, int cor, int borda) {
		roundedPanel(g, ex, ey, larg, alt, 7, cor, borda);
	}

	/** Pílula totalmente oval de {@code larg} px e altura {@code alt}. */
	protected static void pill(class_332 g, int ex, int ey, int larg, int alt, int cor) {
		roundedPanel(g, ex, ey, larg, alt, alt / 2, cor, 0);
	}

	/** Disco sólido centrado em {@code (cx, cy)} de raio {@code raio}. */
	protected static void fillCircle(class_332 g, int cx, int cy, int raio, int cor) {
		if (raio <= 0) {
			return;
		}
		for (int dy = -raio; dy <= raio; dy++) {
			int meia = meiaCorda(raio, dy);
			// Rows with a zero half-chord (the very top and bottom at small radii) are skipped
			// rather than drawn as empty fills.
			if (meia > 0) {
				g.method_25294(cx - meia, cy + dy, cx + meia, cy + dy + 1, cor);
			}
		}
	}

	/** Anel circular no centro (cx, cy): raio externo {@code raio}, interno menor pela espessura (min 1). */
	protected static void ring(class_332 g, int cx, int cy, int raio, int espessura, int cor) {
		if (raio <= 0) {
			return;
		}
		// Thickness is at least 1; an inner radius of 0 gives solid rows, so a thickness at least
		// raio draws a full disc.
		int interno = Math.max(0, raio - Math.max(1, espessura));
		for (int dy = -raio; dy <= raio; dy++) {
			int fora = meiaCorda(raio, dy);
			if (fora <= 0) {
				continue;
			}
			// Rows at or beyond the inner radius have no hole and are filled across the whole
			// outer chord.
			int dentro = Math.abs(dy) < interno ? meiaCorda(interno, dy) : 0;
			if (dentro <= 0) {
				g.method_25294(cx - fora, cy + dy, cx + fora, cy + dy + 1, cor);
			} else {
				g.method_25294(cx - fora, cy + dy, cx - dentro, cy + dy + 1, cor);
				g.method_25294(cx + dentro, cy + dy, cx + fora, cy + dy + 1, cor);
			}
		}
	}

	/** Sombra suave sob um retângulo (ex, ey, larg*alt): uma camada deslocada pra baixo e uma segunda
	 * mais leve, deslocada para baixo-direita. */
	protected static void softShadow(class_332 g, int ex, int ey, int larg, int alt) {
		g.method_25294(ex + 3, ey + 5, ex + larg - 3, ey + alt, 0x66000000);
		g.method_25294(ex + 7, ey + 9, ex + larg + 2, ey + alt + 4, 0x33000000);
	}

	/** Interruptor (pílula 36*20, botão branco de raio 8). */
	protected static void v2Toggle(class_332 g, int ex, int ey, boolean on, int destaque) {
		pill(g, ex, ey, 36, 20, on ? destaque : 0xFF3A4252);
		// Knob centre sits 10px from either end of the 36px pill, matching the pill's 10px
		// half-height.
		fillCircle(g, on ? ex + 26 : ex + 10, ey + 10, 8, 0xFFFFFFFF);
	}

	/** Meia largura de um disco de raio {@code r} na linha {@code dy} do centro. */
	private static int meiaCorda(int r, int dy) {
		// Negative values under the root are clamped to 0, so |dy| > r yields 0 instead of NaN.
		return (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
	}

	/** Recuo horizontal por linha de um canto de raio {@code r} (linha 0 = topo), cacheado
	 * por raio. */
	private static int[] curva(int raio) {
		if (raio <= 0) {
			return SEM_CURVA;
		}
		int[] pronta = CURVAS.get(raio);
		if (pronta != null) {
			return pronta;
		}
		int[] tabela = new int[raio];
		for (int linha = 0; linha < raio; linha++) {
			int altura = raio - 1 - linha;
			// Inset for the row at height "altura" above the corner's last row; e.g. raio 4: rows
			// give 4-sqrt(16-9)=1.35->1, then 0, 0, 0.
			tabela[linha] = (int) Math.round(raio - Math.sqrt((double) raio * raio - (double) altura * altura));
		}
		CURVAS.put(raio, tabela);
		return tabela;
	}

	/** Botão simples (retângulo de superfície + traço fino + rótulo centrado): fundo
	 * {@code surfaceContainerHigh} quando {@code (curX, curY)} está dentro, senão
	 * {@code surfaceContainer}, ambos com traço {@code outline}. */
	protected static void button(class_332 g, class_327 fonte, String rotulo, int ex, int ey, int larg, int alt, int curX, int curY,
			DeviceTheme tema) {
		boolean sob = inside(curX, curY, ex, ey, larg, alt);
		g.method_25294(ex, ey, ex + larg, ey + alt,
				sob ? tema.surfaceContainerHigh : tema.surfaceContainer);
		g.method_49601(ex, ey, larg, alt, tema.outline);
		// Label is centred vertically using a fixed 9px line height.
		drawCentered(g, fonte, rotulo, ex, ey + (alt - LINHA) / 2, larg, tema.onSurface);
	}

	/** Botão simples sem destaque de mouse. */
	protected static void button(class_332 g, class_327 fonte, String rotulo, int ex, int ey, int larg, int alt, DeviceTheme tema) {
		// Cursor (-1,-1) lies outside any rectangle starting at non-negative coordinates, so no
		// hover state.
		button(g, fonte, rotulo, ex, ey, larg, alt, -1, -1, tema);
	}

	/** Variante {@link AppContext}. */
	protected static void button(AppContext contexto, String rotulo, int ex, int ey, int larg, int alt,
			int curX, int curY) {
		button(contexto.graphics(), contexto.font(), rotulo, ex, ey, larg, alt, curX, curY, contexto.theme());
	}
}
