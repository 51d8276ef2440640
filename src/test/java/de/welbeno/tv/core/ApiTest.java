/*
 * Drives a started Agent over real HTTP on a free port through Fixtures.call, whose result is
 * {status, body text, Content-Range}. The tests cover the resumable upload protocol, ranged media
 * downloads and commands reaching the platform. A last test carries a request to the TV through a
 * relay that runs as a separate Java process.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parses the body text at index 1 of a Fixtures.call result.
   */
  private static Map<String, Object> json(Object[] resp) { return Json.obj((String) resp[1]); }

  private Agent started(String relay) throws Exception {
    Agent a = Fixtures.agent(tmp.newFolder(), "tv1", relay);
    a.start();
    return a;
  }

  @Test public void resumableUploadInTwoParts() throws Exception {
    Agent a = started("http://localhost:9");
    String base = "http://127.0.0.1:" + a.port();
    byte[] video = MiniHttp.readFile(Fixtures.mp4(tmp.newFile("clip.mp4"), 5));
    int half = video.length / 2;

    // A name that is not a video is refused with 415 before any upload is created.
    assertEquals(415, Fixtures.call("POST", base + "/api/upload", null, Crypto.utf8("{\"name\":\"notes.txt\",\"size\":10}"))[0]);
    Map<String, Object> up = json(Fixtures.call("POST", base + "/api/upload", null,
        Crypto.utf8(Json.stringify(Json.map("name", "clip.mp4", "size", video.length, "title", "Kampanya")))));
    String url = base + "/api/upload/" + up.get("id");
    Object[] first = Fixtures.call("PUT", url + "?offset=0", null, Arrays.copyOf(video, half));
    assertEquals(false, json(first).get("done"));

    // Repeating offset 0 after half the bytes have arrived is refused with 409, and the answer
    // carries the offset the server expects next.
    Object[] wrong = Fixtures.call("PUT", url + "?offset=0", null, Arrays.copyOfRange(video, half, video.length));
    assertEquals(409, wrong[0]);
    assertEquals((long) half, json(wrong).get("offset"));
    assertEquals((long) half, json(Fixtures.call("GET", url, null, null)).get("offset"));

    Map<String, Object> done = json(Fixtures.call("PUT", url + "?offset=" + half, null, Arrays.copyOfRange(video, half, video.length)));
    assertEquals(true, done.get("done"));
    String id = Json.s(Json.m(done, "media"), "id");
    // The finished media id is the hex SHA-256 of all uploaded bytes, and the title given at
    // creation becomes its name.
    assertEquals(Crypto.hex(Crypto.sha256(video)), id);
    assertEquals("Kampanya", Json.s(Json.m(Json.m(a.plan(System.currentTimeMillis()), "media"), id), "name"));
  }

  @Test public void mediaFileAnswersARangeRequest() throws Exception {
    File dir = tmp.newFolder();
    String id = Fixtures.stored(dir, tmp.newFolder(), 6);
    Agent a = Fixtures.agent(dir, "tv1", "http://localhost:9");
    a.start();
    String url = "http://127.0.0.1:" + a.port() + "/api/media/" + id;
    byte[] all = MiniHttp.readFile(new File(dir, "media/" + id + ".mp4"));

    // "bytes=4-11" is inclusive, 8 bytes, hence copyOfRange up to 12. In the Fixtures MP4 these
    // are the "ftyp" box type and its "isom" brand, all ASCII, so the text round trip in
    // Fixtures.call keeps them exact.
    Object[] part = Fixtures.call("GET", url, "bytes=4-11", null);
    assertEquals(206, part[0]);
    assertEquals("bytes 4-11/" + all.length, part[2]);
    assertArrayEquals(Arrays.copyOfRange(all, 4, 12), Crypto.utf8((String) part[1]));
    // A range that starts at the file length lies past the end.
    assertEquals(416, Fixtures.call("GET", url, "bytes=" + all.length + "-", null)[0]);
    // Appending a character gives an id the store does not have.
    assertEquals(404, Fixtures.call("GET", url + "0", null, null)[0]);
  }

  @Test public void commandOverHttpReachesThePlayerState() throws Exception {
    Fixtures.TestPlatform p = new Fixtures.TestPlatform("tv1");
    Agent a = Fixtures.agent(tmp.newFolder(), p, "http://localhost:9");
    a.start();
    String url = "http://127.0.0.1:" + a.port() + "/api/command";
    // A volume of 135 is reported back as 100.
    Fixtures.call("POST", url, null, Crypto.utf8("{\"action\":\"volume\",\"value\":135}"));
    Fixtures.call("POST", url, null, Crypto.utf8("{\"action\":\"pause\"}"));

    Map<String, Object> st = json(Fixtures.call("GET", "http://127.0.0.1:" + a.port() + "/api/status", null, null));
    assertEquals(100L, st.get("volume"));
    assertEquals(true, st.get("paused"));
    // TestPlatform records commands in order, so index 1 holds the pause.
    assertEquals("pause", Json.s(p.commands.get(1), "action"));
  }

  @Test public void relayStandInCarriesARequestToTheTv() throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    // Runs RelayStub.java as a source-file program with the compiled classes on its class path and
    // 0 as its port argument. Its first output line ends with the port it listens on, taken after
    // the last space.
    Process relay = new ProcessBuilder(java, "-cp", "target/classes", "stubs/RelayStub.java", "0").redirectErrorStream(true).start();
    try {
      String line = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
      String relayUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
      Agent a = Fixtures.agent(tmp.newFolder(), "tv1", relayUrl);
      Map<String, Object> doc = Site.newDoc("Cafe", "phone", 1L);
      // The document gets an account secret of 32 random bytes before it is accepted.
      doc.put("account", Json.map("secret", Crypto.b64(Crypto.random(32))));
      a.acceptDoc(doc, true);
      a.start();

      // The relay path names the site id, and the id in the answer shows that the request reached
      // this agent.
      Object[] resp = Fixtures.call("GET", relayUrl + "/relay/site/" + doc.get("siteId") + "/api/status", null, null);
      assertEquals(200, resp[0]);
      assertEquals("tv1", json(resp).get("id"));
      assertEquals("connected", Json.s(Json.m(a.status(), "relay"), "state"));
    } finally {
      // The relay process is killed even when an assertion fails.
      relay.destroy();
    }
  }
}
