// Stand-in for brigadier.
package com.mojang.brigadier.arguments;

import java.util.Scanner;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    public static IntegerArgumentType integer() {
        return new IntegerArgumentType();
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public Integer parse(Scanner words) throws CommandSyntaxException {
        // With no words left, next() throws NoSuchElementException, unlike brigadier's syntax
        // error.
        if (!words.hasNextInt()) throw new CommandSyntaxException("Invalid integer '" + words.next() + "'");
        return words.nextInt();
    }
}
