/* Stand-in for the game's Style (class_2583): colour, bold, italic, strikethrough, click event. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public record class_2583(Integer color, Boolean bold, Boolean italic, Boolean strikethrough, class_2558 clickEvent) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null);
    /** Host side: the loaded en_us.json entries, for translatable texts. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, italic, strikethrough, clickEvent); }

    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, strikethrough, clickEvent); }

    public class_2583 method_10978(Boolean i) { return new class_2583(color, bold, i, strikethrough, clickEvent); }

    public class_2583 method_36140(Boolean s) { return new class_2583(color, bold, italic, s, clickEvent); }

    public class_2583 method_10958(class_2558 event) { return new class_2583(color, bold, italic, strikethrough, event); }

    class_2583 inherit(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                strikethrough != null ? strikethrough : parent.strikethrough,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }

    static String translate(String key) { return LANGUAGE.getOrDefault(key, key); }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }
    public boolean isItalic() { return Boolean.TRUE.equals(italic); }
    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }
}
