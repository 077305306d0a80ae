/* Stand-in for the game's Text (class_2561): literal, empty and translatable texts. */
package net.minecraft;

import java.util.function.BiConsumer;

public interface class_2561 {
    static class_5250 method_43470(String text) { return new class_5250(text, false); }

    static class_5250 method_43473() { return new class_5250("", false); }

    static class_5250 method_43471(String key) { return new class_5250(key, true); }

    /** Host side: the plain text. */
    String getString();

    /** Host side: each run of text with its style, unset parts taken from the parent style. */
    void visit(class_2583 parent, BiConsumer<class_2583, String> out);
}
