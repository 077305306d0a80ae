/* Stand-in for the game's Window (class_1041): the GLFW handle and the scaled size. */
package net.minecraft;

public class class_1041 {
    private final long handle;
    private final int width, height, scale;

    public class_1041(long handle, int width, int height, int scale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public long method_4490() { return handle; }

    public int method_4486() { return width / scale; }

    public int method_4502() { return height / scale; }

    /** Host side: the GUI scale. */
    public int scale() { return scale; }
}
