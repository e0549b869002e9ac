package org.welvivo.spotify;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// On the stand-in in stubs/, which surefire's settings point the JVM at.
class SpotifyTest {

    static Process standIn;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Polls for up to 300 × 200 ms, about a minute; a successful connect returns at once,
        // whether or not this class started the server.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                // The server is launched only on the first failed connect; later failures just
                // wait for it to come up.
                if (standIn == null) standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java").inheritIO().start();
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStandIn() {
        // Null when a server was already listening, so a server started elsewhere is left running.
        if (standIn != null) standIn.destroy();
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;

    @BeforeEach
    void newRun() {
        // The page is kept in a static field, so it must be cleared or the next test would reuse
        // this one's page.
        Spotify.document = null;
        System.setProperty("user.dir", dir.toString());
        System.setOut(new PrintStream(out));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(console);
    }

    String run(String... args) {
        Spotify.main(args);
        return out.toString();
    }

    @Test
    void exportsTrack() throws Exception {
        String id = "Y5kVW62QUqDg7BarZqXTGf";
        // The ?si=abc query must not reach the id; the printed id and folder name are the bare
        // path part.
        assertTrue(run("https://open.spotify.com/track/" + id + "?si=abc").contains("Generated Spotify data for Rock & Roll \"Night\" - The Example Band (" + id + ")."));
        Path files = dir.resolve("spotify/" + id);
        assertEquals("{\n  \"title\": \"Rock & Roll \\\"Night\\\"\",\n  \"image\": \"https://i.scdn.co/image/" + id
                + "\",\n  \"scannable\": \"https://scannables.scdn.co/uri/plain/svg/FFFFF/black/1000/spotify:track:" + id + "\",\n  \"creator\": \"The Example Band\",\n  \"type\": \"track\"\n}", Files.readString(files.resolve("data.json")));
        // Reads the first four bytes as ISO-8859-1 so byte 0x89 maps one to one onto U+0089 and
        // the PNG signature can be compared as text.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(files.resolve("image.png")), 0, 4, "ISO-8859-1"));
        assertTrue(Files.readString(files.resolve("scannable.svg")).contains("spotify:track:" + id));
    }

    @Test
    void exportsArtistWithoutCreator() {
        // An artist message has no " - creator" part, unlike the track message.
        assertTrue(run("https://open.spotify.com/artist/AHfKd18BOkl2QLq0W0GqQ9").contains("Generated Spotify data for The Example Band (AHfKd18BOkl2QLq0W0GqQ9).\n"));
    }

    @Test
    void refusesMissingLink() {
        assertTrue(run().contains("No URL was given."));
    }

    @Test
    void refusesLinkOffSpotify() {
        String printed = run("https://example.com/track/x");
        assertTrue(printed.contains("needs to be valid") && printed.contains("Couldn't load Spotify data."));
        // A rejected link must not create the spotify folder.
        assertFalse(Files.exists(dir.resolve("spotify")));
    }

    @Test
    void reportsPageThatCantBeLoaded() {
        String printed = run("https://open.spotify.com/track/unknown");
        assertTrue(printed.contains("Error getting HTML from Spotify URL.") && printed.contains("Couldn't load Spotify data."));
        assertFalse(Files.exists(dir.resolve("spotify")));
    }

    @Test
    void writesOtherFilesWhenADownloadFails() {
        // No og tags: no image to download, no description for a creator.
        Spotify.document = Jsoup.parse("<html></html>");
        // Sets type and id directly, skipping main's link parsing, before calling generate.
        Spotify.type = "album";
        Spotify.id = "bare";
        Spotify.generate();
        // The empty title and creator produce the doubled spaces around the dash.
        assertTrue(out.toString().contains("Error downloading image.png.") && out.toString().contains("Generated Spotify data for  -  (bare)."));
        assertTrue(Files.exists(dir.resolve("spotify/bare/scannable.svg")) && Files.exists(dir.resolve("spotify/bare/data.json")));
    }
}
