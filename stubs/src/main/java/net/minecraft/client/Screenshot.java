// Stand-in for Minecraft's Screenshot: a render target read back as an image and saved as PNG under <gameDir>/screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String screenshotName, RenderTarget target, Consumer<Component> messageConsumer) {
        File folder = new File(gameDirectory, "screenshots");
        folder.mkdirs();
        File file = screenshotName == null ? getFile(folder) : new File(folder, screenshotName);
        try (NativeImage image = takeScreenshot(target)) {
            // Written and reported synchronously here, with the file name as plain text; the game
            // writes the image on a background IO thread and makes the name a link to the file.
            image.writeToFile(file);
            messageConsumer.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (Exception failed) {
            messageConsumer.accept(Component.translatable("screenshot.failure", failed.getMessage()));
        }
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        return NativeImage.fromImage(target.image());
    }

    private static File getFile(File folder) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        int number = 1;
        while (true) {
            File file = new File(folder, stamp + (number == 1 ? "" : "_" + number) + ".png");
            if (!file.exists()) return file;
            number++;
        }
    }
}
