package backend_stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend stand-in: a small HTTP server on 127.0.0.1:18080 that answers every request the app makes
 * (the manifest's app_main_url /app/ and app_backup_url /backup/, requests ?m=<name>&...) from the
 * data file stubs/backend_data.json, and stores what the app sends. It checks the session that
 * auth.auth_url signs (auth[user_id], auth[time], auth[hash] = helper_crypt "ctr" of
 * "user_id|time" with the session's authkey): 100 for an unknown or ended session, 160 with
 * new_time when the device time is off by more than TIME_TOLERANCE seconds; the login
 * (?m=auth-login) and public.php?m=data-language are open; ?m=log-view answers a stored log as an
 * HTML page when its hash is the id encrypted with the session's authkey. Values the app encrypts with
 * helper_crypt.APP_KEY (tag_id, sensor_id) are decrypted with the data file's app_key.
 * Texts "today", "today+N", "now-N" (seconds) in the data file are dated when served.
 *
 * Tests start it in-process (AppTestBase: BackendStub.start() / stop()) and use its hooks:
 * received(m), last(m), await(m, n, ms), await_idle(quiet, max), fail_main(on),
 * shift_clock(seconds), end_session(user_id), data(), list(key).
 * Alone: java -cp <test classes>:<jackson jars> backend_stub.BackendStub (from the project root).
 */
public class BackendStub {
    public static final int PORT = 18080;
    public static final String DATA_FILE = "stubs/backend_data.json";
    public static final long TIME_TOLERANCE = 300;

    /** One request as the stand-in received it. */
    public static class Request {
        public String m = "";                       // the request name (query value m)
        public boolean backup;                      // sent to the backup path /backup/
        public Map<String, String> query = new LinkedHashMap<>();  // decoded query values
        public Object json;                         // the decoded form field json (a Map or List), or null
        public String file_name;                    // upload: the file name sent, else null
        public byte[] file;                         // upload: the file's bytes, else null
        public volatile String result_code = "";    // the result_code answered ("500" for a failed main path)
        public String user_id = "";                 // the session's user, "" when none was proven
        public String authkey = "";                 // the key that proved the session

        /** A value of the sent json object as text, "" when missing. */
        public String get(String key) {
            Object value = json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
            return value == null ? "" : String.valueOf(value);
        }
    }

    private static final Pattern DATED = Pattern.compile("^(today|now)([+-]\\d+)?$");

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();
    private final AtomicLong next_id = new AtomicLong(20000);
    private Map<String, Object> data;
    private HttpServer server;
    private volatile boolean main_fails = false;
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private volatile long clock_offset = 0;
    private final AtomicLong in_flight = new AtomicLong();
    private volatile long last_activity = System.currentTimeMillis();

    // start / stop

    public static BackendStub start() throws IOException {
        BackendStub stub = new BackendStub();
        stub.load();
        // Test runs side by side on one machine share the port: wait up to 2 minutes for it.
        for (int tries = 0; stub.server == null; tries++) {
            try {
                stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (tries >= 1200) throw e;
                try { Thread.sleep(100); } catch (InterruptedException stop) { throw e; }
            }
        }
        stub.server.createContext("/", stub::handle);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.start();
        return stub;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT + "/app/ and /backup/ (Ctrl+C ends it)");
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        data = mapper.readValue(new File(DATA_FILE), LinkedHashMap.class);
    }

    // test hooks

    /** Every request received for the name m, in order (refused and failed attempts included). */
    public List<Request> received(String m) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) if (r.m.equals(m)) list.add(r);
        return list;
    }

    /** The last request received for m, or null. */
    public Request last(String m) {
        List<Request> list = received(m);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits up to timeout_ms until count requests for m were answered; true when they were. */
    public boolean await(String m, int count, long timeout_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout_ms;
        while (System.currentTimeMillis() < end) {
            int answered = 0;
            for (Request r : received(m)) if (!r.result_code.isEmpty()) answered++;
            if (answered >= count) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits up to max_ms until no request has been open for quiet_ms, so the app's background
     * syncs of a test end before the next test's stand-in starts.
     */
    public void await_idle(long quiet_ms, long max_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + max_ms;
        while (System.currentTimeMillis() < end && (in_flight.get() > 0 || System.currentTimeMillis() - last_activity < quiet_ms)) {
            Thread.sleep(20);
        }
    }

    /** While on, the main path /app/ answers HTTP 500, so the app falls back to /backup/. */
    public void fail_main(boolean on) { main_fails = on; }

    /** From now on, the request m answers an error result (result 0, code 500) on both paths. */
    public void fail(String m) { failing.add(m); }

    /** Moves the stand-in's clock (seconds), so the device's time is off (160). */
    public void shift_clock(long seconds) { clock_offset += seconds; }

    /** Ends every session of the user, so the next request answers 100. */
    public void end_session(String user_id) { sessions.remove(user_id); }

    /** The stand-in's time in seconds. */
    public long now() { return System.currentTimeMillis() / 1000 + clock_offset; }

    /** The live data (the data file's content plus what the app stored); may be read and changed. */
    public Map<String, Object> data() { return data; }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    // helper_crypt's "ctr" format: URL-safe Base64 (no padding) of iv(16) || AES-128-CTR text,
    // the key being the first 16 bytes of SHA-256(key). "" when it can't be decrypted.
    public static String decrypt(String text, String key) {
        try {
            byte[] all = Base64.getUrlDecoder().decode(text.trim());
            if (all.length < 16) return "";
            byte[] key_bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_bytes, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        in_flight.incrementAndGet();
        last_activity = System.currentTimeMillis();
        try {
            String path = exchange.getRequestURI().getPath();
            boolean backup = path.startsWith("/backup/");
            if (!backup && !path.startsWith("/app/")) { send(exchange, 404, "{}".getBytes()); return; }

            Request r = new Request();
            r.backup = backup;
            r.query = parse_query(exchange.getRequestURI().getRawQuery());
            r.m = r.query.getOrDefault("m", "");
            read_body(r, exchange);
            requests.add(r);

            if (!backup && main_fails) { r.result_code = "500"; send(exchange, 500, "{}".getBytes()); return; }

            Map<String, Object> answer;
            synchronized (this) {
                answer = answer(r, path.endsWith("public.php"));
            }
            byte[] body = answer.containsKey("html") ? String.valueOf(answer.get("html")).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(answer);
            r.result_code = String.valueOf(answer.get("result_code"));
            send(exchange, 200, body, answer.containsKey("html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{}".getBytes());
        } finally {
            last_activity = System.currentTimeMillis();
            in_flight.decrementAndGet();
        }
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        send(exchange, code, body, "application/json; charset=utf-8");
    }

    private void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
    }

    private Map<String, String> parse_query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private void read_body(Request r, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length == 0) return;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // network_request: parts after --*****\r\n, each a Content-Disposition line, \r\n and its
            // content, then \r\n--*****--\r\n; a part named json holds the form, the one with a filename the file
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--\\*\\*\\*\\*\\*")) {
                int start = part.indexOf("\r\n\r\n");
                if (start < 0) continue;
                String head = part.substring(0, start);
                byte[] content = part.substring(start + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    r.file_name = name.group(1);
                    r.file = content;
                } else if (head.contains("name=\"json\"")) {
                    r.json = mapper.readValue(new String(content, StandardCharsets.UTF_8), Object.class);
                }
            }
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.startsWith("json=")) {
            r.json = mapper.readValue(URLDecoder.decode(text.substring(5), StandardCharsets.UTF_8), Object.class);
        }
    }

    // answers

    private Map<String, Object> answer(Request r, boolean is_public) {
        if (failing.contains(r.m)) return result("0", "500");
        if (r.m.equals("auth-login")) return login(r);
        if (!(is_public && r.m.equals("data-language"))) {
            Map<String, Object> refused = check_session(r);
            if (refused != null) return refused;
        }
        String id = r.query.getOrDefault("id", "");
        switch (r.m) {
            case "data-language":        return with_data(result("1", "1"), "languages", list("languages"));
            case "data-site-list":       return with_data(result("1", "1"), "data", list("sites"));
            case "data-location-list":   return echo_full(r, with_data(result("1", "1"), "data", find(list("locations"), "id", id)));
            case "data-template-list":   return with_data(result("1", "1"), "data", find(list("templates"), "id", id));
            case "data-barcode-list":    return with_data(result("1", "1"), "data", find(list("barcodes"), "template_id", r.query.getOrDefault("template_id", "")));
            case "data-product-list":    return with_data(result("1", "1"), "data", list("products"));
            case "data-counter-list":    return with_data(result("1", "1"), "data", list("counters"));
            case "data-employee-list":   return with_data(result("1", "1"), "data", list("employees"));
            case "data-food-list":       return with_data(result("1", "1"), "data", list("food"));
            case "data-sensor-list":     return with_data(result("1", "1"), "data", list("sensors"));
            case "data-calendar-list":   return echo_full(r, with_data(result("1", "1"), "data", calendar(r)));
            case "data-log-list":        return echo_full(r, with_data(result("1", "1"), "data", logs(r)));
            case "data-tag":             return tag(r);
            case "data-register-tag":    return register(r, "tag_next_number");
            case "data-register-sensor": return register(r, "sensor_next_number");
            case "data-register-tag-save":    return register_save(r, false);
            case "data-register-sensor-save": return register_save(r, true);
            case "data-log-save":        return log_save(r);
            case "data-log-upload":      return log_upload(r);
            case "data-log-location":    return update(r, "logs", r.get("server_parent_id"), "gps_latitude", "latitude", "gps_longitude", "longitude", "gps_accuracy", "accuracy");
            case "data-task-save":       return update(r, "calendar", r.get("server_id"), "time_done", "time_done", "log_id", "log_server_id");
            case "data-food-save":       return food_save(r);
            case "data-sensor-log-save": list("sensor_logs").add(copy_map(r.json)); return result("1", "1");
            case "data-settings":        return settings(r);
            case "log-view":             return log_view(r);
            case "gate-open":            return result("1", "1");
            default:                     return result("0", "404");
        }
    }

    private Map<String, Object> result(String result, String code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        answer.put("result_code", code);
        return answer;
    }

    private Map<String, Object> with_data(Map<String, Object> answer, String key, List<Map<String, Object>> rows) {
        answer.put(key, dated(rows));
        return answer;
    }

    private Map<String, Object> echo_full(Request r, Map<String, Object> answer) {
        answer.put("full_data", r.query.getOrDefault("full_data", ""));
        return answer;
    }

    /** null when the session holds, else the 100 or 160 answer. */
    private Map<String, Object> check_session(Request r) {
        String user_id = r.query.getOrDefault("auth[user_id]", "");
        String time = r.query.getOrDefault("auth[time]", "");
        String hash = r.query.getOrDefault("auth[hash]", "");
        boolean proven = false;
        for (String key : sessions.getOrDefault(user_id, new ArrayList<>())) {
            if (!hash.isEmpty() && decrypt(hash, key).equals(user_id + "|" + time)) { proven = true; r.authkey = key; }
        }
        if (!proven) return result("0", "100");
        long device_time;
        try { device_time = Long.parseLong(time); } catch (NumberFormatException e) { device_time = 0; }
        if (Math.abs(device_time - now()) > TIME_TOLERANCE) {
            Map<String, Object> answer = result("0", "160");
            answer.put("new_time", String.valueOf(now()));
            return answer;
        }
        r.user_id = user_id;
        return null;
    }

    private Map<String, Object> login(Request r) {
        String email = r.get("email");
        String username = r.get("username");
        for (Map<String, Object> user : list("users")) {
            boolean named = (!username.isEmpty() && (username.equals(user.get("username")) || username.equalsIgnoreCase(text(user, "email"))))
                    || (!email.isEmpty() && (email.equalsIgnoreCase(text(user, "email")) || email.equals(user.get("username"))));
            if (named && r.get("password").equals(user.get("password"))) return auth_answer(user, "125");
        }
        return result("0", "110");
    }

    /** A new session for the user: what auth.auth_save_data stores. */
    private Map<String, Object> auth_answer(Map<String, Object> user, String code) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StringBuilder authkey = new StringBuilder();
        for (byte b : key) authkey.append(String.format("%02x", b));
        sessions.computeIfAbsent(text(user, "id"), k -> new CopyOnWriteArrayList<>()).add(authkey.toString());

        Map<String, Object> client = client();
        Map<String, Object> answer = result("1", code);
        answer.put("client_id", client.get("id"));
        answer.put("client_css", client.get("css"));
        answer.put("user_id", user.get("id"));
        answer.put("username", user.get("username"));
        answer.put("user_fullname", user.get("fullname"));
        answer.put("tag_token", user.get("tag_token"));
        answer.put("authkey", authkey.toString());
        answer.put("industry_id", user.get("industry_id"));
        answer.put("require_site_select", user.get("require_site_select"));
        answer.put("current_site", user.get("current_site"));
        answer.put("plugin_gate_button", user.get("plugin_gate_button"));
        return answer;
    }

    private Map<String, Object> tag(Request r) {
        String tag = r.query.containsKey("tag_id") ? decrypt(r.query.get("tag_id"), text(data, "app_key")) : "";
        Map<String, Object> location = null;
        if (!tag.isEmpty()) {
            for (Map<String, Object> user : list("users")) {
                if (tag.equals(user.get("tag_token"))) return auth_answer(user, "126");
            }
            location = first(list("locations"), "tag_mac", tag);
            if (location == null) return result("1", "5006");
        } else if (!r.query.getOrDefault("location_id", "").isEmpty()) {
            location = first(list("locations"), "id", r.query.get("location_id"));
        }
        Map<String, Object> answer = result("1", "1");
        if (location == null) return answer;
        answer.put("location_id", location.get("id"));
        with_data(answer, "location", List.of(location));
        with_data(answer, "template", find(list("templates"), "id", text(location, "template_id")));
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Map<String, Object> task : find(list("calendar"), "location_id", text(location, "id"))) {
            if ("task".equals(task.get("type"))) tasks.add(task);
        }
        return with_data(answer, "task", tasks);
    }

    private Map<String, Object> register(Request r, String number_key) {
        Map<String, Object> answer = result("1", "1");
        Map<String, Object> register = map(data.get("register"));
        answer.put("next_number", register.get(number_key));
        answer.put("last_client_id", client().get("id"));
        Map<String, Object> client = new LinkedHashMap<>(client());
        client.put("sites", list("sites"));
        List<Map<String, Object>> templates = new ArrayList<>();
        for (Map<String, Object> template : list("templates")) {
            Map<String, Object> short_template = new LinkedHashMap<>();
            short_template.put("id", template.get("id"));
            short_template.put("name", template.get("name"));
            short_template.put("type", template.get("type"));
            templates.add(short_template);
        }
        client.put("templates", templates);
        answer.put("clients", List.of(client));
        return answer;
    }

    /** Stores a new location (and for a sensor the sensor on it) from the register form. */
    private Map<String, Object> register_save(Request r, boolean sensor) {
        String code = decrypt(r.query.getOrDefault(sensor ? "sensor_id" : "tag_id", ""), text(data, "app_key"));
        if (code.isEmpty()) return result("0", "5010");
        String id = String.valueOf(next_id.incrementAndGet());
        Map<String, Object> client = client();
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("id", id);
        location.put("template_id", r.get("template_id"));
        location.put("triggerable", "1");
        location.put("tag_mac", sensor ? "" : code);
        location.put("tag_visible_id", r.get("number"));
        location.put("facility", r.get("facility"));
        location.put("location", r.get("location"));
        location.put("client_id", r.get("client_id").isEmpty() ? client.get("id") : r.get("client_id"));
        location.put("client_name", client.get("name"));
        location.put("site_id", r.get("site_id"));
        for (Map<String, Object> site : find(list("sites"), "id", r.get("site_id"))) location.put("site_name", site.get("name"));
        location.put("location_latitude", r.get("latitude"));
        location.put("location_longitude", r.get("longitude"));
        list("locations").add(location);
        if (sensor) {
            Map<String, Object> new_sensor = new LinkedHashMap<>();
            new_sensor.put("id", id);
            new_sensor.put("sensor_type", r.get("sensor_type"));
            new_sensor.put("sensor_mac", code);
            new_sensor.put("sensor_visible_id", r.get("number"));
            new_sensor.put("monitorable", "1");
            new_sensor.put("sensor_temperature_io", r.get("temperature_min").isEmpty() ? "0" : "1");
            new_sensor.put("sensor_temperature_min", r.get("temperature_min"));
            new_sensor.put("sensor_temperature_max", r.get("temperature_max"));
            list("sensors").add(new_sensor);
        }
        Map<String, Object> answer = result("1", "1");
        answer.put("location_id", id);
        return answer;
    }

    private Map<String, Object> log_save(Request r) {
        Map<String, Object> sent = map(r.json);
        Map<String, Object> log = first(list("logs"), "id", text(sent, "server_id"));
        if (log == null || text(sent, "server_id").isEmpty()) {
            log = new LinkedHashMap<>();
            log.put("id", String.valueOf(next_id.incrementAndGet()));
            log.put("values", new ArrayList<Map<String, Object>>());
            list("logs").add(log);
        }
        for (String key : new String[]{"time", "time_end", "location_id", "facility", "location", "template_id", "client_id", "client_name",
                "location_latitude", "location_longitude", "gps_latitude", "gps_longitude", "gps_accuracy", "flag"}) {
            if (sent.containsKey(key)) log.put(key, text(sent, key));
        }
        Map<String, Object> user = first(list("users"), "id", r.user_id);
        log.put("user_id", r.user_id);
        log.put("user_name", user == null ? "" : user.get("fullname"));
        log.put("is_creator", "1");

        List<Map<String, Object>> values = rows(log.get("values"));
        List<Map<String, Object>> inserted = new ArrayList<>();
        for (Map<String, Object> value : rows(sent.get("values"))) {
            Map<String, Object> stored = first(values, "id", text(value, "server_id"));
            if (stored == null || text(value, "server_id").isEmpty()) {
                stored = new LinkedHashMap<>();
                stored.put("id", String.valueOf(next_id.incrementAndGet()));
                stored.put("parent_id", log.get("id"));
                values.add(stored);
            }
            stored.put("field_id", text(value, "field_id"));
            stored.put("field_name", text(value, "field_name"));
            stored.put("field_type", text(value, "field_type"));
            stored.put("value", text(value, "value"));
            Map<String, Object> ids = new LinkedHashMap<>();
            ids.put("local_id", text(value, "id"));
            ids.put("insert_id", stored.get("id"));
            inserted.add(ids);
        }
        Map<String, Object> answer = result("1", "1");
        answer.put("insert_id", log.get("id"));
        answer.put("insert_values", inserted);
        return answer;
    }

    private Map<String, Object> log_upload(Request r) {
        String value_id = r.query.getOrDefault("log_value_id", "");
        for (Map<String, Object> log : list("logs")) {
            Map<String, Object> value = first(rows(log.get("values")), "id", value_id);
            if (value != null && r.file != null) {
                value.put("file_name", r.file_name);
                value.put("file_size", String.valueOf(r.file.length));
                return result("1", "1");
            }
        }
        return result("0", "404");
    }

    // The stored row of the list with that id, when there is one, takes the request's values (pairs of stored key, request key)
    private Map<String, Object> update(Request r, String list_name, String id, String... keys) {
        Map<String, Object> row = first(list(list_name), "id", id);
        for (int i = 0; row != null && i < keys.length; i += 2) row.put(keys[i], r.get(keys[i + 1]));
        return result("1", "1");
    }

    private Map<String, Object> food_save(Request r) {
        List<Map<String, Object>> ids = new ArrayList<>();
        for (Map<String, Object> sent : rows(r.json)) {
            Map<String, Object> food = first(list("food"), "id", text(sent, "server_id"));
            if (food == null || text(sent, "server_id").isEmpty()) {
                food = new LinkedHashMap<>();
                food.put("id", String.valueOf(next_id.incrementAndGet()));
                list("food").add(food);
            }
            for (String key : new String[]{"uuid", "counter_id", "product_id", "nth_column", "nth_row", "nth_product", "container_size", "amount_added",
                    "amount_writeoff", "temperature", "batch_number", "time_add", "time_sell", "time_remove", "time_expiration"}) {
                if (sent.containsKey(key)) food.put(key, text(sent, key));
            }
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("local_id", text(sent, "id"));
            pair.put("insert_id", food.get("id"));
            ids.add(pair);
        }
        return with_data(result("1", "1"), "data", ids);
    }

    /** The stored log as a plain HTML page (answer key "html") when hash is its id encrypted with the session's authkey. */
    private Map<String, Object> log_view(Request r) {
        String id = r.query.getOrDefault("id", "");
        Map<String, Object> log = decrypt(r.query.getOrDefault("hash", ""), r.authkey).equals(id) ? first(dated(list("logs")), "id", id) : null;
        if (log == null) return result("0", "403");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Log #" + id + "</title></head><body>");
        html.append("<h1>").append(html_text(text(log, "location"))).append("</h1><p>").append(html_text(text(log, "facility")))
                .append("<br>").append(html_text(text(log, "user_name"))).append("</p><dl>");
        for (Map<String, Object> value : rows(log.get("values"))) {
            html.append("<dt>").append(html_text(text(value, "field_name"))).append("</dt><dd>").append(html_text(text(value, "value"))).append("</dd>");
        }
        Map<String, Object> answer = result("1", "1");
        answer.put("html", html.append("</dl></body></html>").toString());
        return answer;
    }

    private static String html_text(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Map<String, Object> settings(Request r) {
        Map<String, Object> user = first(list("users"), "id", r.user_id);
        if (user != null) {
            Map<String, Object> settings = map(user.computeIfAbsent("settings", k -> new LinkedHashMap<String, Object>()));
            settings.put(r.query.getOrDefault("setting", ""), r.query.getOrDefault("value", ""));
        }
        return result("1", "1");
    }

    /** Calendar items: one by id (and type), the items of period=date's day, else all; round tours carry their visits as logEvents. */
    private List<Map<String, Object>> calendar(Request r) {
        String id = r.query.getOrDefault("id", "");
        String type = r.query.getOrDefault("type", "");
        long day_start = 0, day_end = Long.MAX_VALUE;
        if (id.isEmpty() && r.query.getOrDefault("period", "").equals("date")) {
            long date = parse_long(r.query.getOrDefault("date", ""));
            ZoneId zone = ZoneId.systemDefault();
            LocalDate day = java.time.Instant.ofEpochSecond(date).atZone(zone).toLocalDate();
            day_start = day.atStartOfDay(zone).toEpochSecond();
            day_end = day.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : dated(list("calendar"))) {
            if (!id.isEmpty() && !(id.equals(item.get("id")) && (type.isEmpty() || type.equals(item.get("type"))))) continue;
            if (parse_long(text(item, "time")) > day_end || parse_long(text(item, "time_till")) < day_start) continue;
            if ("roundtour".equals(item.get("type"))) {
                List<Map<String, Object>> events = new ArrayList<>();
                List<?> checkpoints = item.get("checkpoints") instanceof List ? (List<?>) item.get("checkpoints") : List.of();
                for (Map<String, Object> log : dated(list("logs"))) {
                    long time = parse_long(text(log, "time"));
                    if (checkpoints.contains(text(log, "location_id")) && time >= parse_long(text(item, "time")) && time <= parse_long(text(item, "time_till"))) {
                        Map<String, Object> event = new LinkedHashMap<>(log);
                        event.remove("values");
                        events.add(event);
                    }
                }
                item.put("logEvents", events);
            }
            items.add(item);
        }
        return items;
    }

    /** Logs: one by id, those of the last 30 minutes (period=30minutes), a round tour's checkpoints, else all. */
    private List<Map<String, Object>> logs(Request r) {
        String id = r.query.getOrDefault("id", "");
        List<?> checkpoints = null;
        Map<String, Object> tour = first(list("calendar"), "id", r.query.getOrDefault("roundTourId", ""));
        if (tour != null && tour.get("checkpoints") instanceof List) checkpoints = (List<?>) tour.get("checkpoints");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> log : dated(list("logs"))) {
            if (!id.isEmpty() && !id.equals(log.get("id"))) continue;
            if (r.query.getOrDefault("period", "").equals("30minutes") && parse_long(text(log, "time")) < now() - 1800) continue;
            if (checkpoints != null && !checkpoints.contains(text(log, "location_id"))) continue;
            items.add(log);
        }
        return items;
    }

    // data helpers

    private Map<String, Object> client() {
        return map(data.get("client"));
    }

    private List<Map<String, Object>> find(List<Map<String, Object>> rows, String key, String value) {
        if (value.isEmpty()) return rows;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) if (value.equals(text(row, key))) found.add(row);
        return found;
    }

    private Map<String, Object> first(List<Map<String, Object>> rows, String key, String value) {
        for (Map<String, Object> row : rows) if (!value.isEmpty() && value.equals(text(row, key))) return row;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private Map<String, Object> copy_map(Object value) {
        return new LinkedHashMap<>(map(value));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (value instanceof List) for (Object row : (List<Object>) value) if (row instanceof Map) rows.add((Map<String, Object>) row);
        return value instanceof List && rows.size() == ((List<?>) value).size() ? (List<Map<String, Object>>) value : rows;
    }

    private static String text(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long parse_long(String value) {
        try { return Long.parseLong(value.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** A deep copy of the rows with "today+N" / "now-N" texts turned into times. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> dated(List<Map<String, Object>> rows) {
        return (List<Map<String, Object>>) dated_value(rows);
    }

    private Object dated_value(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(entry.getKey()), dated_value(entry.getValue()));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(dated_value(item));
            return copy;
        }
        if (value instanceof String) {
            Matcher matcher = DATED.matcher((String) value);
            if (matcher.matches()) {
                long base = matcher.group(1).equals("now") ? now()
                        : java.time.Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
                return String.valueOf(base + (matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2).replace("+", ""))));
            }
        }
        return value;
    }
}
