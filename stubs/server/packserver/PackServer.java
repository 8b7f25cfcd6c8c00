/*
 * Stand-in for the app's pack server (the real one can't be had): serves, on 127.0.0.1, the
 * catalog JSON at /catalog.json, each pack's zip archive at /packs/<id>.io and its thumbnail at
 * /thumbs/<id>.png, all built from the files under stubs/packs (catalog.json, and a folder of
 * PNGs per pack under s/ for stickers and f/ for frames). "{base}" in the catalog becomes the
 * server's own address.
 * Start: java -cp target/test-classes packserver.PackServer [port] [packs folder]
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackServer {
    public static final int DEFAULT_PORT = 8765;
    private final HttpServer server;
    private final File root;
    private final File catalog;

    /**
     * catalog is the JSON served; root holds the s/ and f/ pack folders.
     */
    public PackServer(int port, File root, File catalog) throws IOException {
        this.root = root;
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/catalog.json")) {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            body = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/packs/") && path.endsWith(".io")) {
            File[] images = pack(path.substring(7, path.length() - 3));
            if (images != null) {
                body = zip(images);
            }
        } else if (path.startsWith("/thumbs/") && path.endsWith(".png")) {
            File[] images = pack(path.substring(8, path.length() - 4));
            if (images != null) {
                body = Files.readAllBytes(images[0].toPath());
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The PNGs of the sticker or frame pack with this id, sorted, or null.
     */
    private File[] pack(String id) {
        for (String kind : new String[]{"s", "f"}) {
            File[] images = new File(new File(root, kind), id).listFiles((dir, name) -> name.endsWith(".png"));
            if (!id.contains("/") && !id.contains("..") && images != null && images.length > 0) {
                Arrays.sort(images);
                return images;
            }
        }
        return null;
    }

    private static byte[] zip(File[] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File image : images) {
                zip.putNextEntry(new ZipEntry(image.getName()));
                zip.write(Files.readAllBytes(image.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/packs");
        new PackServer(port, root, new File(root, "catalog.json")).start();
        System.out.println("Pack server on http://127.0.0.1:" + port + "/catalog.json");
    }
}
