package com.lanvotro.data.chat;

import com.lanvotro.data.Wire;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Uma conversa privada, do ponto de vista de QUEM LÊ: o outro lado e as
 * mensagens mais recentes.
 * <p>
 * Os campos que cruzam o cabo têm teto no decode.
 */
public record ThreadView(UUID otherId, String otherName, String otherNumber, List<ChatMessage> messages) {
    /** Janela comum de histórico. */
    public static final int JANELA = 12;

    /** Quantas mensagens uma conversa aberta carrega: quatro vezes a janela comum. */
    public static final int JANELA_ABERTA = JANELA * 4;

    /**
     * The name and number caps apply to both encode and decode.
     */
    private static final int TETO_NOME = 32;
    private static final int TETO_NUMERO = 16;

    /**
     * Written and read in the same order: the other side's id, name and number, then the messages.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ThreadView> STREAM_CODEC = StreamCodec.of(
            (buf, valor) -> {
                Wire.id(buf, valor.otherId());
                Wire.txt(buf, valor.otherName(), TETO_NOME);
                Wire.txt(buf, valor.otherNumber(), TETO_NUMERO);
                // Only the newest messages go out, up to 48, which is four times the 12-message
                // window. The decoder reads with the same cap, so both ends must change together.
                Wire.cauda(buf, valor.messages(), JANELA_ABERTA, ChatMessage.STREAM_CODEC);
            },
            buf -> new ThreadView(
                    Wire.id(buf),
                    Wire.txt(buf, TETO_NOME),
                    Wire.txt(buf, TETO_NUMERO),
                    Wire.lista(buf, JANELA_ABERTA, ChatMessage.STREAM_CODEC)));
}
