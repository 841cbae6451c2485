/* Stand-in for the recovery-mail service (not the vendor's code), kept in stubs/: an HTTP server on
 * loopback that takes POST <base>kts/send_mail with the form fields email, title and content, answers
 * with a small JSON object and writes each mail as a text file into a folder that a run can read. */
package mailservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class MailServer {
    private final HttpServer server;
    private final File outbox;
    private int count;

    public MailServer(File outbox) throws IOException {
        this.outbox = outbox;
        outbox.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/kts/send_mail", exchange -> {
            int status = 405;
            byte[] reply = "{\"error\":\"POST only\"}".getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                deliver(form.get("email"), form.get("title"), form.get("content"));
                status = 200;
                reply = "{\"status\":\"sent\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The base URL to store as the app's "mail_service_url" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private synchronized void deliver(String email, String title, String content) throws IOException {
        String mail = "To: " + email + "\nSubject: " + title + "\n\n" + content + "\n";
        Files.write(new File(outbox, "mail-" + (++count) + ".txt").toPath(), mail.getBytes(StandardCharsets.UTF_8));
    }
}
