/*
 * Stand-in for the servers the SDK talks to (IFAA gateway, CA gateway, HKE server, device-fingerprint
 * server): one small HTTP server on loopback. Each area's stand-in adds its routes in routes() and
 * points its setting at the server in pointSettings(); each does the real work, no canned answers.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LocalServer {

    /** One route: the request body in, the reply body out (HTTP 200), or an exception (HTTP 500). */
    public interface Handler {
        String handle(String path, String body) throws Exception;
    }

    private static HttpServer server;
    private static String baseUrl;

    private LocalServer() {
    }

    /** Starts the server once, on a free loopback port, and points the SDK's settings at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            routes();
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        pointSettings();
        return baseUrl;
    }

    /** The stand-ins' routes. */
    private static void routes() {
        route("/devicefp/", DeviceFpServer::handle);
        route("/hke/", HkeServer::handle);
        route("/ifaa-gateway", IfaaGateway.INSTANCE);
        route("/ca-gateway", CaGateway.INSTANCE);
    }

    /** Points every setting the SDK reads for a server address at this server. */
    private static void pointSettings() {
        com.valmeza.esdevicefpsdk.config.ApiConfig.baseUrl = baseUrl + "/devicefp";
        com.valmeza.esdevicefpsdk.crypto.KeyExchangeHelper.publicKey = DeviceFpServer.publicKey();
        HkeServer.point(baseUrl);
        com.valmeza.ifaa.constants.Common.IFAA_URL = baseUrl + "/ifaa-gateway";
        com.valmeza.ca.util.http.PostClient.CA_URL = baseUrl + "/ca-gateway";
    }

    static void route(String prefix, Handler handler) {
        server.createContext(prefix, exchange -> {
            byte[] reply;
            int status = 200;
            try {
                reply = handler.handle(exchange.getRequestURI().getPath(), read(exchange.getRequestBody()))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
