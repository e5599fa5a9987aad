/*
 * Holds layout sizes and long-valued timings shared by the GUI code, as constants in a class that
 * cannot be instantiated.
 */
package com.lanvotro.gui;

public final class UiConstants {
   public static final int ALTURA_STATUS = 12;
   public static final int ALTURA_CABECALHO = 18;
   public static final int ALTURA_NAV = 20;
   public static final int RESPIRO = 4;
   /**
    * The home grid has 4 columns by 3 rows, 12 cells in all.
    */
   public static final int COLUNAS_HOME = 4;
   public static final int LINHAS_HOME = 3;
   public static final int VAO_GRADE = 4;
   public static final int LADO_FOTO = 64;
   /**
    * Derived from LADO_FOTO, so changing the side updates it: 64 x 64 = 4096.
    */
   public static final int CELULAS_FOTO = LADO_FOTO * LADO_FOTO;
   public static final long MS_UNLOCK = 260L;
   public static final long MS_PAGE = 240L;
   public static final long MS_SHADE = 260L;
   public static final long MS_RECENTS = 220L;
   public static final long MS_SEARCH = 160L;
   public static final long MS_APP_OPEN = 220L;
   public static final long MS_APP_CLOSE = 160L;
   public static final long MS_PRESS = 90L;
   public static final long MS_RELEASE = 260L;
   public static final long MS_HOVER = 100L;
   public static final long MS_LONG_PRESS = 600L;
   public static final long MS_PIN_SHAKE = 360L;
   public static final long MS_SLIDER = 90L;
   public static final long MS_TOGGLE_RING = 200L;
   public static final long MS_TOAST_IN = 220L;
   public static final long MS_TOAST_OUT = 180L;
   public static final long MS_STACK = 220L;
   public static final long MS_STAGGER = 30L;

   /**
    * The private constructor blocks instances, since only the constants are meant to be used.
    */
   private UiConstants() {
   }
}
