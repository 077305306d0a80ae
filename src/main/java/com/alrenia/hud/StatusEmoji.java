/*
 * Picks a status icon for a TSUser and draws it inside a size-by-size box using one-pixel-high
 * fills. The of method chooses the status, and render sends each constant to its own drawer. The
 * drawers are built from discs, rounded rectangles and a stamped diagonal line. Every dimension is
 * a fraction of size, rounded by r and usually clamped to at least one pixel, so the icons scale
 * with the box.
 */
package com.alrenia.hud;

import com.alrenia.TSUser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public enum StatusEmoji {
    TALKING  (0xFF22C55E),
    IDLE     (0xFF9CA3AF),
    MUTED    (0xFFFBBF24),
    DEAFENED (0xFFEF4444),
    AWAY     (0xFFF59E0B);

    private static final int SLASH_RED   = 0xFFEF4444;
    private static final int SLASH_WHITE = 0xFFFFFFFF;

    private final int color;

    StatusEmoji(int color) { this.color = color; }

    /**
     * The checks run in priority order, so a user who is muted and talking shows MUTED, and an
     * away user shows AWAY whatever else is set; hardware and software flags count the same.
     */
    public static StatusEmoji of(TSUser u) {
        if (u.isAway()) return AWAY;
        if (u.isHardwareDeafened() || u.isDeafened()) return DEAFENED;
        if (u.isHardwareMuted() || u.isMuted()) return MUTED;
        if (u.isTalking()) return TALKING;
        return IDLE;
    }

    public int color() { return color; }

    public void render(class_332 g, int x, int y, int size) {
        switch (this) {
            case TALKING  -> renderTalking(g, x, y, size, color);
            case IDLE     -> renderIdle(g, x, y, size, color);
            case MUTED    -> renderMuted(g, x, y, size, color);
            case DEAFENED -> renderDeafened(g, x, y, size, color);
            case AWAY     -> renderAway(g, x, y, size, color);
        }
    }

    /**
     * Talking and idle draw the same centred disc and differ only by colour.
     */
    private static void renderTalking(class_332 g, int x, int y, int size, int color) {
        fillCircle(g, x + size / 2, y + size / 2, circleR(size), color);
    }

    private static void renderIdle(class_332 g, int x, int y, int size, int color) {
        fillCircle(g, x + size / 2, y + size / 2, circleR(size), color);
    }

    /**
     * At size 16 the slash is round(2.08) = 2 pixels thick.
     */
    private static void renderMuted(class_332 g, int x, int y, int size, int color) {
        mic(g, x, y, size, color);
        diagonalSlash(g, x, y, size, Math.max(1, r(size, 0.13f)), SLASH_RED);
    }

    private static void renderDeafened(class_332 g, int x, int y, int size, int color) {
        int cx = x + size / 2, cy = y + size / 2;
        // At size 16 this gives ear discs of radius 3 at cx±5, one row below centre, and a 9×3
        // headband whose top is at cy-5.
        int earR = Math.max(1, r(size, 0.16f));
        int earY = cy + r(size, 0.04f);
        HudRenderUtil.fillCircle(g, cx - r(size, 0.30f), earY, earR, color);
        HudRenderUtil.fillCircle(g, cx + r(size, 0.30f), earY, earR, color);
        int bandW = r(size, 0.58f);
        int bandH = r(size, 0.16f);
        HudRenderUtil.fillRoundedRect(g, cx - bandW / 2, cy - r(size, 0.30f), bandW, bandH, Math.max(1, r(size, 0.08f)), color);
        diagonalSlash(g, x, y, size, Math.max(1, r(size, 0.13f)), SLASH_WHITE);
    }

    /**
     * The body, stand and base are stacked with no gaps: each part starts where the one above
     * ends. At size 16 the body is 8×10 from y+1, the stand is 1×2 and the base is 7×1, so the
     * icon ends at y+14.
     */
    private static void mic(class_332 g, int x, int y, int size, int color) {
        int cx = x + size / 2;
        int bodyW = Math.max(2, r(size, 0.50f));
        int bodyH = Math.max(3, r(size, 0.62f));
        int top   = y + Math.max(1, r(size, 0.08f));
        HudRenderUtil.fillRoundedRect(g, cx - bodyW / 2, top, bodyW, bodyH, Math.max(1, r(size, 0.16f)), color);
        int standW = Math.max(1, r(size, 0.09f));
        int standTop = top + bodyH;
        int standH = Math.max(1, r(size, 0.10f));
        // Adding standW - standW/2 on the right keeps the width exactly standW even when it is
        // odd.
        g.method_25294(cx - standW / 2, standTop, cx + standW - standW / 2, standTop + standH, color);
        int baseW = Math.max(3, r(size, 0.42f));
        int baseTop = standTop + standH;
        g.method_25294(cx - baseW / 2, baseTop, cx + baseW - baseW / 2, baseTop + Math.max(1, r(size, 0.08f)), color);
    }

    /**
     * At size 16 the radius is round(4.8) = 5, giving an 11-pixel-wide disc.
     */
    private static int circleR(int size) { return Math.max(1, r(size, 0.30f)); }

    private static void diagonalSlash(class_332 g, int x, int y, int size, int t, int color) {
        int inset = Math.max(1, r(size, 0.08f));
        line(g, x + inset, y + inset, x + size - inset, y + size - inset, t, color);
    }

    // Crescent moon with a bite taken out of the right side. Each row keeps
    // [disc-left, min(disc-right, cutout-left)).
    private static void renderAway(class_332 g, int x, int y, int size, int color) {
        // At size 16, R = 5 and the cutout circle sits 4 pixels right of centre.
        int cx = x + size / 2, cy = y + size / 2;
        int R = Math.max(1, r(size, 0.34f));
        int offset = Math.max(1, r(size, 0.27f));
        crescent(g, cx, cy, R, cx + offset, cy, color);
    }

    /**
     * The cutout uses the same radius R. At dy = 0 and offset 4, the row runs from cx-5 up to
     * cx-1. The check on right > aLeft skips rows that the cutout covers entirely.
     */
    private static void crescent(class_332 g, int cx, int cy, int R, int ncx, int ncy, int color) {
        for (int dy = -R; dy <= R; dy++) {
            int y = cy + dy;
            int halfA = (int) Math.floor(Math.sqrt(Math.max(0, R * R - dy * dy)));
            int aLeft = cx - halfA;
            int relY = y - ncy;
            int wB = 0;
            if (relY >= -R && relY <= R) wB = (int) Math.floor(Math.sqrt(Math.max(0, R * R - relY * relY)));
            int bLeft = ncx - wB;
            int right = Math.min(cx + halfA + 1, bLeft);
            if (right > aLeft) g.method_25294(aLeft, y, right, y + 1, color);
        }
    }

    private static void fillCircle(class_332 g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        for (int dy = -r; dy <= r; dy++) {
            // Flooring keeps every row inside the radius. For example, with r = 5 and dy = 3, half
            // is 4 and the row is 9 pixels wide.
            int half = (int) Math.floor(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.method_25294(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    // Square-stamp stroke.
    private static void line(class_332 g, int x1, int y1, int x2, int y2, int t, int color) {
        // Using the longer axis as the step count keeps consecutive stamps at most one pixel
        // apart. The minimum of 1 avoids dividing by zero when the two endpoints coincide.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        double dx = x2 - x1, dy = y2 - y1;
        for (int i = 0; i <= steps; i++) {
            int px = (int) Math.round(x1 + dx * i / steps);
            int py = (int) Math.round(y1 + dy * i / steps);
            // Each stamp is t×t. Even thicknesses extend one pixel further to the upper-left; for
            // example, t = 2 covers px-1 to px+1.
            g.method_25294(px - t / 2, py - t / 2, px + t - t / 2, py + t - t / 2, color);
        }
    }

    private static int r(int size, float f) { return Math.round(size * f); }
}
