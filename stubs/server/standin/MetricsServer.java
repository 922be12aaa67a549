// Stand-in for the two servers the library talks to, which can't be had here: the SUI generator
// (/suigenerator) and the tracking server (/tp.gif). Test code only, not the real servers.
// It listens on loopback as an HTTPS proxy; start() points the JVM's https.proxyHost and
// https.proxyPort at it and makes HttpsURLConnection trust its own CA. For each CONNECT it answers
// 200, then speaks TLS with a certificate for the CONNECT host issued from that CA.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * Serves exactly one HTTP request per proxied connection, each on its own thread, and records each
 * request in requests before answering. A /suigenerator request gets JSON whose id, under
 * optin=true, is the id from the posted stored JSON only when this instance issued it earlier, and
 * otherwise a fresh random UUID; the lifetime is LIFETIME with opt-in and 0 without, and dt and o
 * are echoed from the query. /tp.gif gets an empty 200 and any other path a 404. Because start()
 * changes JVM-wide proxy properties and the default socket factory, they stay changed after
 * close(), which only stops new connections.
 */
public class MetricsServer implements Closeable {

    public static final int LIFETIME = 31536000;

    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final Set<String> issuedIds = ConcurrentHashMap.newKeySet();
    /** Every request received, as https://host/path?query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    private MetricsServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static MetricsServer start() throws IOException {
        MetricsServer server = new MetricsServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.serverSocket.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(server.ca.certificate()).build().sslSocketFactory());
        Thread acceptor = new Thread(server::acceptLoop, "metrics-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public List<String> trackingHits() {
        return requests.stream().filter(r -> r.contains("/tp.gif")).collect(Collectors.toList());
    }

    /** Waits up to five seconds for that many tracking hits, as they come after the id is returned. */
    public List<String> awaitTrackingHits(int count) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; trackingHits().size() < count
                && System.currentTimeMillis() < deadline; Thread.sleep(10)) { }
        return trackingHits();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket proxied = socket) {
            String host = readLine(proxied.getInputStream()).split(" ")[1].split(":")[0];
            while (!readLine(proxied.getInputStream()).isEmpty()) { }
            proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(ca).build();
            try (SSLSocket tls = (SSLSocket) new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                    .sslSocketFactory().createSocket(proxied, host, proxied.getPort(), true)) {
                tls.setUseClientMode(false);
                handle(host, tls.getInputStream(), tls.getOutputStream());
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    private void handle(String host, InputStream in, OutputStream out) throws Exception {
        String[] target = readLine(in).split(" ")[1].split("\\?", 2);
        int contentLength = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(contentLength), StandardCharsets.UTF_8);
        String query = target.length > 1 ? target[1] : "";
        requests.add("https://" + host + target[0] + "?" + query);

        switch (target[0]) {
            case "/suigenerator":
                respond(out, "200 OK", suiFor(parseQuery(query), body));
                break;
            case "/tp.gif":
                respond(out, "200 OK", "");
                break;
            default:
                respond(out, "404 Not Found", "");
        }
    }

    private String suiFor(Map<String, String> query, String storedSui) throws Exception {
        String id = "";
        int lifetime = 0;
        if ("true".equals(query.get("optin"))) {
            String storedId = storedSui.isEmpty() ? "" : new JSONObject(storedSui).optString("id");
            id = issuedIds.contains(storedId) ? storedId : UUID.randomUUID().toString();
            issuedIds.add(id);
            lifetime = LIFETIME;
        }
        return new JSONObject().put("id", id).put("lt", lifetime)
                .put("dt", query.get("dt")).put("o", query.get("o")).toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads one header line byte by byte, so nothing past it is taken from the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
