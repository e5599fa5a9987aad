package fab.celular.data;

import java.util.UUID;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Resultado da última busca por número.
 *
 * @param found se a busca achou alguém.
 * @param ownerId dono do número procurado, ou {@link Wire#ZERO} se não houver.
 */
public record SearchResult(boolean found, UUID ownerId, String ownerName, String number, String photo) {

    /** Nenhuma busca feita ainda. */
    public static final SearchResult EMPTY = new SearchResult(false, Wire.ZERO, "", "", "");

    /**
     * The writer and reader must match in order and caps; the photo cap of 1,000,000 is far larger
     * than the 8192 used for photos elsewhere.
     */
    public static final class_9139<class_9129, SearchResult> STREAM_CODEC = class_9139.method_56437(
            (buf, value) -> {
                buf.method_52964(value.found());
                Wire.id(buf, value.ownerId());
                Wire.txt(buf, value.ownerName(), 32);
                Wire.txt(buf, value.number(), 16);
                Wire.txt(buf, value.photo(), 1000000);
            },
            buf -> {
                boolean found = buf.readBoolean();
                UUID ownerId = Wire.id(buf);
                String ownerName = Wire.txt(buf, 32);
                String number = Wire.txt(buf, 16);
                String photo = Wire.txt(buf, 1000000);
                return new SearchResult(found, ownerId, ownerName, number, photo);
            });
}
