// Stand-in for the game's backend (api.game-backend.example), which is not here: a JDK HttpServer
// on 127.0.0.1:80 and an HttpsServer on 127.0.0.1:443 (stubs/hosts points the name here), whose key
// is the trust store the build makes for the name. It records each request it gets, keeps bapi
// values until they are claimed, and answers other bapi calls with what it received. It closes each
// connection: httpclient 4.3's consumeContent(), which logAction calls without reading the answer,
// hands the connection back for reuse with that answer still unread in it.
package nativegame;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** Each request the backend got, in order: { method, path with query, body, scheme }. */
    public static final List<String[]> requests = new CopyOnWriteArrayList<String[]>();

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Map<String, Object> keptValues = new HashMap<String, Object>();
    private static final Set<String> claimedIds = new HashSet<String>();
    private static HttpServer server;

    /** Starts the backend, once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", Backend::handle);
        server.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
        secureServer.createContext("/", Backend::handle);
        secureServer.start();
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new String[] {method, uri.toString(), body, exchange instanceof HttpsExchange ? "https" : "http"});

        Map<String, Object> answer = answer(method, uri, body);
        byte[] bytes = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(final String method, final URI uri, final String body) throws IOException {
        String path = uri.getPath();
        Map<String, Object> params = method.equals("POST") ? mapper.readValue(body, Map.class) : query(uri.getRawQuery());
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (path.equals("/log/logpost")) {
            return answer;
        } else if (path.equals("/bapi/create")) {
            String bapiId = String.valueOf(keptValues.size() + 1);
            keptValues.put(bapiId, params.get("value"));
            answer.put("bapiId", bapiId);
        } else if (path.equals("/bapi/claim")) {
            String bapiId = String.valueOf(params.get("bapiId"));
            if (keptValues.containsKey(bapiId) && claimedIds.add(bapiId)) {
                answer.put("resultType", 2);
                answer.put("value", keptValues.get(bapiId));
            } else {
                answer.put("resultType", 1);
            }
        } else if (path.startsWith("/bapi/")) {
            answer.put("endpoint", path.substring("/bapi/".length()));
            answer.put("params", params);
        } else {
            return null;
        }
        return answer;
    }

    private static Map<String, Object> query(final String rawQuery) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
