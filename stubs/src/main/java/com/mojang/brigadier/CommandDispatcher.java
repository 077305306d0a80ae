/*
 * Stand-in for Brigadier's CommandDispatcher (not served here). It does the real work on a tree of
 * builders: runs a typed line (without the leading slash) and lists completions for a partly typed
 * one. Literals match a whole word; arguments parse one word, or the rest of the line if greedy.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Matches input by splitting it on single spaces and walking the registered builder trees
 * directly. Brigadier instead reads the input character by character through built command nodes.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the builder itself, where Brigadier builds and returns a LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(roots, input, 0, args);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        // The source argument is dropped, so the context holds only the input and parsed
        // arguments. In Brigadier the context carries the source.
        return node.getCommand().run(new CommandContext<>(input, args));
    }

    /** The deepest node that consumes the whole input, or null. */
    private ArgumentBuilder<S, ?> walk(List<ArgumentBuilder<S, ?>> nodes, String input, int pos,
                                      Map<String, Object> args) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            int end = tokenEnd(node, input, pos);
            if (end < 0) continue;
            Object value = null;
            try {
                if (node instanceof RequiredArgumentBuilder<?, ?> arg) value = arg.getType().parse(input.substring(pos, end));
            } catch (CommandSyntaxException e) {
                failure = e;
                continue;
            }
            if (node instanceof RequiredArgumentBuilder<?, ?> arg) args.put(arg.getName(), value);
            if (end == input.length()) return node;
            if (input.charAt(end) != ' ') continue;
            ArgumentBuilder<S, ?> found = walk(node.getChildren(), input, end + 1, args);
            if (found != null) return found;
        }
        if (failure != null) throw failure;
        return null;
    }

    private int tokenEnd(ArgumentBuilder<S, ?> node, String input, int pos) {
        int space = input.indexOf(' ', pos);
        int end = space < 0 ? input.length() : space;
        if (node instanceof LiteralArgumentBuilder<?> lit) {
            return input.substring(pos, end).equals(lit.getLiteral()) ? end : -1;
        }
        RequiredArgumentBuilder<?, ?> arg = (RequiredArgumentBuilder<?, ?>) node;
        if (pos >= input.length()) return -1;
        return arg.getType().isGreedy() ? input.length() : end;
    }

    /** Completions for the word being typed at the end of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<ArgumentBuilder<S, ?>> nodes = roots;
        Map<String, Object> args = new HashMap<>();
        int pos = 0;
        while (true) {
            int space = input.indexOf(' ', pos);
            List<ArgumentBuilder<S, ?>> next = null;
            int nextPos = -1;
            SuggestionsBuilder builder = new SuggestionsBuilder();
            for (ArgumentBuilder<S, ?> node : nodes) {
                if (node instanceof LiteralArgumentBuilder<?> lit) {
                    if (space < 0 && lit.getLiteral().startsWith(input.substring(pos))) builder.suggest(lit.getLiteral());
                    else if (space >= 0 && input.substring(pos, space).equals(lit.getLiteral())) { next = node.getChildren(); nextPos = space + 1; }
                } else {
                    RequiredArgumentBuilder<?, ?> arg = (RequiredArgumentBuilder<?, ?>) node;
                    @SuppressWarnings("unchecked")
                    SuggestionProvider<S> provider = (SuggestionProvider<S>) arg.getSuggestionsProvider();
                    if ((space < 0 || arg.getType().isGreedy()) && provider != null) {
                        try {
                            return provider.getSuggestions(new CommandContext<>(input, args), builder);
                        } catch (CommandSyntaxException e) {
                            return CompletableFuture.completedFuture(new Suggestions(List.of()));
                        }
                    }
                }
            }
            if (next == null) return builder.buildFuture();
            nodes = next;
            pos = nextPos;
        }
    }
}
