package com.lanvotro.data.games.chess;

import com.lanvotro.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** O recorte do xadrez que o celular do jogador enxerga — ele mesmo e quem está na agenda. */
public record ChessView(
        int rating,
        int vitorias,
        int derrotas,
        int empates,
        List<ChessGameView> partidas,
        int avisoSeq,
        String aviso,
        // Formato `uuid=rating` separado por `;`.
        String ratingsDaAgenda) {

    /** Rating de quem nunca jogou. */
    public static final int RATING_INICIAL = 1200;

    /** Teto da lista de partidas no pacote. */
    public static final int TETO_PARTIDAS = 16;

    /** Teto do texto do aviso. */
    private static final int TETO_AVISO = 96;

    /** Teto do texto de ratings da agenda. */
    public static final int TETO_RATINGS = 2816;

    public static final ChessView EMPTY = new ChessView(RATING_INICIAL, 0, 0, 0, List.of(), 0, "", "");

    public static final StreamCodec<RegistryFriendlyByteBuf, ChessView> STREAM_CODEC =
            StreamCodec.of(
                    (buf, valor) -> {
                        buf.writeVarInt(valor.rating());
                        buf.writeVarInt(valor.vitorias());
                        buf.writeVarInt(valor.derrotas());
                        buf.writeVarInt(valor.empates());
                        // Lists are capped at TETO_PARTIDAS on both write and read, so both sides
                        // must use the same cap.
                        Wire.lista(buf, valor.partidas(), TETO_PARTIDAS, ChessGameView.STREAM_CODEC);
                        buf.writeVarInt(valor.avisoSeq());
                        Wire.txt(buf, valor.aviso(), TETO_AVISO);
                        // The field order here must match the reader's order exactly. Any new
                        // field has to be added in the same position on both sides.
                        Wire.txt(buf, valor.ratingsDaAgenda(), TETO_RATINGS);
                    },
                    buf -> new ChessView(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            Wire.lista(buf, TETO_PARTIDAS, ChessGameView.STREAM_CODEC),
                            buf.readVarInt(),
                            Wire.txt(buf, TETO_AVISO),
                            Wire.txt(buf, TETO_RATINGS)));

    public int partidasJogadas() {
        return this.vitorias + this.derrotas + this.empates;
    }

    /** Rating de um contato da agenda; o inicial quando ele não aparece ou o número está torto. */
    public int ratingDe(UUID quem) {
        if (quem == null || this.ratingsDaAgenda.isEmpty()) return RATING_INICIAL;
        // Casa o id inteiro seguido de '=', não um prefixo.
        String alvo = quem.toString();
        // The "=" suffix ensures that a uuid matching only part of another entry is not taken.
        int corte = this.ratingsDaAgenda.indexOf(alvo + "=");
        if (corte < 0) return RATING_INICIAL;
        int inicio = corte + alvo.length() + 1;
        int fim = this.ratingsDaAgenda.indexOf(';', inicio);
        try {
            // With no ';' after the entry, the value runs to the end of the text.
            return Integer.parseInt(this.ratingsDaAgenda.substring(inicio, fim < 0 ? this.ratingsDaAgenda.length() : fim));
        } catch (NumberFormatException torto) {
            return RATING_INICIAL;
        }
    }

}
