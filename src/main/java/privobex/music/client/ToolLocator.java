/*
 * Finds an executable path for yt-dlp or ffmpeg by trying, in order, a path from a properties file
 * in the Fabric config directory, the directories on PATH plus, on Windows, registry Path values
 * and fixed install folders, and finally a depth-limited walk of a Windows packages folder. find()
 * caches each successful result per tool name for the life of the class; failures are not cached,
 * so later calls search again. When nothing is found the bare tool name is returned and
 * ProcessBuilder does its own lookup. readConfig writes a template file the first time it finds
 * none.
 */
package privobex.music.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class ToolLocator {
    /**
     * Decides the .exe suffix and whether the Windows-only locations are searched.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("background-melodys.properties");

    private ToolLocator() {}

    public static Path configFile() {
        return CONFIG_FILE;
    }

    public static String find(String tool) {
        String cached = CACHE.get(tool);
        if (cached != null) return cached;
        String found = locate(tool);
        if (found != null) {
            CACHE.put(tool, found);
            return found;
        }
        // Bare name as fallback, left for the operating system to resolve when the process starts.
        return tool;
    }

    private static String locate(String tool) {
        // Any name other than "yt-dlp" uses the ffmpeg_path key.
        String key = tool.equals("yt-dlp") ? "ytdlp_path" : "ffmpeg_path";
        // The file is reread on every uncached lookup, so edits apply to tools not yet found; an
        // empty value counts as unset.
        String configured = readConfig().getProperty(key, "").trim();
        if (!configured.isEmpty()) {
            try {
                // Accepted only if it names an existing regular file; malformed path text is
                // skipped.
                if (Files.isRegularFile(Path.of(configured))) return configured;
            } catch (InvalidPathException ignored) {
            }
        }

        String fileName = WINDOWS ? tool + ".exe" : tool;
        for (String dir : candidateDirs()) {
            try {
                Path p = Path.of(dir).resolve(fileName);
                if (Files.isRegularFile(p)) return p.toString();
            } catch (InvalidPathException ignored) {
            }
        }

        if (WINDOWS) {
            String local = System.getenv("LOCALAPPDATA");
            if (local != null) {
                Path packages = Path.of(local, "Microsoft", "WinGet", "Packages");
                if (Files.isDirectory(packages)) {
                    // Depth 5 below the packages folder; the first matching name in walk order
                    // wins, and an I/O or runtime error during the walk yields null.
                    try (Stream<Path> walk = Files.walk(packages, 5)) {
                        return walk
                                .filter(p -> p.getFileName() != null && p.getFileName().toString().equalsIgnoreCase(fileName))
                                .map(Path::toString)
                                .findFirst()
                                .orElse(null);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
            }
        }
        return null;
    }

    private static Set<String> candidateDirs() {
        // Insertion order sets search order and duplicates are dropped, so a folder listed in both
        // PATH and the registry is checked once, at its first position.
        Set<String> dirs = new LinkedHashSet<>();

        String envPath = System.getenv("PATH");
        if (envPath != null) {
            for (String part : envPath.split(File.pathSeparator)) {
                if (!part.isBlank()) dirs.add(part.trim());
            }
        }

        if (WINDOWS) {
            // User Path value first, then the system one, both after the process's own PATH
            // entries.
            dirs.addAll(registryPathEntries("HKCU\\Environment"));
            dirs.addAll(registryPathEntries("HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment"));

            String local = System.getenv("LOCALAPPDATA");
            String home = System.getenv("USERPROFILE");
            if (local != null) dirs.add(local + "\\Microsoft\\WinGet\\Links");
            if (home != null) dirs.add(home + "\\scoop\\shims");
            dirs.add("C:\\ProgramData\\chocolatey\\bin");
            dirs.add("C:\\ffmpeg\\bin");
            dirs.add("C:\\Program Files\\ffmpeg\\bin");
        }
        return dirs;
    }

    private static List<String> registryPathEntries(String regKey) {
        List<String> out = new ArrayList<>();
        try {
            // Error output is merged, so an error message simply lacks the type marker and adds no
            // entries.
            Process p = new ProcessBuilder("reg", "query", regKey, "/v", "Path")
                    .redirectErrorStream(true)
                    .start();
            String output;
            try (InputStream in = p.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            p.waitFor();
            // Example: a line "Path REG_EXPAND_SZ %USERPROFILE%\bin;C:\tools" yields the text
            // after the marker, split on ";" into two entries, each passed through expandEnv.
            for (String line : output.split("\\R")) {
                String marker = "REG_EXPAND_SZ";
                int idx = line.indexOf(marker);
                if (idx < 0) {
                    marker = "REG_SZ";
                    idx = line.indexOf(marker);
                }
                if (idx < 0) continue;
                String value = line.substring(idx + marker.length()).trim();
                for (String part : value.split(";")) {
                    part = part.trim();
                    if (!part.isEmpty()) out.add(expandEnv(part));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static String expandEnv(String s) {
        // Example: "%USERPROFILE%\bin" with USERPROFILE=C:\Users\a becomes C:\Users\a\bin; an
        // unknown variable is left as written, percent signs included.
        Matcher m = Pattern.compile("%([^%]+)%").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = System.getenv(m.group(1));
            // quoteReplacement keeps backslashes and dollar signs in the value from being read as
            // replacement escapes or group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Properties readConfig() {
        Properties props = new Properties();
        try {
            // Writes a template with empty keys so the user has a file to fill in.
            if (!Files.exists(CONFIG_FILE)) {
                Files.createDirectories(CONFIG_FILE.getParent());
                Files.writeString(CONFIG_FILE, String.join(System.lineSeparator(),
                        "# Optional: full paths to the tools, only needed if the mod can't find them automatically.",
                        "# Use forward slashes, e.g. ytdlp_path=C:/Users/you/AppData/Local/Microsoft/WinGet/Links/yt-dlp.exe",
                        "ytdlp_path=",
                        "ffmpeg_path=",
                        ""));
            }
            try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                // In properties format a backslash is an escape, so Windows paths written with
                // backslashes lose them; hence the template's advice to use forward slashes.
                props.load(in);
            }
        } catch (IOException ignored) {
        }
        // On any I/O error the properties are empty or partial, and locate falls back to
        // searching.
        return props;
    }
}
