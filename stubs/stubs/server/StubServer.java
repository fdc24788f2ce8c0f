/*
 * STAND-IN (stubs/): a replacement for the app's server, which is not available here. It is not
 * the real service. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving
 * only the endpoints api.ApiService declares, under /api/v2/. Each answer is computed from the
 * request and from data.json beside this file (users, lines, wallets, zones, parkings, messages,
 * devices), which is loaded afresh at every start and changed only in memory. Errors come back as
 * {"error": "..."} with the HTTP status: 401 for a wrong login, 412 without a valid Bearer token.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class StubServer {

    private static final String PREFIX = "/api/v2/";

    /** An error answer: the HTTP status and the text sent as {"error": message}. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private long nextLogId = 1000;

    private StubServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        if (in == null) // not copied to the class path: read it from the source tree
            in = new FileInputStream("stubs/stubs/server/data.json");
        JsonObject data;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(server, data);
        server.createContext(PREFIX, stub::handle);
        server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests: a copy of the data as it is now, e.g. the devices and the locations recorded. */
    public synchronized JsonObject data() {
        return data.deepCopy();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String endpoint = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PREFIX.length());
            reply = route(endpoint, params(exchange), exchange.getRequestHeaders());
        } catch (Failure f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (NumberFormatException e) {
            status = 400;
            reply = error("Malformed number: " + e.getMessage());
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String endpoint, Map<String, String> params, Headers headers) {
        switch (endpoint) {
            case "POST login":
                return login(params.get("email"), params.get("password"));
            case "GET users/me":
                return data(profile(user(headers)));
            case "DELETE users/me":
                data.getAsJsonArray("users").remove(user(headers));
                return new JsonObject();
            case "GET lines":
                user(headers);
                return data(data.get("lines"));
            case "POST scans":
                return data(scan(user(headers), params, headers.getFirst("udid")));
            case "POST subscribe":
                user(headers);
                return new JsonObject();
            case "GET messages":
                user(headers);
                return data(messagesSince(params.get("since")));
            case "POST devices":
                user(headers);
                return data(registerDevice(headers.getFirst("udid"), params.get("name")));
            case "GET devices/me":
                user(headers);
                return data(device(headers.getFirst("udid")));
            case "POST locations":
                return recordLocation(user(headers), params, headers.getFirst("udid"));
            case "GET parking/zones":
                user(headers);
                return data(data.get("zones"));
            case "POST parking/scans":
                user(headers);
                return data(parkingScan(params));
            default:
                throw new Failure(404, "No such endpoint: " + endpoint);
        }
    }

    private JsonObject login(String email, String password) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (str(u, "email").equalsIgnoreCase(email) && str(u, "password").equals(password)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("userAccessToken", str(u, "token"));
                return reply;
            }
        }
        throw new Failure(401, "Wrong email or password.");
    }

    /** The user whose token the Authorization header carries as a Bearer token. */
    private JsonObject user(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (("Bearer " + str(user.getAsJsonObject(), "token")).equals(authorization))
                return user.getAsJsonObject();
        }
        throw new Failure(412, "Your session has expired: please log in again.");
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        profile.remove("password");
        profile.remove("token");
        return profile;
    }

    /**
     * A code is valid when it names an active wallet whose expiry is still ahead; every scan is
     * recorded with its line, time and location, and a scan of a known wallet is added to its log.
     */
    private JsonObject scan(JsonObject user, Map<String, String> params, String udid) {
        JsonObject record = new JsonObject();
        params.forEach(record::addProperty);
        record.addProperty("userId", user.get("id").getAsLong());
        data.getAsJsonArray("scans").add(record);
        String code = params.get("code");
        long scannedAt = seconds(params.get("scanned_at"));
        JsonObject wallet = find(data.getAsJsonArray("wallets"), "qr_code", code);
        String reason = wallet == null ? "unknown code"
                : !"active".equals(str(wallet, "status")) ? str(wallet, "status")
                : wallet.get("expired_at").getAsLong() <= now() ? "expired" : null;
        JsonObject texts = data.getAsJsonObject("texts");

        JsonObject scan = new JsonObject();
        scan.addProperty("result", reason == null
                ? str(texts, "valid") + " - " + str(wallet.getAsJsonObject("ticket"), "name")
                : str(texts, "notValid") + " - " + reason);
        scan.addProperty("lineScanned", params.get("line"));
        scan.addProperty("scannerUdid", udid);
        scan.addProperty("scannedCode", code);
        scan.addProperty("userId", user.get("id").getAsLong());
        scan.addProperty("scannedAt", scannedAt);
        if (wallet != null) {
            JsonObject log = new JsonObject();
            log.addProperty("id", nextLogId++);
            log.addProperty("action", "scan");
            log.addProperty("notes", params.get("line"));
            log.addProperty("performedAt", scannedAt);
            log.addProperty("result", reason == null ? "valid" : "not_valid");
            log.add("user", profile(user));
            log.addProperty("walletId", wallet.get("id").getAsLong());
            wallet.getAsJsonArray("logs").add(log);

            JsonObject shown = wallet.deepCopy();
            shown.remove("logs");
            scan.add("wallet", shown);
            scan.add("walletLog", wallet.get("logs").deepCopy());
        }
        return scan;
    }

    /** Messages dated at or after since (Unix seconds); all of them without since. */
    private JsonArray messagesSince(String since) {
        JsonArray messages = new JsonArray();
        for (JsonElement message : data.getAsJsonArray("messages")) {
            if (since == null || since.isEmpty() || message.getAsJsonObject().get("date").getAsLong() >= Long.parseLong(since))
                messages.add(message);
        }
        return messages;
    }

    private JsonObject registerDevice(String udid, String name) {
        if (udid == null)
            throw new Failure(400, "The udid header is missing.");
        if (name == null || name.trim().isEmpty())
            throw new Failure(422, "The device name is required.");
        JsonObject device = device(udid);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("isLocalizable", 0);
            device.addProperty("isNotifiable", 0);
            data.getAsJsonObject("devices").add(udid, device);
        }
        device.addProperty("deviceName", name.trim());
        device.addProperty("deviceUdid", udid);
        return device;
    }

    private JsonObject device(String udid) {
        JsonObject device = udid == null ? null : data.getAsJsonObject("devices").getAsJsonObject(udid);
        if (device != null)
            device.addProperty("deviceUdid", udid);
        return device;
    }

    private JsonObject recordLocation(JsonObject user, Map<String, String> params, String udid) {
        JsonObject location = new JsonObject();
        location.addProperty("userId", user.get("id").getAsLong());
        location.addProperty("udid", udid);
        location.addProperty("latitude", Double.parseDouble(params.get("latitude")));
        location.addProperty("longitude", Double.parseDouble(params.get("longitude")));
        location.addProperty("recordedAt", now());
        data.getAsJsonArray("locations").add(location);
        return new JsonObject();
    }

    /**
     * active_for_scanned_zone when the plate has a parking running now in the zone,
     * active_for_another_zone when it runs only elsewhere, else no_parking; always with the plate's
     * parkings.
     */
    private JsonObject parkingScan(Map<String, String> params) {
        String plate = params.getOrDefault("license_plate", "").replace(" ", "").toUpperCase();
        if (plate.isEmpty())
            throw new Failure(422, "The license plate is required.");
        JsonArray zones = data.getAsJsonArray("zones");
        JsonObject zone = find(zones, "id", params.get("zone_id"));
        if (zone == null)
            throw new Failure(404, "Unknown zone.");

        String result = "no_parking";
        JsonArray parkings = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("parkings")) {
            JsonObject parking = element.getAsJsonObject();
            if (!plate.equals(str(parking, "licensePlate")))
                continue;
            boolean active = parking.get("startDate").getAsLong() <= now() && now() <= parking.get("endDate").getAsLong();
            boolean here = str(parking, "zoneId").equals(str(zone, "id"));
            if (active && here)
                result = "active_for_scanned_zone";
            else if (active && result.equals("no_parking"))
                result = "active_for_another_zone";
            JsonObject shown = parking.deepCopy();
            shown.remove("zoneId");
            shown.addProperty("zoneName", str(find(zones, "id", str(parking, "zoneId")), "name"));
            parkings.add(shown);
        }
        JsonObject record = new JsonObject();
        params.forEach(record::addProperty);
        data.getAsJsonArray("parkingScans").add(record);
        JsonObject scan = new JsonObject();
        scan.addProperty("scan_result", result);
        // The app lists this text as it is.
        scan.addProperty("scanned_at", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(seconds(params.get("scanned_at")) * 1000)));
        scan.addProperty("scanned_license_plate", plate);
        scan.add("last_parkings", parkings);
        return scan;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items) {
            if (str(item.getAsJsonObject(), key).equals(value))
                return item.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The request's time in Unix seconds, or now when it sent none. */
    private static long seconds(String value) {
        return value == null ? now() : Long.parseLong(value);
    }

    private static JsonObject data(JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.add("data", payload == null ? JsonNull.INSTANCE : payload);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply;
    }

    /** Query and form-encoded body parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        for (String text : new String[]{exchange.getRequestURI().getRawQuery(), body}) {
            if (text == null)
                continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
