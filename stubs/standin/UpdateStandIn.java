// Stand-in for the app's update server, on this machine: answers the app's update POST with the
// latest version it was started with and an appUrl where it serves that APK file. Start it with
//   mvn -q compile exec:java -Dexec.mainClass=standin.UpdateStandIn -Dexec.args="PORT VERSION APK_FILE"
// and point the app at it with -Dvespec.update.url=http://127.0.0.1:PORT/api/service/web
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor starts the server at once. A POST whose body has type app_version and app_name
 * VeSpec gets the given version and an appUrl on this server's own port, and that URL then serves
 * the APK bytes. answered counts only those replies.
 */
public class UpdateStandIn {
    private final HttpServer server;
    public final AtomicInteger answered = new AtomicInteger();

    public UpdateStandIn(int port, final String version, final byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/service/web", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || !"app_version".equals(field(body, "type"))
                    || !"VeSpec".equals(field(body, "app_name"))) {
                reply(exchange, 400, "{\"error\":\"unknown request\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answered.incrementAndGet();
            String appUrl = "http://127.0.0.1:" + getPort() + "/app.apk";
            reply(exchange, 200, ("{\"result\":{\"appUrl\":\"" + appUrl + "\",\"version\":\"" + version + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app.apk", exchange -> reply(exchange, 200, apk));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateStandIn standIn = new UpdateStandIn(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Paths.get(args[2])));
        System.out.println("update stand-in on http://127.0.0.1:" + standIn.getPort() + "/api/service/web, version " + args[1]);
    }
}
