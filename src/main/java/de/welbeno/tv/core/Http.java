/*
 * Sends one blocking request per call through HttpURLConnection, with an optional body written as
 * JSON, and parses the answer as a JSON object. Any exception gives status 0 with a null body. An
 * answer that is not a JSON object keeps its status with a null body.
 */
package de.welbeno.tv.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** JSON isteği atan küçük HTTP istemcisi; asla fırlatmaz (hata: status 0, body null). */
public final class Http {
  private Http() {}

  public static final class Resp {
    public final int status;
    /** The answer parsed as a JSON object, or null. */
    public final Map<String, Object> body;
    Resp(int status, Map<String, Object> body) { this.status = status; this.body = body; }
  }

  public static Resp json(String method, String url, Map<String, String> headers, Object body, int timeoutMs) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod(method);
      // The connect timeout is capped at 8 s, while the read gets the full value: 10000 gives 8000
      // to connect and 10000 to read.
      c.setConnectTimeout(Math.min(timeoutMs, 8000));
      c.setReadTimeout(timeoutMs);
      c.setUseCaches(false);
      if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
      if (body != null) {
        byte[] out = Crypto.utf8(Json.stringify(body));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        // The body length is known up front, so it is streamed with a fixed Content-Length instead
        // of being buffered.
        c.setFixedLengthStreamingMode(out.length);
        try (OutputStream os = c.getOutputStream()) { os.write(out); }
      }
      int status = c.getResponseCode();
      Map<String, Object> parsed = null;
      // Status 400 or higher is read from the error stream, which may be null.
      try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (in != null) parsed = Json.obj(Crypto.str(MiniHttp.readStream(in)));
      } catch (Exception notJson) { /* the status alone is the answer */ }
      return new Resp(status, parsed);
    } catch (Exception e) {
      return new Resp(0, null);
    } finally {
      // The connection is released on every path, including failures.
      if (c != null) c.disconnect();
    }
  }
}
