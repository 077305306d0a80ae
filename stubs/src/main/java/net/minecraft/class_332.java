/*
 * Stand-in for the game's DrawContext (class_332): paints fills and text into a BufferedImage with
 * Java2D, through the pose's translation and scale, so a frame can be saved and looked at.
 */
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Host side: every text painted, in order, so a frame's words can be read back. */
    public final List<String> texts = new ArrayList<>();

    public class_332(BufferedImage image) {
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
    }

    public Matrix3x2fStack method_51448() { return pose; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(new Vector2f(Math.min(x1, x2), Math.min(y1, y2)));
        Vector2f b = pose.transformPosition(new Vector2f(Math.max(x1, x2), Math.max(y1, y2)));
        int ax = Math.round(a.x), ay = Math.round(a.y);
        g.setColor(new Color(color, true));
        // A zero-width or zero-height fill still paints one pixel here, where the game draws
        // nothing.
        g.fillRect(ax, ay, Math.max(1, Math.round(b.x) - ax), Math.max(1, Math.round(b.y) - ay));
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        method_51439(font, class_2561.method_43470(text), x, y, color, shadow);
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
        if (shadow) drawText(text, x + 1, y + 1, color, true);
        drawText(text, x, y, color, false);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    private void drawText(class_2561 text, int x, int y, int color, boolean shadow) {
        // Glyph size follows only the pose's x scale, m00, while the game draws glyphs through the
        // whole matrix.
        float scale = pose.m00;
        int[] cx = {x};
        text.visit(class_2583.EMPTY, (style, run) -> {
            int rgb = style.color() != null ? style.color() : color;
            int argb = (color & 0xFF000000) | (rgb & 0xFFFFFF);
            if (shadow) argb = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g.setColor(new Color(argb, true));
            int fontStyle = (style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0);
            g.setFont(new Font(Font.MONOSPACED, fontStyle, Math.max(1, Math.round(9 * scale))));
            for (int i = 0; i < run.length(); i++) {
                Vector2f p = pose.transformPosition(new Vector2f(cx[0] + i * class_327.CHAR_WIDTH, y + 8));
                g.drawString(String.valueOf(run.charAt(i)), p.x, p.y);
            }
            if (style.isStrikethrough()) {
                Vector2f a = pose.transformPosition(new Vector2f(cx[0], y + 4));
                Vector2f b = pose.transformPosition(new Vector2f(cx[0] + run.length() * class_327.CHAR_WIDTH, y + 5));
                g.fillRect(Math.round(a.x), Math.round(a.y), Math.round(b.x - a.x), Math.max(1, Math.round(b.y - a.y)));
            }
            cx[0] += run.length() * class_327.CHAR_WIDTH;
        });
    }
}
