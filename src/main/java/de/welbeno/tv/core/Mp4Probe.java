/*
 * Decides whether a media file can be played as-is and returns a result map with ok, type, a
 * problems list and, where it applies, warn or uhd flags, duration, codecs and size. kind() sorts
 * files by extension. probe() accepts images by extension alone and passes non-MP4 videos with a
 * warning. For mp4, m4v and mov files it walks the top-level boxes with a RandomAccessFile and
 * hands the whole moov box to parseMoov, which uses parseTrak to fill the same map. probe() then
 * checks those values against H.264/AAC and 1080p/2160p limits.
 */
package de.welbeno.tv.core;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Checks whether a media file will play on the TV as-is (safest: MP4 with H.264 + AAC)
 *  and collects the problems found. */
public final class Mp4Probe {
    private Mp4Probe() {}

    /** "image" | "video" | null, by file extension. */
    public static String kind(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // The patterns run on the lower-cased name, and "$" anchors them at the end, so
        // "clip.mp4.txt" falls through to null.
        if (lower.matches(".*\\.(jpe?g|png|webp)$")) return "image";
        if (lower.matches(".*\\.(mp4|m4v|mov|mkv|webm|avi|ts|wmv|flv|mpg|mpeg)$")) return "video";
        return null;
    }

    public static Map<String, Object> probe(File file, String name) {
        // The map is built first so that every early return still carries ok=false and the type,
        // and bad is the very list stored under "problems".
        Map<String, Object> r = Json.map("ok", false, "type", kind(name), "problems", new ArrayList<String>());
        @SuppressWarnings("unchecked") List<String> bad = (List<String>) r.get("problems");
        String type = kind(name);
        // Images are accepted without reading their content.
        if ("image".equals(type)) { r.put("ok", true); return r; }
        if (type == null) { bad.add("Desteklenmeyen dosya türü. MP4 (H.264 + AAC) kullanın."); return r; }
        // Any other video extension is passed with warn and one problem entry, and its bytes are
        // never read.
        if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|m4v|mov)$")) {
            r.put("ok", true); r.put("warn", true);
            bad.add("Bu biçim her televizyonda oynamayabilir. En güvenlisi MP4 (H.264 + AAC).");
            return r;
        }
        // MP4 container probe: walk the top-level boxes and parse the moov box.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            if (size < 16) { bad.add("Dosya boş veya bozuk."); return r; }
            // Walk top-level boxes; a broken MP4 (garbage, truncated copy) fails here.
            boolean ftyp = false, mdat = false; long off = 0; byte[] head = new byte[16];
            while (off + 8 <= size) {
                raf.seek(off);
                // Reads at most 16 bytes, which is enough for the length, the type and a 64-bit
                // size; near the end of the file it may read fewer.
                int n = raf.read(head, 0, (int) Math.min(16, size - off));
                if (n < 8) break;
                // Each box starts with a big-endian 32-bit length and then a 4-character type.
                long len = u32(head, 0);
                String boxType = new String(head, 4, 4, "ISO-8859-1");
                int hdr = 8;
                // A length of 1 means the real size sits in the next 8 bytes and the header is 16
                // bytes; for example 00000001 00000000 gives 4294967296. A length of 0 means the
                // box runs to the end of the file.
                if (len == 1) { len = 4294967296L * u32(head, 8) + u32(head, 12); hdr = 16; }
                else if (len == 0) len = size - off;
                // Because len is at least hdr, which is at least 8, off grows on every pass and
                // the loop cannot spin in place.
                if (!boxType.matches("^[\\x20-\\x7e]{4}$") || len < hdr) { bad.add("Dosya bozuk (kutu yapısı hatalı)."); return r; }
                if (off == 0 && !"ftyp".equals(boxType)) { bad.add("MP4 başlığı bulunamadı; dosya bozuk veya MP4 değil."); return r; }
                if ("ftyp".equals(boxType)) ftyp = true;
                if ("mdat".equals(boxType)) {
                    // An mdat that reaches past the end of the file marks a truncated copy.
                    if (off + len > size) { bad.add("Dosya eksik kopyalanmış (video verisi yarım)."); return r; }
                    mdat = true;
                }
                if ("moov".equals(boxType)) {
                    // moov is capped at 64 MiB so that the whole box fits in one byte array.
                    if (len > 64 * 1024 * 1024 || off + len > size) { bad.add("Dosya bozuk (moov)."); return r; }
                    byte[] moov = new byte[(int) len];
                    raf.seek(off); raf.readFully(moov);
                    // Child parsing starts after the moov header, which is 8 or 16 bytes long.
                    parseMoov(moov, hdr, moov.length, r);
                }
                // Boxes are visited in file order, so files with moov either before or after mdat
                // both pass.
                off += len;
            }
            // duration is set only from an mvhd with a nonzero timescale, so this check also
            // catches a missing or unreadable moov.
            if (!ftyp || r.get("duration") == null) { bad.add("Video bilgisi okunamadı; dosya bozuk veya yarım."); return r; }
            if (!mdat) { bad.add("Videoda görüntü verisi yok."); return r; }
        } catch (Exception e) { bad.add("Dosya okunamadı."); return r; }
        r.put("ok", true);
        // String.valueOf(null) gives "null", so the null case is tested first on the next lines
        // before v is compared.
        String v = String.valueOf(r.get("vcodec")).toLowerCase(Locale.ROOT);
        long w = Json.n(r, "width", 0L), h = Json.n(r, "height", 0L);
        if (r.get("vcodec") == null) bad.add("Görüntü izi yok (yalnızca ses).");
        else if (v.equals("hvc1") || v.equals("hev1")) { bad.add("H.265 (HEVC): eski cihazlarda oynamayabilir. En güvenlisi H.264."); r.put("warn", true); }
        else if (!(v.equals("avc1") || v.equals("avc3"))) { bad.add("Kodlayıcı " + r.get("vcodec") + ": her cihazda oynamayabilir. En güvenlisi H.264."); r.put("warn", true); }
        if (r.get("acodec") != null && !"mp4a".equalsIgnoreCase(String.valueOf(r.get("acodec")))) { bad.add("Ses " + r.get("acodec") + ": bazı cihazlarda sessiz kalabilir (AAC önerilir)."); r.put("warn", true); }
        // Above 3840x2160 the file gets warn; above 1920x1080 it gets only uhd and stays ok. For
        // example, 2560x1440 takes the second branch.
        if (w > 3840 || h > 2160) { bad.add("4K üstü çözünürlük: çoğu cihaz oynatamaz."); r.put("warn", true); }
        else if (w > 1920 || h > 1080) { bad.add("4K video: yalnızca 4K destekli cihazlarda akıcı oynar."); r.put("uhd", true); }
        return r;
    }

    // ---- MP4 box parsing: codecs, resolution, duration ----
    private static long u32(byte[] a, int i) {
        // Reads four bytes as an unsigned big-endian value into a long, so values above 2^31 stay
        // positive.
        return ((a[i] & 0xFFL) << 24) | ((a[i + 1] & 0xFFL) << 16) | ((a[i + 2] & 0xFFL) << 8) | (a[i + 3] & 0xFFL);
    }

    /**
     * Walks the child boxes in [s, e) and stops at the first box whose length is under 8 or runs
     * past e.
     */
    private static void parseMoov(byte[] b, int s, int e, Map<String, Object> r) {
        while (s + 8 <= e) {
            long len = u32(b, s); String type = new String(b, s + 4, 4, StandardCharsets.ISO_8859_1);
            if (len < 8 || s + len > e) break;
            int st = s + 8, en = (int) (s + len);
            if ("mvhd".equals(type)) {
                int v = b[st] & 0xff;
                // A version 1 mvhd has 64-bit creation and modification times, which moves the
                // timescale from offset 12 to offset 20 and widens the duration to 64 bits.
                long ts = u32(b, st + (v == 1 ? 20 : 12));
                long dur = v == 1 ? u32(b, st + 24) * 4294967296L + u32(b, st + 28) : u32(b, st + 16);
                // Rounds to a tenth of a second: a duration of 90090 with a timescale of 30000
                // gives 3.003, then round(30.03) = 30, then 3.0.
                if (ts > 0) r.put("duration", Math.round(dur * 10.0 / ts) / 10.0);
            } else if ("trak".equals(type)) {
                Map<String, Object> tr = Json.map(); parseTrak(b, st, en, tr);
                // The first video track sets vcodec, but width and height are overwritten by every
                // later video track that has tkhd, so the last one wins.
                if ("vide".equals(tr.get("handler"))) { if (r.get("vcodec") == null) r.put("vcodec", tr.get("codec")); if (tr.get("w") != null) { r.put("width", tr.get("w")); r.put("height", tr.get("h")); } }
                // Only the first audio track's codec is kept.
                if ("soun".equals(tr.get("handler")) && r.get("acodec") == null) r.put("acodec", tr.get("codec"));
            }
            s += len;
        }
    }

    /**
     * Gathers handler, codec, w and h of one track into tr, recursing into mdia, minf and stbl
     * because those boxes hold hdlr and stsd.
     */
    private static void parseTrak(byte[] b, int s, int e, Map<String, Object> tr) {
        while (s + 8 <= e) {
            long len = u32(b, s); String type = new String(b, s + 4, 4, StandardCharsets.ISO_8859_1);
            if (len < 8 || s + len > e) break;
            int st = s + 8, en = (int) (s + len);
            // Width and height are 16.16 fixed-point values 76 bytes into a version 0 tkhd body,
            // or 88 bytes into a version 1 body. 0x07800000 / 65536 rounds to 1920.
            if ("tkhd".equals(type)) { int off = st + (b[st] == 1 ? 88 : 76); if (off + 8 <= en) { tr.put("w", Math.round(u32(b, off) / 65536.0)); tr.put("h", Math.round(u32(b, off + 4) / 65536.0)); } }
            else if ("mdia".equals(type) || "minf".equals(type) || "stbl".equals(type)) parseTrak(b, st, en, tr);
            else if ("hdlr".equals(type)) tr.put("handler", new String(b, st + 8, 4, StandardCharsets.ISO_8859_1));
            else if ("stsd".equals(type) && st + 16 <= en) tr.put("codec", new String(b, st + 12, 4, StandardCharsets.ISO_8859_1));
            s += len;
        }
    }
}
