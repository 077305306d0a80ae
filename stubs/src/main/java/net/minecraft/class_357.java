/* Stand-in for the game's SliderWidget (class_357): a click sets the value from the cursor's x. */
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void onClick(double mouseX, double mouseY) {
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (method_46426() + 4)) / (method_25368() - 8)));
        // The game applies the value only when the click changed it; this stub calls method_25344
        // on every click.
        method_25344();
        method_25346();
    }

    @Override
    protected void renderWidget(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF303030);
        int knob = x + (int) (field_22753 * (method_25368() - 8));
        context.method_25294(knob, y, knob + 8, y + method_25364(), 0xFFC0C0C0);
        context.method_27534(class_310.method_1551().field_1772, method_25369(), x + method_25368() / 2,
                y + (method_25364() - 8) / 2, 0xFFFFFFFF);
    }
}
