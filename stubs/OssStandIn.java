// Stand-in for the Aliyun OSS service, which can't be reached from here: an in-memory server for
// the path-style calls OssClientUtil makes through aliyun-sdk-oss (buckets, object put, copy,
// get and delete). It checks no signature or ACL. Run: java stubs/OssStandIn.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStandIn {
    private static final Map<String, Map<String, byte[]>> BUCKETS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", OssStandIn::handle);
        server.start();
        System.out.println("OSS stand-in listening on localhost:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            String key = path.length == 1 ? "" : path[1];
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (key.isEmpty() && method.equals("PUT")) {
                // No request body is read, so a storage class or redundancy type sent with bucket
                // creation is dropped, whereas OSS applies them.
                BUCKETS.putIfAbsent(path[0], new ConcurrentHashMap<>());
                reply(exchange, 200, null);
                return;
            }
            Map<String, byte[]> bucket = BUCKETS.get(path[0]);
            if (bucket == null) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else if (key.isEmpty() && method.equals("GET") && "acl".equals(exchange.getRequestURI().getQuery())) {
                // Every bucket reports a fixed private ACL here, while OSS returns the bucket's
                // actual ACL.
                reply(exchange, 200, "<AccessControlPolicy><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner>"
                        + "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
            } else if (key.isEmpty()) {
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            } else if (method.equals("PUT")) {
                String source = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
                if (source != null) {
                    String[] from = URLDecoder.decode(source, StandardCharsets.UTF_8).substring(1).split("/", 2);
                    Map<String, byte[]> sourceBucket = BUCKETS.get(from[0]);
                    body = sourceBucket == null || from.length == 1 ? null : sourceBucket.get(from[1]);
                    if (body == null) {
                        error(exchange, 404, sourceBucket == null ? "NoSuchBucket" : "NoSuchKey", "The copy source does not exist.");
                        return;
                    }
                }
                // Only the bytes are kept; the content type, user metadata and object ACL sent
                // with an upload are ignored, unlike OSS, which stores them.
                bucket.put(key, body);
                String etag = "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                reply(exchange, 200, source == null ? null : "<CopyObjectResult><LastModified>"
                        + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</LastModified><ETag>" + etag + "</ETag></CopyObjectResult>");
            } else if (method.equals("GET")) {
                byte[] data = bucket.get(key);
                if (data == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                // Object reads come back without the ETag, Last-Modified and Content-Type headers
                // that OSS sends.
                send(exchange, 200, data);
            } else if (method.equals("DELETE")) {
                bucket.remove(key);
                exchange.sendResponseHeaders(204, -1);
            } else {
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        reply(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host") + "</HostId></Error>");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] data = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        if (xml != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
        }
        send(exchange, status, data);
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }
}
