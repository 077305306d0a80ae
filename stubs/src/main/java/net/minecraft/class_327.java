/* Stand-in for the game's TextRenderer (class_327): a fixed-width metric, 6 px a character, 9 px a line. */
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) { return text.length() * CHAR_WIDTH; }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / CHAR_WIDTH)));
    }
}
