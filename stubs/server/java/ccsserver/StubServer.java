// Stand-in for the app's server: answers the app's HTTP queries from the data files and from what the app sent.
package ccsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1 (port from the system property ccs.stub.port, default 4000) that
 * answers both the app's stack (network/HttpThread) and the tracker's (ccstrack/net/HttpThread).
 * Its key is read from the system property ccs.stub.keystore, default target/stub-tls/server.p12
 * (made by build/prepare.sh).
 * Data files are read from the system property ccs.stub.data, default stubs/server/data.
 */
public final class StubServer {
    private static StubServer instance;

    private final HttpsServer http;
    private final Path dataDir;
    private final List<Request> requests = new ArrayList<>();
    private Queries state;

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        state = new Queries(Data.load(dataDir));
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(Paths.get(System.getProperty("ccs.stub.keystore", "target/stub-tls/server.p12")))));
        http.createContext("/", this::exchange);
        http.start();
    }

    private static SSLContext tls(Path keyStore) throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts the server once and returns it; later calls return the same server. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(Integer.getInteger("ccs.stub.port", 4000),
                        Paths.get(System.getProperty("ccs.stub.data", "stubs/server/data")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static synchronized StubServer get() {
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("ccs stub server listening on https://127.0.0.1:" + Integer.getInteger("ccs.stub.port", 4000));
        Thread.currentThread().join();
    }

    /** Reloads all state from the data files and forgets every request and upload. */
    public synchronized void reset() {
        state = new Queries(Data.load(dataDir));
        requests.clear();
    }

    /** Requests received since the last reset or clearRequests, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** The office asks the driver's device for a diagnostic: its next tracker request gets Diagnostic=Y. */
    public synchronized void requestDiagnostic(String driver) {
        state.diagnose.add(driver);
    }

    /** Images received (decoded), oldest first. */
    public synchronized List<Image> images() {
        return new ArrayList<>(state.images);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String reply;
        try {
            Request r = Request.read(ex);
            synchronized (this) {
                requests.add(r);
                reply = state.answer(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply().rec("SYS", "Status", "ERROR", "Message", "Server error: " + e).text();
        }
        byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Form-decoding as the app's encodeURL needs it: '+' is a space, %XX a byte of UTF-8 text. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (c == '+') {
                b.write(' ');
            } else if (c == '%' && lo >= 0) {
                b.write(hi * 16 + lo);
                i += 2;
            } else {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** One received request: the query name, URL parameters and the POST body, raw and parsed. */
    public static final class Request {
        public final String method;
        /** The query parameter as sent (dispatch ignores its case). */
        public final String query;
        /** URL parameters, decoded, in the order sent. */
        public final Map<String, String> params;
        /** Raw POST body ("" for a GET). */
        public final String body;
        /** Body lines name=value, decoded; GPSFix and rlu stay raw (several rlu lines joined by \n). */
        public final Map<String, String> fields;
        /** The XML parts of the body (postxml, deliverpostxml), raw; "" if none. */
        public final String xml;
        /** The Content-Language header: ASCII, or BASE64 for the tracker's raw photos. */
        public final String contentLanguage;

        private Request(String method, Map<String, String> params, String body, String contentLanguage) {
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
            this.query = params.getOrDefault("query", "");
            this.body = body;
            this.contentLanguage = contentLanguage == null ? "" : contentLanguage;
            Map<String, String> f = new LinkedHashMap<>();
            StringBuilder x = new StringBuilder();
            String[] lines = "BASE64".equalsIgnoreCase(contentLanguage) ? new String[0] : body.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.startsWith("<")) {
                    // XML runs to the line that closes its root element
                    String end = "</" + line.substring(1).split("[\\s/>]", 2)[0] + ">";
                    int j = i;
                    while (j < lines.length - 1 && !lines[j].contains(end) && !(j == i && line.endsWith("/>")))
                        j++;
                    for (int k = i; k <= j; k++)
                        x.append(lines[k]).append('\n');
                    i = j;
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0)
                    continue;
                String k = line.substring(0, eq), v = line.substring(eq + 1);
                if (k.equals("rlu"))
                    f.merge(k, v, (a, c) -> a + "\n" + c);
                else
                    f.put(k, k.equals("GPSFix") ? v : decode(v));
            }
            fields = Collections.unmodifiableMap(f);
            xml = x.toString();
        }

        static Request read(HttpExchange ex) throws IOException {
            Map<String, String> params = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    int eq = p.indexOf('=');
                    if (!p.isEmpty())
                        params.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            return new Request(ex.getRequestMethod(), params, body, ex.getRequestHeaders().getFirst("Content-Language"));
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        public String field(String name) {
            return fields.getOrDefault(name, "");
        }

        @Override
        public String toString() {
            return method + " " + params + (body.isEmpty() ? "" : " body=" + body.length() + " chars");
        }
    }

    /** An image the app uploaded: the query that carried it, what it belongs to, and its bytes. */
    public static final class Image {
        public final String query;
        /** e.g. tripnum/prolegNumber for podsubmit, driver/tripdate for submittimesheetimage. */
        public final String key;
        public final byte[] bytes;

        Image(String query, String key, byte[] bytes) {
            this.query = query;
            this.key = key;
            this.bytes = bytes;
        }
    }
}
