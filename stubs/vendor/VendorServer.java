// Stand-in for the vendor's server (api.vendor.example), which can't be had here: HTTPS on 127.0.0.1:443.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public class VendorServer {

    private final Map<String, String> accounts;
    public final Map<String, String> keys = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public VendorServer(Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/indexapi.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String user = keys.get(String.valueOf(params.get("mid")));
        String answer = user == null ? "Invalid" : "OK";
        if ("k".equals(params.get("action"))) {
            String key = UUID.randomUUID().toString();
            boolean known = params.get("pass") != null && params.get("pass").equals(accounts.get(params.get("user")));
            if (known)
                keys.put(key, params.get("user"));
            answer = known ? "{\"mKey\":\"" + key + "\"}" : "{}";
        } else if ("i".equals(params.get("action")) && user != null)
            devices.put(user, params);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        log.add(exchange.getRequestURI().toString());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null)
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return params;
    }
}
