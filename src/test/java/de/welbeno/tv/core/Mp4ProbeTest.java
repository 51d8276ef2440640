/*
 * Feeds Mp4Probe the Fixtures MP4 and altered copies of it: a shortened file, a file holding only
 * its first box, a different video codec tag, and other file extensions.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mp4ProbeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the bytes under the temporary root; the name matters because the probe is given it as
   * well.
   */
  private File variant(String name, byte[] bytes) throws Exception {
    File f = new File(tmp.getRoot(), name);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
    return f;
  }

  private static String problems(Map<String, Object> probe) { return String.valueOf(probe.get("problems")); }

  @Test public void cutOrForeignFilesAreRefusedAndOddCodecsOnlyWarn() throws Exception {
    byte[] good = MiniHttp.readFile(Fixtures.mp4(tmp.newFile("good.mp4"), 1));
    Map<String, Object> ok = Mp4Probe.probe(variant("a.mp4", good), "a.mp4");
    // The duration of 5.0 is the mvhd duration of 5000 over its timescale of 1000, as Fixtures
    // writes them.
    assertEquals(Arrays.asList(true, 5.0, 1280L, "avc1", null), Arrays.asList(ok.get("ok"), ok.get("duration"), ok.get("width"), ok.get("vcodec"), ok.get("warn")));

    Map<String, Object> cut = Mp4Probe.probe(variant("cut.mp4", Arrays.copyOf(good, good.length - 10)), "cut.mp4");
    assertFalse(Json.b(cut, "ok"));
    assertTrue(problems(cut), problems(cut).contains("eksik"));

    // The first 20 bytes are exactly the ftyp box, 8 header bytes plus 12 of brands, so no moov is
    // present.
    Map<String, Object> noMoov = Mp4Probe.probe(variant("x.mp4", Arrays.copyOf(good, 20)), "x.mp4");
    assertFalse(Json.b(noMoov, "ok"));

    byte[] hevc = good.clone();
    // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the avc1 codec
    // tag, which is then overwritten in place.
    System.arraycopy("hvc1".getBytes(), 0, hevc, new String(good, StandardCharsets.ISO_8859_1).indexOf("avc1"), 4);
    Map<String, Object> h = Mp4Probe.probe(variant("h.mp4", hevc), "h.mp4");
    assertEquals(Arrays.asList(true, true), Arrays.asList(h.get("ok"), h.get("warn")));

    // An .mkv name only gets a warning, even though its 3 bytes are not a video, while valid MP4
    // bytes named .txt are refused.
    assertEquals(true, Mp4Probe.probe(variant("b.mkv", new byte[3]), "b.mkv").get("warn"));
    assertFalse(Json.b(Mp4Probe.probe(variant("c.txt", good), "c.txt"), "ok"));
  }
}
