/*
 * Stand-in for the game's ChatScreen (class_408): one input line. Enter sends it (a line starting
 * with "/" runs through the client command dispatcher), Tab lists the dispatcher's suggestions.
 */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import org.lwjgl.glfw.GLFW;

public class class_408 extends class_437 {
    private final String initial;
    /** Host side: the input line and the last Tab suggestions. */
    public class_342 input;
    public List<String> suggestions = List.of();

    public class_408(String text, boolean draft) {
        super(class_2561.method_43470("Chat"));
        this.initial = text;
    }

    @Override
    protected void method_25426() {
        input = method_37063(new class_342(field_22793, 2, field_22790 - 14, field_22789 - 4, 12, class_2561.method_43470("Chat")));
        input.method_1852(initial);
        input.focused = true;
    }

    @Override
    public boolean shouldPause() { return false; }

    @Override
    public void keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            String line = input.method_1882().trim();
            method_25419();
            if (!line.isEmpty()) send(line);
        } else if (key == GLFW.GLFW_KEY_TAB && input.method_1882().startsWith("/")) {
            suggestions = ClientCommandManager.DISPATCHER.getCompletionSuggestions(input.method_1882().substring(1),
                    ClientCommandManager.SOURCE).join().getList();
            System.out.println("[SUGGEST] " + String.join(", ", suggestions));
        } else {
            super.keyPressed(key);
        }
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY) { input.focused = true; }

    private void send(String line) {
        class_746 player = class_310.method_1551().field_1724;
        // The game sends plain chat to the server; here it is only echoed locally with a fixed
        // name.
        if (!line.startsWith("/")) {
            player.method_7353(class_2561.method_43470("<Player> " + line), false);
            return;
        }
        try {
            // Unknown commands in the game go to the server; here every one hits this dispatcher.
            ClientCommandManager.DISPATCHER.execute(line.substring(1), ClientCommandManager.SOURCE);
        } catch (CommandSyntaxException e) {
            player.method_7353(class_2561.method_43470(e.getMessage()).method_27694(s -> s.method_36139(0xFFFF5555)), false);
        }
    }
}
