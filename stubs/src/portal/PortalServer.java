// Stand-in for the app's web portal (its server can't be had): a small working replacement written
// from the app's callers, on the JDK's HTTP server with Jackson, state in memory. Beside it, plain
// stand-ins for the weather service (/forecast/{key}/{lat},{lon}) and the static map images
// (/maps/api/staticmap). Start: java -cp <classes and Jackson> portal.PortalServer <port> [<lowest app version>]
package portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class PortalServer {

    /** Object types in the order the app reads them from /updates. */
    private static final String[] TYPES = {"session", "sessionModel", "subsessionModel", "test", "path", "equipment"};

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    final Map<String, User> users = new HashMap<String, User>();
    private long nextId = 1;
    /** The mails the portal was asked to send (shares, premium page), newest last. */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** The lowest app version served (the start's second argument, or portal.lowestVersion); null: every version. */
    String lowestVersion = System.getProperty("portal.lowestVersion");

    static class User {
        String password;
        ObjectNode profile;
        byte[] avatar;
        long avatarTime = -1;
        boolean located;
        double lat, lon;
        long lastSeen;
        final Map<String, Map<Long, ObjectNode>> objects = new HashMap<String, Map<Long, ObjectNode>>();
        final Map<String, Map<Long, Long>> changed = new HashMap<String, Map<Long, Long>>();
        final Map<String, Map<Long, Long>> deleted = new HashMap<String, Map<Long, Long>>();

        User() {
            for (String type : TYPES) {
                objects.put(type, new LinkedHashMap<Long, ObjectNode>());
                changed.put(type, new HashMap<Long, Long>());
                deleted.put(type, new HashMap<Long, Long>());
            }
        }
    }

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            portal.lowestVersion = args[1];
        }
        System.out.println("Portal at http://127.0.0.1:" + portal.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/"), query(ex.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        long now = System.currentTimeMillis();
        if (p[0].equals("register")) {
            register(ex, (ObjectNode) json.readTree(ex.getRequestBody()));
        } else if (p[0].equals("checkversion")) {
            if (lowestVersion == null || atLeast(q.getOrDefault("app_version", ""), lowestVersion)) {
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 426, "text/plain", "Upgrade Required".getBytes(StandardCharsets.UTF_8));
            }
        } else if (p[0].equals("forecast")) {
            // The key segment p[1] is never read, so any key is answered, unlike a real forecast
            // service, which checks it.
            weather(ex, p[2].split(","));
        } else if (p[0].equals("maps")) {
            map(ex, q);
        } else if (p[0].equals("login")) {
            User user = authorized(ex, null);
            if (user != null) {
                sendJson(ex, ok().put("data_count", 1).set("data", profileNow(user)));
            }
        } else if (p.length == 2 && p[1].equals("avatar") && method.equals("GET")) {
            User user = users.get(p[0]);
            if (user == null || user.avatar == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/jpeg", user.avatar);
            }
        } else {
            User user = authorized(ex, p[0]);
            if (user == null) {
                return;
            }
            switch (p[1]) {
                case "profile":
                    if (method.equals("POST")) {
                        ObjectNode changes = (ObjectNode) json.readTree(ex.getRequestBody());
                        changes.remove(Arrays.asList("username", "user_id", "avatar", "account_level", "account_expire"));
                        user.profile.setAll(changes);
                        sendJson(ex, ok());
                    } else {
                        sendJson(ex, ok().set("data", profileNow(user)));
                    }
                    break;
                case "avatar":
                    user.avatar = multipartPart(ex, "photo");
                    user.avatarTime = now;
                    user.profile.put("avatar", "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + p[0] + "/avatar");
                    sendJson(ex, ok());
                    break;
                case "objects":
                    objects(ex, user, p, q, now);
                    break;
                case "updates":
                    updates(ex, user, Long.parseLong(p[2]), now);
                    break;
                case "stats":
                    stats(ex, user, now);
                    break;
                case "location":
                    user.located = true;
                    user.lat = Double.parseDouble(q.get("lat"));
                    user.lon = Double.parseDouble(q.get("lon"));
                    user.lastSeen = now;
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    break;
                case "nearbyusers":
                    nearbyUsers(ex, user, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
                    break;
                case "share":
                    if (!user.objects.get(p[2]).containsKey(Long.parseLong(p[3]))) {
                        send(ex, 404, "text/plain", new byte[0]);
                        break;
                    }
                    if (!q.getOrDefault("email_dest", "").contains("@")) {
                        send(ex, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
                        break;
                    }
                    mails.add("share " + p[2] + " " + p[3] + " to " + q.get("email_dest"));
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    break;
                case "premium":
                    mails.add("premium page to " + user.profile.path("email").asText());
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(ex, 404, "text/plain", new byte[0]);
            }
        }
    }

    private void register(HttpExchange ex, ObjectNode reg) throws IOException {
        String email = reg.path("email").asText("");
        String password = reg.path("password").asText("");
        if (email.isEmpty() || password.isEmpty() || users.containsKey(email)) {
            sendJson(ex, ok().put("success", false).put("error_code", email.isEmpty() || password.isEmpty() ? 202 : 112)
                    .put("message", "Account not created").set("data", json.createObjectNode()));
            return;
        }
        User user = new User();
        user.password = password;
        user.profile = json.createObjectNode().put("user_id", nextId++).put("username", email).put("email", email)
                .put("first_name", reg.path("first_name").asText("")).put("last_name", reg.path("last_name").asText(""))
                .put("avatar", "").put("measuring_system", 1).put("account_level", 0).put("account_expire", 0)
                .put("settings_tts", 600).put("settings_ttsdata", 1).put("settings_tachi", 1).put("settings_autostop", 0).put("settings_autosync", 1);
        users.put(email, user);
        sendJson(ex, ok().set("data", user.profile));
    }

    /** Whether the dotted version is at least the lowest one, part by part as numbers; a missing part counts as 0. */
    private static boolean atLeast(String version, String lowest) {
        String[] parts = version.split("\\."), lowestParts = lowest.split("\\.");
        for (int i = 0; i < Math.max(parts.length, lowestParts.length); i++) {
            long part = i < parts.length ? number(parts[i]) : 0, lowestPart = i < lowestParts.length ? number(lowestParts[i]) : 0;
            if (part != lowestPart) {
                return part > lowestPart;
            }
        }
        return true;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** The profile with the level that holds now: 0, with no expiry (0), once its expiry (seconds; 0 for none) has passed. */
    private static ObjectNode profileNow(User user) {
        ObjectNode profile = user.profile.deepCopy();
        long expire = profile.path("account_expire").asLong();
        if (expire > 0 && expire < System.currentTimeMillis() / 1000) {
            profile.put("account_level", 0).put("account_expire", 0);
        }
        return profile;
    }

    /** The user of the Basic credentials, who must be the one named in the path (if any); else a 401 is sent. */
    private User authorized(HttpExchange ex, String pathUser) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(credentials[0]);
            if (user != null && credentials.length == 2 && user.password.equals(credentials[1])
                    && (pathUser == null || pathUser.equals(credentials[0]))) {
                return user;
            }
        }
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"portal\"");
        send(ex, 401, "text/plain", new byte[0]);
        return null;
    }

    private void objects(HttpExchange ex, User user, String[] p, Map<String, String> q, long now) throws IOException {
        String type = p[2];
        Map<Long, ObjectNode> store = user.objects.get(type);
        ArrayNode data = json.createArrayNode();
        String method = ex.getRequestMethod();
        if (method.equals("POST")) {
            for (JsonNode node : json.readTree(ex.getRequestBody()).path("data")) {
                ObjectNode item = (ObjectNode) node;
                long id = item.path("id").asLong();
                ObjectNode answer = data.addObject().put("id_local", item.path("id_local").asLong());
                boolean known = id == 0 || store.containsKey(id);
                if (known && id == 0) {
                    id = nextId++;
                }
                answer.put("id", id).put("success", String.valueOf(known));
                if (type.equals("session")) {
                    ArrayNode subsessionIds = answer.putArray("subsessions");
                    if (known) {
                        for (JsonNode subsession : item.path("subsessions")) {
                            if (subsession.path("id").asLong() == 0) {
                                ((ObjectNode) subsession).put("id", nextId++);
                            }
                            subsessionIds.addObject().put("id_local", subsession.path("id_local").asLong()).put("id", subsession.path("id").asLong());
                        }
                        keepRecordedData(item, store.get(id));
                    }
                }
                if (type.equals("equipment") && known) {
                    coefficients(user, item, store.get(id), now);
                }
                if (known) {
                    store.put(id, item.put("id", id));
                    user.changed.get(type).put(id, now);
                }
            }
            sendJson(ex, ok().put("data_count", data.size()).put("timestamp", now).set("data", data));
        } else if (method.equals("DELETE")) {
            long id = Long.parseLong(p[3]);
            boolean known = store.remove(id) != null;
            if (known) {
                user.changed.get(type).remove(id);
                user.deleted.get(type).put(id, now);
            }
            sendJson(ex, ok().put("success", known).put("error_code", known ? 0 : 1).put("message", known ? "OK" : "Not found").put("timestamp", now).set("data", data));
        } else {
            long since = q.containsKey("start_time") ? Long.parseLong(q.get("start_time")) : 0;
            for (Map.Entry<Long, ObjectNode> entry : store.entrySet()) {
                boolean wanted = p.length > 3 ? entry.getKey() == Long.parseLong(p[3]) : user.changed.get(type).get(entry.getKey()) >= since;
                if (wanted) {
                    ObjectNode item = entry.getValue().deepCopy();
                    if ("0".equals(q.get("verbose"))) {
                        item.putArray("samples");
                        item.putArray("laps");
                    }
                    data.add(item);
                }
            }
            sendJson(ex, ok().put("data_count", data.size()).put("timestamp", now).set("data", data));
        }
    }

    /** A session sent again as heads only keeps the samples, laps and subsessions stored before. */
    private static void keepRecordedData(ObjectNode item, ObjectNode stored) {
        for (String field : new String[] {"samples", "laps", "subsessions"}) {
            if (stored != null && item.path(field).size() == 0 && stored.path(field).size() > 0) {
                item.set(field, stored.get(field));
            }
        }
    }

    /**
     * An equipment's Ka and Cr, fitted by least squares to the app's model on the flat,
     * power × 0.95 = Ka·v³ + 9.8·weight·Cr·v (weight: the rider's and the equipment's), over the pairs
     * of each sample of its outdoor speed test (v in m/s) with the power of its indoor test at the same
     * heart rate. With fewer than two pairs the values sent stay, or those computed before if 0 is sent.
     */
    private static void coefficients(User user, ObjectNode item, ObjectNode stored, long now) {
        ObjectNode outdoor = user.objects.get("test").get(item.path("id_test_outdoor").asLong());
        ObjectNode indoor = user.objects.get("test").get(item.path("id_test_indoor").asLong());
        double weight = user.profile.path("weight").asDouble() + item.path("weight").asDouble();
        double aa = 0, ab = 0, bb = 0, ay = 0, by = 0;
        int pairs = 0;
        if (outdoor != null && indoor != null) {
            for (JsonNode sample : outdoor.path("samples")) {
                double power = powerAt(indoor.path("samples"), sample.path("heart_rate").asInt());
                if (!Double.isNaN(power)) {
                    double speed = sample.path("sample_value").asDouble();
                    double a = speed * speed * speed, b = 9.8 * weight * speed, y = 0.95 * power;
                    aa += a * a;
                    ab += a * b;
                    bb += b * b;
                    ay += a * y;
                    by += b * y;
                    pairs++;
                }
            }
        }
        double determinant = aa * bb - ab * ab;
        if (pairs >= 2 && determinant != 0) {
            item.put("power_ka", (ay * bb - by * ab) / determinant).put("power_cr", (aa * by - ab * ay) / determinant)
                    .put("timestamp_calc", now / 1000);
        } else if (stored != null && item.path("power_ka").asDouble() == 0 && item.path("power_cr").asDouble() == 0) {
            item.put("power_ka", stored.path("power_ka").asDouble()).put("power_cr", stored.path("power_cr").asDouble())
                    .put("timestamp_calc", stored.path("timestamp_calc").asLong());
        }
    }

    /** The power of an indoor test at the heart rate, linear between the two samples around it; NaN outside them. */
    private static double powerAt(JsonNode samples, int heartRate) {
        List<double[]> points = new ArrayList<double[]>();
        for (JsonNode sample : samples) {
            if (sample.path("heart_rate").asInt() > 0) {
                points.add(new double[] {sample.path("heart_rate").asInt(), sample.path("sample_value").asDouble()});
            }
        }
        points.sort(Comparator.comparingDouble(point -> point[0]));
        for (int i = 1; i < points.size(); i++) {
            double[] low = points.get(i - 1), high = points.get(i);
            if (low[0] <= heartRate && heartRate <= high[0] && low[0] < high[0]) {
                return low[1] + (high[1] - low[1]) * (heartRate - low[0]) / (high[0] - low[0]);
            }
        }
        return Double.NaN;
    }

    private void updates(HttpExchange ex, User user, long since, long now) throws IOException {
        ArrayNode data = json.createArrayNode();
        for (String type : TYPES) {
            ObjectNode entry = data.addObject().put("type", type);
            addSince(entry.putArray("deleted"), user.deleted.get(type), since);
            addSince(entry.putArray("updated"), user.changed.get(type), since);
        }
        ObjectNode avatar = data.addObject().put("type", "avatar");
        avatar.putArray("deleted");
        ArrayNode updated = avatar.putArray("updated");
        if (user.avatarTime >= since) {
            updated.add(user.profile.get("user_id").asLong());
        }
        sendJson(ex, ok().put("timestamp", now).set("data", data));
    }

    private static void addSince(ArrayNode ids, Map<Long, Long> times, long since) {
        for (Map.Entry<Long, Long> entry : times.entrySet()) {
            if (entry.getValue() >= since) {
                ids.add(entry.getKey());
            }
        }
    }

    /** Totals of the executed sessions started this day, week, month and year. */
    private void stats(HttpExchange ex, User user, long now) throws IOException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate[] starts = {today, today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), today.withDayOfMonth(1), today.withDayOfYear(1)};
        String[] names = {"day", "week", "month", "year"};
        ArrayNode data = json.createArrayNode();
        for (int i = 0; i < names.length; i++) {
            long from = starts[i].atStartOfDay(zone).toInstant().getEpochSecond();
            int count = 0;
            long time = 0, timeMax = 0;
            double distance = 0, calories = 0, energy = 0, distanceMax = 0;
            for (ObjectNode session : user.objects.get("session").values()) {
                if (session.path("executed").asInt() == 1 && session.path("start_real").asLong() >= from) {
                    count++;
                    time += session.path("time_total").asLong();
                    timeMax = Math.max(timeMax, session.path("time_total").asLong());
                    distance += session.path("distance_total").asDouble();
                    distanceMax = Math.max(distanceMax, session.path("distance_total").asDouble());
                    calories += session.path("calories_total").asDouble();
                    energy += session.path("energy_total").asDouble();
                }
            }
            data.addObject().put("type", names[i]).put("session_count", count).put("time_total", time)
                    .put("distance_total", distance).put("calories_total", calories).put("energy_total", energy)
                    .put("time_max", timeMax).put("distance_max", distanceMax);
        }
        sendJson(ex, ok().put("timestamp", now).set("data", data));
    }

    /** Other users whose last position is within 50 km. */
    private void nearbyUsers(HttpExchange ex, User me, double lat, double lon) throws IOException {
        ArrayNode data = json.createArrayNode();
        for (User other : users.values()) {
            if (other != me && other.located && distanceKm(lat, lon, other.lat, other.lon) <= 50) {
                data.addObject().put("user_id", other.profile.get("user_id").asLong()).put("lat", other.lat).put("lon", other.lon)
                        .put("last_training", other.lastSeen / 1000).put("nome", other.profile.path("first_name").asText())
                        .put("cognome", other.profile.path("last_name").asText()).put("level_max", other.profile.path("account_level").asInt())
                        .putPOJO("sports", sports(other));
            }
        }
        sendJson(ex, ok().put("data_count", data.size()).set("data", data));
    }

    /** The sports of a rider's paths; cycling (1) for every rider of the app. */
    private static Set<Integer> sports(User user) {
        Set<Integer> sports = new TreeSet<Integer>(Collections.singleton(1));
        for (ObjectNode path : user.objects.get("path").values()) {
            sports.add(path.path("sport_id_source").asInt(1));
        }
        return sports;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** Weather stand-in: a "currently" block that varies with place and time of day. */
    private void weather(HttpExchange ex, String[] position) throws IOException {
        // The values are made up from the position and the clock, not observed. hour is the UTC
        // hour shifted by longitude / 15, so it is roughly local solar time. For example, at
        // latitude 45 at hour 9 the temperature is 25 - 45 / 3 + 5 * sin(0) = 10.0.
        double lat = Double.parseDouble(position[0]), lon = Double.parseDouble(position[1]);
        long now = System.currentTimeMillis() / 1000;
        double hour = (now % 86400) / 3600.0 + lon / 15;
        ObjectNode currently = json.createObjectNode().put("time", now).put("summary", "Clear")
                .put("temperature", Math.round(10 * (25 - Math.abs(lat) / 3 + 5 * Math.sin((hour - 9) * Math.PI / 12))) / 10.0)
                .put("windSpeed", Math.round(10 * (2 + Math.abs(Math.sin(lat + lon)) * 6)) / 10.0)
                .put("windBearing", (int) ((Math.abs(lat * 7 + lon * 3) + hour * 15) % 360));
        sendJson(ex, json.createObjectNode().put("latitude", lat).put("longitude", lon).set("currently", currently));
    }

    /** Map stand-in: a plain PNG of the asked size with the path's points joined by a line. */
    private void map(HttpExchange ex, Map<String, String> q) throws IOException {
        // Unlike the real static map service, no map imagery is drawn and parameters such as
        // center, zoom and markers are never read: the path's points alone decide what is shown.
        String[] size = q.get("size").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        List<double[]> points = new ArrayList<double[]>();
        for (String point : q.getOrDefault("path", "").split("\\|")) {
            // Only bare lat,lng parts are drawn. Style parts such as color:… or weight:… carry no
            // comma and are skipped, so the line is always this blue at 3 pixels. An encoded enc:
            // polyline has no comma either and draws nothing. The real service honours all of
            // these.
            if (point.contains(",")) {
                String[] latLon = point.split(",");
                points.add(new double[] {Double.parseDouble(latLon[1]), Double.parseDouble(latLon[0])});
            }
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] point : points) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }
        // The larger degree span fills 90% of the shorter image side, measured from a 5% margin at
        // the bottom left. For example, 600x400 with spans of 0.02° east–west and 0.01°
        // north–south gives 360 / 0.02 = 18000 pixels per degree. Degrees are scaled alike on both
        // axes, without the real map's Mercator projection, so north–south distances come out
        // shorter than on it away from the equator.
        double scale = 0.9 * Math.min(image.getWidth(), image.getHeight()) / Math.max(Math.max(maxX - minX, maxY - minY), 1e-9);
        g.setColor(new Color(0x2050C0));
        g.setStroke(new BasicStroke(3));
        for (int i = 1; i < points.size(); i++) {
            g.drawLine((int) (image.getWidth() * 0.05 + (points.get(i - 1)[0] - minX) * scale), (int) (image.getHeight() * 0.95 - (points.get(i - 1)[1] - minY) * scale),
                    (int) (image.getWidth() * 0.05 + (points.get(i)[0] - minX) * scale), (int) (image.getHeight() * 0.95 - (points.get(i)[1] - minY) * scale));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] multipartPart(HttpExchange ex, String name) throws IOException {
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "").replace("\"", "");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private ObjectNode ok() {
        return json.createObjectNode().put("success", true).put("error_code", 0).put("message", "OK");
    }

    private void sendJson(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.writeValueAsBytes(node));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
