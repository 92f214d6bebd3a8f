/*
 * Stand-in for the Roar API server and its media service, which cannot be had on this machine.
 * It serves, on a loopback port, every endpoint the app calls (RoarApi, RoarDetailLoader's
 * YouTube lookup) and the media the content names, all computed from the data files in
 * stubs/roar-server (markers.json, roars/*.json, geo-notifications.json, youtube.json, media/).
 * "${server}" in a data file is replaced at serve time by the server's own base URL, so the
 * files name no address. Point the app at it with -Droar.server.url=<base URL>.
 */
package com.galtelix.roar.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RoarApiServer {

    /** Replaced in every served data file by the base URL, e.g. "http://127.0.0.1:8080". */
    public static final String PLACEHOLDER = "${server}";
    /** Body code of the error answered for a marker id that markers.json does not list. */
    public static final int ERROR_MARKER_NOT_FOUND = 4004;
    /** Body code of the error answered for an x-authorization header that is not "Bearer <token>". */
    public static final int ERROR_BAD_AUTHORIZATION = 4001;
    /** Body code of the error answered for a missing or malformed query parameter. */
    public static final int ERROR_BAD_REQUEST = 4000;

    private static final String API_PREFIX = "/apiv2/";
    private static final String RECOGNITIONS_PATH = "roar/increaseImageRecognitions/byMarkerId/";
    private static final String ROAR_PATH = "roar/dynamo/client/byMarkerId/withoutRecognition/";
    private static final String GEO_PATH = "geoNotification/findGeoNotificationsForLocation";
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final Map<String, AtomicInteger> recognitions = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Serves the data in stubs/roar-server (see {@link #findDataDir()}). */
    public RoarApiServer() {
        this(findDataDir());
    }

    public RoarApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The data folder: the system property roar.server.data when set, else stubs/roar-server in
     * the working directory or the nearest parent that has one.
     */
    public static File findDataDir() {
        String dir = System.getProperty("roar.server.data");
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        File base = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File f = base; f != null; f = f.getParentFile()) {
            File candidate = new File(f, "stubs" + File.separator + "roar-server");
            if (new File(candidate, "markers.json").isFile()) {
                return candidate;
            }
        }
        return new File(base, "stubs" + File.separator + "roar-server");
    }

    /** Starts on a free loopback port and returns the base URL. */
    public String start() throws IOException {
        return start(0);
    }

    /**
     * Starts on the given loopback port (0 picks a free one) and returns the base URL, e.g.
     * "http://127.0.0.1:8080", which is what roar.server.url takes. Recognition counts start
     * from markers.json.
     */
    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        recognitions.clear();
        for (Map.Entry<String, JsonNode> marker : markers().entrySet()) {
            recognitions.put(marker.getKey(), new AtomicInteger(marker.getValue().path("recognitions").asInt(0)));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PREFIX, this::handleApi);
        server.createContext("/api-node", this::handleMediaService);
        server.createContext("/media/", this::handleMedia);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RoarApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The base URL while running, else null. */
    public synchronized String getBaseUrl() {
        return server == null ? null : baseUrl;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** How many recognitions the marker has counted (its markers.json start plus each PUT); -1 if unknown. */
    public int getRecognitionCount(String markerId) {
        AtomicInteger count = recognitions.get(markerId);
        return count == null ? -1 : count.get();
    }

    // ---- /apiv2/ : the Roar API

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(API_PREFIX.length());
            String method = exchange.getRequestMethod();
            if (path.startsWith(RECOGNITIONS_PATH) && "PUT".equals(method)) {
                countRecognition(exchange, path.substring(RECOGNITIONS_PATH.length()));
            } else if (path.startsWith(ROAR_PATH) && "GET".equals(method)) {
                sendRoar(exchange, path.substring(ROAR_PATH.length()));
            } else if (path.equals(GEO_PATH) && "GET".equals(method)) {
                sendGeoNotifications(exchange);
            } else {
                sendError(exchange, 404, 404, "No such endpoint: " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void countRecognition(HttpExchange exchange, String markerId) throws IOException {
        AtomicInteger count = recognitions.get(markerId);
        if (count == null) {
            sendError(exchange, 404, ERROR_MARKER_NOT_FOUND, "Marker not found: " + markerId);
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("success", true);
        body.put("message", "Recognitions: " + count.incrementAndGet());
        body.put("code", 200);
        sendJson(exchange, 200, body.toString());
    }

    private void sendRoar(HttpExchange exchange, String markerId) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("x-authorization");
        // The app sends "Bearer <token>" for a signed-in user and no header otherwise.
        if (authorization != null && !authorization.matches("Bearer \\S+")) {
            sendError(exchange, 401, ERROR_BAD_AUTHORIZATION, "Malformed x-authorization header");
            return;
        }
        if (queryNumber(exchange, "appId") == null) {
            sendError(exchange, 400, ERROR_BAD_REQUEST, "appId is required");
            return;
        }
        JsonNode marker = markers().get(markerId);
        if (marker == null) {
            sendError(exchange, 404, ERROR_MARKER_NOT_FOUND, "Marker not found: " + markerId);
            return;
        }
        sendJson(exchange, 200, readData(marker.path("roar").asText()));
    }

    /**
     * Answers the notifications that have a zone within searchRadiusMeters of the point, each
     * with only those zones.
     */
    private void sendGeoNotifications(HttpExchange exchange) throws IOException {
        Double lat = queryNumber(exchange, "latitude");
        Double lng = queryNumber(exchange, "longitude");
        if (lat == null || lng == null || queryNumber(exchange, "appId") == null) {
            sendError(exchange, 400, ERROR_BAD_REQUEST, "latitude, longitude and appId are required");
            return;
        }
        JsonNode geo = mapper.readTree(readData("geo-notifications.json"));
        double searchRadius = geo.path("searchRadiusMeters").asDouble();
        ArrayNode found = mapper.createArrayNode();
        for (JsonNode item : geo.path("notifications")) {
            ArrayNode zones = mapper.createArrayNode();
            for (JsonNode zone : item.path("geoZones")) {
                if (distanceMeters(lat, lng, zone.path("lat").asDouble(), zone.path("lng").asDouble()) <= searchRadius) {
                    zones.add(zone);
                }
            }
            if (zones.size() > 0) {
                ObjectNode copy = ((ObjectNode) item).deepCopy();
                copy.set("geoZones", zones);
                found.add(copy);
            }
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("success", true);
        body.set("geoNotifications", found);
        sendJson(exchange, 200, body.toString());
    }

    /** Great-circle distance by the haversine formula. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- /api-node : the media service's YouTube direct links

    private void handleMediaService(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, 405, "POST only");
                return;
            }
            String url;
            try (InputStream in = exchange.getRequestBody()) {
                url = mapper.readTree(in).path("url").asText(null);
            }
            JsonNode link = mapper.readTree(readData("youtube.json")).path("links").get(url == null ? "" : url);
            ObjectNode body = mapper.createObjectNode();
            if (link != null) {
                body.put("error", false);
                body.put("result", link.asText());
            } else {
                body.put("error", true);
                body.put("message", "Unknown video: " + url);
            }
            sendJson(exchange, 200, body.toString());
        } catch (RuntimeException e) {
            sendError(exchange, 500, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- /media/ : the files under stubs/roar-server/media, which cloudFrontPath names

    private void handleMedia(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            File root = new File(dataDir, "media").getCanonicalFile();
            File file = new File(root, exchange.getRequestURI().getPath().substring("/media/".length())).getCanonicalFile();
            if (!("GET".equals(method) || "HEAD".equals(method))) {
                sendError(exchange, 405, 405, "GET only");
            } else if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                sendError(exchange, 404, 404, "No such file: " + exchange.getRequestURI().getPath());
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "zip": return "application/zip";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    // ---- data and replies

    /** markers.json: marker id to {"roar": file under the data folder, "recognitions": start count}. */
    private Map<String, JsonNode> markers() throws IOException {
        Map<String, JsonNode> result = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> i = mapper.readTree(readData("markers.json")).path("markers").fields();
        while (i.hasNext()) {
            Map.Entry<String, JsonNode> e = i.next();
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /** A data file's text with the placeholder replaced by the base URL. */
    private String readData(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return baseUrl == null ? text : text.replace(PLACEHOLDER, baseUrl);
    }

    private static Double queryNumber(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
                try {
                    return Double.valueOf(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The network/model/Error body the app reads on a failed call. */
    private void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        body.put("code", code);
        body.put("message", message);
        sendJson(exchange, status, body.toString());
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts on the port given as the first argument (default: a free one) and prints the base URL. */
    public static void main(String[] args) throws Exception {
        RoarApiServer roarApiServer = args.length > 1 ? new RoarApiServer(new File(args[1])) : new RoarApiServer();
        String url = roarApiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(url);
        Runtime.getRuntime().addShutdownHook(new Thread(roarApiServer::stop));
        new CountDownLatch(1).await();
    }
}
