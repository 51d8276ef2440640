/*
 * Exercises Agent through its public calls against temporary data folders. The tests cover licence
 * files offered on USB, the messages from the licence gate, and how the plan chooses between
 * local, manual, USB and site-document playlists. They also check how playback reports reach Stats
 * and mark media bad. No agent here is started, so no HTTP listener is involved; Fixtures builds
 * the agents, stored clips and MP4 files and injects licences without signing them.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Overwrites the file with the text as UTF-8.
   */
  private static void write(File f, String text) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(Crypto.utf8(text)); }
  }

  /**
   * Describes a single mounted drive in the form onUsb takes: its root path and, as label, the
   * folder name.
   */
  private static List<Map<String, Object>> drive(File root) {
    return List.of(Json.map("root", root.getPath(), "label", root.getName()));
  }

  /**
   * Reads plan.media[mediaId].path, the file the player would open.
   */
  private static String path(Map<String, Object> plan, String mediaId) {
    return Json.s(Json.m(Json.m(plan, "media"), mediaId), "path");
  }

  @Test public void refusedLicenceFilesLeaveNoLicense() throws Exception {
    Agent a = Fixtures.agent(tmp.newFolder(), "tv1", "http://localhost:9");
    File usb = tmp.newFolder("usb");
    String data = Crypto.b64(Crypto.utf8("{\"customer\":\"Cafe\",\"start\":null,\"end\":null}"));
    // One file names the first id in Trust.KEYS and the other an id outside that list, so they are
    // rejected by different checks, as the message fragments below show.
    String badSig = Json.stringify(Json.map("keyId", Trust.KEYS[0][0], "data", data, "sig", Crypto.b64(new byte[64])));
    String unknownKey = Json.stringify(Json.map("keyId", "0011223344556677", "data", data, "sig", Crypto.b64(new byte[64])));
    write(new File(usb, "a.bttvlic"), badSig);
    write(new File(usb, "b.bttvlic"), unknownKey);

    a.onUsb(drive(usb), List.of(usb.getPath()));

    Map<String, Object> plan = a.localPlan();
    assertEquals("NO_LICENSE", plan.get("message"));
    assertNull(plan.get("playlist"));
    // A device number is assigned even while no licence is accepted.
    assertEquals(1L, Json.m(plan, "device").get("no"));
    assertNull(a.status().get("license"));
    // No licence file is left behind in the temporary root folder.
    assertFalse(new File(tmp.getRoot(), "license.bttvlic").exists());
    // The AssertionError thrown for an accepted input is an Error, not an Exception, so the catch
    // below does not swallow it. "{}" carries no key id and fails with the same fragment as an
    // unknown id.
    for (String[] c : new String[][]{{badSig, "imzasi"}, {unknownKey, "taninmiyor"}, {"{}", "taninmiyor"}}) {
      try { Agent.verify(Json.obj(c[0])); throw new AssertionError("accepted " + c[0]); }
      catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains(c[1])); }
    }
  }

  @Test public void licenceGateGivesNotYetExpiredRevokedElseThePlan() throws Exception {
    File dir = tmp.newFolder();
    // The media is stored before the agent is built, so the agent finds it from the start and can
    // form a local playlist.
    Fixtures.stored(dir, tmp.newFolder(), 5);
    Agent a = Fixtures.agent(dir, "tv1", "http://localhost:9");
    long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
    // Each licensed call replaces the injected licence: first a start one day ahead, then an end 1
    // ms in the past, then a window around now.
    Fixtures.licensed(a, Json.map("customer", "Cafe", "start", now + day, "end", null));
    assertEquals("NOT_YET", a.localPlan().get("message"));
    Fixtures.licensed(a, Json.map("customer", "Cafe", "start", now - day, "end", now - 1));
    assertEquals("EXPIRED", a.localPlan().get("message"));
    Fixtures.licensed(a, Json.map("customer", "Cafe", "start", now - day, "end", now + day));
    Map<String, Object> plan = a.localPlan();
    assertNull(plan.get("message"));
    assertEquals("local", Json.s(Json.m(plan, "playlist"), "source"));
    assertEquals(1L, Json.m(plan, "device").get("no"));

    Map<String, Object> doc = Site.newDoc("Cafe", "phone", now);
    // A document that lists this device as removed and is accepted with true overrides an
    // otherwise valid licence.
    Json.l(doc, "devices").add(Json.map("id", "tv1", "no", 1L, "name", "TV tv1", "removed", true));
    assertTrue(a.acceptDoc(doc, true));
    assertEquals("REVOKED", a.localPlan().get("message"));
  }

  @Test public void manualUsbAndLocalListsResolveToPathsThePlayerCanOpen() throws Exception {
    File dir = tmp.newFolder("tv");
    Agent empty = Fixtures.agent(tmp.newFolder(), "tv0", "http://localhost:9");
    // An agent with no media and nothing claimed has no plan to give.
    assertEquals("UNCLAIMED_EMPTY", empty.plan(System.currentTimeMillis()).get("message"));

    String stored = Fixtures.stored(dir, tmp.newFolder(), 1);
    Agent a = Fixtures.agent(dir, "tv1", "http://localhost:9");
    Map<String, Object> local = a.plan(System.currentTimeMillis());
    assertEquals("local", Json.s(Json.m(local, "playlist"), "source"));
    assertTrue(new File(path(local, stored)).canRead());

    Map<String, Object> doc = Site.newDoc("Cafe", "phone", 1L);
    Json.l(doc, "playlists").add(Json.map("id", "p1", "name", "Sabah", "items", List.of(Json.map("media", stored, "repeat", 2L))));
    assertTrue(a.acceptDoc(doc, true));
    // Choosing p1 by command makes the manual list win over the local one.
    a.command(a.id(), "playlist", "p1");
    Map<String, Object> manual = a.plan(System.currentTimeMillis());
    assertEquals("manual", Json.s(Json.m(manual, "playlist"), "source"));
    assertEquals("Sabah", Json.s(Json.m(manual, "playlist"), "name"));
    assertTrue(new File(path(manual, stored)).canRead());

    File usb = tmp.newFolder("usb");
    File clip = Fixtures.mp4(new File(usb, "kampanya.mp4"), 2);
    // Once a drive holding an MP4 is mounted, a USB list wins even over the manual choice made
    // just before. USB media ids are "usb:" plus the absolute path, and the path points at the
    // file on the drive itself.
    a.onUsb(drive(usb), List.of(usb.getPath()));
    Map<String, Object> fromUsb = a.plan(System.currentTimeMillis());
    assertEquals("usb", Json.s(Json.m(fromUsb, "playlist"), "source"));
    assertEquals(clip.getAbsolutePath(), path(fromUsb, "usb:" + clip.getAbsolutePath()));

    // The drive goes away: the USB list it fed is dropped.
    a.onUsb(List.of(), List.of());
    assertEquals("local", Json.s(Json.m(a.plan(System.currentTimeMillis()), "playlist"), "source"));
  }

  @Test public void reportWritesStatsAndAnErrorMarksStoredMediaBad() throws Exception {
    File dir = tmp.newFolder();
    String id = Fixtures.stored(dir, tmp.newFolder(), 3);
    Agent a = Fixtures.agent(dir, "tv1", "http://localhost:9");

    // The start event only sets nowPlaying, so three reports produce just two rows.
    a.report(a.id(), Json.map("event", "start", "media", id));
    assertEquals("Klip 3", Json.s(Json.m(a.status(), "nowPlaying"), "name"));
    a.report(a.id(), Json.map("event", "end", "media", id, "playlist", "local", "source", "local", "seconds", 12.4));
    a.report(a.id(), Json.map("event", "error", "media", id, "playlist", "local", "source", "local", "seconds", 0.8, "error", "kod 1/-1"));

    List<Object> rows = new Stats(dir).query(0, Long.MAX_VALUE, 10);
    assertEquals(2, rows.size());
    Map<String, Object> end = Json.asMap(rows.get(0)), error = Json.asMap(rows.get(1));
    // 12.4 seconds comes back as the whole number 12, and device is the name Fixtures gives the
    // agent.
    assertEquals(List.of(id, "Klip 3", "TV tv1", 12L, true), List.of(end.get("media"), end.get("name"), end.get("device"), end.get("seconds"), end.get("ok")));
    assertEquals(List.of(false, "kod 1/-1"), List.of(error.get("ok"), error.get("error")));
    // The bad media drops out of the plan until it is fetched or uploaded again.
    Map<String, Object> plan = a.plan(System.currentTimeMillis());
    assertNull(plan.get("playlist"));
    assertTrue(Json.m(plan, "media").isEmpty());
  }
}
