/*
 * STAND-IN for the meeting room's server: HTTPS on localhost (the JDK's com.sun.net.httpserver)
 * serving the delegate protocol and nothing else. Its state is loaded from a seed file and changes
 * only through those calls; every answer is computed from that state.
 */
package com.cyralio.delegate.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomServer implements AutoCloseable {
    private static final Pattern RESUME = Pattern.compile("/api/delegate/sessions/([^/]+)/resume");
    private static final Pattern BALLOT = Pattern.compile("/api/delegate/rounds/([^/]+)/ballots");
    private static final Pattern DOCUMENT = Pattern.compile("/api/delegate/documents/([^/]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Path seedDir;
    private final String meetingId;
    private final String attendancePolicy;
    private final int rosterRevision;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Seat> seats = new LinkedHashMap<>();
    private final Map<String, JSONObject> participants = new LinkedHashMap<>();
    private final JSONObject round;
    private final JSONArray documents;
    private final Map<String, Integer> ballotRevisions = new HashMap<>();
    private final Map<String, Object> ballotAnswers = new HashMap<>();
    private long lastEventId = 0;
    private int lastSessionNumber = 0;

    private static final class Seat {
        boolean locked;
        String participantId;
        int bindingRevision;
        Session session;
    }

    private static final class Session {
        String id;
        String token;
        int epoch = 1;
        boolean tokenDelivered;
        String challengeId;
        final List<JSONObject> events = new ArrayList<>();
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /** Serves the seed on localhost at port (0 picks a free one), with the certificate in keystore. */
    public RoomServer(Path seedFile, Path keystore, int port) throws Exception {
        seedDir = seedFile.toAbsolutePath().getParent();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        meetingId = seed.getString("meetingId");
        attendancePolicy = seed.getString("attendancePolicy");
        rosterRevision = seed.getInt("rosterRevision");
        round = seed.getJSONObject("round");
        documents = seed.getJSONArray("documents");
        JSONArray list = seed.getJSONArray("participants");
        for (int i = 0; i < list.length(); i++) {
            participants.put(list.getJSONObject(i).getString("participantId"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("seats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Seat seat = new Seat();
            seat.locked = s.optBoolean("locked");
            seat.bindingRevision = 1;
            seats.put(s.getString("seatId"), seat);
            if (s.has("participantId")) bind(seat, s.getString("participantId"));
        }
        list = seed.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) devices.put(list.getJSONObject(i).getString("deviceId"), list.getJSONObject(i));

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/delegate/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (Fail fail) {
            status = fail.status;
            answer = "{\"error\":\"" + fail.getMessage() + "\"}";
        } catch (Exception ex) {
            status = 400;
            answer = "{\"error\":\"BAD_REQUEST\"}";
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
            answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject device = devices.get(exchange.getRequestHeaders().getFirst("X-Device-Id"));
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (device == null) throw new Fail(401, "UNAUTHORIZED");
        Seat seat = seats.get(device.optString("seatId"));
        boolean deviceAuth = bearer.equals("Bearer " + device.getString("credential"));
        Matcher m;
        if (method.equals("GET") && path.equals("/api/delegate/context")) {
            requireAuth(deviceAuth);
            return context(device, seat);
        }
        if (method.equals("POST") && (m = RESUME.matcher(path)).matches()) {
            requireAuth(deviceAuth);
            return resume(seat, m.group(1));
        }
        if (method.equals("POST") && path.equals("/api/delegate/claim")) {
            requireAuth(deviceAuth);
            return claim(seat, body(exchange));
        }
        Session session = seat == null ? null : seat.session;
        requireAuth(session != null && bearer.equals("Bearer " + session.token));
        JSONObject participant = participants.get(seat.participantId);
        if (method.equals("GET") && path.equals("/api/delegate/events")) {
            return events(session, exchange.getRequestURI().getQuery());
        }
        if (method.equals("POST") && path.equals("/api/delegate/checkin/photo")) {
            return checkin(session, participant, body(exchange));
        }
        if (method.equals("POST") && (m = BALLOT.matcher(path)).matches()) {
            return ballot(participant, m.group(1), body(exchange));
        }
        if (method.equals("GET") && (m = DOCUMENT.matcher(path)).matches()) {
            return document(participant, m.group(1));
        }
        if (method.equals("POST") && path.equals("/api/delegate/privacy/reset")) {
            body(exchange).getString("requestId");
            int privacyEpoch = participant.optInt("privacyEpoch") + 1;
            participant.put("privacyEpoch", privacyEpoch);
            session.events.add(new JSONObject().put("id", ++lastEventId).put("type", "privacy.reset")
                .put("payload", new JSONObject().put("privacyEpoch", privacyEpoch)));
            return new JSONObject().put("privacyEpoch", privacyEpoch);
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private JSONObject context(JSONObject device, Seat seat) throws Exception {
        JSONObject context = new JSONObject().put("meetingId", meetingId).put("seatId", device.optString("seatId"));
        if (seat == null) return context.put("state", "WAITING_ASSIGNMENT");
        if (seat.locked) return context.put("state", "LOCKED");
        if (seat.participantId == null) {
            JSONArray claimable = new JSONArray();
            for (JSONObject p : participants.values()) {
                claimable.put(new JSONObject().put("participantId", p.getString("participantId"))
                    .put("fullName", p.getString("fullName")).put("role", p.getString("role"))
                    .put("currentSeatId", seatOf(p.getString("participantId"))));
            }
            return context.put("state", "WAITING_IDENTITY").put("rosterRevision", rosterRevision)
                .put("bindingRevision", seat.bindingRevision).put("claimableParticipants", claimable);
        }
        JSONObject participant = participants.get(seat.participantId);
        JSONObject session = new JSONObject().put("sessionId", seat.session.id).put("epoch", seat.session.epoch)
            .put("privacyEpoch", participant.optInt("privacyEpoch"));
        if (!seat.session.tokenDelivered) {
            session.put("token", seat.session.token);
            seat.session.tokenDelivered = true;
        }
        context.put("participant", new JSONObject().put("participantId", seat.participantId)
            .put("fullName", participant.getString("fullName"))).put("session", session);
        if (!participant.optBoolean("checkedIn")) {
            return context.put("state", "WAITING_CHECKIN").put("attendancePolicy", attendancePolicy)
                .put("challenge", new JSONObject().put("challengeId", seat.session.challengeId));
        }
        context.put("state", "ACTIVE");
        if (round.optBoolean("open")) {
            int revision = ballotRevisions.getOrDefault(seat.participantId + "/" + round.getString("roundId"), 0);
            context.put("activeRound", new JSONObject().put("roundId", round.getString("roundId"))
                .put("title", round.getString("title")).put("question", round.getString("question"))
                .put("ballotRevision", revision).put("hasVoted", revision > 0).put("choices", round.getJSONArray("choices")));
        }
        JSONArray issued = new JSONArray();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.getJSONObject(i);
            if (!issuedTo(doc, seat.participantId)) continue;
            issued.put(new JSONObject().put("documentVersionId", doc.getString("documentVersionId"))
                .put("displayName", doc.getString("displayName")).put("mediaType", doc.getString("mediaType"))
                .put("byteLength", Files.size(seedDir.resolve(doc.getString("file")))));
        }
        return context.put("documents", issued);
    }

    private JSONObject resume(Seat seat, String sessionId) throws Exception {
        if (seat == null || seat.session == null || !seat.session.id.equals(sessionId)) throw new Fail(404, "UNKNOWN_SESSION");
        seat.session.epoch++;
        seat.session.token = newToken();
        seat.session.tokenDelivered = true;
        return new JSONObject().put("sessionId", sessionId).put("token", seat.session.token)
            .put("epoch", seat.session.epoch).put("privacyEpoch", participants.get(seat.participantId).optInt("privacyEpoch"));
    }

    private JSONObject claim(Seat seat, JSONObject body) throws Exception {
        if (seat == null || seat.locked) throw new Fail(409, "SEAT_UNAVAILABLE");
        if (seat.participantId != null || body.getInt("rosterRevision") != rosterRevision
            || body.getInt("bindingRevision") != seat.bindingRevision) {
            throw new Fail(409, "STALE_REVISION");
        }
        String participantId = body.getString("participantId");
        if (!participants.containsKey(participantId)) throw new Fail(404, "UNKNOWN_PARTICIPANT");
        for (Seat other : seats.values()) {
            if (participantId.equals(other.participantId)) {
                other.participantId = null;
                other.session = null;
                other.bindingRevision++;
            }
        }
        bind(seat, participantId);
        return new JSONObject().put("bindingRevision", seat.bindingRevision);
    }

    private void bind(Seat seat, String participantId) {
        seat.participantId = participantId;
        seat.bindingRevision++;
        seat.session = new Session();
        seat.session.id = "S-" + (++lastSessionNumber);
        seat.session.token = newToken();
        seat.session.challengeId = "C-" + newToken().substring(0, 12);
    }

    private JSONObject events(Session session, String query) throws Exception {
        long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0L;
        JSONArray list = new JSONArray();
        long cursor = after;
        for (JSONObject event : session.events) {
            if (event.getLong("id") <= after) continue;
            list.put(event);
            cursor = Math.max(cursor, event.getLong("id"));
        }
        return new JSONObject().put("cursor", cursor).put("events", list);
    }

    private JSONObject checkin(Session session, JSONObject participant, JSONObject body) throws Exception {
        if (!session.challengeId.equals(body.getString("challengeId"))) throw new Fail(409, "CHALLENGE_MISMATCH");
        byte[] image = Base64.getDecoder().decode(body.getString("imageBase64"));
        if (!sha256(image).equals(body.getString("imageSha256"))) throw new Fail(400, "IMAGE_HASH_MISMATCH");
        participant.put("checkedIn", true);
        return new JSONObject().put("state", "ACTIVE");
    }

    /** A repeated requestId gets its first answer, error or not. */
    private Object ballot(JSONObject participant, String roundId, JSONObject body) throws Exception {
        String requestId = body.getString("requestId");
        Object first = ballotAnswers.get(requestId);
        if (first == null) {
            try {
                first = castBallot(participant.getString("participantId"), roundId, body);
            } catch (Fail fail) {
                first = fail;
            }
            ballotAnswers.put(requestId, first);
        }
        if (first instanceof Fail) throw (Fail) first;
        return first;
    }

    private JSONObject castBallot(String participantId, String roundId, JSONObject body) throws Exception {
        if (!round.getString("roundId").equals(roundId)) throw new Fail(404, "UNKNOWN_ROUND");
        if (!round.optBoolean("open")) throw new Fail(409, "ROUND_CLOSED");
        JSONArray choices = round.getJSONArray("choices");
        boolean known = false;
        for (int i = 0; i < choices.length(); i++) known |= choices.getJSONObject(i).getString("choiceId").equals(body.getString("choiceId"));
        if (!known) throw new Fail(404, "UNKNOWN_CHOICE");
        String key = participantId + "/" + roundId;
        int revision = ballotRevisions.getOrDefault(key, 0);
        if (body.getInt("expectedRevision") != revision) throw new Fail(409, "STALE_REVISION");
        ballotRevisions.put(key, revision + 1);
        return new JSONObject().put("ballotRevision", revision + 1);
    }

    private byte[] document(JSONObject participant, String versionId) throws Exception {
        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.getJSONObject(i);
            if (doc.getString("documentVersionId").equals(versionId) && issuedTo(doc, participant.getString("participantId"))) {
                return Files.readAllBytes(seedDir.resolve(doc.getString("file")));
            }
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private static boolean issuedTo(JSONObject doc, String participantId) {
        JSONArray to = doc.optJSONArray("issuedTo");
        if (to == null) return true;
        for (int i = 0; i < to.length(); i++) if (participantId.equals(to.optString(i))) return true;
        return false;
    }

    private String seatOf(String participantId) {
        for (Map.Entry<String, Seat> entry : seats.entrySet()) {
            if (participantId.equals(entry.getValue().participantId)) return entry.getKey();
        }
        return "";
    }

    private static void requireAuth(boolean ok) {
        if (!ok) throw new Fail(401, "UNAUTHORIZED");
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
