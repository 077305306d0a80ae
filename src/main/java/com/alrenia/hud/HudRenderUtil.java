package com.alrenia.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Shared drawing helpers for the in-game overlays. Rounded shapes are built
 * from one-pixel-high horizontal fills, row by row.
 */
@Environment(EnvType.CLIENT)
public final class HudRenderUtil {

    private HudRenderUtil() {}

    /** Filled rectangle with rounded corners: full-width rows in the middle,
     *  circular-arc insets on the top/bottom corner rows. */
    public static void fillRoundedRect(class_332 g, int x, int y, int w, int h, int radius, int color) {
        // Radius is clamped to half the shorter side so top and bottom arcs never overlap; e.g.
        // w=20, h=6, radius=5 gives r=3, and a negative radius gives 0.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        for (int oy = 0; oy < h; oy++) {
            int inset = cornerInset(oy, h, r);
            // Skips rows whose two insets meet or cross, leaving no positive width.
            if (w - inset * 2 <= 0) continue;
            g.method_25294(x + inset, y + oy, x + w - inset, y + oy + 1, color);
        }
    }

    /** Rounded rectangle with a vertical gradient filled row-by-row. Same technique as
     *  {@link #fillRoundedRect} but lerps colours per row. */
    public static void fillRoundedRectGradient(class_332 g, int x, int y, int w, int h, int radius,
                                                int colorTop, int colorBottom) {
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        for (int oy = 0; oy < h; oy++) {
            int inset = cornerInset(oy, h, r);
            if (w - inset * 2 <= 0) continue;
            // For h of 2 or more the first row gets exactly colorTop and the last exactly
            // colorBottom; a single row gets colorTop.
            int c = lerpColor(colorTop, colorBottom, h > 1 ? (float) oy / (h - 1) : 0f);
            g.method_25294(x + inset, y + oy, x + w - inset, y + oy + 1, c);
        }
    }

    /**
     * Pixels to indent a row from each side, from the circle equation measured from the nearest
     * edge. With r=4, rows 0..3 give insets 4, 1, 1, 0, and middle rows give 0.
     */
    private static int cornerInset(int oy, int h, int r) {
        if (r <= 0) return 0;
        if (oy < r)                  return r - (int) Math.round(Math.sqrt(Math.max(0, 2.0 * r * oy - (double) oy * oy)));
        // Mirrors the top arc using the distance from the bottom row.
        if (oy > h - 1 - r) { int oyb = h - 1 - oy; return r - (int) Math.round(Math.sqrt(Math.max(0, 2.0 * r * oyb - (double) oyb * oyb))); }
        return 0;
    }

    /** Filled circle from horizontal scanlines. */
    public static void fillCircle(class_332 g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        for (int dy = -r; dy <= r; dy++) {
            // Each row spans 2*half+1 pixels, so the disc is 2r+1 across; r=3 gives a 7-pixel
            // centre row.
            int half = (int) Math.floor(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** Per-channel ARGB lerp. */
    public static int lerpColor(int a, int b, float t) {
        // t outside 0..1 is clamped to the nearest endpoint colour.
        if (t <= 0) return a;
        if (t >= 1) return b;
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF, aa = a >> 24 & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF, ba = b >> 24 & 0xFF;
        // Channels are truncated, not rounded: black to white at t=0.5 gives 127, not 128.
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        int aa2 = (int) (aa + (ba - aa) * t);
        return (aa2 << 24) | (r << 16) | (g << 8) | bl;
    }
}
