/*
 * Checks MediaStore transfers. A download from a running peer agent resumes an existing partial
 * file and refuses bytes whose hash does not match the id, and an upload refuses more bytes than
 * it declared.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStoreTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void peerDownloadResumesAPartAndRefusesAWrongHash() throws Exception {
    File peerDir = tmp.newFolder();
    String id = Fixtures.stored(peerDir, tmp.newFolder(), 4);
    Agent peer = Fixtures.agent(peerDir, "tv-a", "http://localhost:9");
    peer.start();
    String url = "http://127.0.0.1:" + peer.port() + "/api/media/" + id;
    byte[] all = MiniHttp.readFile(new File(peerDir, "media/" + id + ".mp4"));

    MediaStore store = new MediaStore(tmp.newFolder(), new Fixtures.TestPlatform("tv-b"));
    // A .part file holding the first 100 bytes makes the download continue from there instead of
    // starting over.
    try (FileOutputStream part = new FileOutputStream(new File(store.dlDir, id + ".part"))) { part.write(Arrays.copyOf(all, 100)); }
    store.download(id, url, new HashMap<>(), Json.map("name", "Klip", "file", "clip.mp4"));
    assertTrue(store.has(id));
    assertEquals(all.length, store.path(id).length());

    // Changing the first hex digit gives an id the served bytes do not hash to; the failure must
    // leave neither media nor a .part file behind.
    String wrong = "0" + id.substring(1);
    try { store.download(wrong, url, new HashMap<>(), Json.map("file", "clip.mp4")); throw new AssertionError("adopted"); }
    catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains("özet")); }
    assertFalse(store.has(wrong));
    assertFalse(new File(store.dlDir, wrong + ".part").exists());
  }

  @Test public void uploadRefusesBytesBeyondItsDeclaredSize() throws Exception {
    MediaStore store = new MediaStore(tmp.newFolder(), new Fixtures.TestPlatform("tv"));
    String id = Json.s(store.createUpload("a.mp4", 4, null), "id");
    // Five bytes at offset 0 exceed the declared size of 4, so the whole append is refused and the
    // offset stays at 0.
    try { store.appendUpload(id, 0, new java.io.ByteArrayInputStream(new byte[5]), 5); throw new AssertionError("took it"); }
    catch (MiniHttp.HttpError e) { assertEquals(400, e.status); }
    assertEquals(0, store.uploadOffset(id));
  }
}
