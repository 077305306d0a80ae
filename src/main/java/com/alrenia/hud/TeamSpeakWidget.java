/*
 * Draws a scalable, draggable HUD panel showing the TeamSpeak channel and its users, and turns
 * clicks on it into chat commands. The owner pushes the channel name, users and connection state
 * through the setters. Each render then publishes the panel's screen rectangle to static fields
 * and installs GLFW scroll and mouse-button callbacks that chain to the previous ones. It applies
 * pending scroll and drag input, then draws either a status line or a header plus one row per
 * visible user. A click stores a command in pendingChatCommand, which tick later passes to a new
 * class_408; scale and position live in ModConfig and are saved after scrolling or dragging.
 */
package com.alrenia.hud;

import com.alrenia.TSUser;
import com.alrenia.config.ModConfig;
import com.alrenia.teamspeak.TeamSpeakClient;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWMouseButtonCallbackI;
import org.lwjgl.glfw.GLFWScrollCallbackI;

@Environment(EnvType.CLIENT)
public class TeamSpeakWidget {

    private final class_310 mc = class_310.method_1551();
    private final TeamSpeakClient tsClient;

    /**
     * Only the public setters change these, and every render reads them; users starts as an empty
     * list, so the loops work before the first update.
     */
    private String channelName = "";
    private List<TSUser> users = List.of();
    private TeamSpeakClient.ConnectionState state = TeamSpeakClient.ConnectionState.DISCONNECTED;

    /**
     * dragging is set by a left press inside the widget in handleInteraction; the offsets keep the
     * grab point fixed relative to the widget's corner while it moves.
     */
    private boolean dragging = false;
    private int dragOffsetX;
    private int dragOffsetY;

    // ---- scroll-wheel scale control ----

    private static final int MIN_SCALE = 8;
    private static final int MAX_SCALE = 24;
    /**
     * Scroll deltas collected by the GLFW callback, which can fire between frames; handleScroll
     * turns them into whole scale steps on the next render.
     */
    private static double scrollAccumulator = 0.0;
    /**
     * Callbacks that were registered before these handlers; each handler forwards events to them
     * so the other input handling still receives them.
     */
    private static GLFWScrollCallbackI previousScrollCallback;
    private static GLFWMouseButtonCallbackI previousMouseButtonCallback;
    /**
     * The most recently constructed widget, which the static mouse callback uses to reach instance
     * state.
     */
    private static TeamSpeakWidget instance;

    /**
     * Set by handleWidgetClick, then read and cleared by tick, so a click seen during input
     * handling acts on the next tick.
     */
    private String pendingChatCommand = null;

    /**
     * Screen rectangle from the last render, shared with the static GLFW callbacks for hit tests;
     * it holds zeros until render has run once.
     */
    private static int widgetBoundsX;
    private static int widgetBoundsY;
    private static int widgetBoundsW;
    private static int widgetBoundsH;

    public TeamSpeakWidget(TeamSpeakClient tsClient) {
        this.tsClient = tsClient;
        instance = this;
    }

    /**
     * Returns early once a previous scroll callback has been stored. The registered callback adds
     * the vertical offset to scrollAccumulator only while mc.field_1755 is a class_408 and the
     * cursor lies inside the last-rendered bounds. In every branch the event is still passed to
     * the previous callback, so scrolling over the widget also reaches the other handler.
     */
    private static void ensureScrollCallback() {
        if (previousScrollCallback != null) return;
        long window = class_310.method_1551().method_22683().method_4490();
        previousScrollCallback = org.lwjgl.glfw.GLFW.glfwSetScrollCallback(window, (w, xoff, yoff) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof class_408) {
                double mx = mc.field_1729.method_68879(mc.method_22683());
                double my = mc.field_1729.method_68883(mc.method_22683());
                if (mx < widgetBoundsX || mx > widgetBoundsX + widgetBoundsW
                        || my < widgetBoundsY || my > widgetBoundsY + widgetBoundsH) {
                    if (previousScrollCallback != null) previousScrollCallback.invoke(w, xoff, yoff);
                    return;
                }
                // Scroll wheel to scale
                scrollAccumulator += yoff;
                if (previousScrollCallback != null) previousScrollCallback.invoke(w, xoff, yoff);
                return;
            }
            if (previousScrollCallback != null) previousScrollCallback.invoke(w, xoff, yoff);
        });
    }

    /**
     * Reacts only to a left-button release over the widget while mc.field_1755 is a class_408. The
     * release counts as a click unless a drag moved 3 px or more. The event is withheld from the
     * previous callback only when a chat command is pending afterwards, e.g. after a release on a
     * user row queued /tsmsg.
     */
    private static void ensureMouseButtonCallback() {
        if (previousMouseButtonCallback != null) return;
        long window = class_310.method_1551().method_22683().method_4490();
        previousMouseButtonCallback = org.lwjgl.glfw.GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            class_310 mc = class_310.method_1551();
            boolean handled = false;

            if (mc.field_1755 instanceof class_408 && button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                    && action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {

                double mx = mc.field_1729.method_68879(mc.method_22683());
                double my = mc.field_1729.method_68883(mc.method_22683());

                if (mx >= widgetBoundsX && mx <= widgetBoundsX + widgetBoundsW
                        && my >= widgetBoundsY && my <= widgetBoundsY + widgetBoundsH) {
                    TeamSpeakWidget wgt = instance;
                    // The release that ends a drag (3 px or more, as in handleInteraction) is no click.
                    if (wgt != null && !(wgt.dragging && Math.hypot(mx - wgt.pressX, my - wgt.pressY) >= 3)) {
                        wgt.handleWidgetClick(mx, my);
                        handled = (wgt.pendingChatCommand != null);
                    }
                }
            }

            if (previousMouseButtonCallback != null && !handled)
                previousMouseButtonCallback.invoke(w, button, action, mods);
        });
    }

    /**
     * Clamps the configured scale into 8..24, so a config value of 40 behaves as 24.
     */
    private int scale() {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, config().widgetScale));
    }

    private static final float BASE_SCALE = 10.0f;

    /**
     * Factor relative to BASE_SCALE: scale 10 gives 1.0, 24 gives 2.4 and 8 gives 0.8; the sizes
     * below are multiplied by it.
     */
    private float fs() { return scale() / BASE_SCALE; }

    private static final int PADDING = 3;
    private static final int CORNER_RADIUS = 4;
    /**
     * At factor 1.0 avatars are 12 px and rows 15 px; at 2.4 they are 29 and 35 px; at 0.8 the
     * avatar is max(8, 10) = 10 px and rows are 12 px.
     */
    private int avatarSize() { return Math.max(8, Math.round(12 * fs())); }
    private int rowHeight()   { return Math.round(14 * fs()) + 1; }

    // ---- public API ----

    public void setChannelName(String name) { this.channelName = name; }
    public void setUsers(List<TSUser> users) { this.users = users; }
    public void setState(TeamSpeakClient.ConnectionState state) { this.state = state; }

    // ---- geometry helpers ----

    private int width() { return Math.round(180 * fs()); }

    /**
     * When not connected this is one row plus padding, 21 px at factor 1.0. When connected, a 6 px
     * gap follows the header, matching PADDING plus the 1 px separator plus the 2 px used in
     * render. Then comes one row per visible user, at least one, so four users give 3+15+6+60+3 =
     * 87 px and none give 42.
     */
    private int height() {
        if (state != TeamSpeakClient.ConnectionState.CONNECTED) {
            return PADDING + rowHeight() + PADDING;
        }
        int rows = Math.max(1, visibleUserCount());
        return PADDING + rowHeight() + 6 + rows * rowHeight() + PADDING;
    }

    /**
     * Uses the same filter and cap as renderUsers and handleWidgetClick; if one changes without
     * the others, the height and the clickable rows no longer match what is drawn.
     */
    private int visibleUserCount() {
        int max = config().maxDisplayedClients;
        int count = 0;
        for (TSUser u : users) {
            if (count >= max) break;
            if (u.getNickname() == null) continue;
            if (u.isQuery() && !config().displayServerQueries) continue;
            count++;
        }
        return count;
    }

    /**
     * Dragging, click handling and the hint depend on this, and the GLFW callbacks apply the same
     * class_408 check to scrolling.
     */
    private boolean editMode() {
        return mc.field_1755 instanceof class_408;
    }

    /**
     * mouseDownPrev turns the polled button level into press and release edges. pressX and pressY
     * keep the press point for the click threshold. dirty marks a moved position that has not been
     * saved yet.
     */
    private boolean mouseDownPrev = false;
    private double pressX, pressY;
    private boolean dirty = false;

    // ---- render entry ----

    public void render(class_332 graphics, float tickDelta) {
        // Returns before updating the bounds, so while hidden the callbacks keep using the
        // previous rectangle.
        if (!config().widgetVisible) return;
        if (mc.field_1690.field_1842) return;

        ModConfig config = config();
        int x = config.widgetX;
        int y = config.widgetY;
        int w = width();
        int h = height();

        // Bounds are published before the callbacks are installed and before interaction runs, so
        // this frame's hit tests use the current size.
        widgetBoundsX = x;
        widgetBoundsY = y;
        widgetBoundsW = w;
        widgetBoundsH = h;

        ensureScrollCallback();
        ensureMouseButtonCallback();

        // Scroll and drag are applied before drawing, but x, y, w and h were read above, so the
        // panel rectangle shows the change on the next frame.
        handleScroll(config);
        handleInteraction(config);
        renderPanel(graphics, x, y, w, h);

        if (state != TeamSpeakClient.ConnectionState.CONNECTED) {
            renderStatus(graphics, x, y, w);
        } else {
            int contentY = y + PADDING;
            renderHeader(graphics, x, contentY, w);
            int sepY = contentY + rowHeight() + PADDING;
            renderSeparator(graphics, x, sepY, w);
            // User rows start 3 px below the separator line: 1 px for the line and a 2 px gap,
            // matching usersStart in handleWidgetClick.
            renderUsers(graphics, x, sepY + 1 + 2, w);
        }

        if (editMode()) drawHint(graphics, x, y + h + 2);
    }

    // ---- interaction ----

    private void handleScroll(ModConfig config) {
        // Rounds the accumulated scroll: 0.4 rounds to 0 and is kept for later notches, while 1.6
        // becomes 2 scale steps. The accumulator is cleared only after a non-zero step has been
        // saved.
        if (scrollAccumulator == 0) return;
        int delta = (int) Math.round(scrollAccumulator);
        if (delta == 0) return;
        config.widgetScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, config.widgetScale + delta));
        config.save();
        scrollAccumulator = 0;
    }

    private void handleInteraction(ModConfig config) {
        // Leaving edit mode in the middle of a drag ends it and saves any unsaved position.
        if (!editMode()) {
            if (dragging) {
                if (dirty) config.save();
                dragging = false;
                dirty = false;
            }
            return;
        }

        // Polls the button on the current GL context every frame; pressed and released are each
        // true for a single frame.
        long handle = GLFW.glfwGetCurrentContext();
        boolean leftDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean pressed  = leftDown && !mouseDownPrev;
        boolean released = !leftDown && mouseDownPrev;
        mouseDownPrev = leftDown;

        double mx = mc.field_1729.method_68879(mc.method_22683());
        double my = mc.field_1729.method_68883(mc.method_22683());

        int x = config.widgetX, y = config.widgetY;
        int w = width(), h = height();
        boolean inWidget = mx >= x && mx <= x + w && my >= y && my <= y + h;

        // Stores the grab point relative to the corner so the widget does not jump to the cursor.
        if (pressed && inWidget) {
            dragging = true;
            dragOffsetX = (int)(mx - x);
            dragOffsetY = (int)(my - y);
            pressX = mx; pressY = my;
        }

        if (released) {
            boolean wasDragging = dragging;
            dragging = false;
            if (wasDragging) {
                double dx = mx - pressX, dy = my - pressY;
                // A release within 3 px of the press (squared distance under 9) counts as a click,
                // the same threshold the mouse callback uses.
                if (dx*dx + dy*dy < 9) handleWidgetClick(mx, my);
            }
            if (dirty) { config.save(); dirty = false; }
        }

        // Follows the cursor, clamped to [0, nw - w] and [0, nh - h]; e.g. nw 480 and w 180 limit
        // x to 300. Saving waits for the release through dirty.
        if (dragging) {
            int nw = mc.method_22683().method_4486(), nh = mc.method_22683().method_4502();
            config.widgetX = (int) Math.max(0.0, Math.min(nw - w, mx - dragOffsetX));
            config.widgetY = (int) Math.max(0.0, Math.min(nh - h, my - dragOffsetY));
            dirty = true;
        }
    }

    /**
     * Needs chatBridge on and a connected state. A click on the header row queues /tschannel.
     * Otherwise the visible rows are walked with the render filter, and the row under the cursor
     * queues /tsmsg with that nickname. At factor 1.0 a click 20 px below usersStart lands in row
     * 1; clicks elsewhere leave pendingChatCommand as it was.
     */
    private void handleWidgetClick(double mx, double my) {
        if (!config().chatBridge) return;
        if (state != TeamSpeakClient.ConnectionState.CONNECTED) return;

        int x = config().widgetX, y = config().widgetY;
        if (mx < x || mx > x + width() || my < y || my > y + height()) return;

        int contentY = y + PADDING;

        if (my >= contentY && my <= contentY + rowHeight()) {
            pendingChatCommand = "/tschannel ";
            return;
        }

        int usersStart = contentY + rowHeight() + PADDING + 1 + 2;
        int max = config().maxDisplayedClients;
        int count = 0;
        for (TSUser user : users) {
            if (count >= max) break;
            if (user.getNickname() == null) continue;
            if (user.isQuery() && !config().displayServerQueries) continue;
            int rowY = usersStart + count * rowHeight();
            if (my >= rowY && my <= rowY + rowHeight()) {
                pendingChatCommand = "/tsmsg " + user.getNickname() + " ";
                return;
            }
            count++;
        }
    }

    /**
     * Copies and clears the command before method_1507, so each command is used once.
     */
    public void tick() {
        if (pendingChatCommand != null) {
            String command = pendingChatCommand;
            pendingChatCommand = null;
            mc.method_1507(new class_408(command, true));
        }
    }

    // ---- panel ----

    private void renderPanel(class_332 graphics, int x, int y, int w, int h) {
        // Transparent mode skips both the outer rectangle, 1 px larger on each side, and the
        // gradient body; the text is still drawn.
        if (config().widgetTransparent) return;

        HudRenderUtil.fillRoundedRect(graphics, x - 1, y - 1, w + 2, h + 2,
                CORNER_RADIUS + 1, 0x2A4FC3F7);

        HudRenderUtil.fillRoundedRectGradient(graphics, x, y, w, h,
                CORNER_RADIUS, 0xDE101318, 0xA60B0D11);
    }

    private void renderSeparator(class_332 graphics, int x, int y, int w) {
        graphics.method_25294(x + PADDING, y, x + w - PADDING, y + 1, 0x1FFFFFFF);
    }

    // ---- status ----

    private void renderStatus(class_332 graphics, int x, int y, int w) {
        String status;
        int dotColor;
        switch (state) {
            case CONNECTING -> { status = "Connecting..."; dotColor = 0xFFFBBF24; }
            // An empty last error falls back to a generic label.
            case ERROR      -> { String err = tsClient.getLastError(); status = err.isEmpty() ? "Error" : err; dotColor = 0xFFF87171; }
            default         -> { status = "Not connected"; dotColor = 0xFF9CA3AF; }
        }
        int rowY = y + PADDING;
        // The dot centre is 3 px right of the padding and the text starts at 9 px, leaving room
        // for the dot's radius.
        renderLiveDot(graphics, x + PADDING + 3, rowY + rowHeight() / 2, dotColor);
        text(graphics, class_2561.method_43470(status), x + PADDING + 9, rowY + (rowHeight() - textHeightPx()) / 2f, 0xFF9CA3AF, true);
    }

    // ---- header ----

    private void renderHeader(class_332 graphics, int x, int y, int w) {
        renderLiveDot(graphics, x + PADDING + 3, y + rowHeight() / 2, 0xFF4ADE80);

        String name = channelName;
        if (name == null || name.isEmpty()) name = "Unknown channel";
        if (config().prettyChannelName) name = prettyName(name);

        int emojiSize = Math.max(8, Math.round(9 * fs()));
        float textY = y + (rowHeight() - textHeightPx()) / 2f;
        // Space left for the name after the dot area, the right padding, the emoji and a 4 px gap:
        // 180-12-3-9-4 = 152 px at factor 1.0. Widths from mc.field_1772 are unscaled, so they are
        // multiplied by fs() for the comparison. The limit is divided by fs() before method_27523.
        int availablePx = w - (PADDING + 9) - PADDING - emojiSize - 4;
        if (mc.field_1772.method_1727(name) * fs() > availablePx)
            name = mc.field_1772.method_27523(name, (int)(availablePx / fs()));

        text(graphics, class_2561.method_43470(name), x + PADDING + 9, textY, 0xFFE8F0F8, true);

        TSUser self = selfUser();
        if (self != null) {
            int ex = x + w - PADDING - emojiSize;
            int ey = y + (rowHeight() - emojiSize) / 2;
            StatusEmoji.of(self).render(graphics, ex, ey, emojiSize);
        }
    }

    /**
     * Prefers the client's own record and falls back to the first isSelf entry in the list; null
     * leaves out the header emoji.
     */
    private TSUser selfUser() {
        TSUser direct = tsClient.getSelfUser();
        if (direct != null) return direct;
        for (TSUser u : users) if (u.isSelf()) return u;
        return null;
    }

    private void renderLiveDot(class_332 graphics, int cx, int cy, int color) {
        // The outer radius is 3 px at factor 1.0, at least 2. The inner dot is a third of that, at
        // least 1 px.
        int r = Math.max(2, Math.round(3 * fs()));
        HudRenderUtil.fillCircle(graphics, cx, cy, r, color);
        HudRenderUtil.fillCircle(graphics, cx, cy, Math.max(1, r / 3), 0xFFFFFFFF);
    }

    // ---- user list ----

    private void renderUsers(class_332 graphics, int x, int y, int w) {
        // Only an empty list shows the placeholder; its text is indented as if an avatar were
        // present.
        if (users.isEmpty()) {
            text(graphics, class_2561.method_43470("Channel is empty"), x + PADDING + avatarSize() + 5,
                    y + (rowHeight() - textHeightPx()) / 2f, 0xFF6B7280, true);
            return;
        }

        int max = config().maxDisplayedClients;
        int count = 0;
        int rowW = w - PADDING * 2;

        for (TSUser user : users) {
            if (count >= max) break;
            if (user.getNickname() == null) continue;
            if (user.isQuery() && !config().displayServerQueries) continue;

            renderUser(graphics, x + PADDING, y, rowW, user);
            y += rowHeight();
            count++;
        }
    }

    private void renderUser(class_332 graphics, int x, int y, int rowW, TSUser user) {
        int iSize = avatarSize();
        int iconY = y + (rowHeight() - iSize) / 2;

        // Talking rows get a faint tint and a 1 px bar inset 2 px at the top and bottom; rowW +
        // PADDING - 2 stretches the tint toward the panel's right edge.
        if (user.isTalking()) {
            graphics.method_25294(x + 1, y, x + rowW + PADDING - 2, y + rowHeight(), 0x1422C55E);
            graphics.method_25294(x + 1, y + 2, x + 2, y + rowHeight() - 2, 0xFF22C55E);
        }

        renderAvatar(graphics, x + 1, iconY, iSize, user);

        int emojiSize = Math.max(8, Math.round(9 * fs()));
        int textX = x + iSize + 5;
        float textY = y + (rowHeight() - textHeightPx()) / 2f;
        // Budget for the name after the avatar, its 5 px gap plus 2 px, the emoji, and 2 px more.
        int availablePx = rowW - iSize - 7 - emojiSize - 2;
        String name = user.getNickname();
        if (mc.field_1772.method_1727(name) * fs() > availablePx)
            name = mc.field_1772.method_27523(name, (int)(availablePx / fs()));

        class_5250 text = class_2561.method_43470(name);
        if (user.isSelf()) text = text.method_27694(s -> s.method_10982(true));
        if (user.isAway()) text = text.method_27694(s -> s.method_36140(true));

        // The away suffix needs the setting on and a non-empty message. Messages over 18
        // characters are cut to 18 plus two dots, so a 25-character message becomes 20 characters.
        // The whole suffix is dropped if name plus suffix would not fit.
        if (user.isAway() && user.getAwayMessage() != null
                && config().displayAwayMessage && !user.getAwayMessage().isEmpty()) {
            String awayMsg = user.getAwayMessage();
            if (awayMsg.length() > 18) awayMsg = awayMsg.substring(0, 18) + "..";
            String suffix = " [" + awayMsg + "]";
            if ((mc.field_1772.method_1727(name) + mc.field_1772.method_1727(suffix)) * fs() > availablePx) suffix = "";
            // Wraps the name and the suffix in an empty parent so each keeps its own style.
            text = class_2561.method_43470("").method_10852(text).method_10852(
                    class_2561.method_43470(suffix).method_27694(s -> s.method_10978(true).method_36140(true)));
        }

        text(graphics, text, textX, textY, nameColor(user), true);

        StatusEmoji.of(user).render(graphics,
                x + rowW - emojiSize - 1,
                y + (rowHeight() - emojiSize) / 2,
                emojiSize);
    }

    private void renderAvatar(class_332 graphics, int x, int y, int size, TSUser user) {
        int radius = Math.max(2, size / 4);
        HudRenderUtil.fillRoundedRect(graphics, x, y, size, size, radius, avatarColor(user));
        if (user.isTalking())
            HudRenderUtil.fillRoundedRect(graphics, x - 1, y - 1, size + 2, size + 2, radius + 1, 0x66FFFFFF);

        // The initial is the upper-cased first character, or ? for an empty nickname; it is
        // centred using its scaled width and the scaled line height.
        String letter = user.getNickname().isEmpty() ? "?" : String.valueOf(Character.toUpperCase(user.getNickname().charAt(0)));
        class_2561 c = class_2561.method_43470(letter).method_27694(s -> s.method_10982(true));
        float tw = mc.field_1772.method_27525(c) * fs();
        float th = textHeightPx();
        text(graphics, c, x + (size - tw) / 2f, y + (size - th) / 2f, 0xFFFFFFFF, true);
    }

    // ---- hint ----

    private void drawHint(class_332 graphics, int x, int y) {
        text(graphics, class_2561.method_43470("Move: drag  |  Resize: scroll"), x, y, 0x88FFFFFF, true);
    }

    // ---- text helper ----

    private float textHeightPx() { return mc.field_1772.field_2000 * fs(); }

    /**
     * Draws at screen coordinates x, y with glyphs scaled by fs(). The matrix is translated before
     * scaling, so the position stays unscaled. It is popped afterwards so later drawing is
     * unaffected.
     */
    private void text(class_332 graphics, class_2561 sc, float x, float y, int color, boolean shadow) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(fs(), fs());
        graphics.method_51439(mc.field_1772, sc, 0, 0, color, shadow);
        graphics.method_51448().popMatrix();
    }

    /**
     * The first match wins, so a self user keeps the self colour even when talking or muted, and
     * deafened outranks muted.
     */
    private int avatarColor(TSUser u) {
        if (u.isSelf())                                    return 0xFF3B82F6;
        if (u.isAway())                                    return 0xFFF59E0B;
        if (u.isHardwareDeafened() || u.isDeafened())     return 0xFFEF4444;
        if (u.isHardwareMuted()    || u.isMuted())        return 0xFFFBBF24;
        if (u.isTalking())                                 return 0xFF22C55E;
        return 0xFF9CA3AF;
    }

    /**
     * Same order of checks as avatarColor, so the name and the avatar follow the same precedence.
     */
    private int nameColor(TSUser u) {
        if (u.isSelf())                                    return 0xFFFFFFFF;
        if (u.isAway())                                    return 0xFFF59E0B;
        if (u.isHardwareDeafened() || u.isDeafened())     return 0xFFF87171;
        if (u.isHardwareMuted()    || u.isMuted())        return 0xFFFBBF24;
        if (u.isTalking())                                 return 0xFFA7E8B5;
        return 0xFFD3D9E0;
    }

    /**
     * First removes cspacer tags with optional digits, then any other bracketed tag and the spaces
     * after it, so "[cspacer3] [x] Lobby" becomes "Lobby".
     */
    private String prettyName(String name) {
        return name.replaceAll("\\[cspacer\\d*\\]\\s*", "")
                   .replaceAll("\\[.*?\\]\\s*", "")
                   .trim();
    }

    /**
     * Fetched through ModConfig.getInstance() on every call instead of being kept in a field.
     */
    private ModConfig config() { return ModConfig.getInstance(); }
}
