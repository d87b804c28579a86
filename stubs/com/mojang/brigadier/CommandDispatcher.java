// Stand-in for brigadier: a plain word-by-word parser.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Scanner words = new Scanner(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> next = roots;
        Command<S> command = null;
        while (words.hasNext()) {
            ArgumentBuilder<S, ?> node = null;
            // The first child whose parse accepts wins; Brigadier instead tries every matching
            // branch and keeps the best parse.
            for (int i = 0; node == null && i < next.size(); i++) {
                if (next.get(i).parse(words, arguments)) node = next.get(i);
            }
            if (node == null) throw new CommandSyntaxException("Unknown argument '" + words.next() + "', expected one of " + next);
            next = node.getArguments();
            command = node.getCommand();
        }
        if (command == null) throw new CommandSyntaxException("Incomplete command, expected one of " + next);
        return command.run(new CommandContext<>(source, arguments));
    }
}
