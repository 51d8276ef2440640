package de.welbeno.tv.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helpers: a platform for the core, small MP4 files and a raw HTTP call. */
public final class Fixtures {
  private Fixtures() {}

  public static final class TestPlatform implements Platform {
    final String id;
    final List<Map<String, Object>> commands = new CopyOnWriteArrayList<>();
    TestPlatform(String id) { this.id = id; }
    @Override public boolean ejectUsb(String root) { return true; }
    @Override public long freeBytes(File path) { return path.getUsableSpace(); }
    @Override public String hwId() { return id; }
    @Override public List<String> localIPv4() { return List.of("127.0.0.1"); }
    @Override public void log(String msg) { System.out.println(id + ": " + msg); }
    @Override public String model() { return "Test TV"; }
    @Override public long now() { return System.currentTimeMillis(); }
    @Override public void onCommand(Map<String, Object> cmd) { commands.add(cmd); }
    @Override public void onPlan() {}
    @Override public String platform() { return "test"; }
    @Override public long totalBytes(File path) { return path.getTotalSpace(); }
    @Override public MiniHttp.AssetSource webAssets() { return path -> null; }
  }

  static Agent agent(File dataDir, String id, String relay) { return agent(dataDir, new TestPlatform(id), relay); }

  static Agent agent(File dataDir, TestPlatform platform, String relay) {
    Agent.Options o = new Agent.Options();
    o.dataDir = dataDir;
    o.name = "TV " + platform.id;
    o.relay = relay;
    o.port = 0;
    return new Agent(platform, o);
  }

  /**
   * Puts the agent into the state a verified licence leaves it in ({customer, start, end}, or null
   * for none), so that a test begins behind the gate. No key is made and nothing is signed.
   */
  public static void licensed(Agent agent, Map<String, Object> license) throws Exception {
    Field f = Agent.class.getDeclaredField("license");
    f.setAccessible(true);
    synchronized (agent) { f.set(agent, license); }
  }

  /** Stores a made MP4 in dataDir's media store, as a TV that had it before it started; returns its id. */
  static String stored(File dataDir, File scratch, int seed) throws Exception {
    File f = mp4(new File(scratch, "clip" + seed + ".mp4"), seed);
    return Json.s(new MediaStore(dataDir, new TestPlatform("x")).adopt(f, "clip" + seed + ".mp4", "upload", null, "Klip " + seed), "id");
  }

  /** A small MP4 that Mp4Probe takes as a playable H.264 video (1280x720, 5 s); seed varies its bytes. */
  public static File mp4(File file, int seed) throws Exception {
    ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, 5000);
    ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(76, 1280 << 16).putInt(80, 720 << 16);
    ByteBuffer hdlr = ByteBuffer.allocate(24).put(8, "vide".getBytes());
    ByteBuffer stsd = ByteBuffer.allocate(16).put(12, "avc1".getBytes());
    byte[] moov = box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array()),
        box("mdia", box("hdlr", hdlr.array()), box("minf", box("stbl", box("stsd", stsd.array()))))));
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(box("ftyp", "isom\0\0\0\0isom".getBytes()));
      out.write(moov);
      out.write(box("mdat", ("frame data " + seed).repeat(20).getBytes()));
    }
    return file;
  }

  private static byte[] box(String type, byte[]... parts) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int len = 8;
    for (byte[] p : parts) len += p.length;
    b.writeBytes(ByteBuffer.allocate(4).putInt(len).array());
    b.writeBytes(type.getBytes());
    for (byte[] p : parts) b.writeBytes(p);
    return b.toByteArray();
  }

  /** {status, body text, Content-Range}. */
  public static Object[] call(String method, String url, String range, byte[] body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    if (range != null) c.setRequestProperty("Range", range);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) { out.write(body); }
    }
    int status = c.getResponseCode();
    try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
      return new Object[]{status, in == null ? "" : Crypto.str(MiniHttp.readStream(in)), c.getHeaderField("Content-Range")};
    } finally { c.disconnect(); }
  }
}
