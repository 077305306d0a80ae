/* Stand-in for the game's ClickableWidget (class_339), the common base of buttons, text fields and sliders. */
package net.minecraft;

public abstract class class_339 {
    private final int x, y, width, height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    public boolean method_49606() { return hovered; }

    /** Host side. */
    public class_7919 getTooltip() { return tooltip; }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Host side: draws the widget, hovered when the cursor is over it. */
    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        hovered = isMouseOver(mouseX, mouseY);
        renderWidget(context, mouseX, mouseY, delta);
    }

    protected abstract void renderWidget(class_332 context, int mouseX, int mouseY, float delta);

    /** Host side: a left click on an active widget. */
    public abstract void onClick(double mouseX, double mouseY);
}
