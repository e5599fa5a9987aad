package fab.celular.gui;

/**
 * Constantes compartilhadas pelo shell e pelas paginas.
 */
public final class UiConstants {
	
    // regiões
	
    /** Altura da barra de estado. */
    public static final int ALTURA_STATUS = 12;
    /** Altura do cabecalho de cada aplicativo. */
    public static final int ALTURA_CABECALHO = 18;
    /** Altura da barra de navegacao. */
    public static final int ALTURA_NAV = 20;
    /** Respiro padrao ao redor dos elementos. */
    public static final int RESPIRO = 4;

    // tela inicial

    /** Colunas de icones na tela inicial. */
    public static final int COLUNAS_HOME = 4;
    /** Linhas de icones na tela inicial. */
    public static final int LINHAS_HOME = 3;
    /** Vao da grade da tela inicial. */
    public static final int VAO_GRADE = 4;

    // camera

    /** Lado das fotos, em pixels. */
    public static final int LADO_FOTO     = 64;
    /**
     * 4096 pixels per photo at a 64 pixel side; changes along with LADO_FOTO.
     */
    public static final int CELULAS_FOTO  = LADO_FOTO * LADO_FOTO; // pixels por foto

    // movimento (duracoes em ms)

    public static final long MS_UNLOCK  = 260; // desbloqueio
    public static final long MS_PAGE    = 240; // troca de pagina
    public static final long MS_SHADE   = 260; // gaveta de notificacoes
    public static final long MS_RECENTS = 220; // recentes
    public static final long MS_SEARCH  = 160; // busca
    public static final long MS_APP_OPEN  = 220; // abertura de aplicativo
    public static final long MS_APP_CLOSE = 160; // fechamento de aplicativo

    /** Microinteracoes. */
    public static final long MS_PRESS    = 90;
    /**
     * Release takes longer than press, so a tap springs back slower than it sinks.
     */
    public static final long MS_RELEASE  = 260;
    public static final long MS_HOVER    = 100;
    /** Tempo ate um toque contar como toque longo. */
    public static final long MS_LONG_PRESS  = 600;
    /** Tremor do PIN errado. */
    public static final long MS_PIN_SHAKE   = 360;
    /**
     * Slider and toggle ring animation lengths.
     */
    public static final long MS_SLIDER      = 90;
    public static final long MS_TOGGLE_RING = 200;
    /** Entrada e saida dos avisos. */
    public static final long MS_TOAST_IN    = 220;
    /**
     * Notices leave faster than they enter.
     */
    public static final long MS_TOAST_OUT       = 180;
    /** Entrada de listas e atraso entre itens. */
    public static final long MS_STACK      = 220;
    /**
     * Delay added per list item, e.g. the fifth item starts 120 ms late.
     */
    public static final long MS_STAGGER    = 30;

    private UiConstants() {
    }
}
