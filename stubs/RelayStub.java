// STAND-IN for the relay server (the hosted service is not part of this project): a small
// in-memory relay for local runs and tests. TVs long-poll it for the requests queued for their
// site and post their replies back; a client sends one request to a site's TV through it.
// It keeps nothing on disk and checks no relay proof.
//
// Run (after `mvn compile`, it uses the project's Json/Crypto): java -cp target/classes stubs/RelayStub.java <port>
//   POST /relay/agent/poll   {siteId, ...}            holds up to 25 s -> {requests:[{id, method, path, headers, body}]}
//   POST /relay/agent/reply  {id, status, headers, body}
//   ANY  /relay/site/<siteId>/api/...                 forwarded to that site's TV, answered with its reply
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.welbeno.tv.core.Crypto;
import de.welbeno.tv.core.Json;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class RelayStub {
  static final Map<String, BlockingQueue<Map<String, Object>>> queues = new ConcurrentHashMap<>();
  static final Map<String, CompletableFuture<Map<String, Object>>> waiting = new ConcurrentHashMap<>();
  static final AtomicLong ids = new AtomicLong();

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/relay/agent/poll", ex -> {
      BlockingQueue<Map<String, Object>> q = queue(Json.s(body(ex), "siteId"));
      List<Object> requests = new ArrayList<>();
      try {
        Map<String, Object> first = q.poll(25, TimeUnit.SECONDS);
        if (first != null) { requests.add(first); q.drainTo(requests); }
      } catch (InterruptedException ignored) {}
      send(ex, 200, "application/json", Crypto.utf8(Json.stringify(Json.map("requests", requests))));
    });
    server.createContext("/relay/agent/reply", ex -> {
      Map<String, Object> reply = body(ex);
      CompletableFuture<Map<String, Object>> f = waiting.remove(Json.s(reply, "id"));
      if (f != null) f.complete(reply);
      send(ex, 200, "application/json", Crypto.utf8(Json.stringify(Json.map("ok", f != null))));
    });
    server.createContext("/relay/site/", ex -> {
      String rest = ex.getRequestURI().getRawPath().substring("/relay/site/".length());
      int slash = rest.indexOf('/');
      String query = ex.getRequestURI().getRawQuery();
      Map<String, Object> headers = Json.map();
      for (String h : new String[]{"content-type", "range"}) {
        String v = ex.getRequestHeaders().getFirst(h);
        if (v != null) headers.put(h, v);
      }
      String id = String.valueOf(ids.incrementAndGet());
      CompletableFuture<Map<String, Object>> f = new CompletableFuture<>();
      waiting.put(id, f);
      queue(slash < 0 ? rest : rest.substring(0, slash)).add(Json.map("id", id, "method", ex.getRequestMethod(),
          "path", (slash < 0 ? "/" : rest.substring(slash)) + (query == null ? "" : "?" + query),
          "headers", headers, "body", Crypto.b64(ex.getRequestBody().readAllBytes())));
      try {
        Map<String, Object> reply = f.get(35, TimeUnit.SECONDS);
        Map<String, Object> h = Json.m(reply, "headers");
        if (h != null) for (Map.Entry<String, Object> e : h.entrySet()) ex.getResponseHeaders().set(e.getKey(), String.valueOf(e.getValue()));
        String b64 = Json.s(reply, "body");
        send(ex, (int) Json.n(reply, "status", 502), null, b64 == null ? new byte[0] : Crypto.fromB64(b64));
      } catch (Exception e) {
        waiting.remove(id);
        send(ex, 504, "application/json", Crypto.utf8("{\"error\":\"TV yanit vermedi\"}"));
      }
    });
    server.start();
    System.out.println("relay stand-in on " + server.getAddress().getPort());
  }

  static BlockingQueue<Map<String, Object>> queue(String siteId) {
    return queues.computeIfAbsent(String.valueOf(siteId), k -> new LinkedBlockingQueue<>());
  }

  static Map<String, Object> body(HttpExchange ex) throws IOException {
    try { return Json.obj(Crypto.str(ex.getRequestBody().readAllBytes())); } catch (IllegalArgumentException e) { return null; }
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
}
