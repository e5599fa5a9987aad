package com.lanvotro.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;

/**
 * Faces drawn in the little rounded squares the apps show, reached through
 * {@link AppContext}.
 *
 * <p>The fallback chain: the record's own photo when it carries a recognizable
 * pixels string and it decodes, otherwise the player's Minecraft skin face when
 * they are online, otherwise a monogram tile in a deterministic color.
 */
public final class Avatars {

    /** Uuid used while nothing identifies the face. */
    private static final UUID NULO = new UUID(0L, 0L);

    /**
     * Seed mixed into photo cache keys so they never alias the raw player
     * uuids. Arbitrary and fixed.
     */
    private static final long SEMENTE = 0x5f1ac0dea7a70011L;

    /** Corner masks by radius, computed once per radius. */
    private static final Map<Integer, int[]> RECORTES =
            new HashMap<Integer, int[]>();

    private Avatars() {
    }

    /**
     * Draws the best available face for {@code name} &mdash; {@code playerId}
     * the uuid the face is looked up by, {@code photoBase64} the record's photo
     * string (recognized, decoded and cached by the screen's texture cache;
     * anything else is ignored) &mdash; inside the {@code (x, y, size, size)}
     * square, masked to rounded corners in {@code bgColorForCorners}, so the
     * face reads as cut out of the surface behind it; a fully transparent
     * color skips the masking.
     */
    public static void draw(AppContext ctx, UUID playerId, String name, String photoBase64,
                             int x, int y, int size, int bgColorForCorners) {
        GuiGraphics g = ctx.graphics();

        // Only strings the texture cache recognizes as pixel data are tried; anything else goes
        // straight to the skin face or monogram.
        if (photoBase64 != null && ImageCache.isPixelsString(photoBase64)) {
            ResourceLocation textura = tentarFoto(ctx, playerId, photoBase64);
            if (textura != null) {
                RenderSystem.enableBlend();
                g.blit(textura, x, y, 0f, 0f, size, size, size, size);
                recortar(g, x, y, size, bgColorForCorners);
                return;
            }
        }

        PlayerInfo online = jogador(playerId);
        if (online != null) {
            RenderSystem.enableBlend();
            PlayerFaceRenderer.draw(g, online.getSkin(), x, y, size);
            recortar(g, x, y, size, bgColorForCorners);
            return;
        }

        monograma(ctx, name, x, y, size, bgColorForCorners);
    }

    /** The decoded photo texture, or {@code null} when the decode failed. */
    private static ResourceLocation tentarFoto(AppContext ctx, UUID playerId, String foto) {
        try {
            // Any failure while decoding is swallowed so a bad photo falls through to the next
            // face source instead of breaking the frame.
            return ctx.screen().cacheDeTextura().getOrCreate(chave(playerId, foto), foto);
        } catch (Throwable falha) {
            return null;
        }
    }

    /** Stable cache key for a face photo; a missing uuid keys by the photo alone. */
    private static UUID chave(UUID playerId, String foto) {
        if (playerId == null || NULO.equals(playerId)) {
            // With no usable uuid, two records that carry the same photo share one cache entry.
            return new UUID(SEMENTE, foto.hashCode());
        }
        // XOR with the seed keeps a photo key distinct from the player's own uuid, and mixing in
        // the photo hash gives a new key when the photo changes.
        return new UUID(playerId.getMostSignificantBits() ^ SEMENTE,
                playerId.getLeastSignificantBits() ^ foto.hashCode());
    }

    /** The online player behind {@code playerId}, or {@code null} when absent. */
    private static PlayerInfo jogador(UUID playerId) {
        if (playerId == null || NULO.equals(playerId)) {
            return null;
        }
        ClientPacketListener conexao =
                Minecraft.getInstance().getConnection();
        return conexao == null ? null : conexao.getPlayerInfo(playerId);
    }

    /**
     * Monogram tile: the first character of {@code name} over a color picked
     * deterministically from the name, so one name keeps one color everywhere.
     */
    private static void monograma(AppContext ctx, String name, int x, int y,
                                   int tamanho, int fundo) {
        GuiGraphics g = ctx.graphics();
        String texto = name != null && !name.isBlank() ? name : "?";

        // floorMod keeps the slot in 0..count-1 even for a negative hash code.
        int slot = Math.floorMod(texto.hashCode(), ColorPalette.count());
        int cor = ColorPalette.colorOf(slot);

        g.fill(x, y, x + tamanho, y + tamanho, cor);
        recortar(g, x, y, tamanho, fundo);

        String inicial = String.valueOf(Character.toUpperCase(texto.charAt(0)));
        int tx = x + (tamanho - ctx.font().width(inicial)) / 2;
        // 8 is taken as the text height, so the initial is centered vertically on that figure.
        int ty = y + (tamanho - 8) / 2;
        g.drawString(ctx.font(), inicial, tx, ty, ctx.theme().onSurface, false);
    }

    /**
     * Clears the four corners of the square at {@code (x, y, tamanho)} in the
     * background color {@code fundo}, rounding every face the same way. Skipped
     * for a fully transparent {@code fundo} or a square smaller than 6 pixels.
     */
    private static void recortar(GuiGraphics g, int x, int y, int tamanho, int fundo) {
        // An alpha byte of zero means fully transparent; tiles under 6 pixels get no rounding.
        if (fundo >>> 24 == 0 || tamanho < 6) {
            return;
        }
        // Radius is a third of the edge with a minimum of 2, so a 24 pixel face is cut with radius
        // 8.
        int[] recorte = perfil(Math.max(2, tamanho / 3));

        for (int linha = 0; linha < recorte.length; linha++) {
            int corte = recorte[linha];
            if (corte <= 0) {
                continue;
            }
            int topo = y + linha;
            // The same row offset is mirrored from the bottom, so one profile shapes all four
            // corners.
            int base = y + tamanho - 1 - linha;
            g.fill(x, topo, x + corte, topo + 1, fundo);
            g.fill(x + tamanho - corte, topo, x + tamanho, topo + 1, fundo);
            g.fill(x, base, x + corte, base + 1, fundo);
            g.fill(x + tamanho - corte, base, x + tamanho, base + 1, fundo);
        }
    }

    /** Corner profile for radius {@code raio}: how far in each row the face is cut. */
    private static int[] perfil(int raio) {
        int[] pronto = RECORTES.get(Integer.valueOf(raio));
        if (pronto != null) {
            return pronto;
        }
        int[] tabela = new int[raio];
        for (int linha = 0; linha < raio; linha++) {
            // Quarter-circle of radius `raio`: `alcance` is how many pixels
            // are cut away from the corner's edge at this row.
            int altura = raio - 1 - linha;
            // For radius 4, row 0 has height 3 and cuts round(4 - sqrt(7)) = 1 pixel; the last row
            // has height 0 and cuts 0.
            int alcance = (int) Math.round(raio
                    - Math.sqrt((double) raio * raio - (double) altura * altura));
            tabela[linha] = alcance;
        }
        // Profiles are cached per radius without bound or locking, which assumes a single render
        // thread.
        RECORTES.put(Integer.valueOf(raio), tabela);
        return tabela;
    }
}
