package fab.celular.gui;

import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.widgets.BottomSheet;
import fab.celular.gui.widgets.PhotoPicker;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;

/**
 * Servicos da tela do celular disponiveis para os aplicativos.
 */
public interface ScreenCallbacks {
    /**
     * Shows a short notice on the phone screen.
     */
    void toast(String text);
    /** Abre o aplicativo com este id. */
    void openApp(int appId);

    /** Pede o bloqueio do celular. */
    void requestLock();

    /** Fonte usada na moldura do celular. */
    class_327 font();

    /** Buffer onde a cena da camera e espelhada. */
    SceneMirror alvoDaCamera();

    /** Cache de texturas compartilhado pelos aplicativos. */
    ImageCache cacheDeTextura();

    /** Salva a foto dada na galeria. */
    void savePhotoToDisk(GalleryPhoto photo);

    /** Tira uma foto da camera e a salva na galeria. */
    void savePhotoToDisk();

    /** Rascunho do bate-papo, mantido entre aberturas do aplicativo. */
    String getChatDraft();

    /**
     * Stores the draft kept between openings of the chat app.
     */
    void setChatDraft(String text);

    /** Alvo do bate-papo em foco. */
    String getChatTarget();

    /**
     * Sets the chat target returned by getChatTarget.
     */
    void setChatTarget(String s);

    /** Pinta um botao com a fonte da moldura do celular. */
    void drawButton(class_332 gfx, String label, int x, int y, int w, int h);

    /**
     * Gives keyboard focus to this widget.
     */
    void setFocusedWidget(class_364 widget);

    /** Adiciona um widget do aplicativo a tela. */
    void porWidgetDeApp(class_4068 widget);

    /** Remove um widget do aplicativo da tela. */
    void removeAppWidget(class_4068 widget);

    /** Abre uma gaveta inferior. */
    void openBottomSheet(BottomSheet sheet);

    /** Fecha a gaveta inferior. */
    void fecharGaveta();

    /** Se ha uma gaveta aberta. */
    boolean gavetaAberta();

    /** Abre um seletor de fotos sobre a tela. */
    void openPicker(PhotoPicker picker);

    /** Fecha o seletor de fotos. */
    void closePicker();

    /** Se o seletor esta aberto. */
    boolean isPickerOpen();

    /** Pede uma chamada de video; por padrao nao faz nada. */
    default void requestVideoCall() { }

}
