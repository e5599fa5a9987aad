package fab.celular.gui;

import fab.celular.data.DeviceView;
import fab.celular.data.calls.CallView;

import java.util.UUID;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Per-frame rendering context passed to the active {@link DeviceApp}.
 * Bundles graphics, layout, theme, device and call state, owner info and font
 * so apps don't have to dig for them.
 */
public record AppContext(
        class_332 graphics,
        DeviceLayout layout,
        DeviceTheme theme,
        DeviceView snapshot,
        CallView call,
        UUID ownerId,
        /** Host screen callbacks. */
        ScreenCallbacks screen,
        /** The font the apps render with. */
        class_327 font) {}
