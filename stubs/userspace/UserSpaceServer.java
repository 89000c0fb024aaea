/*
 * Stand-in for the user-space REST server that a customer QR code names (the real one cannot be
 * had here). It serves the BertiApi and ConfigUpdateApi calls of the app under <base url> =
 * http://127.0.0.1:<port>/api/ and computes each answer from the request and its own state:
 * accounts and vehicles from seed.json beside it, a fresh token per login, devices named by type
 * and serial, commissionings stored and changed by PUT and DELETE. Listens on loopback only.
 * Start: see README.md ("Stand-ins"); the port is the first argument, 8080 by default.
 */
package userspace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserSpaceServer implements HttpHandler {

    static final String BASE_PATH = "/api/";
    static final String NOT_INSTALLED = "Not installed";

    private final String serviceApiVersion;
    private final String configApiVersion;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> emailByToken = new HashMap<>();
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    /** device id -> {type, serial} of every device verified so far */
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<String, Integer> blobCounters = new HashMap<>();
    private HttpServer server;

    /**
     * The versions are the API versions served (service/* and service/configupdate/*); a request
     * asking for another major version gets 406.
     */
    public UserSpaceServer(Path seedFile, String serviceApiVersion, String configApiVersion) throws IOException {
        this.serviceApiVersion = serviceApiVersion;
        this.configApiVersion = configApiVersion;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            passwords.put(text(account.getAsJsonObject(), "email"), text(account.getAsJsonObject(), "password"));
        }
        for (JsonElement element : seed.getAsJsonArray("vehicles")) {
            JsonObject vehicle = element.getAsJsonObject();
            String id = uuid("vehicle:" + text(vehicle, "vin"));
            vehicle.addProperty("id", id);
            vehicle.add("commissionings", new JsonObject());
            vehicles.put(id, vehicle);
        }
    }

    public static void main(String[] args) throws IOException {
        UserSpaceServer server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "2.1.0", "1.0.0");
        String baseUrl = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("User-space stand-in at " + baseUrl);
        System.out.println("Customer QR text: server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
    }

    /** Port 0 picks a free port. Returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        Reply reply;
        String served = path.startsWith("service/configupdate/") ? configApiVersion : serviceApiVersion;
        String asked = headers.getFirst("Accept-Compatibility-Version");
        if (asked != null && !asked.split("\\.")[0].equals(served.split("\\.")[0])) {
            reply = error(406, "incompatible_api_version");
            exchange.getResponseHeaders().add("Compatibility-Version", served);
        } else {
            reply = route(exchange.getRequestMethod(), path.split("/"), body, headers.getFirst("Authorization"));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.code, reply.body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String[] segments, String body, String authorization) {
        String key = method + " " + String.join("/", segments);
        if (key.equals("POST service/auth/login")) {
            return login(JsonParser.parseString(body).getAsJsonObject());
        }
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String email = emailByToken.get(token);
        if (email == null) {
            return error(401, "token_unknown");
        }
        if (key.equals("DELETE service/auth/token")) {
            emailByToken.remove(token);
            return new Reply(204, null);
        }
        if (key.equals("GET service/vehicles")) {
            JsonArray list = new JsonArray();
            vehicles.values().forEach(list::add);
            return new Reply(200, list.toString());
        }
        if (key.equals("POST service/verifydevice")) {
            return verify(JsonParser.parseString(body).getAsJsonObject());
        }
        if (key.startsWith("GET service/device/") && segments.length == 3) {
            return devices.containsKey(segments[2]) ? new Reply(200, device(segments[2]).toString()) : error(404, "device_unknown");
        }
        if (key.startsWith("GET service/configupdate/configuration/") && segments.length == 4) {
            return configuration(segments[3]);
        }
        if (key.startsWith("POST service/configupdate/device/") && segments.length == 6 && key.endsWith("/configuration/status")) {
            return devices.containsKey(segments[3]) ? new Reply(204, null) : error(404, "device_unknown");
        }
        if (segments.length >= 4 && segments.length <= 5 && segments[1].equals("vehicles")) {
            JsonObject vehicle = vehicles.get(segments[2]);
            if (vehicle == null) {
                return error(404, "vehicle_unknown");
            }
            return vehicleCall(method, segments, body, vehicle, email);
        }
        return error(404, "no_route");
    }

    private Reply vehicleCall(String method, String[] segments, String body, JsonObject vehicle, String email) {
        JsonObject commissionings = vehicle.getAsJsonObject("commissionings");
        String call = method + " " + segments[3] + (segments.length == 5 ? "/" : "");
        switch (call) {
            case "GET commissionings":
                return new Reply(200, commissionings.toString());
            case "PUT commissionings/":
            case "DELETE commissionings/":
                if (!segments[4].equals("cam") && !segments[4].equals("keyholder")) {
                    return error(400, "device_type_unknown");
                }
                if (method.equals("DELETE")) {
                    commissionings.remove(segments[4]);
                    return new Reply(204, null);
                }
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("deviceId", text(request, "deviceId"));
                entry.addProperty("state", text(request, "state"));
                entry.add("subState", request.has("subState") ? request.get("subState") : new JsonArray());
                commissionings.add(segments[4], entry);
                return new Reply(204, null);
            case "GET leasetoken":
                return new Reply(200, lease(vehicle, email).toString());
            default:
                return error(404, "no_route");
        }
    }

    private Reply login(JsonObject credential) {
        String email = text(credential, "email");
        String password = text(credential, "password");
        if (!password.equals(passwords.get(email))) {
            return error(401, "CLE-001");
        }
        String token = UUID.randomUUID().toString();
        emailByToken.put(token, email);
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        return new Reply(200, response.toString());
    }

    /** The serial is given, or is the second ';' field of the device's QR code. */
    private Reply verify(JsonObject request) {
        String type = text(request, "deviceType");
        String serial = text(request, "serial");
        String qrCode = text(request, "qr_code");
        if (serial == null && qrCode != null && qrCode.split(";").length > 1) {
            serial = qrCode.split(";")[1];
        }
        if (!"cam".equals(type) && !"keyholder".equals(type)) {
            return error(404, "device_type_unknown");
        }
        if (serial == null || serial.isEmpty()) {
            return error(400, "serial_missing");
        }
        if (devices.containsKey(uuid(("cam".equals(type) ? "keyholder" : "cam") + ":" + serial))) {
            return error(400, "device_type_mismatch");
        }
        String deviceId = uuid(type + ":" + serial);
        devices.put(deviceId, new String[]{type, serial});
        return new Reply(200, device(deviceId).toString());
    }

    /** State and vehicle come from the vehicle whose commissioning holds the device. */
    private JsonObject device(String deviceId) {
        String[] known = devices.get(deviceId);
        JsonObject response = new JsonObject();
        response.addProperty("id", deviceId);
        response.addProperty("type", known[0]);
        response.addProperty("serial", known[1]);
        response.addProperty("state", NOT_INSTALLED);
        for (JsonObject vehicle : vehicles.values()) {
            JsonObject entry = vehicle.getAsJsonObject("commissionings").getAsJsonObject(known[0]);
            if (entry != null && deviceId.equals(text(entry, "deviceId"))) {
                response.addProperty("state", text(entry, "state"));
                response.addProperty("vehicleId", text(vehicle, "id"));
            }
        }
        return response;
    }

    /** A lease for the vehicle's SORC (its CAM), valid for a day; each one has a newer BLOB. */
    private JsonObject lease(JsonObject vehicle, String email) {
        String vehicleId = text(vehicle, "id");
        JsonObject cam = vehicle.getAsJsonObject("commissionings").getAsJsonObject("cam");
        String sorcId = cam != null && text(cam, "deviceId") != null ? text(cam, "deviceId") : uuid("sorc:" + vehicleId);
        int counter = blobCounters.merge(vehicleId, 1, Integer::sum);
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String startTime = start.toString();
        String endTime = start.plus(1, ChronoUnit.DAYS).toString();
        String leaseTokenId = UUID.randomUUID().toString();

        JsonObject token = new JsonObject();
        token.addProperty("leaseTokenDocumentVersion", "1");
        token.addProperty("leaseTokenId", leaseTokenId);
        token.addProperty("leaseId", uuid("lease:" + vehicleId + ":" + email));
        token.addProperty("userId", email);
        token.addProperty("sorcId", sorcId);
        token.addProperty("sorcAccessKey", uuid("key:" + sorcId).replace("-", ""));
        token.addProperty("startTime", startTime);
        token.addProperty("endTime", endTime);
        JsonArray grants = new JsonArray();
        for (int grantId = 1; grantId <= 3; grantId++) {
            JsonObject window = new JsonObject();
            window.addProperty("startTime", startTime);
            window.addProperty("endTime", endTime);
            JsonObject grant = new JsonObject();
            grant.addProperty("serviceGrantId", grantId);
            grant.add("validators", window);
            grants.add(grant);
        }
        token.add("serviceGrantList", grants);

        JsonObject blob = new JsonObject();
        blob.addProperty("sorcId", sorcId);
        blob.addProperty("blob", Base64.getEncoder().encodeToString(sha256(leaseTokenId + ":" + sorcId + ":" + counter)));
        blob.addProperty("blobMessageCounter", String.valueOf(counter));
        JsonObject response = new JsonObject();
        response.add("leaseToken", token);
        response.add("leaseTokenBlob", blob);
        return response;
    }

    /** Config and apply bulks for a vehicle type of the fleet, or the default ones. */
    private Reply configuration(String vehicleTypeId) {
        boolean known = vehicleTypeId.equals("default")
                || vehicles.values().stream().anyMatch(v -> vehicleTypeId.equals(text(v, "hufVehicleTypeId")));
        if (!known) {
            return error(404, "vehicle_type_unknown");
        }
        byte[] content = ("config;" + vehicleTypeId).getBytes(StandardCharsets.UTF_8);
        String bulkId = uuid("config:" + vehicleTypeId);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("deviceId", vehicleTypeId);
        metadata.addProperty("anchor", bulkId);
        metadata.addProperty("revision", "1");
        metadata.addProperty("signature", Base64.getEncoder().encodeToString(sha256(content)));
        metadata.addProperty("firmwareVersion", "1.0");
        JsonObject configBulk = new JsonObject();
        configBulk.add("configBulkMetadata", metadata);
        configBulk.addProperty("content", Base64.getEncoder().encodeToString(content));
        configBulk.addProperty("bulkId", bulkId);
        JsonArray configBulks = new JsonArray();
        configBulks.add(configBulk);

        byte[] applyContent = ("apply;" + bulkId).getBytes(StandardCharsets.UTF_8);
        JsonObject applyMetadata = new JsonObject();
        applyMetadata.addProperty("signature", Base64.getEncoder().encodeToString(sha256(applyContent)));
        JsonObject applyBulk = new JsonObject();
        applyBulk.add("applyBulkMetadata", applyMetadata);
        applyBulk.addProperty("content", Base64.getEncoder().encodeToString(applyContent));
        applyBulk.addProperty("bulkId", uuid("apply:" + vehicleTypeId));
        JsonObject response = new JsonObject();
        response.add("configBulks", configBulks);
        response.add("applyBulk", applyBulk);
        return new Reply(200, response.toString());
    }

    private static Reply error(int code, String subCode) {
        JsonObject body = new JsonObject();
        body.addProperty("subCode", subCode);
        return new Reply(code, body.toString());
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
