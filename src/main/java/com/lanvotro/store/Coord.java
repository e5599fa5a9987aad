package com.lanvotro.store;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Formata o local "mundo x y z" usado como lugar de uma foto. */
final class Coord {

    private Coord() {
    }

    /**
     * Builds "dimension x y z" from the player's block position, for example "minecraft:overworld
     * 10 64 -3"; it is the place stored with a Camera photo.
     */
    static String de(ServerPlayer jogador) {
        BlockPos onde = jogador.blockPosition();
        return jogador.serverLevel().dimension().location() + " "
                + onde.getX() + " " + onde.getY() + " " + onde.getZ();
    }

    /**
     * Paint photos carry only the dimension plus the literal word "paint", never the block
     * coordinates.
     */
    static String pintura(ServerPlayer jogador) {
        return jogador.serverLevel().dimension().location() + " paint";
    }
}
