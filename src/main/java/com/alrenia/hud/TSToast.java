package com.alrenia.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;
import net.minecraft.class_5250;

import org.joml.Matrix3x2f;

/**
 * TS notification toast: status emoji on the left, title on top, colored
 * message below. The colored line's hue and the glyph carry the event family
 * (joined/left/moved/channel/chat/PM/poke).
 */
@Environment(EnvType.CLIENT)
public class TSToast implements class_368 {

    /**
     * With the icon at y=8 this leaves 8 px above and below inside TOAST_HEIGHT.
     */
    private static final int   ICON_SIZE = 16;          // icon size in px
    private static final int   TOAST_HEIGHT = 32;

    // Currently-on-screen click toasts (clickable ones only) so the mouse can use them live.
    private static final Set<TSToast> ACTIVE_CLICKABLE = ConcurrentHashMap.newKeySet();

    /** Event families — the color/glyph combination that gives each event a hint of what it was. */
    @Environment(EnvType.CLIENT)
    public enum Type {
        /**
         * The glyph keeps its own StatusEmoji colour; this colour drives only the accent stripe
         * and the message's default colour. Families share glyphs and colours (MOVE and PM both
         * use 0xFFF59E0B), so only the pair tells them apart.
         */
        JOIN(0xFF22C55E, StatusEmoji.TALKING),       // someone arrived in your channel
        LEAVE(0xFFEF4444, StatusEmoji.DEAFENED),      // someone left your channel
        MOVE(0xFFF59E0B, StatusEmoji.AWAY),           // someone moved (here or away)
        CHANNEL(0xFFFBBF24, StatusEmoji.MUTED),       // you switched channels
        MESSAGE(0xFF4FC3F7, StatusEmoji.TALKING),     // channel chat
        PM(0xFFF59E0B, StatusEmoji.MUTED),            // private message
        POKE(0xFFF472B6, StatusEmoji.AWAY);           // poked (nudge) — pink

        private final int color;
        private final StatusEmoji icon;
        Type(int color, StatusEmoji icon) { this.color = color; this.icon = icon; }
        public int color() { return color; }
    }

    private final Type type;
    private final class_2561 title;
    private final class_2561 message;
    private final long createdAt;
    private long hideAt;
    private boolean hidden;
    private String clickCommand; // null = not clickable; else click → fill chat with this command
    private int renderX, renderY; // last drawn top-left, for mouse hit-testing (tracked via the pose matrix)

    public TSToast(Type type, class_2561 title, class_2561 message) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.createdAt = System.currentTimeMillis();
        // Default display window is 5 seconds from creation.
        this.hideAt = this.createdAt + 5000;
    }

    public long createdAt() { return createdAt; }

    /** Restart the display window and make the toast visible again. */
    public void resetTimer(long durationMs) {
        // Counts from now, not from createdAt, which keeps its original value; also brings back a
        // toast already marked hidden.
        this.hideAt = System.currentTimeMillis() + durationMs;
        this.hidden = false;
    }

    // ---- factories ----

    public static TSToast joined(String nickname, String channel) {
        return new TSToast(Type.JOIN, class_2561.method_43470("TeamSpeak"),
                action(nickname, "joined the channel", Type.JOIN.color()));
    }

    public static TSToast left(String nickname) {
        return new TSToast(Type.LEAVE, class_2561.method_43470("TeamSpeak"),
                action(nickname, "left the channel", Type.LEAVE.color()));
    }

    /** Someone moved INTO the local user's channel ("nick moved to your channel"). */
    public static TSToast moved(String nickname, String channel) {
        return new TSToast(Type.MOVE, class_2561.method_43470("TeamSpeak"),
                action(nickname, "moved to your channel", Type.MOVE.color()));
    }

    /** They moved to a channel the local user is NOT in ("nick moved to another channel"). */
    public static TSToast movedAway(String nickname) {
        return new TSToast(Type.MOVE, class_2561.method_43470("TeamSpeak"),
                action(nickname, "moved to another channel", Type.MOVE.color()));
    }

    public static TSToast channel(String channel) {
        class_5250 msg = class_2561.method_43473()
                .method_10852(class_2561.method_43470("Now in ").method_27694(s -> s.method_36139(0xFF9CA3AF)))
                .method_10852(class_2561.method_43470(channel).method_27694(s -> s.method_36139(0xFF4FC3F7)));
        return new TSToast(Type.CHANNEL, class_2561.method_43470("TeamSpeak"), msg);
    }

    public static TSToast bridge(boolean pm, class_2561 message) {
        return new TSToast(pm ? Type.PM : Type.MESSAGE,
                class_2561.method_43470("TeamSpeak"), message);
    }

    /** A poke (nudge) from someone — "nick poked you: message" — clickable to reply. */
    public static TSToast poke(String nickname, String message) {
        class_5250 msg = class_2561.method_43473()
                .method_10852(class_2561.method_43470(nickname).method_27694(s -> s.method_36139(Type.POKE.color)))
                .method_10852(class_2561.method_43470(" poked you").method_27694(s -> s.method_36139(0xFFB8C0CC)));
        // A null or empty message drops the ": message" suffix, leaving just "nick poked you".
        if (message != null && !message.isEmpty())
            msg.method_10852(class_2561.method_43470(": " + message).method_27694(s -> s.method_36139(0xFFE8F0F8)));
        TSToast t = new TSToast(Type.POKE, class_2561.method_43470("TeamSpeak"), msg);
        // clicking a poke toast fills your chat with "/tspoke <nick> " so you can type a message to reply
        t.clickCommand = "/tspoke " + nickname + " ";
        return t;
    }

    // ---- live click support (mouse) ----

    public boolean isClickable() { return clickCommand != null; }
    public String getClickCommand() { return clickCommand; }

    /** Mark a clickable toast live/active so a mouse cursor can target it. */
    public static void markActive(TSToast t) { if (t.isClickable()) ACTIVE_CLICKABLE.add(t); }
    /** The currently-active clickable toasts (for mouse hit-testing). */
    public static List<TSToast> activeClickable() { return new ArrayList<>(ACTIVE_CLICKABLE); }
    /** Render bounds {x, y, w, h} of the most recent frame draw — source of truth for hit-testing. */
    public int[] getRenderBounds() { return new int[]{ renderX, renderY, method_29049(), method_29050() }; }

    private static class_2561 action(String nickname, String rest, int color) {
        // Nickname in the family color, the rest in grey.
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470(nickname).method_27694(s -> s.method_36139(color)))
                .method_10852(class_2561.method_43470(" " + rest).method_27694(s -> s.method_36139(0xFFB8C0CC)));
    }

    // ---- class_368 ----

    @Override
    public class_368.class_369 method_61988() {
        // Once hidden is set it stays set until resetTimer clears it.
        return hidden ? class_368.class_369.field_2209 : class_368.class_369.field_2210;
    }

    @Override
    public void method_61989(class_374 toastManager, long time) {
        // Hiding follows wall-clock time against hideAt, not the time argument.
        if (System.currentTimeMillis() > hideAt) {
            hidden = true;
        }
        // Drop out of the click set as soon as it's retired.
        if (hidden) ACTIVE_CLICKABLE.remove(this);
    }

    @Override
    public void method_1986(class_332 graphics, class_327 font, long time) {
        // Remember where the parent drew us so mouse hit-tests line up.
        Matrix3x2f m = graphics.method_51448();
        float sx = m.m00(), sy = m.m11();
        // Divides the pose translation by its scale to get pre-scale coordinates, e.g. m20=300
        // with m00=2 gives renderX=150. A zero scale keeps the raw translation instead of dividing
        // by zero.
        renderX = Math.round(sx == 0 ? m.m20() : m.m20() / sx);
        renderY = Math.round(sy == 0 ? m.m21() : m.m21() / sy);
        // Two-layer card: faint outer frame, then a vertical gradient body with rounded corners.
        int w = method_29049(), h = method_29050();
        // One pixel larger on every side, with radius 5 around the body's radius 4, so it shows as
        // a thin outline; drawn first so the body covers its centre.
        HudRenderUtil.fillRoundedRect(graphics, -1, -1, w + 2, h + 2, 5, 0x2A4FC3F7); // faint blue frame
        // Alpha fades from 0xDE at the top to 0xA6 at the bottom.
        HudRenderUtil.fillRoundedRectGradient(graphics, 0, 0, w, h, 4, 0xDE101318, 0xA60B0D11);
        // accent stripe in the family color
        graphics.method_25294(2, 8, 3, h - 8, type.color);

        // event emoji on the left
        int iconX = 10, iconY = 8;
        // The icon spans x 10..26, leaving a gap before the text column at 32.
        type.icon.render(graphics, iconX, iconY, ICON_SIZE);

        // title (white) and message (family color) to the right of the icon
        int textX = 32;
        graphics.method_51439(font, title, textX, 7, 0xFFFFFFFF, false);
        // Segments styled with their own colour keep it; type.color applies to the rest.
        graphics.method_51439(font, message, textX, 18, type.color, false);
    }

    @Override
    public int method_29049() {
        // Width follows the longer of the two lines because text never wraps; height stays fixed
        // at TOAST_HEIGHT.
        int textW = Math.max(fontWidth(title), fontWidth(message));
        // 32 is the text column start and 12 the right padding, with a 160 px floor: 200 px of
        // text gives 244, and short text gives 160.
        return Math.max(160, textW + 32 + 12);
    }

    @Override
    public int method_29050() {
        return TOAST_HEIGHT;
    }

    private int fontWidth(class_2561 text) {
        // Measured with the client's own font instance, not the font handed to render.
        return class_310.method_1551().field_1772.method_27525(text);
    }
}
