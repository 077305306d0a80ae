/*
 * Builds a tabbed settings panel that edits the shared ModConfig instance and drives the TeamSpeak
 * connection. method_25426 lays out four tab buttons, the widgets of the selected tab and a Done
 * button, then sizes the panel from the row count the tab's init method returns. Switching tabs
 * saves pending text, changes tab and runs method_25426 again. Toggles and the slider write and
 * save the config on each change, while text fields reach the config only through saveTextFields,
 * which runs on tab switch, Connect, Done and method_25419. method_25394 paints the panel, header
 * and status footer, then the widgets, which the inner button classes draw themselves.
 */
package com.alrenia.config;

import com.alrenia.AlreNiaClient;
import com.alrenia.hud.HudRenderUtil;
import com.alrenia.teamspeak.TeamSpeakClient;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public class SettingsScreen extends class_437 {
    private static final int BTN_WIDTH = 260;
    private static final int BTN_HEIGHT = 20;
    private static final int GAP = BTN_HEIGHT + 4; // a row and a 4 px gap
    private static final int PANEL_W = 360;
    private static final int RADIUS = 4;

    private final class_437 parent;
    /**
     * Fetched again on every run of method_25426, so each layout works on the current shared
     * instance.
     */
    private ModConfig config;

    // Widgets
    private class_342 apiKeyField;
    private class_4185 connectBtn;
    private class_4185 deleteApiKeyBtn;
    private class_342 maxClientsField;
    private ScaleSlider scaleSlider;
    private class_342 afkDelayField;
    private class_342 afkMessageField;

    private int tab; // 0=General, 1=Widget, 2=Toasts, 3=Control

    private int panelX, panelY, panelH;
    private int contentRows; // count of stacked rows in current tab (for panel sizing)

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("TeamSpeak"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs on every layout, including the one after a tab switch, so the new widgets always
        // read fresh config values.
        this.config = ModConfig.getInstance();
        method_37067();

        // Modal panel
        panelX = (field_22789 - PANEL_W) / 2;
        // panelX centres PANEL_W within field_22789; for example 480 gives (480 - 360) / 2 = 60.
        // The panel top is fixed at 28.
        panelY = 28;

        // Tab buttons row
        int tabX = panelX + 10;
        int tabW = 80;
        int tabY = panelY + 34;
        // Four 80 px tabs 6 px apart start 10 px in, so the last one ends at 10 + 3 * 86 + 80 =
        // 348, inside the 360 px panel.
        for (int i = 0; i < 4; i++) {
            // The click handler saves text fields before switching, because the next layout builds
            // new widgets from config values and unsaved edits in the old fields would not carry
            // over.
            final int idx = i;
            method_37063(new TabButton(tabX + i * (tabW + 6), tabY, tabW, BTN_HEIGHT, tabLabel(idx),
                    idx == tab, () -> { saveTextFields(); tab = idx; method_25426(); }));
        }

        // Content starts below the tab row plus a 12 px gap, at panelY + 66.
        int contentY = tabY + BTN_HEIGHT + 12;
        // Each init method returns how many GAP-tall rows it stacked. This count must match the
        // rows it actually adds, or the panel height, Done button and footer land in the wrong
        // place.
        switch (tab) {
            case 0 -> contentRows = initGeneralTab(panelX, contentY);
            case 1 -> contentRows = initWidgetTab(panelX, contentY);
            case 2 -> contentRows = initToastTab(panelX, contentY);
            default -> contentRows = initControlTab(panelX, contentY);
        }

        // Panel geometry depends on content
        panelH = 34 + BTN_HEIGHT + 12 + contentRows * GAP + 12 + BTN_HEIGHT + 22;

        // Done button section under content
        int doneX = panelX + PANEL_W / 2 - 50;
        // The Done button sits 8 px below the last row. With 7 rows, panelH is 34 + 20 + 12 + 168
        // + 12 + 20 + 22 = 288, the button spans panelY + 242 to 262, and the footer at panelH -
        // 18 sits at panelY + 270, 8 px below it.
        int doneY = contentY + contentRows * GAP + 8;
        // Done saves text fields and then calls method_25419, which saves them a second time
        // before leaving.
        method_37063(new StyledButton(doneX, doneY, 100, BTN_HEIGHT, class_2561.method_43471("gui.done"), () -> {
            saveTextFields();
            method_25419();
        }, true));
    }

    /**
     * Any index past 2 reads Control, matching the default branch of the tab switch.
     */
    private class_2561 tabLabel(int idx) {
        return switch (idx) {
            case 0 -> class_2561.method_43470("General");
            case 1 -> class_2561.method_43470("Widget");
            case 2 -> class_2561.method_43470("Toasts");
            default -> class_2561.method_43470("Control");
        };
    }

    /**
     * Rows are centred at panelX + 180 - 130 = panelX + 50; the tab returns 7 rows.
     */
    private int initGeneralTab(int panelX, int y) {
        int x = panelX + PANEL_W / 2 - BTN_WIDTH / 2;

        // API Key
        apiKeyField = new class_342(field_22793, x, y, BTN_WIDTH, BTN_HEIGHT, class_2561.method_43470("API Key"));
        // Starts from the stored key; edits reach config.apiKey only through saveTextFields.
        apiKeyField.method_1852(config.apiKey);
        apiKeyField.method_47400(class_7919.method_47407(
                class_2561.method_43470("API key from the TS3 ClientQuery plugin (not the server query key)")));
        method_37063(apiKeyField);
        y += GAP;

        // Resolve API key automatically
        addToggle(x, y, "Resolve API Key automatically",
                () -> config.resolveAPIKey, v -> config.resolveAPIKey = v);
        y += GAP;

        // Clears both the field and config.apiKey and saves immediately. Clearing the field as
        // well keeps a later saveTextFields from writing the old key back.
        deleteApiKeyBtn = new StyledButton(x, y, BTN_WIDTH, BTN_HEIGHT, class_2561.method_43470("Delete saved key"), () -> {
            apiKeyField.method_1852("");
            config.apiKey = "";
            config.save();
        }, false);
        method_37063(deleteApiKeyBtn);
        y += GAP;

        // Auto-connect
        addToggle(x, y, "Auto-Connect",
                () -> config.autoConnect, v -> config.autoConnect = v);
        y += GAP;

        // Chat bridge
        addToggle(x, y, "Chat bridge (TS \u2194 MC)",
                () -> config.chatBridge, v -> config.chatBridge = v);
        y += GAP;

        // Bridge as toast
        addToggle(x, y, "Bridge messages as toast",
                () -> config.bridgeToast, v -> config.bridgeToast = v, () -> !config.chatBridge);
        y += GAP;

        // Connect button
        TeamSpeakClient.ConnectionState state = AlreNiaClient.tsClient != null
                ? AlreNiaClient.tsClient.getState()
                : TeamSpeakClient.ConnectionState.DISCONNECTED;
        // A null tsClient counts as DISCONNECTED, so the button reads Connect. The label is fixed
        // at layout time and afterwards changes only through refreshConnectButton.
        boolean connected = state == TeamSpeakClient.ConnectionState.CONNECTED;
        connectBtn = new StyledButton(x, y, BTN_WIDTH, BTN_HEIGHT,
                class_2561.method_43470(connected ? "Disconnect" : "Connect"), () -> {
                    // Clicks do nothing while tsClient is null. Connecting first saves the text
                    // fields, so the key typed into the field, not an older stored one, is passed
                    // along with resolveAPIKey.
                    if (AlreNiaClient.tsClient != null) {
                        if (AlreNiaClient.tsClient.getState() == TeamSpeakClient.ConnectionState.CONNECTED) {
                            AlreNiaClient.tsClient.disconnect();
                        } else {
                            saveTextFields();
                            AlreNiaClient.tsClient.connect(config.apiKey, config.resolveAPIKey);
                        }
                        // Relabels from getState() as it stands right after connect or disconnect
                        // returns.
                        refreshConnectButton();
                    }
                }, true);
        method_37063(connectBtn);

        // Seven rows: key field, resolve toggle, delete button, three more toggles and the Connect
        // button. The last row adds no GAP because nothing follows it.
        return 7;
    }

    /**
     * Seven rows: visible toggle, scale slider, max-clients field and four toggles, all 260 px
     * wide at panelX + 50.
     */
    private int initWidgetTab(int panelX, int y) {
        int x = panelX + PANEL_W / 2 - BTN_WIDTH / 2;

        // Widget visible
        addToggle(x, y, "Widget visible",
                () -> config.widgetVisible, v -> config.widgetVisible = v);
        y += GAP;

        // Widget scale
        scaleSlider = new ScaleSlider(x, y, BTN_WIDTH, BTN_HEIGHT);
        method_37063(scaleSlider);
        y += GAP;

        // Max clients
        maxClientsField = new class_342(field_22793, x, y, BTN_WIDTH, BTN_HEIGHT, class_2561.method_43470("Max Clients"));
        maxClientsField.method_1852(String.valueOf(config.maxDisplayedClients));
        maxClientsField.method_47400(class_7919.method_47407(
                class_2561.method_43470("Maximum number of displayed users in the widget")));
        // The predicate given to method_1890 matches zero or more digits, so the value may still
        // be empty; saveTextFields handles that case.
        maxClientsField.method_1890(text -> text.matches("\\d*"));
        method_37063(maxClientsField);
        y += GAP;

        addToggle(x, y, "Pretty channel names",
                () -> config.prettyChannelName, v -> config.prettyChannelName = v);
        y += GAP;

        addToggle(x, y, "Show away message",
                () -> config.displayAwayMessage, v -> config.displayAwayMessage = v);
        y += GAP;

        addToggle(x, y, "Show server queries",
                () -> config.displayServerQueries, v -> config.displayServerQueries = v);
        y += GAP;

        addToggle(x, y, "Transparent background",
                () -> config.widgetTransparent, v -> config.widgetTransparent = v);

        // The last toggle adds no GAP, so the count is 7 rather than 8.
        return 7;
    }

    /**
     * The five notification toggles are disabled while toastEnabled is false. The master toggle is
     * kept in a local so its tooltip can be attached after the other rows are added.
     */
    private int initToastTab(int panelX, int y) {
        int x = panelX + PANEL_W / 2 - BTN_WIDTH / 2;

        // Master switch
        class_4185 master = addToggle(x, y, "Toast notifications enabled",
                () -> config.toastEnabled, v -> config.toastEnabled = v);
        y += GAP;

        addToggle(x, y, "Notify when someone joins",
                () -> config.toastOnJoin, v -> config.toastOnJoin = v, () -> !config.toastEnabled);
        y += GAP;

        addToggle(x, y, "Notify when someone leaves",
                () -> config.toastOnLeave, v -> config.toastOnLeave = v, () -> !config.toastEnabled);
        y += GAP;

        addToggle(x, y, "Notify when someone moves",
                () -> config.toastOnMove, v -> config.toastOnMove = v, () -> !config.toastEnabled);
        y += GAP;

        addToggle(x, y, "Notify on channel change",
                () -> config.toastOnChannelChange, v -> config.toastOnChannelChange = v, () -> !config.toastEnabled);
        y += GAP;

        addToggle(x, y, "Notify when poked",
                () -> config.toastOnPoke, v -> config.toastOnPoke = v, () -> !config.toastEnabled);

        // tooltip for master switch
        master.method_47400(class_7919.method_47407(
                class_2561.method_43470("Master switch - when off, no toasts appear at all")));

        // Six rows: the master switch and five event toggles.
        return 6;
    }

    /**
     * AFK on game pause is disabled while afkSyncEnabled is false. The delay field accepts digits
     * only, and the tab returns five rows.
     */
    private int initControlTab(int panelX, int y) {
        int x = panelX + PANEL_W / 2 - BTN_WIDTH / 2;

        addToggle(x, y, "Client control (tsjoin/tsmute)",
                () -> config.tsControlEnabled, v -> config.tsControlEnabled = v);
        y += GAP;

        addToggle(x, y, "AFK sync",
                () -> config.afkSyncEnabled, v -> config.afkSyncEnabled = v);
        y += GAP;

        addToggle(x, y, "AFK on game pause",
                () -> config.afkOnPause, v -> config.afkOnPause = v, () -> !config.afkSyncEnabled);
        y += GAP;

        afkDelayField = new class_342(field_22793, x, y, BTN_WIDTH, BTN_HEIGHT, class_2561.method_43470("AFK delay (sec)"));
        afkDelayField.method_1852(String.valueOf(config.afkSyncDelaySeconds));
        // Only digit strings pass, but an empty entry is still possible and is handled in
        // saveTextFields.
        afkDelayField.method_1890(text -> text.matches("\\d*"));
        afkDelayField.method_47400(class_7919.method_47407(
                class_2561.method_43470("Seconds before being marked away in TS3")));
        method_37063(afkDelayField);
        y += GAP;

        afkMessageField = new class_342(field_22793, x, y, BTN_WIDTH, BTN_HEIGHT, class_2561.method_43470("AFK message"));
        afkMessageField.method_1852(config.afkMessage);
        afkMessageField.method_47400(class_7919.method_47407(
                class_2561.method_43470("Away message shown in TeamSpeak")));
        method_37063(afkMessageField);

        return 5;
    }

    /**
     * Variant for toggles that are never disabled.
     */
    private class_4185 addToggle(int x, int y, String label,
                                 BooleanSupplier getter,
                                 Consumer<Boolean> setter) {
        return addToggle(x, y, label, getter, setter, () -> false);
    }

    /**
     * Binds a SwitchButton to one config flag through getter and setter. disabledWhen is checked
     * on every draw, so dependent toggles follow their master switch without a new layout. The
     * button is returned so callers can add a tooltip.
     */
    private class_4185 addToggle(int x, int y, String label,
                                 BooleanSupplier getter,
                                 Consumer<Boolean> setter,
                                 BooleanSupplier disabledWhen) {
        SwitchButton btn = new SwitchButton(x, y, BTN_WIDTH, BTN_HEIGHT, label, getter, setter, disabledWhen);
        method_37063(btn);
        return btn;
    }

    /**
     * Copies every text field that exists into config and saves. A field stays null until its tab
     * is laid out for the first time and is skipped until then.
     */
    private void saveTextFields() {
        if (apiKeyField != null) {
            config.apiKey = apiKeyField.method_1882();
        }
        if (maxClientsField != null) {
            try {
                int val = Integer.parseInt(maxClientsField.method_1882());
                // Clamped to 1..100: 250 becomes 100 and 0 becomes 1. An empty entry or one too
                // large for int throws, and the old value is kept.
                config.maxDisplayedClients = Math.max(1, Math.min(100, val));
            } catch (NumberFormatException ignored) {}
        }
        if (afkDelayField != null) {
            try {
                int val = Integer.parseInt(afkDelayField.method_1882());
                // Clamped to 1..600 seconds, so 0 becomes 1 and 900 becomes 600. Parse failures
                // keep the previous delay.
                config.afkSyncDelaySeconds = Math.max(1, Math.min(600, val));
            } catch (NumberFormatException ignored) {}
        }
        if (afkMessageField != null) {
            config.afkMessage = afkMessageField.method_1882();
        }
        // Saves even when no field exists or nothing changed.
        config.save();
    }

    /**
     * Does nothing if the Connect button was never built or tsClient is null.
     */
    private void refreshConnectButton() {
        if (connectBtn != null && AlreNiaClient.tsClient != null) {
            boolean connected = AlreNiaClient.tsClient.getState() == TeamSpeakClient.ConnectionState.CONNECTED;
            connectBtn.method_25355(class_2561.method_43470(connected ? "Disconnect" : "Connect"));
        }
    }

    // === Rendering ===

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Background overlay
        graphics.method_25294(0, 0, field_22789, field_22790, 0x99000000);

        // Panel border + base
        HudRenderUtil.fillRoundedRect(graphics, panelX - 1, panelY - 1, PANEL_W + 2, panelH + 2, RADIUS + 1, 0x2A4FC3F7);
        // The border rect is 1 px larger on each side with radius 5, so only a thin rim shows
        // around the gradient panel drawn over it.
        HudRenderUtil.fillRoundedRectGradient(graphics, panelX, panelY, PANEL_W, panelH, RADIUS, 0xDE101318, 0xA60B0D11);

        // Header
        int dotColor = statusColor();
        // One status colour serves both the header and footer dots. The header dot has radius 4
        // with a white radius 2 centre.
        int headerY = panelY + 14;
        HudRenderUtil.fillCircle(graphics, panelX + 14, headerY + 4, 4, dotColor);
        HudRenderUtil.fillCircle(graphics, panelX + 14, headerY + 4, 2, 0xFFFFFFFF);
        graphics.method_51433(field_22793, "TeamSpeak", panelX + 24, headerY, 0xFFE8F0F8, false);

        // Header divider
        graphics.method_25294(panelX + 10, panelY + 28, panelX + PANEL_W - 10, panelY + 29, 0x1FFFFFFF);

        // Status line under content (widgets are rendered by super.method_25394 below)
        String status = statusText();
        // Placed 18 px above the panel bottom, which is 8 px below the Done button because panelH
        // reserves 22 px after it.
        int footerY = panelY + panelH - 18;
        HudRenderUtil.fillCircle(graphics, panelX + 14, footerY + 4, 3, dotColor);
        graphics.method_51433(field_22793, status, panelX + 24, footerY, 0xFF9CA3AF, false);

        // Called last so the widgets paint over the panel, header and footer drawn above.
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * A null tsClient, and any state other than CONNECTED, CONNECTING or ERROR, reads Not
     * connected. ERROR shows the getLastError() text, or Error when that text is empty.
     */
    private String statusText() {
        if (AlreNiaClient.tsClient == null) return "Not connected";
        return switch (AlreNiaClient.tsClient.getState()) {
            case CONNECTED -> "Connected";
            case CONNECTING -> "Connecting...";
            case ERROR -> {
                String err = AlreNiaClient.tsClient.getLastError();
                yield err.isEmpty() ? "Error" : err;
            }
            default -> "Not connected";
        };
    }

    /**
     * Uses the same state mapping as statusText and returns the dot colour.
     */
    private int statusColor() {
        if (AlreNiaClient.tsClient == null) return 0xFF9CA3AF;
        return switch (AlreNiaClient.tsClient.getState()) {
            case CONNECTED -> 0xFF4ADE80;
            case CONNECTING -> 0xFFFBBF24;
            case ERROR -> 0xFFF87171;
            default -> 0xFF9CA3AF;
        };
    }

    @Override
    public void method_25419() {
        // Every close that reaches here saves the text fields before parent is handed to
        // field_22787.method_1507.
        saveTextFields();
        field_22787.method_1507(parent);
    }

    // === Small helper styled buttons ===

    @Environment(EnvType.CLIENT)
    private abstract class StyledBase extends class_4185 {
        /**
         * Turns the Runnable into the press callback and ignores the button argument;
         * class_4185.field_40754 is passed through unchanged.
         */
        StyledBase(int x, int y, int width, int height, class_2561 message, Runnable onClick) {
            super(x, y, width, height, message, btn -> onClick.run(), class_4185.field_40754);
        }
    }

    @Environment(EnvType.CLIENT)
    private class StyledButton extends StyledBase {
        /**
         * Chooses the brighter colour set, used for the Done and Connect buttons.
         */
        private final boolean accent;
        StyledButton(int x, int y, int width, int height, class_2561 message, Runnable onClick, boolean accent) {
            super(x, y, width, height, message, onClick);
            this.accent = accent;
        }
        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
            int base = accent ? 0xFF1E3A5F : 0xFF1A222C;
            int border = accent ? 0xFF4FC3F7 : 0xFF2A3B4C;
            int hover = accent ? 0xFF2A4C78 : 0xFF22303E;
            // Hover replaces the base colour, but the disabled check that follows overrides both,
            // so a disabled button never shows hover.
            if (method_49606()) base = hover;
            if (!field_22763) { base = 0xFF141A22; border = 0xFF22303E; }
            HudRenderUtil.fillRoundedRect(graphics, method_46426(), method_46427(), method_25368(), method_25364(), 4, border);
            // A 1 px inset with radius 3 leaves the outer fill visible as a border.
            HudRenderUtil.fillRoundedRect(graphics, method_46426() + 1, method_46427() + 1, method_25368() - 2, method_25364() - 2, 3, base);
            int color = field_22763 ? (accent ? 0xFFFFFFFF : 0xFFD3D9E0) : 0xFF6B7280;
            // The label is centred horizontally; with height 20 its top is at y + 6.
            graphics.method_27534(SettingsScreen.this.field_22793, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, color);
        }
    }

    @Environment(EnvType.CLIENT)
    private class TabButton extends StyledBase {
        private final boolean selected;
        TabButton(int x, int y, int width, int height, class_2561 message, boolean selected, Runnable onClick) {
            super(x, y, width, height, message, onClick);
            this.selected = selected;
        }
        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
            // A selected tab ignores hover and keeps the accent colours.
            int base = selected ? 0xFF1E3A5F : (method_49606() ? 0xFF16212D : 0xFF0E1319);
            int border = selected ? 0xFF4FC3F7 : 0xFF22303E;
            HudRenderUtil.fillRoundedRect(graphics, method_46426(), method_46427(), method_25368(), method_25364(), 4, border);
            HudRenderUtil.fillRoundedRect(graphics, method_46426() + 1, method_46427() + 1, method_25368() - 2, method_25364() - 2, 3, base);
            int color = selected ? 0xFFFFFFFF : 0xFF9CA3AF;
            graphics.method_27534(SettingsScreen.this.field_22793, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, color);
        }
    }

    @Environment(EnvType.CLIENT)
    private class SwitchButton extends StyledBase {
        /**
         * The label is kept as a String because the switch draws it itself, left-aligned, instead
         * of centring the message.
         */
        private final String label;
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;
        private final BooleanSupplier disabledWhen;
        SwitchButton(int x, int y, int width, int height, String label,
                     BooleanSupplier getter,
                     Consumer<Boolean> setter,
                     BooleanSupplier disabledWhen) {
            // Flips the flag through getter and setter and saves at once, unlike text fields,
            // which wait for saveTextFields.
            super(x, y, width, height, class_2561.method_43470(label), () -> {
                setter.accept(!getter.getAsBoolean());
                config.save();
            });
            this.label = label;
            this.getter = getter;
            this.setter = setter;
            this.disabledWhen = disabledWhen;
        }
        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
            // field_22763 is recomputed from disabledWhen on every frame, so the row follows its
            // master toggle as soon as that flips.
            field_22763 = !disabledWhen.getAsBoolean();
            boolean enabled = field_22763 && !disabledWhen.getAsBoolean();
            int base = 0xFF141A22;
            int border = 0xFF22303E;
            HudRenderUtil.fillRoundedRect(graphics, method_46426(), method_46427(), method_25368(), method_25364(), 4, border);
            HudRenderUtil.fillRoundedRect(graphics, method_46426() + 1, method_46427() + 1, method_25368() - 2, method_25364() - 2, 3, base);

            // Label
            int labelColor = enabled ? 0xFFD3D9E0 : 0xFF6B7280;
            // The label is drawn only on buttons wider than 90 px; every toggle here is 260 px
            // wide.
            if (method_25368() > 90) {
                graphics.method_51433(SettingsScreen.this.field_22793, label, method_46426() + 10, method_46427() + (method_25364() - 8) / 2, labelColor, false);
            }

            // Switch
            boolean on = enabled && getter.getAsBoolean();
            // A disabled switch is drawn off even when its flag is true. At width 260 the 36x16
            // track starts at x + 214 and y + 2, and the knob centre is at swX + 28 when on and
            // swX + 8 when off.
            int swW = 36, swH = 16;
            int swX = method_46426() + method_25368() - swW - 10;
            int swY = method_46427() + (method_25364() - swH) / 2;
            int track = on ? 0xFF22C55E : 0xFF3A4250;
            HudRenderUtil.fillRoundedRect(graphics, swX, swY, swW, swH, swH / 2, 0xFF000000);
            HudRenderUtil.fillRoundedRect(graphics, swX + 1, swY + 1, swW - 2, swH - 2, (swH - 2) / 2, track);
            int knob = on ? swX + swW - 12 : swX + 4;
            HudRenderUtil.fillCircle(graphics, knob + 4, swY + swH / 2, 5, 0xFFFFFFFF);
        }
    }

    @Environment(EnvType.CLIENT)
    private class ScaleSlider extends class_357 {
        ScaleSlider(int x, int y, int width, int height) {
            // Maps the stored scale onto the slider value; for example, a scale of 16 gives (16 -
            // 8) / 16.0 = 0.5.
            super(x, y, width, height, class_2561.method_43473(), (SettingsScreen.this.config.widgetScale - 8) / 16.0);
            // Called once here so the label shows the starting size before any change.
            method_25346();
        }
        @Override
        protected void method_25346() {
            // Inverts the constructor mapping with rounding: 0 gives 8, 0.5 gives 16 and 1 gives
            // 24.
            int val = 8 + (int) Math.round(field_22753 * 16.0);
            method_25355(class_2561.method_43470("Widget size: " + val));
        }
        @Override
        protected void method_25344() {
            // Writes and saves the scale on every call, without waiting for Done.
            SettingsScreen.this.config.widgetScale = 8 + (int) Math.round(field_22753 * 16.0);
            SettingsScreen.this.config.save();
        }
    }
}
