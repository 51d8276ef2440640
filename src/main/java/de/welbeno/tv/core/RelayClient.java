/*
 * Runs one background thread that long-polls a relay server with the agent's identity. For each
 * request it receives, it starts a thread that replays the request against the agent's own HTTP
 * port and posts the status, selected headers and a base64 body back. start() and stop() toggle a
 * volatile flag, and loopThread makes a superseded loop exit. The state, lastError, lastOk and
 * handled fields are written by the loop and serve threads and read by status(). Only /api/ paths
 * and four request headers are forwarded, and responses over MAX_BYTES are replaced by a 413.
 */
package de.welbeno.tv.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** Outbound TV relay: the agent long-polls the relay server and serves relayed requests
 *  against the LOCAL API, answering with {status, headers, body-b64}. */
public final class RelayClient {
    /**
     * 12 MiB, or 12,582,912 bytes, is the limit on a local response body, because the whole body
     * is held in memory and base64-encoded.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;

    private final Agent agent;
    private final String url;
    private volatile boolean running;
    private volatile String state = "off";
    private volatile String lastError = null;
    private volatile long lastOk = 0;
    private volatile long handled = 0;
    /** The loop runs only on the thread that the last start() made. */
    private volatile Thread loopThread;

    /** Agent-side relay key proof: HMAC(site-secret, "bttv-relay-site:<siteId>"). */
    public static String proof(String secretB64, String siteId) {
        // Produces a lowercase-free hex HMAC whose key is decoded from base64 and whose message is
        // the fixed prefix plus the site id.
        return Crypto.hex(Crypto.hmac(Crypto.fromB64(secretB64), Crypto.utf8("bttv-relay-site:" + siteId)));
    }

    public RelayClient(Agent agent, String relayUrl) {
        this.agent = agent;
        this.url = relayUrl.replaceAll("/+$", "");
    }

    public void start() {
        // Calling start() while already running does nothing.
        if (running) return;
        running = true;
        Thread t = new Thread(this::loop, "bttv-relay");
        // loopThread is set before the thread starts so the new loop passes its own check right
        // away.
        loopThread = t;
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        // The loop sees this flag only after the current poll (up to 40 s) or sleep (up to 60 s)
        // returns; a start() before then gives the loop to a new thread and the old one ends.
        running = false;
        state = "off";
    }

    public Map<String, Object> status() {
        // Reports off whenever the agent has no relay identity, whatever the stored state, and
        // shows the error only while in the error state.
        return Json.map("state", agent.relayIdent() != null ? state : "off",
                "lastOk", lastOk > 0 ? lastOk : null,
                "error", "error".equals(state) ? lastError : null,
                "handled", handled);
    }

    private void loop() {
        long backoff = 2000L;
        // The thread check makes an older loop exit after a stop() and start() pair has handed the
        // work to a new thread.
        while (running && loopThread == Thread.currentThread()) {
            Map<String, Object> ident = agent.relayIdent();
            // Without an identity the loop checks again every 3 s and never contacts the server.
            if (ident == null) {
                state = "off";
                sleep(3000);
                continue;
            }
            try {
                Map<String, Object> body = new LinkedHashMap<>(ident);
                body.put("v", 1L);
                // The 40 s timeout lets the server hold the poll open until requests arrive.
                Http.Resp resp = Http.json("POST", url + "/relay/agent/poll", null, body, 40000);
                if (resp.status != 200 || resp.body == null) throw new Exception("aktarici " + resp.status);
                state = "connected";
                lastOk = System.currentTimeMillis();
                // After a successful poll the backoff drops back to 2 s.
                backoff = 2000L;
                for (Object o : Json.lOrEmpty(resp.body, "requests")) {
                    Map<String, Object> req = Json.asMap(o);
                    // Each request gets its own daemon thread so a slow local call does not delay
                    // the next poll.
                    Thread t = new Thread(() -> serve(ident, req), "bttv-relay-req");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (Exception e) {
                state = "error";
                lastError = String.valueOf(e.getMessage());
                sleep(backoff);
                // Backoff doubles through 2, 4, 8, 16 and 32 s and is then held at 60 s.
                backoff = Math.min(backoff * 2L, 60000L);
            }
        }
    }

    private void sleep(long ms) {
        // An interrupt only cuts the sleep short; the loop then re-checks running itself.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    private void serve(Map<String, Object> ident, Map<String, Object> req) {
        Object[] resp;
        try {
            resp = local(req);
        } catch (Exception e) {
            // Any failure in local() becomes a 502 JSON body, so a reply is still posted for this
            // request id.
            resp = new Object[]{502L, Json.map("content-type", "application/json"),
                    Crypto.utf8("{\"error\":\"TV ic hata\"}")};
        }
        // The increment is synchronized because several serve threads can finish at once, and ++
        // on a volatile field is not atomic.
        synchronized (this) { handled++; }
        Map<String, Object> body = new LinkedHashMap<>(ident);
        body.put("id", req.get("id"));
        body.put("status", resp[0]);
        body.put("headers", resp[1]);
        body.put("body", Crypto.b64((byte[]) resp[2]));
        // The reply's response is not examined.
        Http.json("POST", url + "/relay/agent/reply", null, body, 60000);
    }

    /** Forwards a relayed request to the local API on 127.0.0.1:port.
     *  Returns {status(long), headers(Map), body(byte[])}. */
    private Object[] local(Map<String, Object> req) throws Exception {
        String path = Json.s(req, "path");
        // Paths outside /api/ get a 400 with an empty body and never reach the local server.
        if (path == null || !path.startsWith("/api/"))
            return new Object[]{400L, new LinkedHashMap<String, Object>(), new byte[0]};
        URL u = new URL("http://127.0.0.1:" + agent.port() + path);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            String method = Json.s(req, "method") != null ? Json.s(req, "method") : "GET";
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(35000);
            c.setUseCaches(false);
            // Redirects are not followed, so a 3xx response goes back as it is.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("x-bttv-relay", "1");
            Map<String, Object> hdrs = Json.m(req, "headers");
            if (hdrs != null) for (Map.Entry<String, Object> e : hdrs.entrySet()) {
                String k = e.getKey().toLowerCase();
                // Header names are compared in lower case, and only these four are copied; all
                // others are dropped.
                if (k.equals("content-type") || k.equals("authorization") || k.equals("range") || k.equals("x-bttv-token"))
                    c.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
            }
            String b64 = Json.s(req, "body");
            byte[] reqBody = (b64 != null && !b64.isEmpty()) ? Crypto.fromB64(b64) : null;
            // A body is sent for every method except GET; a body on a GET is dropped.
            if (reqBody != null && !"GET".equals(method)) {
                c.setDoOutput(true);
                // Fixed-length streaming sends an exact Content-Length and keeps the connection
                // from buffering the body.
                c.setFixedLengthStreamingMode(reqBody.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(reqBody);
                }
            }
            int status = c.getResponseCode();
            // Error responses are read through getErrorStream, which can return null, so the read
            // is guarded.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] respBody = new byte[0];
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n, total = 0;
                try {
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        // The check comes before writing. With full 64 KiB reads, the 193rd read
                        // reaches 12,648,448 bytes, which exceeds 12,582,912, so a 413 replaces
                        // everything read so far.
                        if (total > MAX_BYTES)
                            return new Object[]{413L, Json.map("content-type", "application/json"),
                                    Crypto.utf8("{\"error\":\"Dosya uzaktan acmak icin cok buyuk.\"}")};
                        out.write(buf, 0, n);
                    }
                } finally {
                    // The stream is closed in finally, so it is also closed on the early 413
                    // return.
                    in.close();
                }
                respBody = out.toByteArray();
            }
            Map<String, Object> headers = new LinkedHashMap<>();
            // Only these four response headers are kept, and their keys are lower-cased.
            for (String h : new String[]{"Content-Type", "Content-Range", "Accept-Ranges", "Retry-After"}) {
                String v = c.getHeaderField(h);
                if (v != null) headers.put(h.toLowerCase(), v);
            }
            return new Object[]{(long) status, headers, respBody};
        } finally {
            // disconnect runs on every path, including the early returns.
            c.disconnect();
        }
    }
}
