// Stand-in for brigadier.
package com.mojang.brigadier.arguments;

import java.util.Scanner;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    // Reads the argument from the words left on the command line.
    T parse(Scanner words) throws CommandSyntaxException;
}
