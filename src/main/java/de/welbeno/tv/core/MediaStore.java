/*
 * Keeps a content-addressed media library on disk: each accepted file is stored in the media
 * directory as its SHA-256 hex digest plus extension, and a JSON index maps that digest to a
 * metadata map. Chunked uploads grow a .part file next to a .json meta in the uploads directory,
 * and URL downloads resume into a .part file in the downloads directory. Both routes finish in
 * adopt, which hashes, probes with Mp4Probe, moves the file into place and records it. Index
 * access synchronizes on the instance, and every index change is followed by save, which rewrites
 * the whole index file.
 */
package de.welbeno.tv.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Yerel medya deposu: dosyalar ayrı dizinlerde, indeks (media-index.json)
 * Store üzerinden; parçalı yüklemeler ve indirmeler (byte sayacı izlenebilir).
 */
public final class MediaStore {
    /**
     * Safety margin kept by ensureSpace: free space minus the needed bytes must stay strictly
     * above this. For example, 1000 MiB free and 700 MiB needed leaves exactly 300 MiB, so the
     * request is refused.
     */
    public static final long RESERVE = 300L * 1024 * 1024;
    /**
     * storage reports "low" only when free space could be measured and is below this value; a
     * negative (unmeasured) value never counts as low.
     */
    public static final long LOW = 1024L * 1024 * 1024;  // altında uyarı

    public final File dir;    // yayınlanan dosyalar: <veri>/media
    public final File upDir;  // yarım yüklemeler:    <veri>/uploads
    public final File dlDir;  // gelen indirmeler:    <veri>/downloads

    private final File indexFile;
    /**
     * Keyed by content digest in insertion order and guarded by the instance lock. Entries flagged
     * "bad" stay here but are hidden from has and ids.
     */
    private final Map<String, Map<String, Object>> index = new LinkedHashMap<>();
    private final Platform platform;

    public MediaStore(File dataDir, Platform platform) {
        this.platform = platform;
        dir = new File(dataDir, "media");
        upDir = new File(dataDir, "uploads");
        dlDir = new File(dataDir, "downloads");
        dir.mkdirs(); upDir.mkdirs(); dlDir.mkdirs();

        indexFile = new File(dataDir, "media-index.json");
        // Entries whose value is not a map, or whose file is missing, are dropped; the save below
        // then rewrites the index file without them.
        Map<String, Object> raw = Store.readObj(indexFile);
        if (raw != null) {
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                Map<String, Object> m = Json.asMap(e.getValue());
                if (m == null) continue;
                // Diskte karşılığı olmayan girdi atlanır.
                if (!path(e.getKey(), m).exists()) continue;
                index.put(e.getKey(), m);
            }
        }
        save();
    }

    /**
     * Only the outer map is copied; the metadata maps inside are the same objects the index holds.
     */
    public synchronized void save() { Store.write(indexFile, new LinkedHashMap<>(index)); }

    public File path(String id, Map<String, Object> meta) {
        // With no metadata the path assumes ".mp4", so path(id) for an unknown id still yields a
        // name.
        String ext = meta == null ? ".mp4" : String.valueOf(meta.get("ext"));
        return new File(dir, id + ext);
    }

    public synchronized File path(String id) { return path(id, index.get(id)); }

    public synchronized boolean has(String id) {
        Map<String, Object> m = index.get(id);
        return m != null && !Json.b(m, "bad");
    }

    public synchronized Map<String, Object> get(String id) { return index.get(id); }

    /**
     * Newest first by addedAt; entries without it count as 0 and sort last. The list is new, but
     * its maps are the live index entries.
     */
    public synchronized List<Map<String, Object>> list() {
        List<Map<String, Object>> list = new ArrayList<>(index.values());
        Collections.sort(list, (a, b) -> Long.compare(
                Json.n(b, "addedAt", 0L), Json.n(a, "addedAt", 0L)));
        return list;
    }

    /**
     * Insertion order, skipping entries flagged "bad".
     */
    public synchronized List<String> ids() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : index.entrySet()) {
            if (!Json.b(e.getValue(), "bad")) list.add(e.getKey());
        }
        return list;
    }

    /** {free,total,used,low} */
    public Map<String, Object> storage() {
        // Sums the on-disk size of every indexed file, bad ones included; a missing file adds 0.
        // Platform queries run outside the lock.
        long used = 0;
        synchronized (this) {
            for (String id : index.keySet()) used += path(id).length();
        }
        long free = platform.freeBytes(dir);
        long total = platform.totalBytes(dir);
        return Json.map("free", free, "total", total, "used", used,
                "low", free >= 0 && free < LOW);
    }

    /** Dosyanın SHA-256 özeti (hex). */
    public static String hashFile(File f) throws Exception {
        // Streams the file in 256 KiB blocks, so memory use does not grow with file size; the hex
        // result becomes the media id.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
        }
        return Crypto.hex(md.digest());
    }

    /** Reddedilen dosya: kullanıcıya gösterilecek neden + sorun listesi. */
    public static final class Rejected extends Exception {
        /**
         * The probe's problem list, passed on so callers can report each item.
         */
        public final List<Object> problems;
        public Rejected(String msg, List<Object> problems) { super(msg); this.problems = problems; }
    }

    /**
     * Geçici dosyayı doğrular (özet, MP4 denetimi), indeksler ve depoya
     * taşır. Yükleme ile indirme için ortak yol. Reddederse geçici
     * dosyayı siler: depoya yanlış etiketli veya bozuk öğe girmez.
     */
    public Map<String, Object> adopt(File tmp, String fileName, String source,
                                     String expectedId, String title) throws Exception {
        // Download passes the id it asked for as expectedId, so a mismatch means the transfer was
        // damaged; uploads pass null and skip this check.
        String id = hashFile(tmp);
        if (expectedId != null && !expectedId.equals(id)) {
            tmp.delete();
            throw new Exception("Dosya bozuk aktarıldı (özet tutmuyor)");
        }
        Map<String, Object> probe = Mp4Probe.probe(tmp, fileName);
        @SuppressWarnings("unchecked") List<Object> problems = Json.lOrEmpty(probe, "problems");
        if (!Json.b(probe, "ok")) {
            tmp.delete();  // bozuk dosya cihazda kalmasın
            // The rejection message is the problems joined by spaces; if none were given, a
            // generic text is used.
            StringBuilder why = new StringBuilder();
            for (Object p : problems) why.append(p).append(' ');
            throw new Rejected(why.toString().trim().isEmpty()
                    ? "Bozuk dosya" : why.toString().trim(), problems);
        }
        // For "Clip.Final.MP4" this gives ext ".mp4" and name "Clip.Final"; a name without a dot
        // gets ".mp4" and is used whole as the name.
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? ".mp4" : fileName.substring(dot).toLowerCase(Locale.ROOT);
        String name = title != null ? title : (dot < 0 ? fileName : fileName.substring(0, dot));
        Map<String, Object> meta = Json.map(
                "id", id,
                "name", name,
                "file", fileName,
                "ext", ext,
                "size", tmp.length(),
                "type", probe.get("type") == null ? "video" : probe.get("type"),
                "duration", probe.get("duration"),
                "width", probe.get("width"),
                "height", probe.get("height"),
                "vcodec", probe.get("vcodec"),
                "acodec", probe.get("acodec"),
                "problems", problems,  // uyarı sayılır, red değil
                "source", source,
                "addedAt", platform.now());
        // Identical content with the same extension is already stored, so the temporary copy is
        // discarded.
        File dest = new File(dir, id + ext);
        if (dest.exists()) {
            tmp.delete();
        } else if (!tmp.renameTo(dest)) {
            // Taşıma başarısızsa kopyala-sil.
            copy(tmp, dest);
            tmp.delete();
        }
        // Only the index update is locked; hashing, probing and moving happen before it. For a
        // known id the existing metadata wins and the newly built map is dropped; the live entry
        // is returned.
        synchronized (this) {
            Map<String, Object> old = index.get(id);
            if (old != null) {
                // Var olan öğe: bozuk işaretini kaldır, kaynağı yoksa ekle.
                old.put("bad", false);
                if (old.get("source") == null) old.put("source", source);
            } else {
                index.put(id, meta);
            }
            save();
            return index.get(id);
        }
    }

    /**
     * Overwrites dst if it exists.
     */
    public static void copy(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Unknown ids are ignored, and a problem text is added only once. The entry is kept, so
     * adopting the same content again clears the flag.
     */
    public synchronized void markBad(String id, String problem) {
        Map<String, Object> m = index.get(id);
        if (m == null) return;
        m.put("bad", true);
        @SuppressWarnings("unchecked") List<Object> problems = Json.lOrEmpty(m, "problems");
        if (!problems.contains(problem)) problems.add(problem);
        m.put("problems", problems);
        save();
    }

    public synchronized boolean remove(String id) {
        Map<String, Object> m = index.remove(id);
        if (m == null) return false;
        // Deletes using the stored extension, since the entry is already out of the index.
        path(id, m).delete();
        save();
        return true;
    }

    /**
     * A negative reading means free space could not be measured.
     */
    public boolean ensureSpace(long needed) {
        long free = platform.freeBytes(dir);
        // Boş alan ölçülemiyorsa engelleme.
        return free < 0 || free - needed > RESERVE;
    }

    // --- Yarım kalan yüklemeler (upDir'de geçici) ---

    public Map<String, Object> uploadMeta(String id) {
        // Null here makes appendUpload treat the upload as unknown.
        return Store.readObj(new File(upDir, id + ".json"));
    }

    /**
     * Returns -1 when there is no part file; otherwise it returns the bytes received so far, which
     * the client must send as the next offset.
     */
    public long uploadOffset(String id) {
        File part = new File(upDir, id + ".part");
        return part.exists() ? part.length() : -1;
    }

    public Map<String, Object> createUpload(String name, long size, String title) throws MiniHttp.HttpError {
        if (Mp4Probe.kind(name) == null) {
            throw new MiniHttp.HttpError(415, "Desteklenmeyen dosya türü. MP4 (H.264 + AAC) önerilir.");
        }
        if (!ensureSpace(size)) throw new MiniHttp.HttpError(507, "Cihazda yeterli boş alan yok.");
        // Nine random bytes give a 12-character URL-safe id.
        String id = Crypto.b64url(Crypto.random(9));
        Store.write(new File(upDir, id + ".json"),
                Json.map("id", id, "name", name, "size", size, "title", title, "created", platform.now()));
        // The empty part file makes uploadOffset return 0 straight away, so the first chunk must
        // start at offset 0.
        try { new FileOutputStream(new File(upDir, id + ".part")).close(); } catch (Exception ignored) {}
        return Json.map("id", id, "offset", 0L);
    }

    /** Parça eklenir. Yükleme tamamlanınca ("done"=true, "media") döner. */
    public Map<String, Object> appendUpload(String id, long offset, InputStream body, long len) throws Exception {
        Map<String, Object> meta = uploadMeta(id);
        long cur = uploadOffset(id);
        if (meta == null || cur < 0) throw new MiniHttp.HttpError(404, "Yükleme bulunamadı");
        // The 409 body carries the current offset so the client can resume from it.
        if (offset != cur) throw new MiniHttp.HttpError(409, Json.map("error", "Konum uyuşmuyor", "offset", cur));
        long declared = Json.n(meta, "size", 0L);
        // With size 1000, 800 bytes stored and a 300-byte chunk, 1100 exceeds 1000 and the chunk
        // is refused before anything is written.
        if (cur + len > declared) throw new MiniHttp.HttpError(400, "Dosya beklenenden büyük");
        File part = new File(upDir, id + ".part");
        try (OutputStream out = new FileOutputStream(part, true)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = body.read(buf)) > 0) out.write(buf, 0, n);
        }
        // Completion is judged by the part file's real length, not by len.
        long now = part.length();
        if (now < declared) return Json.map("offset", now, "done", false);

        // Tamamlandı: yükleme meta'sı silinir, dosya doğrulanıp indekslenir.
        new File(upDir, id + ".json").delete();
        try {
            Map<String, Object> m = adopt(part, Json.s(meta, "name"), "upload",
                    null, Json.s(meta, "title"));
            return Json.map("offset", now, "done", true, "media", m);
        } catch (Rejected e) {
            throw new MiniHttp.HttpError(422, Json.map(
                    "error", "Video bozuk veya yarım: " + e.getMessage(),
                    "problems", e.problems));
        }
    }

    /** maxAge'den eski yarım yükleme dosyalarını temizle. */
    public void cleanupUploads(long maxAge) {
        File[] files = upDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Age is counted from last modification, so a .part that was appended to recently
            // survives; .json and .part files are judged separately.
            if (platform.now() - f.lastModified() > maxAge) f.delete();
        }
    }

    // --- Cihazlar arası indirme (byte sayacı izlenebilir) ---

    /** id → {indirilen, toplam} */
    public final Map<String, long[]> downloads = new ConcurrentHashMap<>();

    public Map<String, Object> download(String id, String url, Map<String, String> headers,
                                        Map<String, Object> meta) throws Exception {
        File part = new File(dlDir, id + ".part");
        // An existing part file from an earlier failed attempt lets the transfer resume via Range.
        long have = part.exists() ? part.length() : 0;
        // The expected total starts from the peer's metadata size until the server reports one.
        long[] prog = new long[]{have, Json.n(meta, "size", 0L)};
        downloads.put(id, prog);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            if (code == 416) {  // aralık hatası: parça dosyası geçersiz, silinir
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                throw new Exception("aralık hatası");
            }
            if (code != 200 && code != 206) throw new Exception("HTTP " + code);
            long total;
            // For "bytes 500-999/1000" the total is 1000. A 200 reply carries the whole body, so
            // have is reset and the part file is opened for overwrite.
            if (code == 206) {
                String cr = conn.getHeaderField("Content-Range");
                total = cr != null && cr.contains("/")
                        ? Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim()) : 0;
            } else {
                // Unknown length gives -1, which disables the completeness check below.
                total = conn.getContentLengthLong();
                have = 0;  // sunucu Range'i yok saydı
            }
            prog[1] = total;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buf = new byte[256 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    have += n;
                    prog[0] = have;
                }
            }
            // The part file is kept here, so the next call resumes from what arrived.
            if (total > 0 && have < total) throw new Exception("eksik indirildi");
            // İndirilen dosya da yükleme gibi: özet + MP4 denetimi + indeks.
            String fileName = Json.s(meta, "file");
            // Without a file name one is built from the metadata: name "Trip" with type "image"
            // and no ext gives "Trip.jpg"; no name falls back to the id.
            if (fileName == null) {
                String ext = Json.s(meta, "ext");
                String base = Json.s(meta, "name") == null ? id : Json.s(meta, "name");
                if (ext == null) {
                    ext = "image".equals(Json.s(meta, "type")) ? ".jpg" : ".mp4";
                }
                fileName = base + ext;
            }
            // Passing id as expectedId rejects content whose digest differs from the requested id.
            Map<String, Object> m = adopt(part, fileName, "peer", id, Json.s(meta, "name"));
            downloads.remove(id);
            return m;
        } catch (Exception e) {
            downloads.remove(id);
            throw e;
        } finally {
            conn.disconnect();
        }
    }
}
