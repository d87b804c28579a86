// Stand-in for brigadier.
package com.mojang.brigadier.builder;

import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Brigadier's builders do not parse; its literal command nodes match the words.
     */
    public boolean parse(Scanner words, Map<String, Object> values) {
        if (!words.hasNext(Pattern.quote(literal))) return false;
        words.next();
        return true;
    }

    public String toString() {
        return literal;
    }
}
