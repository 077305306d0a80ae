/* Stand-in for Brigadier's ArgumentType (not served here): parses one word, or the rest if greedy. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;

    default boolean isGreedy() { return false; }
}
