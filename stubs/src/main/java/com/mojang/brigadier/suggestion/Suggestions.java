/* Stand-in for Brigadier's Suggestions (not served here): the completion texts. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {}
