/*
 * Stands in for the app's API server (the PetCheck API under Constants.BASE_URL), which can't be
 * had. It serves every endpoint the actions in com.qualafen.petcheck.api.action call, from
 * in-memory state seeded by stubs/seed.json, and computes each answer from the request and that
 * state. Own code, written from what the actions send and parse.
 *
 * Times go out as "yyyy-MM-dd HH:mm:ss" in this JVM's time zone (the app reads them in the
 * device's zone, so both are expected to share a zone); "ts" comes in as UTC.
 * Run: java -cp <class path> com.qualafen.petcheck.stubserver.StubApiServer [port] [seed file]
 */
package com.qualafen.petcheck.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubApiServer {

    /**
     * Its first ten characters match LocalDate.toString(), which walksFor and checkQr rely on;
     * being fixed-width, the text also sorts in time order.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Wrong security answers at which locked() turns true; from then on login and securityCheck
     * refuse the walker for the life of this server object, since only a correct answer while
     * unlocked lowers the count.
     */
    private static final int SECURITY_ATTEMPTS = 3;
    /**
     * Group 1 is the form field name and group 3 the file name, present only for file parts.
     */
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    /**
     * Every walk time is written and read in this zone, from the seed's day offsets to the
     * conversion of incoming ts values.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    private final Map<Integer, JsonObject> licensees = new HashMap<>();
    /**
     * Kept in seed order, so walkerByName returns the first walker whose username matches.
     */
    private final Map<Integer, JsonObject> walkers = new LinkedHashMap<>();
    /**
     * Kept in seed order, so customerByQr returns the first customer whose qr_code matches.
     */
    private final Map<Integer, JsonObject> customers = new LinkedHashMap<>();
    /**
     * Insertion order, seed walks first and then unscheduled ones, is the order checkQr scans and
     * so the order its matches come out in.
     */
    private final Map<Integer, JsonObject> walks = new LinkedHashMap<>();
    /**
     * walker_id to wrong security answers so far; a correct answer removes the entry.
     */
    private final Map<Integer, Integer> failedAnswers = new HashMap<>();
    /**
     * walk_id to one "file name:size" entry per upload, in arrival order.
     */
    private final Map<Integer, List<String>> photos = new HashMap<>();
    /**
     * walk_id to every position received for the walk, each upload appended to the same array.
     */
    private final Map<Integer, JsonArray> positions = new HashMap<>();
    /**
     * Ids handed to unscheduled walks, counting up from 5000 for the life of the server.
     */
    private int nextWalkId = 5000;
    private HttpServer server;

    public StubApiServer(File seed) {
        JsonObject root;
        try {
            // The whole seed must be a JSON object; a missing or unreadable file stops
            // construction with UncheckedIOException.
            root = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Licensees, walkers and customers go in before the walks, because fill looks all three up
        // for each walk.
        index(root, "licensees", "licensee_id", licensees);
        index(root, "walkers", "walker_id", walkers);
        index(root, "customers", "customer_id", customers);
        // Each pet gets its owner's customer_id here, before fill deep-copies the pets into walks,
        // so those copies carry it too.
        for (JsonObject c : customers.values()) {
            for (JsonElement pet : c.getAsJsonArray("pets")) {
                pet.getAsJsonObject().add("customer_id", c.get("customer_id"));
            }
        }
        JsonObject defaults = root.getAsJsonObject("walk_defaults");
        LocalDateTime now = LocalDateTime.now(zone).withNano(0);
        for (JsonElement e : root.getAsJsonArray("walks")) {
            // A fresh copy of walk_defaults per walk, so no two walks share one object; the walk's
            // own keys then overwrite any default of the same name.
            JsonObject w = defaults.deepCopy();
            e.getAsJsonObject().entrySet().forEach(en -> w.add(en.getKey(), en.getValue()));
            // day is an offset from today and time a clock time; both are removed so only
            // scheduled_time stays. For example day -1 with time 14:30 gives yesterday at
            // 14:30:00.
            LocalDateTime at = LocalDate.now(zone).plusDays(w.remove("day").getAsInt())
                    .atTime(LocalTime.parse(w.remove("time").getAsString()));
            w.addProperty("scheduled_time", TIME.format(at));
            // A walk in progress gets its start that many minutes before now, e.g. 10 gives now
            // minus ten minutes.
            if (w.has("started_minutes_ago")) {
                w.addProperty("walk_start_time", TIME.format(now.minusMinutes(w.remove("started_minutes_ago").getAsInt())));
            }
            // A completed walk sits exactly in its slot: it starts at scheduled_time and ends, and
            // is completed, service_length later. With 00:45:00, toSecondOfDay is 2700, so a
            // 09:00:00 slot ends at 09:45:00. This overwrites any start set from
            // started_minutes_ago.
            if ("completed".equals(str(w, "walk_status"))) {
                LocalTime length = LocalTime.parse(str(w, "service_length"));
                w.addProperty("walk_start_time", TIME.format(at));
                w.addProperty("walk_end_time", TIME.format(at.plusSeconds(length.toSecondOfDay())));
                w.addProperty("walk_duration", str(w, "service_length"));
                w.addProperty("completed_date", TIME.format(at.plusSeconds(length.toSecondOfDay())));
            }
            // The walk's customer_id and walker_id must name seeded entries, and that customer's
            // licensee_id a seeded licensee, since fill reads all three.
            fill(w, customers.get(num(w, "customer_id")), walkers.get(num(w, "walker_id")));
            walks.put(num(w, "walk_id"), w);
        }
    }

    public int start(int port) {
        try {
            // Binds the loopback address only; port 0 lets the system choose a free port, which is
            // why start returns the bound port rather than the one passed in.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // One context for every path; handle picks the endpoint from the last path segment.
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        // Reads the bound port, so it only works after start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The server's current copy of a walk, or null when there is no such walk (e.g. rejected). */
    public synchronized JsonObject walk(int walkId) {
        // Synchronized with answer, so it never sees a half-applied request; the deep copy keeps
        // callers from changing the server's state.
        JsonObject w = walks.get(walkId);
        return w == null ? null : w.deepCopy();
    }

    /** The walks assigned to a walker, by scheduled time. */
    public synchronized List<JsonObject> walksOf(int walkerId) {
        // Returns copies; walksFor also builds its answer from these.
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : walks.values()) {
            if (num(w, "walker_id") == walkerId) {
                list.add(w.deepCopy());
            }
        }
        list.sort(Comparator.comparing(w -> str(w, "scheduled_time")));
        return list;
    }

    /** Photos received for a walk, each as "file name:size in bytes". */
    public synchronized List<String> photos(int walkId) {
        // A copy of the list, so later uploads don't show in an earlier result.
        return new ArrayList<>(photos.getOrDefault(walkId, new ArrayList<>()));
    }

    public synchronized int positionCount(int walkId) {
        // Counts positions over all uploads for the walk, 0 when none came.
        return positions.containsKey(walkId) ? positions.get(walkId).size() : 0;
    }

    public static void main(String[] args) {
        // Optional arguments: the port first (8080 when absent), then the seed path.
        StubApiServer stub = new StubApiServer(new File(args.length > 1 ? args[1] : "stubs/seed.json"));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonElement out;
        try {
            // Query and body parameters share one map; a body parameter replaces a query parameter
            // of the same name.
            Map<String, String> p = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), p);
            byte[] body = exchange.getRequestBody().readAllBytes();
            // String.valueOf turns a missing header into "null", which matches neither form type;
            // a body of any other type, or none, is left as raw bytes, which is how
            // gps_multiple_positions gets its JSON.
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), p);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, p);
            }
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment counts, so /api/login and /login both reach login.
            out = answer(path.substring(path.lastIndexOf('/') + 1), p, body);
        } catch (RuntimeException e) {
            // Missing or non-numeric parameters, malformed JSON and other runtime failures come
            // back as a message instead of a broken exchange.
            out = error("Bad request: " + e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Always status 200; failures are told apart only by the message-only body that error
        // builds.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Synchronized with the public readers, so each request runs alone against the state and its
     * changes are seen whole.
     */
    private synchronized JsonElement answer(String endpoint, Map<String, String> p, byte[] body) {
        switch (endpoint) {
            case "login": return login(p);
            case "security_question": return securityQuestion(p);
            case "security_check": return securityCheck(p);
            case "global_password_check": return globalPassword(p);
            case "customer_search": return customerSearch(p);
            case "walks": return walksFor(p);
            case "check_qr": return checkQr(p);
            case "verify_qr": return verifyQr(p);
            case "start_walk": return startWalk(p);
            case "end_walk": return endWalk(p);
            case "submit_walk": return submitWalk(p);
            case "reject_unscheduled_walk": return rejectWalk(p);
            case "gps_multiple_positions": return gpsPositions(p, body);
            case "photos": return photo(p);
            default: return error("Unknown endpoint: " + endpoint);
        }
    }

    private JsonElement login(Map<String, String> p) {
        JsonObject walker = walkerByName(p.get("username"));
        // Usernames match case-insensitively after trimming, passwords exactly. The lock is
        // checked only after a correct password, so a locked walker with a wrong password still
        // gets the invalid message.
        if (walker == null || !str(walker, "password").equals(p.get("password"))) {
            return error("Invalid username or password");
        }
        if (locked(walker)) {
            return error("Account locked");
        }
        return publicWalker(walker);
    }

    private JsonElement securityQuestion(Map<String, String> p) {
        JsonObject walker = walkerByName(p.get("walker_username"));
        if (walker == null) {
            return error("Unknown username");
        }
        JsonArray out = new JsonArray();
        // The question goes back as a one-element array.
        out.add(str(walker, "security_question"));
        return out;
    }

    /** A wrong answer counts against the walker; the third locks the account. */
    private JsonElement securityCheck(Map<String, String> p) {
        JsonObject walker = walkerByName(p.get("walker_username"));
        String answer = String.valueOf(p.get("security_answer")).trim();
        // The answer is trimmed and compared case-insensitively; success needs a known, unlocked
        // walker, so even the right answer fails once the walker is locked.
        if (walker != null && !locked(walker) && answer.equalsIgnoreCase(str(walker, "security_answer"))) {
            failedAnswers.remove(num(walker, "walker_id"));
            JsonArray out = new JsonArray();
            out.add(publicWalker(walker));
            return out;
        }
        // An unknown walker reports 0; a locked walker's count is read, not raised; otherwise it
        // goes up by one. After two misses, a third makes merge return 3, locked() turns true and
        // lock_user is 1.
        int failed = 0;
        if (walker != null) {
            failed = locked(walker) ? failedAnswers.get(num(walker, "walker_id"))
                    : failedAnswers.merge(num(walker, "walker_id"), 1, Integer::sum);
        }
        boolean lock = walker != null && locked(walker);
        JsonObject out = new JsonObject();
        out.addProperty("failed_attempts", failed);
        out.addProperty("lock_user", lock ? 1 : 0);
        out.addProperty("failed_message", walker == null ? "Unknown username"
                : lock ? "Too many failed attempts. Ask your licensee to unlock the account."
                : "Incorrect answer");
        return out;
    }

    private JsonElement globalPassword(Map<String, String> p) {
        // The global password belongs to the licensee of the walker named by walker_id and must
        // match exactly.
        JsonObject walker = walkers.get(num(p, "walker_id"));
        JsonObject licensee = walker == null ? null : licensees.get(num(walker, "licensee_id"));
        if (licensee == null || !str(licensee, "global_password").equals(p.get("global_password"))) {
            return error("Incorrect global password");
        }
        return status("success");
    }

    private JsonElement customerSearch(Map<String, String> p) {
        // Returns the licensee's full customer records, pets included.
        JsonArray out = new JsonArray();
        for (JsonObject c : customers.values()) {
            if (num(c, "licensee_id") == num(p, "licensee_id")) {
                out.add(c);
            }
        }
        return out;
    }

    /** The walker's walks scheduled from start to end, both days included. */
    private JsonElement walksFor(Map<String, String> p) {
        LocalDate from = LocalDate.parse(p.get("start"));
        LocalDate to = LocalDate.parse(p.get("end"));
        JsonArray out = new JsonArray();
        for (JsonObject w : walksOf(num(p, "walker_id"))) {
            // The day is the first ten characters of scheduled_time; with start equal to end, only
            // that day's walks come back.
            LocalDate day = LocalDate.parse(str(w, "scheduled_time").substring(0, 10));
            if (!day.isBefore(from) && !day.isAfter(to)) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Today's approved walks of the customer whose QR was scanned, each with "status" as seen by
     * the scanning walker: scheduled (own; "approved" when asked for by walk_id) or
     * different_walker. Option none gives one walk, substitute only other walkers' walks,
     * override all of them plus a new unscheduled walk, unscheduled just a new unscheduled walk.
     */
    private JsonElement checkQr(Map<String, String> p) {
        JsonObject customer = customerByQr(p.get("qr_code"));
        JsonObject walker = walkers.get(num(p, "walker_id"));
        if (customer == null || walker == null) {
            return error("Unknown QR code");
        }
        // Any option other than the four named returns every match and makes no new walk.
        String option = p.getOrDefault("option", "none");
        String walkId = p.get("walk_id");
        String today = LocalDate.now(zone).toString();
        List<JsonObject> found = new ArrayList<>();
        // Count of own walks placed so far, which is also where the next own walk goes: scanning
        // other A, own B, own C gives [A], then [B, A], then [B, C, A].
        int owns = 0;
        for (JsonObject w : walks.values()) {
            boolean own = num(w, "walker_id") == num(walker, "walker_id");
            // Skipped when option is unscheduled, when the walk is another customer's, when it
            // isn't approved, or, for substitute, when it is the walker's own. With walk_id given
            // only that walk can match, on any day; without it, only walks scheduled today.
            if (option.equals("unscheduled") || num(w, "customer_id") != num(customer, "customer_id")
                    || !"approved".equals(str(w, "walk_status")) || (option.equals("substitute") && own)
                    || (walkId != null ? !walkId.equals(str(w, "walk_id")) : !str(w, "scheduled_time").startsWith(today))) {
                continue;
            }
            JsonObject copy = w.deepCopy();
            copy.addProperty("status", !own ? "different_walker" : walkId != null ? "approved" : "scheduled");
            // Own walks first, so option none picks the walker's own walk when there is one.
            found.add(own ? owns++ : found.size(), copy);
        }
        if (option.equals("unscheduled") || option.equals("override")) {
            // The new walk is stored before it is returned, so it exists even if it is never
            // started, and it always comes last; these two options therefore never reach the error
            // below.
            found.add(newUnscheduledWalk(customer, walker).deepCopy());
        }
        if (found.isEmpty()) {
            return error(walkId != null ? "This QR code does not belong to this appointment"
                    : option.equals("substitute") ? "No appointment to cover for this customer today"
                    : "No appointment for this customer today");
        }
        JsonArray out = new JsonArray();
        // Option none keeps only the first match, which is an own walk when there is one.
        for (JsonObject w : option.equals("none") ? found.subList(0, 1) : found) {
            out.add(w);
        }
        return out;
    }

    private JsonObject newUnscheduledWalk(JsonObject customer, JsonObject walker) {
        JsonObject w = new JsonObject();
        w.addProperty("walk_id", nextWalkId++);
        // Scheduled for now, so it falls on today for checkQr and walksFor.
        w.addProperty("scheduled_time", TIME.format(LocalDateTime.now(zone)));
        w.addProperty("service_name", "Unscheduled Appointment");
        w.addProperty("service_type", "walk");
        w.addProperty("service_length", "00:30:00");
        // status is set before fill so fill keeps unscheduled instead of its scheduled default;
        // walk_status unscheduled is what lets rejectWalk remove the walk.
        w.addProperty("status", "unscheduled");
        w.addProperty("walk_status", "unscheduled");
        fill(w, customer, walker);
        walks.put(num(w, "walk_id"), w);
        return w;
    }

    private JsonElement verifyQr(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        // The walk's qr_code was copied from its customer by fill.
        if (w == null || !str(w, "qr_code").equals(p.get("qr_code"))) {
            return error("This QR code does not belong to this appointment");
        }
        return status("verified");
    }

    /** The walk goes in_process from "ts" (UTC); a walker covering it takes it over. */
    private JsonElement startWalk(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        JsonObject walker = walkers.get(num(p, "walker_id"));
        if (w == null || walker == null) {
            return error("Unknown appointment");
        }
        // Any status but completed can start, including a walk already in process, whose start
        // time is then reset.
        if ("completed".equals(str(w, "walk_status"))) {
            return error("This appointment is already completed");
        }
        // The starting walker's fields replace the walk's, so a covering walker takes it over and
        // it moves to that walker's walksOf.
        setWalker(w, walker);
        w.addProperty("walk_status", "in_process");
        // A missing ts uses the current time.
        w.addProperty("walk_start_time", fromUtc(p.get("ts")));
        return w;
    }

    private JsonElement endWalk(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        if (w == null || !"in_process".equals(str(w, "walk_status"))) {
            return error("This appointment is not in process");
        }
        // Only sets the end time; the walk stays in_process until submit_walk, and a second call
        // moves the end time again.
        w.addProperty("walk_end_time", fromUtc(p.get("ts")));
        return w;
    }

    /** Completes the walk; walk_meta's pee/poo (per pet id) go onto the walk's pets. */
    private JsonElement submitWalk(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        if (w == null || !"in_process".equals(str(w, "walk_status"))) {
            return error("This appointment is not in process");
        }
        // walk_meta is a JSON object such as {"pee":{"11":1,"12":0}}; when absent it counts as
        // empty.
        JsonObject meta = JsonParser.parseString(p.getOrDefault("walk_meta", "{}")).getAsJsonObject();
        for (JsonElement e : w.getAsJsonArray("pets")) {
            JsonObject pet = e.getAsJsonObject();
            for (String key : new String[] {"pee", "poo"}) {
                // Pet ids are compared as text, since JSON object keys are strings. Each pet gets
                // its own count and the walk the largest of its pets' counts and any value it
                // already held: the example above gives the pets 1 and 0 and the walk 1.
                if (meta.has(key) && meta.getAsJsonObject(key).has(str(pet, "id"))) {
                    pet.addProperty(key, meta.getAsJsonObject(key).get(str(pet, "id")).getAsInt());
                    w.addProperty(key, Math.max(w.has(key) ? num(w, key) : 0, num(pet, key)));
                }
            }
        }
        if (!w.has("walk_end_time")) {
            // Without an earlier end_walk, the end time is the moment of submitting.
            w.addProperty("walk_end_time", TIME.format(LocalDateTime.now(zone)));
        }
        w.addProperty("walk_status", "completed");
        // comments and walk_duration are stored as sent, JSON null when absent.
        w.addProperty("walker_comments", p.get("comments"));
        w.addProperty("walk_duration", p.get("walk_duration"));
        w.add("walk_meta", meta);
        w.addProperty("completed_date", TIME.format(LocalDateTime.now(zone)));
        return w;
    }

    /** Drops an unscheduled walk that was never started. */
    private JsonElement rejectWalk(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        // A started walk is in_process, so only an unscheduled walk that was never started passes.
        if (w == null || !"unscheduled".equals(str(w, "walk_status"))) {
            return error("Only an unscheduled appointment that has not started can be rejected");
        }
        // From here on walk() returns null for this id.
        walks.remove(num(w, "walk_id"));
        JsonObject out = status("rejected");
        out.add("walk_id", w.get("walk_id"));
        return out;
    }

    private JsonElement gpsPositions(Map<String, String> p, byte[] body) {
        JsonObject w = walks.get(num(p, "walk_id"));
        if (w == null) {
            return error("Unknown appointment");
        }
        // The body is the JSON object itself, not form fields, so walk_id must come in the query
        // string. Positions are appended whatever the walk's status.
        JsonArray received = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("positions");
        positions.computeIfAbsent(num(w, "walk_id"), k -> new JsonArray()).addAll(received);
        return w;
    }

    private JsonElement photo(Map<String, String> p) {
        JsonObject w = walks.get(num(p, "walk_id"));
        if (w == null || p.get("photo") == null) {
            return error("A photo and a known walk_id are needed");
        }
        // photo and photo.size come from parseMultipart, e.g. dog.jpg sent as 2048 bytes is kept
        // as dog.jpg:2048.
        photos.computeIfAbsent(num(w, "walk_id"), k -> new ArrayList<>()).add(p.get("photo") + ":" + p.get("photo.size"));
        JsonObject out = status("uploaded");
        out.addProperty("photo", p.get("photo"));
        return out;
    }

    /** Copies the customer's, walker's and licensee's fields that the app shows onto a walk. */
    private void fill(JsonObject w, JsonObject customer, JsonObject walker) {
        for (String key : new String[] {"first_name", "last_name", "address", "address2", "city", "state", "zip", "phone"}) {
            // A key the customer lacks becomes JSON null on the walk.
            w.add("customer_" + key, customer.get(key));
        }
        for (String key : new String[] {"customer_id", "qr_code", "house_alarm_code", "key_info", "customer_notes"}) {
            w.add(key, customer.get(key));
        }
        w.add("customer_photo_id", customer.get("customer_id"));
        // Deep-copied so the pee and poo that submitWalk writes stay on the walk and never reach
        // the customer record; the customer needs at least one pet, and the first supplies the
        // dog_ fields.
        JsonArray pets = customer.getAsJsonArray("pets").deepCopy();
        JsonObject first = pets.get(0).getAsJsonObject();
        w.add("pets", pets);
        w.add("dog_id", first.get("id"));
        w.add("dog_name", first.get("name"));
        w.add("dog_image", first.get("photo"));
        w.add("feeding_instructions", first.get("feeding_instructions"));
        w.add("licensee_name", licensees.get(num(customer, "licensee_id")).get("licensee_name"));
        // Keeps a status already set, as newUnscheduledWalk does.
        if (!w.has("status")) {
            w.addProperty("status", "scheduled");
        }
        setWalker(w, walker);
    }

    private static void setWalker(JsonObject w, JsonObject walker) {
        for (String key : new String[] {"walker_id", "walker_first_name", "walker_last_name"}) {
            w.add(key, walker.get(key));
        }
    }

    private static JsonObject publicWalker(JsonObject walker) {
        JsonObject out = new JsonObject();
        // Only these five fields go out from login and securityCheck, so password, username and
        // the security question and answer stay on the server.
        for (String key : new String[] {"walker_id", "walker_first_name", "walker_last_name", "licensee_id", "walker_image"}) {
            out.add(key, walker.get(key));
        }
        return out;
    }

    private boolean locked(JsonObject walker) {
        // A walker with no entry counts as 0.
        return failedAnswers.getOrDefault(num(walker, "walker_id"), 0) >= SECURITY_ATTEMPTS;
    }

    private JsonObject walkerByName(String username) {
        for (JsonObject w : walkers.values()) {
            // The requested name is trimmed and compared case-insensitively; the first walker in
            // seed order wins.
            if (str(w, "username").equalsIgnoreCase(String.valueOf(username).trim())) {
                return w;
            }
        }
        return null;
    }

    private JsonObject customerByQr(String qr) {
        for (JsonObject c : customers.values()) {
            if (str(c, "qr_code").equals(qr)) {
                return c;
            }
        }
        return null;
    }

    /** "ts" is UTC wall-clock time (PetCheckApi.timeParse); the answer is in this JVM's zone. */
    private String fromUtc(String ts) {
        // ts is parsed with TIME, read as UTC and moved to this zone, e.g. 14:00:00 becomes
        // 16:00:00 where the zone is two hours ahead, the date moving with it across midnight; a
        // missing ts means now.
        LocalDateTime utc = ts == null ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.parse(ts, TIME);
        return TIME.format(utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone));
    }

    private static void index(JsonObject root, String list, String id, Map<Integer, JsonObject> into) {
        for (JsonElement e : root.getAsJsonArray(list)) {
            // A later entry with the same id replaces the earlier one.
            into.put(num(e.getAsJsonObject(), id), e.getAsJsonObject());
        }
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' maps to an empty value, a repeated name keeps its last value, and
            // URLDecoder also turns '+' into a space.
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go in as values; a file part as its file name, with "<name>.size" in bytes. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> into) {
        // For a type ending in boundary=abc this gives --abc, the delimiter that opens each part.
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so a file part's length is its byte count and
        // text survives the round trip back to bytes.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            // Headers end at the first blank line; the preamble and the closing -- piece have no
            // named Content-Disposition, so the matcher finds nothing and they are skipped.
            int split = part.indexOf("\r\n\r\n");
            Matcher m = DISPOSITION.matcher(split < 0 ? "" : part.substring(0, split));
            if (!m.find()) {
                continue;
            }
            // Drops the CRLF that comes before the next delimiter.
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (m.group(3) != null) {
                into.put(m.group(1), m.group(3));
                // Only the name and size of a file are kept, never its bytes.
                into.put(m.group(1) + ".size", String.valueOf(value.length()));
            } else {
                // Text parts are decoded again as UTF-8 from their raw bytes.
                into.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        // A refusal from any endpoint is an object holding only message.
        out.addProperty("message", message);
        return out;
    }

    private static JsonObject status(String status) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing or JSON null gives ""; a number gives its text, so walk ids can be compared with
        // request strings.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        // Throws when the key is missing or not a number; during a request, handle turns that into
        // a Bad request answer.
        return o.get(key).getAsInt();
    }

    private static int num(Map<String, String> p, String key) {
        // A missing or non-numeric parameter throws NumberFormatException, which handle reports as
        // Bad request.
        return Integer.parseInt(p.get(key));
    }
}
