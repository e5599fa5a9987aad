package fab.celular.calls;

/**
 * A bridge that does nothing. Used when no voice bridge could be found.
 *
 * <p>Exists so {@link CallCoordinator} never needs a {@code != null} check in front of a
 * bridge call.
 */
public final class SilentAudioBridge implements AudioBridge {

    /**
     * Every other method keeps the interface defaults, so all calls are no-ops.
     */
    @Override
    public boolean available() {
        return false;
    }
}
