/*
 * Each public method builds a path, a bearer value and an optional JSON body and passes them to
 * call, which opens one HTTPS connection per request and returns the body under a size cap. json
 * parses that body, while downloadDocument keeps the raw bytes. Beyond the config and log given to
 * the constructor nothing is shared, so calls need no order.
 */
package com.cyralio.delegate;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room server's delegate API over HTTPS. Device calls authenticate with the device credential,
 * session calls with the session token. A non-2xx answer throws "HTTP status CODE". Each call is
 * logged by name, outcome and elapsed time only.
 */
public final class DelegateApiClient {
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes is the cap for every JSON answer; documents use the
     * maxBytes their caller passes.
     */
    private static final int MAX_JSON_BYTES = 8 * 1024 * 1024;
    private final SecureDeviceConfig.Config config;
    private final DiagnosticLog log;

    public DelegateApiClient(SecureDeviceConfig.Config config, DiagnosticLog log) {
        this.config = config;
        this.log = log;
    }

    public JSONObject getContext() throws IOException, JSONException {
        return json("context", "GET", "/api/delegate/context", config.credential, null);
    }

    /**
     * The empty object makes the POST carry a body, and encode keeps a '/' or a space in the id
     * inside one path segment.
     */
    public JSONObject resumeSession(String sessionId) throws IOException, JSONException {
        return json("session.resume", "POST", "/api/delegate/sessions/" + encode(sessionId) + "/resume",
            config.credential, new JSONObject());
    }

    public JSONObject claimParticipant(String participantId, int rosterRevision, int bindingRevision)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("participantId", participantId)
            .put("rosterRevision", rosterRevision).put("bindingRevision", bindingRevision);
        return json("claim", "POST", "/api/delegate/claim", config.credential, body);
    }

    public JSONObject getEvents(String token, long cursor) throws IOException, JSONException {
        return json("events", "GET", "/api/delegate/events?after=" + cursor, token, null);
    }

    public JSONObject submitPhotoCheckin(String token, JSONObject body) throws IOException, JSONException {
        return json("checkin.photo", "POST", "/api/delegate/checkin/photo", token, body);
    }

    public JSONObject castBallot(String token, String roundId, JSONObject body) throws IOException, JSONException {
        return json("ballot", "POST", "/api/delegate/rounds/" + encode(roundId) + "/ballots", token, body);
    }

    public byte[] downloadDocument(String token, String versionId, int maxBytes) throws IOException {
        // maxBytes is the largest size accepted, so a 426-byte document passes with 426 and fails
        // with 425.
        return call("document", "GET", "/api/delegate/documents/" + encode(versionId), token, null, maxBytes);
    }

    public JSONObject privacyReset(String token, JSONObject body) throws IOException, JSONException {
        return json("privacy.reset", "POST", "/api/delegate/privacy/reset", token, body);
    }

    private JSONObject json(String name, String method, String path, String bearer, JSONObject body)
            throws IOException, JSONException {
        // call has already logged ok at this point, so a body that is not one JSON object throws
        // JSONException after a success line.
        return new JSONObject(new String(call(name, method, path, bearer, body, MAX_JSON_BYTES), StandardCharsets.UTF_8));
    }

    private byte[] call(String name, String method, String path, String bearer, JSONObject body, int maxBytes)
            throws IOException {
        long started = SystemClock.elapsedRealtime();
        // outcome changes only on a non-2xx status or on full success, so a timeout, a DNS error
        // or an oversized body is logged as failed.
        String outcome = "failed";
        HttpsURLConnection connection = (HttpsURLConnection) new URL(config.baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Device-Id", config.deviceId);
            // This is either the device credential or a session token; it goes only into this
            // header and never into the log.
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request and waits for the status; a network failure throws here with
            // outcome still failed.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                outcome = "http_" + status;
                // With an error body {"error":"UNAUTHORIZED"}, a 401 becomes "HTTP 401
                // UNAUTHORIZED"; without an error field the message ends in a space.
                throw new IOException("HTTP " + status + " " + errorCode(connection));
            }
            byte[] bytes = read(connection.getInputStream(), maxBytes);
            outcome = "ok";
            return bytes;
        } finally {
            // Runs on every path, so each call writes exactly one log line and the connection is
            // released after a throw too.
            connection.disconnect();
            log.write("api." + name, null, outcome, SystemClock.elapsedRealtime() - started, null);
        }
    }

    private static String errorCode(HttpsURLConnection connection) {
        // Returns the error field of an error body read up to 64 KiB; no stream, a bad or
        // oversized body, or no such field all give an empty string, so the status still reaches
        // the caller.
        try (InputStream in = connection.getErrorStream()) {
            return in == null ? "" : new JSONObject(new String(read(in, 64 * 1024), StandardCharsets.UTF_8)).optString("error");
        } catch (IOException | JSONException ex) {
            return "";
        }
    }

    /** Fails as soon as more than maxBytes arrive. */
    private static byte[] read(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // The check comes before the write, so with maxBytes 426 a 426-byte body is returned
            // and one byte more throws RESPONSE_TOO_LARGE.
            if (out.size() + n > maxBytes) throw new IOException("RESPONSE_TOO_LARGE");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String encode(String value) throws IOException {
        // Form encoding turns a space into '+' and a literal '+' into %2B, so the replace only
        // turns spaces into %20. The declared IOException covers UnsupportedEncodingException.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
