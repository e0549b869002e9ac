// Stand-in on 127.0.0.1:443 for open.spotify.com, i.scdn.co and scannables.scdn.co, which no machine
// here reaches; the code renderer is not rebuilt. From the project's root: java stubs/StandIn.java
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StandIn {

    // Self-signed certificate for the three names, made when missing; the program trusts it.
    static final String STORE = "stubs/stand-in.p12", PASSWORD = "stand-in";

    public static void main(String[] args) throws Exception {
        if (!new File(STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "stand-in",
                    "-dname", "CN=open.spotify.com", "-ext", "SAN=dns:open.spotify.com,dns:i.scdn.co,dns:scannables.scdn.co",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", STORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }

        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(STORE), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIn::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String[] path = exchange.getRequestURI().getPath().split("/");
        String type = null;
        byte[] body = null;

        if (host.equals("open.spotify.com") && path.length == 3) { /* /<type>/<id> */
            for (String line : Files.readAllLines(Path.of("stubs/catalogue.tsv"))) {
                String[] row = line.split("\t");

                if (row[0].equals(path[1]) && row[1].equals(path[2])) {
                    type = "text/html; charset=utf-8";
                    body = String.format("<!DOCTYPE html><html><head><meta property=\"og:title\" content=\"%s\"><meta property=\"og:description\" content=\"%s\">"
                            + "<meta property=\"og:image\" content=\"https://i.scdn.co/image/%s\"></head><body></body></html>", escape(row[2]), escape(row[3]), row[1])
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        } else if (host.equals("i.scdn.co") && path.length == 3 && path[1].equals("image")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Every image id gets the same blank 640×640 PNG here, whereas i.scdn.co serves the
            // picture belonging to that id.
            ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "png", png);
            type = "image/png";
            body = png.toByteArray();
        } else if (host.equals("scannables.scdn.co") && path.length == 8 && path[1].equals("uri")) { /* /uri/plain/svg/<background>/<bar colour>/<size>/<uri> */
            int size = Integer.parseInt(path[6]);
            type = "image/svg+xml";
            body = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\"><rect width=\"100%%\" height=\"100%%\" fill=\"#%s\"/>"
                    + "<text x=\"50%%\" y=\"50%%\" text-anchor=\"middle\" fill=\"%s\">%s</text></svg>", size, size / 4, escape(path[4]), escape(path[5]), escape(path[7]))
                    .getBytes(StandardCharsets.UTF_8);
        }

        if (body == null) {
            // Any host or path not matched above gets a 404 with no body, which the test for an
            // unknown track relies on.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }

        exchange.close();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
