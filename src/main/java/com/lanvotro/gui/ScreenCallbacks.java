/*
 * Lets phone apps reach their host screen: showing toasts, switching apps, locking, and getting
 * the font, the camera mirror and the texture cache. It also covers saving photos, keeping the
 * chat draft and target, registering and focusing widgets, and opening, closing or querying the
 * bottom sheet and photo picker.
 */
package com.lanvotro.gui;

import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.widgets.BottomSheet;
import com.lanvotro.gui.widgets.PhotoPicker;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ScreenCallbacks {
   void toast(String mensagem);

   void openApp(int app);

   void requestLock();

   Font font();

   SceneMirror alvoDaCamera();

   ImageCache cacheDeTextura();

   void savePhotoToDisk(GalleryPhoto foto);

   void savePhotoToDisk();

   String getChatDraft();

   void setChatDraft(String rascunho);

   String getChatTarget();

   void setChatTarget(String destino);

   void drawButton(GuiGraphics grafico, String rotulo, int x, int y, int largura, int altura);

   void setFocusedWidget(GuiEventListener widget);

   void porWidgetDeApp(Renderable widget);

   void removeAppWidget(Renderable widget);

   void openBottomSheet(BottomSheet gaveta);

   void fecharGaveta();

   boolean gavetaAberta();

   void openPicker(PhotoPicker seletor);

   void closePicker();

   boolean isPickerOpen();

   /**
    * The only default method, with an empty body, so implementers that do nothing for video calls
    * need not override it.
    */
   default void requestVideoCall() {
   }
}
