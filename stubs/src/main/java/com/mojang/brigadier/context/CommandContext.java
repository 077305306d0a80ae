/* Stand-in for Brigadier's CommandContext (not served here): the typed line and its parsed arguments. */
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(String input, Map<String, Object> arguments) {
        this.input = input;
        this.arguments = arguments;
    }

    public String getInput() { return input; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "'");
        return type.cast(value);
    }
}
