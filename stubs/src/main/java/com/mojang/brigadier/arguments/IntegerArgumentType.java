/* Stand-in for Brigadier's IntegerArgumentType (not served here). */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private IntegerArgumentType() {}

    public static IntegerArgumentType integer() { return new IntegerArgumentType(); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String token) throws CommandSyntaxException {
        try {
            // Integer.parseInt here accepts a leading plus sign, which Brigadier's own number
            // reader rejects.
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'");
        }
    }
}
