/* Stand-in for the game's ButtonWidget (class_4185): a click calls its on-press action. */
package net.minecraft;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = new class_7841() {};
    private final class_4241 onPress;

    /**
     * The narration argument is dropped here, whereas the game's button keeps it to build its
     * narrated message.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { onPress.onPress(this); }

    @Override
    protected void renderWidget(class_332 context, int mouseX, int mouseY, float delta) {
        method_75752(context, mouseX, mouseY, delta);
    }

    /** Draws the button's contents: a plain box and its centred label. */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        // A flat grey box with a white label stands in for the game's textured button sprites.
        context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF555555);
        context.method_27534(class_310.method_1551().field_1772, method_25369(), method_46426() + method_25368() / 2,
                method_46427() + (method_25364() - 8) / 2, 0xFFFFFFFF);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public interface class_7841 {}
}
