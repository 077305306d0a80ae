/*
 * Stand-in for the game's Screen (class_437): holds its widgets, draws them, routes a left click to
 * the active widget under the cursor, typed text to the focused text field, Escape to close.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    protected final class_2561 title;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    /** Host side: the widgets, in the order added. */
    public final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.title = title; }

    /** Host side: called when the screen is set. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        method_25426();
    }

    protected void method_25426() {}

    protected void method_37067() { children.clear(); }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : List.copyOf(children)) child.render(context, mouseX, mouseY, delta);
        for (class_339 child : children) {
            if (child.method_49606() && child.getTooltip() != null) {
                class_2561 tip = child.getTooltip().text();
                context.method_25294(mouseX + 8, mouseY - 14, mouseX + 12 + field_22793.method_27525(tip), mouseY - 2, 0xF0100010);
                context.method_51439(field_22793, tip, mouseX + 10, mouseY - 12, 0xFFFFFFFF, false);
            }
        }
    }

    public void method_25419() { field_22787.method_1507(null); }

    /** Host side: whether the game pauses while this screen is open. */
    public boolean shouldPause() { return true; }

    /** Host side: a left click. */
    public void mouseClicked(double mouseX, double mouseY) {
        for (class_339 child : List.copyOf(children)) {
            if (child instanceof class_342 field) field.focused = false;
        }
        for (class_339 child : List.copyOf(children)) {
            if (child.field_22763 && child.isMouseOver(mouseX, mouseY)) {
                child.onClick(mouseX, mouseY);
                return;
            }
        }
    }

    /** Host side: a key went down. */
    public void keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) method_25419();
        else if (key == GLFW.GLFW_KEY_BACKSPACE && focused() != null) focused().backspace();
    }

    /** Host side: a typed character. */
    public void charTyped(char c) {
        if (focused() != null) focused().charTyped(c);
    }

    private class_342 focused() {
        for (class_339 child : children) {
            if (child instanceof class_342 field && field.focused) return field;
        }
        return null;
    }
}
