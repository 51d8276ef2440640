/*
 * Runs two agents on this machine and joins them into one site in @Before, by passing each one's
 * site document to the other over HTTP. The tests then check three things. A sync on the second
 * copies the first's newer document, media assigned to the second is downloaded from the first,
 * and a command for the second issued on the first is applied there.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two TVs of one site on this machine, each on a free port. */
public class PeersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Agent first, second;
  private String media;

  /**
   * Returns the site document as the raw JSON text served by GET /api/site.
   */
  private static String site(Agent a) throws Exception {
    return (String) Fixtures.call("GET", "http://127.0.0.1:" + a.port() + "/api/site", null, null)[1];
  }

  private static void post(Agent to, String doc) throws Exception {
    Fixtures.call("POST", "http://127.0.0.1:" + to.port() + "/api/site", null, Crypto.utf8(doc));
  }

  @Before public void twoTvsOfOneSite() throws Exception {
    File dir = tmp.newFolder();
    // Only the first TV has the clip stored, so the second can get it only from its peer.
    media = Fixtures.stored(dir, tmp.newFolder(), 9);
    first = Fixtures.agent(dir, "tv-a", "http://localhost:9");
    second = Fixtures.agent(tmp.newFolder(), "tv-b", "http://localhost:9");
    first.start();
    second.start();
    post(second, site(first));   // the second TV is claimed into the first one's site
    post(first, site(second));   // and the first learns of it
  }

  @Test public void secondTakesTheFirstsNewerDoc() throws Exception {
    // The first changes its document, and the second picks up the change when sync is called.
    first.setUsbMode("off");
    second.sync();
    assertEquals("off", second.usbMode());
    assertNotNull(Site.device(Json.obj(site(second)), "tv-b", false));
  }

  @Test public void mediaAssignedToTheSecondIsFetchedFromTheFirst() throws Exception {
    Map<String, Object> doc = Json.obj(site(first));
    Json.l(doc, "media").add(Json.map("id", media, "name", "Klip 9", "file", "clip9.mp4", "type", "video"));
    Json.l(doc, "playlists").add(Json.map("id", "p1", "name", "Vitrin", "items", List.of(Json.map("media", media))));
    Json.l(doc, "assignments").add(Json.map("target", Json.map("type", "device", "id", "tv-b"), "playlistId", "p1"));
    // Bumping the document makes it newer than the copy the second holds, so the second's sync
    // takes it.
    Site.bump(doc, "phone", System.currentTimeMillis());
    post(first, Json.stringify(doc));

    second.sync();
    Map<String, Object> plan = second.plan(System.currentTimeMillis());
    assertEquals("assignment", Json.s(Json.m(plan, "playlist"), "source"));
    assertTrue(new File(Json.s(Json.m(Json.m(plan, "media"), media), "path")).canRead());
    // An empty downloads map shows the transfer is finished by the time sync returns.
    assertTrue(Json.m(second.status(), "downloads").isEmpty());
  }

  @Test public void commandForTheSecondSentToTheFirstReachesIt() throws Exception {
    // Issued on the first with the second's id, and only the second ends up paused.
    first.command("tv-b", "pause", null);
    assertEquals(true, second.status().get("paused"));
    assertEquals(false, first.status().get("paused"));
  }
}
