/*
 * Stand-in for the app's backend (api.example and reports.example, both over HTTPS on 443), which
 * can't be had here. It keeps real state, seeded from seed.json beside it: accounts with
 * their password, token, observer device and cloud token; each account's child devices with their
 * app usage and last status; invites, pushes, password reset requests and crash reports. Every
 * answer is HTTP 200 with "code": 0 on success, else a non-zero code and a message. Its HTTPS
 * certificate (tls/api.example.p12, for both hosts) is signed by the app's private root certificate.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    private static Backend running;

    private final File directory;
    /** Accounts as seed.json holds them, changed by the requests. */
    private JsonArray accounts;
    public final List<JsonObject> invites = new ArrayList<>();
    public final List<JsonObject> pushes = new ArrayList<>();
    public final List<String> passwordResets = new ArrayList<>();
    public final List<String> crashReports = new ArrayList<>();

    private Backend(File directory) {
        this.directory = directory;
    }

    /**
     * Starts the stand-in once per process, on 443 of this machine, with the seeded state.
     */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend backend = new Backend(new File(System.getProperty("backend.dir", "stubs/backend")));
            backend.reset();
            backend.listen();
            running = backend;
        }
        return running;
    }

    /**
     * Goes back to the seeded state.
     */
    public synchronized void reset() throws IOException {
        try (Reader reader = new FileReader(new File(directory, "seed.json"))) {
            accounts = new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("accounts");
        }
        invites.clear();
        pushes.clear();
        passwordResets.clear();
        crashReports.clear();
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(directory, "tls/api.example.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/v3/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/v3/".length());
                JsonObject body = new Gson().fromJson(read(exchange), JsonObject.class);
                JsonObject answer = answer(name, body == null ? new JsonObject() : body);
                reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
            }
        });
        api.createContext("/api/v3/exception.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String report = read(exchange);
                synchronized (Backend.this) {
                    crashReports.add(report);
                }
                reply(exchange, 200, ok().toString());
            }
        });
        api.start();
    }

    /**
     * The answer to one API call, or null for an unknown one.
     */
    synchronized JsonObject answer(String name, JsonObject body) {
        JsonObject account = findAccount("token", text(body, "token"));
        switch (name) {
            case "register_observer.php":
                if (findAccount("email", text(body, "email")) != null) {
                    return error(1, "This email is already registered.");
                }
                account = body.deepCopy();
                account.addProperty("token", UUID.randomUUID().toString());
                account.add("subjects", new JsonArray());
                accounts.add(account);
                return ok("token", account.get("token"));
            case "login_observer.php":
                account = findAccount("email", text(body, "email"));
                if (account == null || !text(account, "password").equals(text(body, "password"))) {
                    return error(2, "Wrong email or password.");
                }
                account.addProperty("device_id", text(body, "device_id"));
                account.addProperty("cloud_token", text(body, "cloud_token"));
                return ok("token", account.get("token"));
            case "reset_password.php":
                if (findAccount("email", text(body, "email")) == null) {
                    return error(3, "No account has this email.");
                }
                passwordResets.add(text(body, "email"));
                return ok();
            case "update_observer_cloud_token.php":
                account = findAccount("device_id", text(body, "device_id"));
                if (account == null) {
                    return error(5, "Unknown device.");
                }
                account.addProperty("cloud_token", text(body, "cloud_token"));
                return ok();
            default:
                break;
        }
        if (account == null) {
            return error(4, "Unknown token.");
        }
        JsonArray subjects = account.getAsJsonArray("subjects");
        if ("get_subjects.php".equals(name)) {
            JsonArray list = new JsonArray();
            for (JsonElement subject : subjects) {
                JsonObject identity = new JsonObject();
                identity.add("device_id", subject.getAsJsonObject().get("device_id"));
                identity.add("device_name", subject.getAsJsonObject().get("device_name"));
                list.add(identity);
            }
            return ok("subjects", list);
        }
        if ("invite_subject.php".equals(name)) {
            invites.add(body);
            return ok();
        }
        String deviceId = body.has("subject_device_id") ? text(body, "subject_device_id") : text(body, "device_id");
        JsonObject subject = find(subjects, "device_id", deviceId);
        if (subject == null) {
            return error(5, "Unknown device.");
        }
        switch (name) {
            case "unregister_subject.php":
                subjects.remove(subject);
                return ok();
            case "request_app_usage.php":
                return ok("app_usage", subject.get("app_usage"));
            case "request_device_status.php":
                return ok("last_data", new Gson().toJsonTree(subject.get("last_status").toString()));
            case "send_push.php":
                pushes.add(body);
                return ok();
            default:
                return null;
        }
    }

    /**
     * The account whose key has the value, or null.
     */
    public synchronized JsonObject findAccount(String key, String value) {
        return find(accounts, key, value);
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items) {
            if (value != null && value.equals(text(item.getAsJsonObject(), key))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        return answer;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject answer = ok();
        answer.add(key, value);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
