/* Stand-in for the game's MinecraftClient (class_310): the client's parts, as the host sets them. */
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_312 field_1729 = new class_312();
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_746 field_1724 = new class_746();
    private final class_374 toastManager = new class_374();
    private final class_1041 window;
    /** Host side: set from GLFW's focus callback. */
    public volatile boolean focused = true;

    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /**
     * The game also notifies the old screen and may replace null with a title screen; here null
     * just clears.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    public class_1041 method_22683() { return window; }

    public class_374 method_1566() { return toastManager; }

    public boolean method_1569() { return focused; }

    public boolean method_1493() { return field_1755 != null && field_1755.shouldPause(); }
}
