/* Stand-in for the game's TextFieldWidget (class_342): one line of text, kept only where the predicate allows. */
package net.minecraft;

import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private Predicate<String> predicate = s -> true;
    /** Host side: typed characters go to the focused field. */
    public boolean focused;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /**
     * The game also cuts text to a maximum length, 32 by default; this stub keeps any length.
     */
    public void method_1852(String text) {
        if (predicate.test(text)) this.text = text;
    }

    public String method_1882() { return text; }

    public void method_1890(Predicate<String> predicate) { this.predicate = predicate; }

    /** Host side. */
    public void charTyped(char c) { method_1852(text + c); }

    /** Host side. */
    public void backspace() {
        if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
    }

    @Override
    public void onClick(double mouseX, double mouseY) { focused = true; }

    @Override
    protected void renderWidget(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + method_25368() - 1, y + method_25364() - 1, 0xFF000000);
        String shown = font.method_27523(text + (focused ? "_" : ""), method_25368() - 8);
        context.method_51433(font, shown, x + 4, y + (method_25364() - 8) / 2, 0xFFE0E0E0, true);
    }
}
