/* Stand-in for the game's MutableText (class_5250): content, style and appended siblings. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final boolean translatable;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        visit(class_2583.EMPTY, (s, t) -> sb.append(t));
        return sb.toString();
    }

    @Override
    public void visit(class_2583 parent, BiConsumer<class_2583, String> out) {
        class_2583 own = style.inherit(parent);
        String text = translatable ? class_2583.translate(content) : content;
        // Empty pieces are skipped here, whereas the game's literal text content passes even an
        // empty string to the visitor.
        if (!text.isEmpty()) out.accept(own, text);
        for (class_2561 sibling : siblings) sibling.visit(own, out);
    }
}
