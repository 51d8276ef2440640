/*
 * Appends one CSV row per playback to a monthly file under dataDir/stats and reads rows back for a
 * time window. add picks the file from the timestamp's local year and month, writes a BOM and
 * header when the file is new, and quotes cells with esc. query walks the monthly files in name
 * order, rejoins records that span lines, splits them with parseLine and turns each row back into
 * a map. Both methods synchronize on the instance, so calls through one Stats run one at a time.
 */
package de.welbeno.tv.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** İzleme istatistikleri — aygıtta aylık CSV. */
public final class Stats {
  /**
   * Nine columns, matching the nine cells add writes and the f.size() < 9 check in query.
   */
  public static final String HEADER = "zaman,cihaz,video_id,video,liste,kaynak,sure_sn,sonuc,hata";
  private final File dir;
  public Stats(File dataDir) { dir = new File(dataDir, "stats"); dir.mkdirs(); }
  private File file(long now) {
    Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
    // The name is the local-time four-digit year, a dash, and the two-digit month.
    return new File(dir, String.format(Locale.ROOT, "%04d-%02d.csv", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1));
  }
  /**
   * Timestamps are stored in UTC with milliseconds; parseIso returns 0 for unparseable text, which
   * query then filters as the epoch.
   */
  private static String iso(long ms) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(ms)); }
  private static long parseIso(String s) { try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(s).getTime(); } catch (Exception e) { return 0; } }
  /**
   * Quotes a cell only when it contains a quote, comma or line break, doubling inner quotes, so
   * a"b becomes "a""b".
   */
  private static String esc(Object value) { String s = value == null ? "" : String.valueOf(value); return s.matches("(?s).*[\",\n\r].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s; }
  public synchronized void add(long ts, String deviceName, String mediaId, String name, String listName, String source, long seconds, boolean ok, String error) {
    // Existence is checked before opening, so only a newly created file gets the header; write
    // errors are swallowed and the row is dropped.
    File file = file(ts); boolean isNew = !file.exists();
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
      if (isNew) writer.write("\uFEFF" + HEADER + "\n");
      StringBuilder line = new StringBuilder();
      // The result cell is written unescaped as basarili or basarisiz, which query maps back to
      // ok.
      for (String cell : Arrays.asList(esc(iso(ts)), esc(deviceName), esc(mediaId), esc(name), esc(listName), esc(source), esc(seconds), ok ? "basarili" : "basarisiz", esc(error)))
        { if (line.length() > 0) line.append(','); line.append(cell); }
      writer.write(line.append('\n').toString());
    } catch (Exception ignored) {}
  }
  static List<String> parseLine(String line) {
    // Splits on commas outside quotes, and a doubled quote inside quotes yields one quote, so
    // "a,b",c gives the two fields a,b and c.
    List<String> out = new ArrayList<>(); StringBuilder sb = new StringBuilder(); boolean quoted = false;
    for (int i = 0; i < line.length(); i++) { char c = line.charAt(i);
      if (quoted) { if (c == '"' && i+1 < line.length() && line.charAt(i+1) == '"') { sb.append('"'); i++; } else if (c == '"') quoted = false; else sb.append(c); }
      else if (c == '"') quoted = true; else if (c == ',') { out.add(sb.toString()); sb.setLength(0); } else sb.append(c); }
    out.add(sb.toString()); return out;
  }
  @SuppressWarnings("unchecked")
  public synchronized List<Object> query(long from, long to, int limit) {
    // Only files named like yyyy-MM.csv are read, and sorting by name keeps months in order.
    List<Object> out = new ArrayList<>(); File[] files = dir.listFiles((df, name) -> name.matches("^\\d{4}-\\d{2}\\.csv$")); if (files == null) return out; Arrays.sort(files);
    // The first line of each file, the header with its BOM, is skipped.
    for (File file : files) { try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) { String line; boolean first = true;
      while ((line = reader.readLine()) != null) { if (first) { first = false; continue; } if (line.isEmpty()) continue;
        // An odd number of quotes means a quoted field holds a line break: the record goes on.
        for (String more; line.chars().filter(ch -> ch == '"').count() % 2 == 1 && (more = reader.readLine()) != null; ) line += "\n" + more;
        // Rows with fewer than nine fields are skipped; from and to are both inclusive.
        List<String> f = parseLine(line); if (f.size() < 9) continue; long time = parseIso(f.get(0)); if (time < from || time > to) continue;
        // A non-numeric duration reads as 0 instead of dropping the row.
        long seconds; try { seconds = Long.parseLong(f.get(6)); } catch (Exception e) { seconds = 0; }
        // Reading stops once limit rows are collected; a file that fails to read is skipped and
        // later files still load.
        out.add(Json.map("ts",time,"device",f.get(1),"media",f.get(2),"name",f.get(3),"playlist",f.get(4),"source",f.get(5),"seconds",seconds,"ok","basarili".equals(f.get(7)),"error",f.get(8))); if (out.size() >= limit) return out; }
    } catch (Exception ignored) {} } return out;
  }
}
