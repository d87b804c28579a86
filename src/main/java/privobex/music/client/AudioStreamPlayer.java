/*
 * Plays audio from a link by asking yt-dlp for a direct stream URL, decoding that stream with
 * ffmpeg into raw 16-bit stereo PCM at 44.1 kHz, and writing the PCM to a Java Sound line on a
 * daemon thread. play() stops any earlier run and starts runPlaybackLoop, which repeats playOnce
 * while repeat is set and no stop was requested. stop() shares the stopRequested flag and the two
 * process fields with the playback thread, so it can end a pass from another thread. Volume is
 * read for each buffer, so changes apply mid-track, and status text goes to an optional listener.
 */
package privobex.music.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioStreamPlayer {

    public interface StatusListener {
        void onStatus(String message);
    }

    /**
     * Must match ffmpeg's s16le, 44100 Hz, 2-channel output: signed, little-endian, 4 bytes per
     * frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    /**
     * Fields are volatile or atomic because callers write them while the playback thread reads
     * them.
     */
    private volatile Thread playbackThread;
    private volatile Process ytDlpProcess;
    private volatile Process ffmpegProcess;
    private final AtomicBoolean repeat = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private volatile float volume = 1.0f;
    private volatile String currentUrl;
    private volatile StatusListener statusListener;

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    private void report(String message) {
        // Reads the field once so a concurrent setStatusListener(null) cannot null it between the
        // check and the call; the listener runs on the playback thread.
        StatusListener l = statusListener;
        if (l != null) l.onStatus(message);
    }

    public synchronized void play(String url) {
        // Stops any earlier playback first and waits for its thread to end; stop() sets
        // stopRequested, so it is cleared only afterwards for the new thread.
        stop();
        try {
            if (playbackThread != null) playbackThread.join();
        } catch (InterruptedException e) {
            return;
        }
        this.currentUrl = url;
        this.stopRequested.set(false);
        playbackThread = new Thread(() -> runPlaybackLoop(url), "musicmod-playback");
        // Daemon, so an unfinished track does not keep the JVM alive.
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    private void runPlaybackLoop(String url) {
        // Plays at least once; repeat is checked only after a pass ends, so enabling it mid-track
        // loops that track.
        do {
            try {
                playOnce(url);
            } catch (Exception e) {
                report("Playback error: " + e.getMessage() + " | If yt-dlp/ffmpeg are installed, set their paths in " + ToolLocator.configFile());
                // Any exception ends the loop, even with repeat on.
                return;
            }
        } while (repeat.get() && !stopRequested.get());
    }

    private void playOnce(String url) throws Exception {
        report("Resolving audio URL...");
        String directUrl = resolveDirectUrl(url);
        if (directUrl == null || stopRequested.get()) {
            report("Could not resolve a playable audio stream for that link.");
            return;
        }
        report("Starting playback...");

        ProcessBuilder ffmpegBuilder = new ProcessBuilder(ToolLocator.find("ffmpeg"),
                "-hide_banner", "-loglevel", "error",
                "-i", directUrl,
                "-vn",
                "-f", "s16le",
                "-ar", "44100",
                "-ac", "2",
                "-");
        // Standard error stays separate so ffmpeg's messages are never read as audio samples.
        ffmpegBuilder.redirectErrorStream(false);
        // Kept in the field so stop() can destroy it, which ends the blocking read below.
        Process ffmpeg = ffmpegProcess = ffmpegBuilder.start();

        try (InputStream pcmStream = ffmpeg.getInputStream();
             SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            line.open(FORMAT);
            line.start();

            byte[] buffer = new byte[8192];
            int bytesRead;
            // readNBytes fills the whole 8192-byte buffer unless the stream ends, so full reads
            // stay aligned to 4-byte frames; it returns 0 once ffmpeg closes its output.
            while (!stopRequested.get() && (bytesRead = pcmStream.readNBytes(buffer, 0, buffer.length)) > 0) {
                applyVolume(buffer, bytesRead, volume);
                line.write(buffer, 0, bytesRead);
            }
            // Lets audio already queued in the line finish before the line is closed.
            line.drain();
        } finally {
            // Runs on normal end, stop or exception, so ffmpeg does not outlive the pass.
            ffmpeg.destroy();
        }
        report(stopRequested.get() ? "Stopped." : "Finished.");
    }

    private String resolveDirectUrl(String url) throws IOException, InterruptedException {
        // "--" keeps a link starting with '-' from being read as a yt-dlp option
        ProcessBuilder pb = new ProcessBuilder(ToolLocator.find("yt-dlp"), "-f", "bestaudio", "--get-url", "--", url);
        pb.redirectErrorStream(false);
        ytDlpProcess = pb.start();

        String result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ytDlpProcess.getInputStream()))) {
            // With --get-url only the first printed line is used; null if yt-dlp printed nothing.
            result = reader.readLine();
        }
        // Waits after reading, and the exit code is not checked, so the first line is returned
        // whatever the status.
        ytDlpProcess.waitFor();
        return result;
    }

    // Scales little-endian signed 16-bit samples in place
    private static void applyVolume(byte[] buffer, int length, float vol) {
        // Volumes of 0.999 and up count as full and leave the samples untouched.
        if (vol >= 0.999f) return;
        for (int i = 0; i + 1 < length; i += 2) {
            // Example: bytes 0x00,0x40 give 16384; at vol 0.5 this becomes 8192, written back as
            // 0x00,0x20.
            short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            sample = (short) (sample * vol);
            buffer[i] = (byte) (sample & 0xFF);
            buffer[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
    }

    public void stop() {
        // Set before destroying the processes so the read loop sees the flag once its reads stop.
        stopRequested.set(true);
        if (ytDlpProcess != null) ytDlpProcess.destroy();
        if (ffmpegProcess != null) ffmpegProcess.destroy();
        Thread t = playbackThread;
        if (t != null) t.interrupt();
    }

    public void setRepeat(boolean value) {
        repeat.set(value);
    }

    public boolean isRepeat() {
        return repeat.get();
    }

    public void setVolumePercent(int percent) {
        // Clamps to 0..100, so 150 gives 1.0 and 50 gives 0.5.
        this.volume = Math.max(0, Math.min(100, percent)) / 100f;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
