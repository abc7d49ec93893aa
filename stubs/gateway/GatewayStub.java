/*
 * Stand-in for the IRAKUSA gateway and the package store, which can't be had here. It serves HTTPS
 * on 127.0.0.1:443 for the names in the hosts file beside it (which -Djdk.net.hosts.file points at
 * this machine; trust.p12 makes the JVM trust server.p12's certificate), from the data folder beside
 * it by Host and path. Any /v1/... request on a gateway host (api*) answers 401: the gateway is up,
 * and the app sends no key. Whatever it doesn't hold answers 404. Tests and the start bring it up.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GatewayStub {
    private static final Path HOME = Paths.get("stubs", "gateway");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    private GatewayStub() { }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(HOME.resolve("server.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        List<String> hosts = Files.readAllLines(HOME.resolve("hosts")).stream()
            .filter(line -> !line.startsWith("#") && !line.isBlank())
            .map(line -> line.trim().split("\\s+")[1])
            .collect(Collectors.toList());
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
        } catch (BindException running) {
            // Another test sandbox of this JVM already serves.
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, hosts));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, List<String> hosts) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (hosts.contains(host) && host.startsWith("api") && path.startsWith("/v1/")) {
            status = 401;
        } else if (hosts.contains(host)) {
            Path file = HOME.resolve("data").resolve(host).resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                status = 200;
                body = Files.readAllBytes(file);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
