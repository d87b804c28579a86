/*
 * Builds one AudioStreamPlayer when the client starts and hooks a /music command tree onto
 * Fabric's client command event, so every subcommand acts on that same player. Bare /music reports
 * the player's current link and repeat flag. The play, stop, repeat and volume subcommands forward
 * to player methods, and play first points the player's status listener at the command source that
 * issued it.
 */
package privobex.music.client;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.text.Text;

/** Registers /music: play a link, stop, repeat, volume, and alone the current link and repeat. */
public class MusicModClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Captured by every command lambda below, so all subcommands share this single player and
        // see each other's repeat and volume changes.
        AudioStreamPlayer player = new AudioStreamPlayer();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(literal("music")
                .executes(ctx -> reply(ctx.getSource(), "Link: " + (player.getCurrentUrl() == null ? "none played yet" : player.getCurrentUrl())
                        + ", repeat " + (player.isRepeat() ? "on" : "off")))
                .then(literal("play").then(argument("link", StringArgumentType.greedyString()).executes(ctx -> {
                    FabricClientCommandSource source = ctx.getSource();
                    // Status lines come from the playback thread, so they reach chat on the client thread.
                    player.setStatusListener(message -> source.getClient().execute(() -> reply(source, message)));
                    // The listener is replaced on each play, so status lines go to whoever issued
                    // the latest play.
                    player.play(StringArgumentType.getString(ctx, "link"));
                    return 1;
                })))
                .then(literal("stop").executes(ctx -> {
                    player.stop();
                    return 1;
                }))
                .then(literal("repeat").executes(ctx -> {
                    // Toggles rather than taking an argument, then reads the flag back so the
                    // reply shows the value the player now holds.
                    player.setRepeat(!player.isRepeat());
                    return reply(ctx.getSource(), player.isRepeat() ? "Repeat on" : "Repeat off");
                }))
                .then(literal("volume").then(argument("percent", IntegerArgumentType.integer()).executes(ctx -> {
                    // The integer argument has no bounds here, so any range handling is up to
                    // setVolumePercent.
                    player.setVolumePercent(IntegerArgumentType.getInteger(ctx, "percent"));
                    return 1;
                })))));
    }

    /**
     * Returns 1 so that it can be a command's result directly, as the bare /music and repeat
     * handlers use it.
     */
    private static int reply(FabricClientCommandSource source, String message) {
        source.sendFeedback(Text.literal(message));
        return 1;
    }
}
