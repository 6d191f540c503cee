// Stand-in for the servers the app calls, which can't be had here: the config service, the update
// file, the report endpoint and the splash image's host, in one com.sun.net.httpserver on
// 127.0.0.1 and a free port, answering from the data files in stubs/data.
package standin;

import app.network.ApiClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class StandInServer {
    /** The config service's store: key to the JSON array of its items. */
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    /** update.json as served. */
    public volatile String update;
    /** Each report's fields, in the order received. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** This server's own address; "${server}" in the data stands for it. */
    public final String address;

    final File images;
    final HttpServer http;

    public StandInServer(File data) throws IOException {
        for (File config : new File(data, "config").listFiles()) {
            configs.put(config.getName().replace(".json", ""), read(config));
        }
        update = read(new File(data, "update.json"));
        images = new File(data, "images");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/api/v2/config/get", this::config);
        http.createContext("/app/update.json", exchange -> send(exchange, 200, update));
        http.createContext("/dot-report/", this::report);
        http.createContext("/images/", this::image);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sends every request of the app's client to this server, whatever host its URL names. */
    public void route(ApiClient api) {
        HttpUrl to = HttpUrl.get(address);
        api.client = api.client.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host(to.host()).port(to.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
    }

    void config(HttpExchange exchange) throws IOException {
        String key = query(exchange.getRequestURI().getRawQuery()).get("key");
        String items = key == null ? null : configs.get(key);
        if (items == null) {
            send(exchange, 200, "{\"stat\":\"keyNotFound\",\"message\":\"no config " + key + "\"}");
        } else {
            send(exchange, 200, "{\"stat\":\"OK\",\"data\":{\"item\":" + items + "}}");
        }
    }

    /** d is the report's query in URL-safe base64, its values with = & ? written as # ** ^. */
    void report(HttpExchange exchange) throws IOException {
        String d = query(exchange.getRequestURI().getRawQuery()).get("d");
        if (d == null) {
            send(exchange, 400, "{\"stat\":\"badParams\"}");
            return;
        }
        String decoded = new String(Base64.getUrlDecoder().decode(d), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : decoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        reports.add(fields);
        System.out.println("[server] report " + fields.get("p1") + " " + fields);
        send(exchange, 200, "{\"stat\":\"ok\"}");
    }

    void image(HttpExchange exchange) throws IOException {
        File file = new File(images, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.replace("${server}", address).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
