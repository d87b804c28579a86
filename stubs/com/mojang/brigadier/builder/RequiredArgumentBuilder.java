// Stand-in for brigadier.
package com.mojang.brigadier.builder;

import java.util.Map;
import java.util.Scanner;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    public boolean parse(Scanner words, Map<String, Object> values) throws CommandSyntaxException {
        // Always claims the words and throws on bad input, whereas Brigadier records the failure
        // and tries sibling branches.
        values.put(name, type.parse(words));
        return true;
    }

    public String toString() {
        return "<" + name + ">";
    }
}
