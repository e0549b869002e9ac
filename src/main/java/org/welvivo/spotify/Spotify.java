/*
 * Takes an open.spotify.com link from the first command-line argument and fetches its page with
 * Jsoup. It then writes a cover image, a scannable-code SVG and a JSON file of page metadata into
 * spotify/<id> under the working directory. Static fields carry state between steps: load sets
 * type, id and document, and generate reads all three, so load must run first. Failures are
 * printed with a "[SPOTIFY]" prefix rather than thrown.
 */
package org.welvivo.spotify;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Spotify {

    public static Document document;
    public static String url, type, id;

    public static void main(String[] args) {
        if (args.length > 0 && args[0] != null) {
            url = args[0];
            load(url);

            if (document != null) {
                generate();
            } else {
                output("Couldn't load Spotify data.");
            }
        } else {
            output("No URL was given.");
        }
    }

    public static void output(String s) {
        System.out.printf("[%s] %s\n", "SPOTIFY", s);
    }

    public static void load(String url) {
        output("Attempting to load Spotify URL...");

        if (url.startsWith("https://open.spotify.com") && url.split("/").length > 4) {
            String[] split = url.split("/");
            type = split[3];
            id = split[4].contains("?") ? split[4].split("\\?")[0] : split[4];
            // Rebuilds the address from type and id alone, dropping other query parameters; this
            // reassigns the parameter, not the static field of the same name.
            url = String.format("https://open.spotify.com/%s/%s?si=0&nd=1", type, id);

            output(String.format("Type: %s, ID: %s", type, id));

            try { /* Connect to URL */
                // If this throws, document stays unset, so main reports the failure instead of
                // calling generate.
                document = Jsoup.connect(url).get();

                output("Loaded Spotify URL, generating files.");
            } catch (Exception e) {
                e.printStackTrace();

                output("Error getting HTML from Spotify URL.");

                output("(Spotify URL: https://open.spotify.com/<type>/<id>)");
            }
        } else {
            output("Spotify URL needs to be valid \"open.spotify.com\" link.");

            output("(Spotify URL: https://open.spotify.com/<type>/<id>");
        }
    }

    public static void generate() {
        File directory = new File(System.getProperty("user.dir"), "spotify");

        if (!directory.exists()) directory.mkdirs();

        File spotify = new File(directory, id);

        if (!spotify.exists()) spotify.mkdirs();

        // Jsoup's attr returns an empty string when no tag matches, so a missing og tag becomes ""
        // rather than null.
        Map<String, String> elements = getElements(document, "meta", "property=og", new String[] {"title", "description", "image"});
        elements.put("scannable", String.format("https://scannables.scdn.co/uri/%s/%s/%s/%s/%d/spotify:%s:%s", "plain", "svg", "FFFFF", "black", 1000, type, id));
        // Creator is the text before the first middle dot of the description, e.g. "Artist ·
        // Album" gives "Artist". After description is removed, the JSON keys follow insertion
        // order: title, image, scannable, creator, type.
        elements.put("creator", elements.get("description").split("\u00b7")[0].trim());
        elements.remove("description");
        elements.put("type", type);

        try { /* Generate information */
            download(elements.get("image"), new File(spotify, "image.png"));
            download(elements.get("scannable"), new File(spotify, "scannable.svg"));

            createJSON(new File(spotify, "data.json"), elements, 2);
        } catch (Exception e) {
            e.printStackTrace();

            output("Error generating data.");
        }

        // For artists, shows and episodes the creator is left out of the message.
        if (!Arrays.asList("artist", "show", "episode").contains(type)) {
            output(String.format("Generated Spotify data for %s - %s (%s).", elements.get("title"), elements.get("creator"), id));
        } else {
            output(String.format("Generated Spotify data for %s (%s).", elements.get("title"), id));
        }
    }

    public static Map<String, String> getElements(Document doc, String tag, String name, String[] attributes) {
        Map<String, String> elements = new LinkedHashMap<>();

        for (String attribute : attributes) {
            // Builds selectors such as meta[property=og:title] and reads the content attribute of
            // the matches.
            elements.put(attribute, doc.select(String.format("%s[%s:%s]", tag, name, attribute)).attr("content"));
        }

        return elements;
    }

    public static void download(String url, File file) {
        // Errors are caught here per file, so one failed download does not stop the other download
        // or the JSON file.
        try (InputStream input = new URL(url).openStream(); FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;

            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();

            output(String.format("Error downloading %s.", file.getName()));
        }
    }

    public static void createJSON(File data, Map<String, String> elements, int indent) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(data))) {
            writer.write("{\n");
            StringBuilder spaces = new StringBuilder();

            // With indent 2, each entry line is prefixed by two spaces.
            for (int i = 0; i < indent; i++) {
                spaces.append(" ");
            }

            int index = 0;

            // Backslashes are escaped before quotes, so the backslashes added in front of quotes
            // are not doubled.
            for (String element : elements.keySet()) {
                index++;
                // Entries are comma-separated, except the last one
                writer.write(String.format("%s\"%s\": \"%s\"%s\n", spaces, element, elements.get(element).replace("\\", "\\\\").replace("\"", "\\\""), index < elements.size() ? "," : ""));
            }

            writer.write("}");
        } catch (Exception e) {
            e.printStackTrace();

            output("Error creating JSON file.");
        }
    }
}
