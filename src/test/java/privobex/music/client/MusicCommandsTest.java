/*
 * Drives the mod end to end. Main.start loads it and returns the command dispatcher, and a local
 * HTTP server serves a half-second tone made by ffmpeg. Each test types /music commands whose chat
 * replies land in a queue, where they are checked in order. Played audio is checked by reading
 * played.raw from the working directory once "Finished." arrives. The endless link keeps streaming
 * silence, so stop and repeat can be tested while something is still playing.
 */
package privobex.music.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.main.Main;

@Timeout(60)
class MusicCommandsTest {
    /**
     * Static because the one server handler that increments it serves every test; the repeat test
     * compares its value before and after replacing a link.
     */
    private static final AtomicInteger endlessResolves = new AtomicInteger();
    private static byte[] tone;
    private static String links;
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    /**
     * A fresh queue for each test, since JUnit makes one instance per test method; take() blocks
     * until a line arrives, and the class-wide 60-second timeout ends a test waiting for a line
     * that never comes.
     */
    private final BlockingQueue<String> chat = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startTheModAndServeLinks() throws Exception {
        // The dispatcher kept here is shared by all tests, so they all drive the same player and
        // its repeat and volume settings.
        dispatcher = Main.start();
        // Half a second of a tone as WAV: its last 88,200 bytes are the samples.
        tone = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=0.5", "-ac", "2", "-f", "wav", "-")
                .start().getInputStream().readAllBytes();
        // Port 0 lets the system pick a free port, which is read back into links once the server
        // starts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the endless stream, which holds its handler for up to a minute, run
        // alongside other requests such as a second play's.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.wav", exchange -> send(exchange, 0));
        // The tone, then silence as fast as it plays, for a minute at most; ffmpeg's requests are no resolves.
        server.createContext("/endless.wav", exchange -> {
            if (!exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Lavf")) endlessResolves.incrementAndGet();
            send(exchange, 600);
        });
        server.start();
        links = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Writes the WAV, then silentTenths chunks of 17,640 zero bytes with 100 ms between them:
     * 88,200 bytes are half a second, so 176,400 bytes are one second and each chunk is a tenth;
     * 600 chunks make a minute.
     */
    private static void send(HttpExchange exchange, int silentTenths) {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try (OutputStream out = exchange.getResponseBody()) {
            // For HEAD, -1 declares no body; otherwise 0 selects chunked encoding, so the length
            // need not be known before the endless body is sent.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : 0);
            out.write(tone);
            // The sleep sits in the update clause, so every chunk is followed by a 100 ms pause;
            // once the client hangs up, a write throws and the catch below ends the response
            // quietly.
            for (int i = 0; i < silentTenths; i++, Thread.sleep(100)) out.write(new byte[17_640]);
        } catch (IOException | InterruptedException closedByTheClient) {
        }
    }

    private void type(String command) throws CommandSyntaxException {
        // Drops the leading slash as Main does for chat lines; syntax errors are thrown to the
        // test instead of becoming [error] chat lines.
        dispatcher.execute(command.substring(1), new Main.Chat(chat::add));
    }

    private void expect(String... lines) throws InterruptedException {
        // Each take waits for the next line, so the lines must arrive in exactly this order with
        // nothing between them.
        for (String line : lines) assertEquals(line, chat.take());
    }

    /**
     * played.raw is read only after "Finished.", so playback of this link has ended before the
     * file is read.
     */
    private byte[] playTone() throws Exception {
        type("/music play " + links + "/tone.wav");
        expect("Resolving audio URL...", "Starting playback...", "Finished.");
        return Files.readAllBytes(Path.of("played.raw"));
    }

    @Test
    void playDecodesTheLinkToTheSoundDevice() throws Exception {
        // The last 88,200 bytes of the WAV are its raw samples, so played.raw must hold exactly
        // those bytes and nothing more.
        assertArrayEquals(Arrays.copyOfRange(tone, tone.length - 88_200, tone.length), playTone());
    }

    @Test
    void volumeScalesTheSamples() throws Exception {
        // peaks[0] is measured at 100 percent volume, peaks[1] at 50 percent.
        int[] peaks = new int[2];
        for (int i = 0; i < 2; i++) {
            type("/music volume " + (100 - 50 * i));
            byte[] played = playTone();
            // Rebuilds each little-endian 16-bit sample: the low byte is masked to 0–255 and the
            // high byte shifted with its sign, then cast to short; bytes 0x00 0x80 give -32768,
            // whose absolute value is 32768.
            for (int j = 0; j < played.length; j += 2) peaks[i] = Math.max(peaks[i], Math.abs((short) (played[j] & 0xFF | played[j + 1] << 8)));
        }
        // Half volume must halve the peak within 1: a full-volume peak of 32,767 allows 16,382 to
        // 16,384.
        assertEquals(peaks[0] / 2, peaks[1], 1);
    }

    @Test
    void stopEndsPlaybackAndTheTools() throws Exception {
        type("/music play " + links + "/endless.wav");
        expect("Resolving audio URL...", "Starting playback...");
        Thread.sleep(500);
        type("/music stop");
        expect("Stopped.");
        // Joins every child process of the JVM, so within the timeout the test passes only if stop
        // also ended the tools the player started.
        for (ProcessHandle tool : ProcessHandle.current().children().toList()) tool.onExit().join();
    }

    @Test
    void repeatPlaysTheNewestLinkAgainUntilStopped() throws Exception {
        type("/music repeat");
        expect("Repeat on");
        type("/music play " + links + "/endless.wav");
        expect("Resolving audio URL...", "Starting playback...");
        Thread.sleep(500);
        // Taken while endless.wav plays on repeat; replacing it with tone.wav must not make the
        // player resolve endless.wav again.
        int resolves = endlessResolves.get();
        type("/music play " + links + "/tone.wav");
        // Skips other lines until two "Starting playback..." lines after the new play, showing
        // that the tone started and then started again.
        for (int starts = 0; starts < 2; ) if (chat.take().equals("Starting playback...")) starts++;
        type("/music stop");
        // Drains lines until "Stopped.", since a finished or restarting tone may put other lines
        // ahead of it.
        while (!chat.take().equals("Stopped.")) {
        }
        // Turns repeat back off because the player is shared, and statusReplyAndErrorsReachChat
        // expects repeat off.
        type("/music repeat");
        expect("Repeat off");
        assertEquals(resolves, endlessResolves.get(), "the replaced link was resolved again");
    }

    @Test
    void statusReplyAndErrorsReachChat() throws Exception {
        // No context serves /missing.wav, so the server answers 404 and resolving fails.
        String missing = links + "/missing.wav";
        type("/music play " + missing);
        expect("Resolving audio URL...", "Could not resolve a playable audio stream for that link.");
        // The failed link still counts as the current one in the bare /music reply.
        type("/music");
        expect("Link: " + missing + ", repeat off");
        assertEquals("Invalid integer 'loud'", assertThrows(CommandSyntaxException.class, () -> type("/music volume loud")).getMessage());
        // The play literal has no command of its own, so the dispatcher runs out of words and
        // lists the children it expected.
        assertEquals("Incomplete command, expected one of [<link>]", assertThrows(CommandSyntaxException.class, () -> type("/music play")).getMessage());
    }
}
