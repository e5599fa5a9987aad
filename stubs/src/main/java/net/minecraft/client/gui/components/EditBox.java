// Stand-in for Minecraft's EditBox: a one-line text field (caret, selection, clipboard, hint, limit, filter).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private final int textColorUneditable = 0x707070;
    private Component hint;
    private Predicate<String> filter = Objects::nonNull;
    private long focusedTime = Util.getMillis();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /**
     * Neither this nor any other edit here tells a listener about the new text, whereas
     * Minecraft's EditBox passes each change to its responder.
     */
    public void setValue(String text) {
        if (!this.filter.test(text)) return;
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.moveCursorToEnd(false);
        this.setHighlightPos(this.cursorPos);
    }

    public String getValue() {
        return this.value;
    }

    public String getHighlighted() {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        return this.value.substring(start, end);
    }

    public void insertText(String text) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() - (start - end);
        String typed = filterText(text);
        if (typed.length() > room) typed = typed.substring(0, Math.max(0, room));
        String result = new StringBuilder(this.value).replace(start, end, typed).toString();
        if (!this.filter.test(result)) return;
        this.value = result;
        this.setCursorPosition(start + typed.length());
        this.setHighlightPos(this.cursorPos);
    }

    /** Drops the characters chat does not allow: control characters and the section sign. */
    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) out.append(c);
        }
        return out.toString();
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) this.deleteWords(count);
        else this.deleteChars(count);
    }

    public void deleteWords(int count) {
        if (this.value.isEmpty()) return;
        if (this.highlightPos != this.cursorPos) this.insertText("");
        else this.deleteCharsToPos(this.getWordPosition(count));
    }

    public void deleteChars(int count) {
        this.deleteCharsToPos(this.getCursorPos(count));
    }

    public void deleteCharsToPos(int position) {
        if (this.value.isEmpty()) return;
        if (this.highlightPos != this.cursorPos) {
            this.insertText("");
            return;
        }
        int start = Math.min(position, this.cursorPos);
        int end = Math.max(position, this.cursorPos);
        if (start == end) return;
        String result = new StringBuilder(this.value).delete(start, end).toString();
        if (!this.filter.test(result)) return;
        this.value = result;
        this.moveCursorTo(start, false);
    }

    public int getWordPosition(int numWords) {
        int position = this.cursorPos;
        boolean backwards = numWords < 0;
        for (int i = 0; i < Math.abs(numWords); i++) {
            if (!backwards) {
                int length = this.value.length();
                position = this.value.indexOf(' ', position);
                if (position == -1) position = length;
                else while (position < length && this.value.charAt(position) == ' ') position++;
            } else {
                while (position > 0 && this.value.charAt(position - 1) == ' ') position--;
                while (position > 0 && this.value.charAt(position - 1) != ' ') position--;
            }
        }
        return position;
    }

    private int getCursorPos(int delta) {
        return Math.max(0, Math.min(this.value.length(), this.cursorPos + delta));
    }

    public void moveCursor(int delta, boolean select) {
        this.moveCursorTo(this.getCursorPos(delta), select);
    }

    public void moveCursorTo(int position, boolean select) {
        this.setCursorPosition(position);
        if (!select) this.setHighlightPos(this.cursorPos);
    }

    public void setCursorPosition(int position) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), position));
        this.scrollTo(this.cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        this.moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        this.moveCursorTo(this.value.length(), select);
    }

    public void setHighlightPos(int position) {
        this.highlightPos = Math.max(0, Math.min(this.value.length(), position));
        this.scrollTo(this.highlightPos);
    }

    private void scrollTo(int position) {
        if (this.font == null) return;
        this.displayPos = Math.min(this.displayPos, this.value.length());
        int inner = this.getInnerWidth();
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), inner);
        int end = shown.length() + this.displayPos;
        if (position == this.displayPos) {
            this.displayPos -= this.font.plainSubstrByWidth(this.value, inner, true).length();
        }
        if (position > end) this.displayPos += position - end;
        else if (position <= this.displayPos) this.displayPos -= this.displayPos - position;
        this.displayPos = Math.max(0, Math.min(this.displayPos, this.value.length()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.canConsumeInput()) return false;
        if (Screen.isSelectAll(keyCode)) {
            this.moveCursorToEnd(false);
            this.setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (this.isEditable) this.insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
            if (this.isEditable) this.insertText("");
            return true;
        }
        switch (keyCode) {
            case 259 -> {
                if (this.isEditable) this.deleteText(-1);
                return true;
            }
            case 261 -> {
                if (this.isEditable) this.deleteText(1);
                return true;
            }
            case 262 -> {
                if (Screen.hasControlDown()) this.moveCursorTo(this.getWordPosition(1), Screen.hasShiftDown());
                else this.moveCursor(1, Screen.hasShiftDown());
                return true;
            }
            case 263 -> {
                if (Screen.hasControlDown()) this.moveCursorTo(this.getWordPosition(-1), Screen.hasShiftDown());
                else this.moveCursor(-1, Screen.hasShiftDown());
                return true;
            }
            case 268 -> {
                this.moveCursorToStart(Screen.hasShiftDown());
                return true;
            }
            case 269 -> {
                this.moveCursorToEnd(Screen.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return this.isVisible() && this.isFocused() && this.isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!this.canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            if (this.isEditable) this.insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int x = (int) Math.floor(mouseX) - this.getX();
        if (this.bordered) x -= 4;
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), this.getInnerWidth());
        this.moveCursorTo(this.font.plainSubstrByWidth(shown, x).length() + this.displayPos, Screen.hasShiftDown());
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager handler) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.isVisible()) return;
        if (this.bordered) {
            int border = this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0;
            graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, border);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + this.height - 1, 0xFF000000);
        }
        int color = this.isEditable ? this.textColor : this.textColorUneditable;
        int cursorInView = this.cursorPos - this.displayPos;
        String shown = this.font.plainSubstrByWidth(this.value.substring(this.displayPos), this.getInnerWidth());
        boolean cursorVisible = cursorInView >= 0 && cursorInView <= shown.length();
        boolean blink = this.isFocused() && (Util.getMillis() - this.focusedTime) / 300L % 2L == 0L && cursorVisible;
        int left = this.bordered ? this.getX() + 4 : this.getX();
        int top = this.bordered ? this.getY() + (this.height - 8) / 2 : this.getY();
        int textEnd = left;
        int highlight = Math.max(0, Math.min(this.highlightPos - this.displayPos, shown.length()));
        if (!shown.isEmpty()) {
            String before = cursorVisible ? shown.substring(0, cursorInView) : shown;
            textEnd = graphics.drawString(this.font, before, left, top, color, true);
        }
        boolean cursorInMiddle = this.cursorPos < this.value.length() || this.value.length() >= this.maxLength;
        int caretX = textEnd;
        if (!cursorVisible) caretX = cursorInView > 0 ? left + this.width : left;
        else if (cursorInMiddle) {
            caretX = textEnd - 1;
            textEnd--;
        }
        if (!shown.isEmpty() && cursorVisible && cursorInView < shown.length()) {
            graphics.drawString(this.font, shown.substring(cursorInView), textEnd, top, color, true);
        }
        if (this.hint != null && shown.isEmpty() && !this.isFocused()) {
            graphics.drawString(this.font, this.hint, textEnd, top, color, true);
        }
        if (blink) {
            if (cursorInMiddle) graphics.fill(caretX, top - 1, caretX + 1, top + 1 + 9, 0xFFD0D0D0);
            else graphics.drawString(this.font, "_", caretX, top, color, true);
        }
        if (highlight != cursorInView) {
            int highlightX = left + this.font.width(shown.substring(0, highlight));
            int from = Math.min(caretX, highlightX), to = Math.max(caretX, highlightX);
            graphics.fill(from, top - 1, to, top + 1 + 9, 0x800000FF);
        }
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (this.value.length() > length) this.value = this.value.substring(0, length);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused) this.focusedTime = Util.getMillis();
    }

    private boolean isEditable() {
        return this.isEditable;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }

    public int getInnerWidth() {
        return this.bordered ? this.width - 8 : this.width;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /**
     * This gives only the raw text, while Minecraft's EditBox narrates a translated message that
     * also names the box's label.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(this.value));
    }
}
