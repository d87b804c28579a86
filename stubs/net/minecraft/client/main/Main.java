// Stand-in for the game and the Fabric loader: starts the mod, then reads standard input as the chat box.
package net.minecraft.client.main;

import java.util.Scanner;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.MinecraftClient;
import net.minecraft.command.CommandRegistryAccess;
import net.minecraft.text.Text;

public final class Main {
    public static void main(String[] args) throws Exception {
        CommandDispatcher<FabricClientCommandSource> dispatcher = start();
        Chat chat = new Chat(System.out::println);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            try {
                if (line.startsWith("/")) dispatcher.execute(line.substring(1), chat);
            } catch (CommandSyntaxException e) {
                chat.sendError(Text.literal(e.getMessage()));
            }
        }
    }

    // The chat box: what the mod sends to it goes to the output, errors marked.
    public record Chat(Consumer<String> output) implements FabricClientCommandSource {
        public void sendFeedback(Text message) {
            output.accept(message.getString());
        }

        public void sendError(Text message) {
            output.accept("[error] " + message.getString());
        }

        public MinecraftClient getClient() {
            return MinecraftClient.getInstance();
        }
    }

    // Creates the client entrypoint named in fabric.mod.json, then hands the client commands a dispatcher.
    public static CommandDispatcher<FabricClientCommandSource> start() throws Exception {
        String modJson = new String(Main.class.getResourceAsStream("/fabric.mod.json").readAllBytes());
        String client = modJson.replaceAll("(?s).*\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\".*", "$1");
        ((ClientModInitializer) Class.forName(client).getDeclaredConstructor().newInstance()).onInitializeClient();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandRegistryAccess() {});
        return dispatcher;
    }
}
