// Stand-in for Mojang's session server (sessionserver.mojang.com), which can't be reached here.
// Run: java stubs/SessionServer.java <port> <folder>, then start the server with
// -Dskin.server=http://127.0.0.1:<port>. GET /session/minecraft/profile/<uuid> answers the file
// <folder>/<uuid>.json as JSON, and 204 No Content when there is none, as Mojang does.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SessionServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/session/minecraft/profile/", exchange -> {
            // The query, including unsigned=false, is ignored; the file is sent as it is.
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1) + ".json");
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
