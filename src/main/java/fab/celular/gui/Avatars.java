package fab.celular.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;

/**
 * Draws a player picture inside a rounded ("squircle") rect of any size, and clips
 * it with the colour of whatever sits behind it so the corners look transparent.
 *
 * <p><strong>Source, in order:</strong>
 * <ol>
 *   <li>the stored photo, if one is given and can be loaded;</li>
 *   <li>the face of the player's skin, if the player is online;</li>
 *   <li>a coloured monogram of the name.</li>
 * </ol>
 */
public final class Avatars {

    /**
     * An all-zero UUID is treated like null, meaning no player: it skips the online lookup and
     * uses the salt-only cache key.
     */
    private static final UUID NULO = new UUID(0L, 0L);

    /** Salt XORed with the player's UUID in the texture-cache key so it doesn't
     * collide with any other image kept by the same cache. */
    private static final long SEMENTE = 0x5F1AC0DEA7A70011L;

    /** Corner-cut profiles, cached by radius. */
    private static final Map<Integer, int[]> RECORTES = new HashMap<>();

    private Avatars() {}

    /** @param bgColorForCorners colour painted into the rounded corners — pass
     *                            the ARGB of whatever sits behind the avatar
     *                            so the corners disappear. Alpha {@code 0} to
     *                            leave them alone (no clip). */
    public static void draw(AppContext ctx, UUID playerId, String name, String photoBase64,
                             int x, int y, int size, int bgColorForCorners) {
        class_332 g = ctx.graphics();

        // The photo path is only tried when the string passes the cache's pixel-format check;
        // otherwise the skin or monogram is drawn.
        if (photoBase64 != null && ImageCache.isPixelsString(photoBase64)) {
            class_2960 textura = tentarFoto(ctx, playerId, photoBase64);
            if (textura != null) {
                RenderSystem.enableBlend();
                g.method_25290(textura, x, y, 0.0F, 0.0F, size, size, size, size);
                recortar(g, x, y, size, bgColorForCorners);
                return;
            }
        }

        class_640 online = jogador(playerId);
        if (online != null) {
            RenderSystem.enableBlend();
            class_7532.method_52722(g, online.method_52810(), x, y, size);
            recortar(g, x, y, size, bgColorForCorners);
            return;
        }

        monograma(ctx, name, x, y, size, bgColorForCorners);
    }

    /** Loads {@code foto} through the screen's texture cache; {@code null} on any failure. */
    private static class_2960 tentarFoto(AppContext ctx, UUID playerId, String foto) {
        try {
            // Any failure here, including Errors, yields null so the skin or monogram fallback
            // still draws.
            return ctx.screen().cacheDeTextura().getOrCreate(chave(playerId, foto), foto);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static UUID chave(UUID playerId, String foto) {
        if (playerId == null || NULO.equals(playerId)) {
            // Without a player, the key depends only on the photo hash, so equal photo strings
            // share one texture.
            return new UUID(SEMENTE, foto.hashCode());
        }
        // Mixing the photo hash into the key gives a new cache entry when the player's photo
        // changes.
        return new UUID(playerId.getMostSignificantBits() ^ SEMENTE,
                        playerId.getLeastSignificantBits() ^ foto.hashCode());
    }

    private static class_640 jogador(UUID playerId) {
        if (playerId == null || NULO.equals(playerId)) return null;
        class_634 conexao = class_310.method_1551().method_1562();
        return conexao == null ? null : conexao.method_2871(playerId);
    }

    // ─── Monogram fallback ─────────────────────────────────────────────────────

    private static void monograma(AppContext ctx, String name, int x, int y, int size, int fundo) {
        class_332 g = ctx.graphics();
        // A null or blank name draws "?". A name with leading spaces still shows a space, since
        // only a blank name is replaced.
        String texto = name == null || name.isBlank() ? "?" : name;

        // floorMod keeps the index in 0..count-1 even when hashCode is negative, so the same name
        // always gets the same colour.
        int cor = ColorPalette.colorOf(Math.floorMod(texto.hashCode(), ColorPalette.count()));
        g.method_25294(x, y, x + size, y + size, cor);
        recortar(g, x, y, size, fundo);

        String inicial = String.valueOf(Character.toUpperCase(texto.charAt(0)));
        // 8px UI font height.
        g.method_51433(ctx.font(), inicial, x + (size - ctx.font().method_1727(inicial)) / 2,
                y + (size - 8) / 2, ctx.theme().onSurface, false);
    }

    // ─── Corner clip ───────────────────────────────────────────────────────────

    /** Paints the four corners of {@code size}² back to {@code fundo}. */
    private static void recortar(class_332 g, int x, int y, int size, int fundo) {
        // Below 6 px the radius would be 2 or less and the cut is negligible, so it is skipped.
        if (fundo >>> 24 == 0 || size < 6) return; // alpha 0 = nothing to clip to

        // The radius is a third of the side, floored at 2. For example, size 30 gives radius 10.
        int[] recorte = perfil(Math.max(2, size / 3));
        for (int linha = 0; linha < recorte.length; linha++) {
            int corte = recorte[linha];
            if (corte <= 0) continue;
            int topo = y + linha;
            int base = y + size - 1 - linha;
            g.method_25294(x, topo, x + corte, topo + 1, fundo);
            g.method_25294(x + size - corte, topo, x + size, topo + 1, fundo);
            g.method_25294(x, base, x + corte, base + 1, fundo);
            g.method_25294(x + size - corte, base, x + size, base + 1, fundo);
        }
    }

    /** Number of pixels to cut from each corner, indexed by rows from the top
     *  (or from the bottom — the circle is symmetric on both axes). Cached by
     *  radius so per-frame draws don't pay the sqrt cost. */
    private static int[] perfil(int raio) {
        int[] pronto = RECORTES.get(raio);
        if (pronto != null) return pronto;

        int[] tabela = new int[raio];
        for (int linha = 0; linha < raio; linha++) {
            int altura = raio - 1 - linha;
            // The cut for each row is radius minus the circle's x at that height. For radius 10,
            // row 0 has height 9: 10 - sqrt(100 - 81) = 10 - 4.36, which rounds to 6 px.
            tabela[linha] = (int) Math.round(raio - Math.sqrt((double) raio * raio - (double) altura * altura));
        }
        RECORTES.put(raio, tabela);
        return tabela;
    }
}
