/*
 * Serves HTTP/1.1 on a local port: a daemon thread accepts connections and gives each socket its
 * own daemon thread. That thread parses one request line, the query and the headers into a
 * Request, calls the Handler, writes the Response and closes the connection. An HttpError from the
 * handler is answered with its own status and body, and any other exception becomes a 500. File
 * responses are streamed from disk in 64 KiB chunks and honour a single "bytes=" range. readFile
 * and readStream collect a whole file or stream into memory.
 */
package de.welbeno.tv.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Yerel port için küçük HTTP/1.1 sunucusu (bağlantı başına bir iş parçacığı) ve dosya yardımcıları. */
public final class MiniHttp {
  /** Web UI files by path ("index.html"); null when missing. */
  public interface AssetSource { byte[] read(String path); }

  /**
   * Called on the connection's own thread, once per request.
   */
  public interface Handler { Response handle(Request req) throws Exception; }

  /** An error answered with its status and JSON body. */
  public static final class HttpError extends Exception {
    public final int status;
    public final Map<String, Object> body;
    public HttpError(int status, String message) { super(message); this.status = status; this.body = Json.map("error", message); }
    /**
     * The exception message is taken from the body's "error" entry, while the whole body is what
     * the client receives.
     */
    public HttpError(int status, Map<String, Object> body) { super(Json.s(body, "error")); this.status = status; this.body = body; }
  }

  /**
   * Reads the whole file into memory; the stream is closed even when reading fails.
   */
  public static byte[] readFile(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) { return readStream(in); }
  }

  /**
   * Copies in 64 KiB chunks until read returns no bytes, holding the whole content in memory at
   * once; the stream is left open for the caller.
   */
  public static byte[] readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /**
   * Filled in by serve before the handler runs: the method is upper-cased, the path and query are
   * percent-decoded, and the body is wrapped so it cannot read past Content-Length.
   */
  public static final class Request {
    public String method, path;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** Header names in lower case. */
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** The body, limited to Content-Length bytes. */
    public InputStream body;
    public long length;

    /**
     * Consumes the whole body, so a second call finds nothing left. If Json.obj throws
     * IllegalArgumentException or returns null, the result is a 400 HttpError; an IOException from
     * the socket passes through.
     */
    public Map<String, Object> json() throws IOException, HttpError {
      try { Map<String, Object> m = Json.obj(Crypto.str(readStream(body))); if (m != null) return m; }
      catch (IllegalArgumentException ignored) {}
      throw new HttpError(400, "JSON bekleniyor");
    }
  }

  /**
   * Holds either an in-memory body or a file; each factory sets exactly one of them, and write
   * picks its path by whether file is null.
   */
  public static final class Response {
    final int status; final String type; final byte[] body; final File file;
    private Response(int status, String type, byte[] body, File file) { this.status = status; this.type = type; this.body = body; this.file = file; }
    public static Response json(int status, Object value) { return new Response(status, "application/json; charset=utf-8", Crypto.utf8(Json.stringify(value)), null); }
    public static Response bytes(String type, byte[] body) { return new Response(200, type, body, null); }
    /** A file, answered in part for "Range: bytes=". */
    public static Response file(File file, String type) { return new Response(200, type, null, file); }
  }

  /**
   * Matches one range only: "bytes=4-11", the open-ended "bytes=100-" and the suffix form
   * "bytes=-500". A list such as "bytes=0-1,5-6" fails matches(), and the whole file is then sent.
   */
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

  private final ServerSocket server;
  private final Handler handler;

  /** Listens on port (0: a free one) until stop(). */
  public MiniHttp(int port, Handler handler) throws IOException {
    // Binding happens here, so a port already in use fails the constructor before any thread
    // starts.
    this.server = new ServerSocket(port);
    this.handler = handler;
    // Daemon threads do not keep the JVM alive; the accept loop ends only when stop() closes the
    // socket.
    Thread t = new Thread(this::accept, "bttv-http");
    t.setDaemon(true);
    t.start();
  }

  /**
   * With port 0 this is the port the system picked, known as soon as the constructor returns.
   */
  public int port() { return server.getLocalPort(); }

  public void stop() { try { server.close(); } catch (IOException ignored) {} }

  /**
   * accept throws once the socket is closed, and the loop then sees isClosed and exits. Other
   * accept failures are swallowed, and the loop keeps listening.
   */
  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "bttv-http-conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) { /* closed */ }
    }
  }

  /**
   * Serves exactly one request per connection, since every answer says "Connection: close". Any
   * exception here, a read timeout included, ends the exchange with the socket closed.
   */
  private void serve(Socket s) {
    try (Socket sock = s) {
      // A client that stalls for 60 s on any read makes that read throw, which frees the thread.
      sock.setSoTimeout(60000);
      InputStream in = new BufferedInputStream(sock.getInputStream());
      OutputStream out = new BufferedOutputStream(sock.getOutputStream());
      String line = readLine(in);
      String[] parts = line == null ? new String[0] : line.split(" ");
      // An empty or malformed request line closes the socket without any answer.
      if (parts.length < 2) return;
      Request req = new Request();
      req.method = parts[0].toUpperCase(Locale.ROOT);
      String target = parts[1];
      int q = target.indexOf('?');
      // Example: "/api/media/a%20b?x=1" gives the path "/api/media/a b" and the query {x: "1"}.
      req.path = decode(q < 0 ? target : target.substring(0, q));
      // Empty pairs from "&&" are skipped, a key without "=" maps to "", and a repeated key keeps
      // its last value.
      if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
        if (kv.isEmpty()) continue;
        int eq = kv.indexOf('=');
        req.query.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
      }
      // Headers end at the first empty line. A line with no colon, or with a colon at position 0,
      // is ignored, and a repeated name keeps its last value.
      while ((line = readLine(in)) != null && !line.isEmpty()) {
        int c = line.indexOf(':');
        if (c > 0) req.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
      }
      try { req.length = Long.parseLong(req.headers.getOrDefault("content-length", "0")); } catch (NumberFormatException e) { req.length = 0; }
      // Sent before the handler runs, so that a client waiting for permission sends the body the
      // handler is about to read.
      if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) { out.write(Crypto.utf8("HTTP/1.1 100 Continue\r\n\r\n")); out.flush(); }
      // Keeps the handler from reading into bytes past the body; a length of zero or below gives
      // an empty body.
      req.body = new Limited(in, req.length);
      Response resp;
      try { resp = handler.handle(req); }
      catch (HttpError e) { resp = Response.json(e.status, e.body); }
      catch (Exception e) { resp = Response.json(500, Json.map("error", String.valueOf(e.getMessage()))); }
      write(out, req, resp);
      // An unread body left in the socket would reset the connection before the client reads the answer.
      while (req.body.skip(65536) > 0) { /* drain */ }
    } catch (Exception ignored) {
      // The client went away; nothing to answer.
    }
  }

  private static void write(OutputStream out, Request req, Response resp) throws IOException {
    if (resp.file == null) {
      head(out, resp.status, resp.type, resp.body.length, null);
      out.write(resp.body);
      out.flush();
      return;
    }
    long total = resp.file.length(), from = 0, to = total - 1;
    int status = 200;
    Matcher m = RANGE.matcher(req.headers.getOrDefault("range", ""));
    // "bytes=-", with both ends empty, is treated as no range at all.
    if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
      if (m.group(1).isEmpty()) from = Math.max(0, total - Long.parseLong(m.group(2)));
      else { from = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2))); }
      if (from >= total || from > to) {
        head(out, 416, "application/json", 0, "Content-Range: bytes */" + total);
        out.flush();
        return;
      }
      status = 206;
    }
    head(out, status, resp.type, to - from + 1, status == 206 ? "Content-Range: bytes " + from + "-" + to + "/" + total : null);
    try (RandomAccessFile raf = new RandomAccessFile(resp.file, "r")) {
      raf.seek(from);
      byte[] buf = new byte[65536];
      long left = to - from + 1;
      int n;
      // Each read is capped by what is left, so no more than the advertised Content-Length is
      // written; the loop also stops if the file yields no bytes.
      while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) { out.write(buf, 0, n); left -= n; }
    }
    out.flush();
  }

  /**
   * Every status below 400 gets the reason "OK" and every other status gets "Error". Each answer
   * advertises byte ranges and closes the connection; the caller writes the body and flushes.
   */
  private static void head(OutputStream out, int status, String type, long length, String extra) throws IOException {
    StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(status < 400 ? " OK" : " Error").append("\r\n")
        .append("Content-Type: ").append(type).append("\r\n")
        .append("Content-Length: ").append(length).append("\r\n")
        .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
    if (extra != null) sb.append(extra).append("\r\n");
    out.write(Crypto.utf8(sb.append("\r\n").toString()));
  }

  /**
   * Plus signs are escaped first, so they survive as "+" instead of turning into spaces: "a+b%20c"
   * decodes to "a+b c".
   */
  private static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

  /**
   * Reads up to LF, drops every CR and decodes the bytes as UTF-8. Returns null only at end of
   * stream with nothing read, so a blank line comes back as "" and ends the header loop.
   */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
    return c < 0 && b.size() == 0 ? null : b.toString("UTF-8");
  }

  /** Reads at most n bytes of the request body. */
  private static final class Limited extends InputStream {
    private final InputStream in; private long left;
    Limited(InputStream in, long n) { this.in = in; this.left = n; }
    /**
     * left counts down only for bytes actually read, so an end of stream on the socket does not
     * use up the limit.
     */
    @Override public int read() throws IOException { if (left <= 0) return -1; int c = in.read(); if (c >= 0) left--; return c; }
    @Override public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) return -1;
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n > 0) left -= n;
      return n;
    }
  }
}
