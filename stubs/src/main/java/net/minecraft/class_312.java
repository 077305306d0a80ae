/* Stand-in for the game's Mouse (class_312): the cursor position from GLFW, in scaled units. */
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final double[] x = new double[1], y = new double[1];

    public double method_68879(class_1041 window) {
        GLFW.glfwGetCursorPos(window.method_4490(), x, y);
        return x[0] / window.scale();
    }

    public double method_68883(class_1041 window) {
        GLFW.glfwGetCursorPos(window.method_4490(), x, y);
        return y[0] / window.scale();
    }
}
