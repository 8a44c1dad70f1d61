/*
 * Stand-in for the crash report server that ExceptionHandler posts to (its REPORT_URL,
 * http://crashreports.example/collect.aspx), which can't be had.
 *
 * A plain HTTP server on this machine (loopback only). It takes the form-encoded POST that
 * HttpClient.makeHttpCall sends to /collect.aspx, stores each report as one properties file
 * (package_name, package_version, phone_model, android_version, hw_features, stacktrace, eot) in
 * its folder, and answers 200 with the body "OK\r\neot", the complete answer HttpClient looks for.
 * Other methods get 405.
 *
 * The app's URL stays as it is: run the app's JVM with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>, and the request reaches this server as a proxy request.
 *
 * Run: mvn -q compile && java -cp target/classes stubs.crashreports.ReportCollector [port] [folder]
 * (defaults: 8080, ./crashreports).
 */
package stubs.crashreports;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportCollector {

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger received = new AtomicInteger();

    /** Port 0 picks a free port; see getPort(). */
    public ReportCollector(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/collect.aspx", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Properties report = new Properties();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                report.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            folder.mkdirs();
            File file = new File(folder, String.format("report-%d-%d.properties",
                    System.currentTimeMillis(), received.incrementAndGet()));
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                report.store(out, "crash report");
            }
            byte[] answer = "OK\r\neot".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "crashreports");
        ReportCollector collector = new ReportCollector(port, folder);
        collector.start();
        System.out.println("Collecting crash reports on 127.0.0.1:" + collector.getPort()
                + " into " + folder.getAbsolutePath());
    }
}
