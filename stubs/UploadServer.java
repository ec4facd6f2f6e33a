// Stand-in for the company's upload server, which can't be had here: a JDK-only server that answers
// ScanPack's connection test (GET /ping) and stores each upload (POST /upload, a multipart form of
// waybill, product, note and photo) in FOLDER: the photo under its own name, the fields in <name>.txt.
// Run: java stubs/UploadServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/ping", exchange -> answer(exchange, 200, "ok"));
        server.createContext("/upload", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            // ISO-8859-1 keeps one char per byte, so the photo's bytes come back unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            StringBuilder fields = new StringBuilder();
            String photo = null;
            for (String part : at < 0 ? new String[0] : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"(; filename=\"([^\"/]+)\")?").matcher(part);
                if (split < 0 || !name.find()) continue;
                byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(3) == null) {
                    fields.append(name.group(1)).append('=').append(new String(value, StandardCharsets.UTF_8)).append('\n');
                } else {
                    Files.write(folder.resolve(photo = name.group(3)), value);
                }
            }
            if (photo != null) Files.writeString(folder.resolve(photo + ".txt"), fields);
            answer(exchange, photo == null ? 400 : 200, photo == null ? "no photo" : "stored " + photo);
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
