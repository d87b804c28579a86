// Stand-in for brigadier: greedy strings only.
package com.mojang.brigadier.arguments;

import java.util.Scanner;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public String parse(Scanner words) {
        // Trims the rest of the line; Brigadier's greedy string keeps trailing spaces.
        return words.nextLine().trim();
    }
}
