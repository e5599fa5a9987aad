package com.lanvotro.gui;

import com.lanvotro.data.DeviceView;
import com.lanvotro.data.calls.CallView;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Everything an app needs to paint and react: the graphics context, the
 * current {@link DeviceLayout}, the active {@link DeviceTheme}, the device
 * {@link DeviceView} snapshot, the current {@link CallView}, the local owner,
 * the host {@link ScreenCallbacks}, and the font.
 *
 * <p>A single immutable value passed to {@link DeviceApp} calls, so individual
 * app methods stay free of a long positional parameter list.
 */
public record AppContext(GuiGraphics graphics, DeviceLayout layout, DeviceTheme theme,
        DeviceView snapshot, CallView call, UUID ownerId, ScreenCallbacks screen, Font font) {
}
