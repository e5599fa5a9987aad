package com.lanvotro.data.games;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Tetris records. */
public record TetrisStats(int score, int highScore, int gamesPlayed, int linesCleared) {

    public static final TetrisStats EMPTY = new TetrisStats(0, 0, 0, 0);

    /** Lines declared for a single game are clamped to this. */
    private static final int MAX_LINHAS = 100;
    /** Absolute score ceiling. */
    private static final int MAX_PONTOS = 100_000;

    /**
     * Each field is a VarInt, written and read in the same order; adding or reordering a field
     * changes the wire format on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TetrisStats> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                buf.writeVarInt(valor.score());
                buf.writeVarInt(valor.highScore());
                buf.writeVarInt(valor.gamesPlayed());
                buf.writeVarInt(valor.linesCleared());
            },
            buf -> new TetrisStats(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    public static TetrisStats load(CompoundTag tag) {
        // Missing keys read as 0 and negative stored values are raised to 0, so old or damaged
        // saves load as non-negative counts.
        return new TetrisStats(Math.max(0, tag.getInt("pts")),
                Math.max(0, tag.getInt("recorde")),
                Math.max(0, tag.getInt("partidas")),
                Math.max(0, tag.getInt("linhas")));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("pts", score);
        tag.putInt("recorde", highScore);
        tag.putInt("partidas", gamesPlayed);
        tag.putInt("linhas", linesCleared);
        return tag;
    }

    /**
     * Declared values are clamped before use. Example: 4 lines allow at most 1000 + 1600 + 1000 =
     * 3600 points, so a declared 9000 is stored as 3600.
     */
    public TetrisStats submit(int declaredScore, int declaredLines) {
        // The declared values are not trusted: the score is clamped to what is
        // plausible for the number of lines cleared.
        int lines = Math.max(0, Math.min(MAX_LINHAS, declaredLines));
        int score = Math.max(0, Math.min(Math.min(MAX_PONTOS, tetoPlausivel(lines)), declaredScore));
        return new TetrisStats(score, Math.max(highScore, score),
                gamesPlayed + 1, linesCleared + lines);
    }

    /** Highest score considered plausible for the given number of lines. */
    private static int tetoPlausivel(int lines) {
        // At the 100-line clamp this is 1,026,000, above MAX_PONTOS, so from there on the absolute
        // ceiling governs.
        return 1000 + lines * lines * 100 + lines * 250;
    }
}
