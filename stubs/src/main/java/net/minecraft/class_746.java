/* Stand-in for the game's client player (class_746): chat lines are printed and kept, with any click command. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_746 {
    /** Host side: every chat line so far, as printed. */
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public void method_7353(class_2561 message, boolean overlay) {
        StringBuilder line = new StringBuilder(message.getString());
        message.visit(class_2583.EMPTY, (style, text) -> {
            if (style.clickEvent() instanceof class_2558.class_10609 run && line.indexOf("  [click: ") < 0) {
                line.append("  [click: ").append(run.command()).append(']');
            }
        });
        chat.add(line.toString());
        System.out.println("[CHAT] " + line);
    }
}
