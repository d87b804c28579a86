/*
 * Exercises ToolLocator's lookup for the external tools: the config file first, then PATH, and
 * then the bare name. It also checks that a configured tool that cannot start is reported in chat
 * together with the config file's location.
 */
package privobex.music.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.Main;

class ToolLocatorTest {

    // Found paths stay cached for the JVM's life, so each case looks up another tool.
    @Test
    @Timeout(30)
    void toolsAreFoundInTheConfigThenOnPath(@TempDir Path dir) throws Exception {
        Path config = ToolLocator.configFile();
        // Deleting the config first makes find create it afresh, with the empty entries checked
        // two lines below.
        Files.deleteIfExists(config);
        // A name found neither in the config nor on PATH comes back unchanged.
        assertEquals("no-such-tool", ToolLocator.find("no-such-tool"));
        assertTrue(Files.readAllLines(config).containsAll(List.of("ytdlp_path=", "ffmpeg_path=")));

        // A configured file that is missing falls through to PATH; one that exists wins, even if it can't start.
        Path notAProgram = Files.writeString(dir.resolve("yt-dlp"), "not a program");
        Files.writeString(config, "ffmpeg_path=" + dir.resolve("absent") + "\nytdlp_path=" + notAProgram);
        Path found = Path.of(ToolLocator.find("ffmpeg"));
        // Needs ffmpeg on PATH; the result is an absolute path to a real file, not the absent
        // configured one.
        assertTrue(found.isAbsolute() && found.endsWith("ffmpeg") && Files.isRegularFile(found), found.toString());

        BlockingQueue<String> chat = new LinkedBlockingQueue<>();
        // The link is never fetched: the error comes from trying to start the configured yt-dlp,
        // which is not a program.
        Main.start().execute("music play http://127.0.0.1:1/song.wav", new Main.Chat(chat::add));
        assertEquals("Resolving audio URL...", chat.take());
        String error = chat.take();
        assertTrue(error.startsWith("Playback error: Cannot run program \"" + notAProgram + "\""), error);
        assertTrue(error.endsWith(" | If yt-dlp/ffmpeg are installed, set their paths in " + config), error);
    }
}
