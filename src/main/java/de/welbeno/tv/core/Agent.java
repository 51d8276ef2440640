/*
 * Ties this TV's saved site document, player state and verified licence (all loaded from dataDir
 * when it is constructed) to a local HTTP API, a relay client and a background thread that syncs
 * with the other TVs of the site every 30 seconds. Reads and changes of doc, state, license and
 * the USB lists happen while holding the Agent's own lock. Network calls, file copies and most
 * platform callbacks run outside that lock. Many changes end with platform.onPlan(). localPlan()
 * builds the plan from doc, state, the media store and the last USB scan, after a licence gate.
 * start() must follow construction to open the API and begin syncing.
 */
package de.welbeno.tv.core;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * TV ajanı: site belgesi, oynatıcı durumu, lisans, medya deposu, USB, yerel API ve
 * aynı sitedeki diğer TV'lerle eşitleme. Her şey dataDir altında Store ile tutulur.
 */
public final class Agent {
    /**
     * Filled by the caller before construction: dataDir holds every saved file, name is used only
     * when this TV first adds itself to a doc, and relay is handed to RelayClient.
     */
    public static final class Options {
        public File dataDir;
        public String name;
        public String relay;
        /** The port the menu shows; 0 takes a free one. */
        public int port = 47900;
    }

    /**
     * Pause between sync rounds; the thread sleeps first, so the first round runs 30 s after
     * start().
     */
    private static final long SYNC_MS = 30000L;
    /**
     * One day in milliseconds, used for the licence's days left and passed to
     * store.cleanupUploads.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final Platform platform;
    private final Options opts;
    private final String id;
    private final File siteFile, stateFile, licenseFile;
    private final MediaStore store;
    private final Stats stats;

    /**
     * The site document, read and replaced under the Agent lock and written to site.json after
     * each change.
     */
    private Map<String, Object> doc;
    /** volume, muted, paused, manual */
    private Map<String, Object> state;
    /** The verified licence JSON {customer, start, end}, or null. */
    private Map<String, Object> license;
    /**
     * Metadata of the media last reported as started, or just {id} when neither the store nor the
     * USB scan knows it; shown by status().
     */
    private Map<String, Object> nowPlaying;
    /**
     * Result of the last USB scan: drives as given, playable files and rejected files with their
     * problems. onUsb swaps in whole new lists under the lock and never edits them in place.
     */
    private List<Object> usbDrives = new ArrayList<>(), usbFiles = new ArrayList<>(), usbBad = new ArrayList<>();
    private MiniHttp http;
    private RelayClient relay;

    public Agent(Platform platform, Options opts) {
        this.platform = platform;
        this.opts = opts;
        // The hardware id is this TV's key in the doc's device list and the target id in commands.
        this.id = platform.hwId();
        siteFile = new File(opts.dataDir, "site.json");
        stateFile = new File(opts.dataDir, "state.json");
        licenseFile = new File(opts.dataDir, "license.bttvlic");
        store = new MediaStore(opts.dataDir, platform);
        stats = new Stats(opts.dataDir);
        Map<String, Object> saved = Store.readObj(siteFile);
        // A missing or unreadable site.json gives a fresh doc; a saved one goes through
        // Site.normalize.
        doc = saved == null ? Site.newDoc(opts.name, id, platform.now()) : Site.normalize(saved);
        // The server does not exist yet, so port() gives opts.port here; start() runs selfEntry
        // again once the real port is known.
        selfEntry();
        state = Store.readObj(stateFile);
        // Defaults when state.json is missing: volume 80, not muted, not paused, no manual list.
        if (state == null) state = Json.map("volume", 80L, "muted", false, "paused", false, "manual", null);
        // The kept licence is verified again on every load.
        try { license = verify(Store.readObj(licenseFile)); }
        catch (Exception e) { license = null; if (licenseFile.exists()) platform.log("Lisans gecersiz: " + e.getMessage()); }
    }

    public void start() throws Exception {
        http = new MiniHttp(opts.port, this::handle);
        // The server is created first so that http.port() now gives the bound port (with opts.port
        // 0, the free one picked), and selfEntry records that port for peers.
        synchronized (this) { selfEntry(); }
        relay = new RelayClient(this, opts.relay);
        relay.start();
        // An interrupt ends the loop; any other failure of a round is logged and the next round
        // still runs.
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(SYNC_MS); sync(); }
                catch (InterruptedException e) { return; }
                catch (Exception e) { platform.log("Esitleme: " + e); }
            }
        }, "bttv-sync");
        // A daemon thread does not keep the JVM running on its own.
        t.setDaemon(true);
        t.start();
    }

    public String id() { return id; }

    /**
     * Before start() this is the configured port, which may still be 0.
     */
    public int port() { return http == null ? opts.port : http.port(); }

    // ---- site doc ----

    /** Adds this TV to the doc or keeps its entry current; bumps and saves on a change. */
    private boolean selfEntry() {
        // The fields peers need to reach this TV; each is compared with the stored entry below.
        Map<String, Object> current = Json.map("platform", platform.platform(), "model", platform.model(),
                "ips", new ArrayList<Object>(platform.localIPv4()), "port", (long) port());
        Map<String, Object> me = Site.device(doc, id, true);
        if (me == null) {
            // A new entry gets the next number from Site.nextNo and opts.name; the name is set
            // only here, so a later rename in the doc is kept.
            me = Json.map("id", id, "no", Site.nextNo(doc), "name", opts.name);
            Json.lOrEmpty(doc, "devices").add(me);
        } else {
            boolean same = true;
            // The port is cast to long above so it compares equal to a parsed JSON number, which
            // Json makes a Long; for example a stored 47900L against (long) 47900 counts as the
            // same.
            for (Map.Entry<String, Object> e : current.entrySet()) same &= Objects.equals(e.getValue(), me.get(e.getKey()));
            // Nothing differs: no bump and no save, and false tells acceptDoc it must save on its
            // own.
            if (same) return false;
        }
        me.putAll(current);
        Site.bump(doc, id, platform.now());
        saveDoc();
        return true;
    }

    /** Takes a newer doc of the same site, or any doc while this one has no account (claim). */
    synchronized boolean acceptDoc(Map<String, Object> posted, boolean claim) {
        // Accepted when the siteId matches and Site.isNewer holds, or when claim is set and this
        // doc has no account. A local POST to /api/site passes claim true, while sync passes
        // false.
        boolean newer = Objects.equals(posted.get("siteId"), doc.get("siteId")) && Site.isNewer(posted, doc);
        if (!newer && !(claim && Json.m(doc, "account") == null)) return false;
        doc = Site.normalize(posted);
        // selfEntry saves only when it changes the entry; otherwise the accepted doc is saved
        // here, so it reaches disk either way.
        if (!selfEntry()) saveDoc();
        return true;
    }

    private void saveDoc() { Store.write(siteFile, doc); }

    private void saveState() { Store.write(stateFile, state); }

    /**
     * Json.s gives null when doc has no settings map or no usbMode.
     */
    public synchronized String usbMode() { return Json.s(Json.m(doc, "settings"), "usbMode"); }

    public synchronized void setUsbMode(String mode) {
        Json.m(doc, "settings").put("usbMode", mode);
        Site.bump(doc, id, platform.now());
        saveDoc();
    }

    /**
     * A shallow copy, so callers can iterate outside the lock; the playlist maps inside are still
     * shared.
     */
    public synchronized List<Object> playlists() { return new ArrayList<>(Json.lOrEmpty(doc, "playlists")); }

    public synchronized Map<String, Object> relayIdent() {
        String secret = Json.s(Json.m(doc, "account"), "secret");
        // Without an account secret there is nothing to prove, and null is returned.
        if (secret == null) return null;
        String siteId = Json.s(doc, "siteId");
        return Json.map("siteId", siteId, "device", id, "proof", RelayClient.proof(secret, siteId));
    }

    // ---- licence ----

    /** Checks a .bttvlic file: a trusted keyId and a valid Ed25519 signature over data. */
    static Map<String, Object> verify(Map<String, Object> file) throws Exception {
        if (file == null) throw new Exception("Lisans dosyasi okunamadi");
        String key = null;
        // Trust.KEYS holds pairs {keyId, base64 raw key}; if an id appears twice, the last match
        // is used.
        for (String[] k : Trust.KEYS) if (k[0].equals(Json.s(file, "keyId"))) key = k[1];
        if (key == null) throw new Exception("Lisans anahtari taninmiyor");
        String data = Json.s(file, "data"), sig = Json.s(file, "sig");
        if (data == null || sig == null) throw new Exception("Lisans dosyasi eksik");
        // The signature covers the decoded data bytes, not the file's JSON text. Only after it
        // holds is data parsed as the licence. Bad base64 throws IllegalArgumentException out of
        // verify.
        byte[] bytes = Crypto.fromB64(data);
        if (!Crypto.verifyEd25519(key, bytes, Crypto.fromB64(sig))) throw new Exception("Lisans imzasi gecersiz");
        // Json.obj throws on broken JSON and gives null for a top level that is not an object,
        // which the next check reports.
        Map<String, Object> lic = Json.obj(Crypto.str(bytes));
        if (lic == null) throw new Exception("Lisans icerigi okunamadi");
        return lic;
    }

    private Map<String, Object> installLicense(byte[] content) throws Exception {
        Map<String, Object> file;
        // Unparsable file text becomes null, so verify reports it as an unreadable file.
        try { file = Json.obj(Crypto.str(content)); } catch (IllegalArgumentException e) { file = null; }
        // Verification runs outside the lock; only the write and the swap below are locked.
        Map<String, Object> lic = verify(file);
        synchronized (this) {
            // The whole signed file is saved, not just the licence, so the constructor can verify
            // it again on the next load.
            Store.write(licenseFile, file);
            license = lic;
        }
        platform.onPlan();
        return licenseInfo();
    }

    private synchronized Map<String, Object> licenseInfo() {
        if (license == null) return null;
        Object end = license.get("end");
        // Partial days round up: an end 36 hours ahead gives ceil(1.5) = 2. Twelve hours after the
        // end gives ceil(-0.5), which casts to 0. There is no daysLeft without an end.
        Long daysLeft = end == null ? null : (long) Math.ceil((Json.n(license, "end", 0L) - platform.now()) / (double) DAY_MS);
        return Json.map("customer", license.get("customer"), "end", end, "daysLeft", daysLeft);
    }

    // ---- plan ----

    public synchronized Map<String, Object> localPlan() {
        long now = platform.now();
        Map<String, Object> me = Site.device(doc, id, true);
        // Checked in order: no licence, before start, at or after end, then this TV marked
        // removed. The first that holds replaces the plan with just that message. A missing start
        // or end leaves that side open, and now equal to end already counts as EXPIRED.
        String gate = license == null ? "NO_LICENSE"
                : license.get("start") != null && now < Json.n(license, "start", 0L) ? "NOT_YET"
                : license.get("end") != null && now >= Json.n(license, "end", 0L) ? "EXPIRED"
                : Json.b(me, "removed") ? "REVOKED" : null;
        Map<String, Object> p = gate != null ? Json.map("message", gate) : plan(now);
        // ips and device are added to gated and normal plans alike, so a blocked screen can still
        // show how to reach this TV.
        p.put("ips", platform.localIPv4());
        p.put("device", me == null ? null : Json.map("no", me.get("no"), "name", me.get("name")));
        return p;
    }

    /** The plan behind the licence gate. */
    synchronized Map<String, Object> plan(long now) {
        List<Object> items = new ArrayList<>();
        // Every stored media id goes into a "local" playlist, which Site.resolve gets alongside
        // the manual list from state.
        for (String mid : store.ids()) items.add(Json.map("media", mid));
        Map<String, Object> local = Site.asPlaylist(Json.map("id", "local", "name", "Yerel", "items", items), "local");
        Map<String, Object> pl = Site.resolve(doc, id, now, Json.m(state, "manual"), local);
        Map<String, Object> media = new LinkedHashMap<>();
        // Only items that playable() accepts enter media, keyed by id in playlist order; a
        // repeated id keeps one entry.
        for (Object o : Json.lOrEmpty(pl, "items")) {
            String mid = Json.s(Json.asMap(o), "media");
            Map<String, Object> m = playable(mid);
            if (m != null) media.put(mid, m);
        }
        // UNCLAIMED_EMPTY appears only when nothing resolved and the doc has no account; volume
        // falls back to 80.
        return Json.map("message", pl == null && Json.m(doc, "account") == null ? "UNCLAIMED_EMPTY" : null,
                "paused", Json.b(state, "paused"), "volume", Json.n(state, "volume", 80L), "muted", Json.b(state, "muted"),
                "playlist", pl, "media", media, "site", Json.m(doc, "settings"));
    }

    /** {path, type, name} of a media that can play now: stored and not bad, or a USB file present. */
    private Map<String, Object> playable(String mid) {
        // For the same id, the store wins over the USB scan.
        boolean stored = store.has(mid);
        Map<String, Object> meta = stored ? store.get(mid) : usbFile(mid);
        if (meta == null) return null;
        String path = stored ? store.path(mid).getAbsolutePath() : Json.s(meta, "path");
        // The file is checked on disk on each call, so a deleted file or pulled drive drops out
        // before the next scan.
        if (!new File(path).exists()) return null;
        return Json.map("path", path, "type", meta.get("type"), "name", meta.get("name"));
    }

    private synchronized Map<String, Object> usbFile(String mid) {
        // Looks up the last scan by its "usb:" plus absolute path ids. The lock is reentrant, so
        // callers that already hold it can call this.
        for (Object o : usbFiles) if (Objects.equals(mid, Json.s(Json.asMap(o), "id"))) return Json.asMap(o);
        return null;
    }

    // ---- commands and reports ----

    public Map<String, Object> command(String deviceId, String action, Object value) throws Exception {
        // Another TV's id goes to forward(); null or this TV's id acts here.
        if (deviceId != null && !deviceId.equals(id)) return forward(deviceId, action, value);
        synchronized (this) {
            switch (String.valueOf(action)) {
                case "play": state.put("paused", false); break;
                case "pause": state.put("paused", true); break;
                case "volume":
                    // The value may be a number or numeric text. Other text throws
                    // NumberFormatException. The result is clamped to 0..100, so "150" gives 100
                    // and -5 gives 0.
                    long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
                    state.put("volume", Math.max(0L, Math.min(100L, v)));
                    break;
                case "mute": state.put("muted", true); break;
                case "unmute": state.put("muted", false); break;
                case "playlist": state.put("manual", Site.asPlaylist(Site.playlist(doc, value == null ? null : String.valueOf(value)), "manual")); break;
                case "clear": state.put("manual", null); break;
                case "release":
                    // Ejects every known drive root and drops a USB manual list; the drive lists
                    // stay until the next onUsb.
                    for (Object d : usbDrives) platform.ejectUsb(Json.s(Json.asMap(d), "root"));
                    dropUsbList();
                    break;
                default: // next, prev, identify, reload: the player acts on them
            }
            // state is saved for every action, even ones that change nothing.
            saveState();
        }
        // Every action, handled above or not, reaches the platform after the lock is released.
        platform.onCommand(Json.map("action", action, "value", value));
        return Json.map("ok", true);
    }

    /** Posts a command for another TV of the site to that TV's API. */
    private Map<String, Object> forward(String deviceId, String action, Object value) throws Exception {
        Map<String, Object> dev;
        synchronized (this) { dev = Site.device(doc, deviceId, false); }
        if (dev == null) throw new MiniHttp.HttpError(404, "Cihaz bulunamadi");
        // Addresses are tried in order. Status 0 (no answer, as Http.json reports it) moves on to
        // the next address. Any other non-200 status stops at once with that status and body. The
        // body names the device, so the receiving TV acts on it itself.
        for (String base : urls(dev)) {
            Http.Resp r = Http.json("POST", base + "/api/command", null, Json.map("device", deviceId, "action", action, "value", value), 10000);
            if (r.status == 200) return r.body;
            if (r.status != 0) throw new MiniHttp.HttpError(r.status, r.body != null ? r.body : Json.map("error", "HTTP " + r.status));
        }
        // Reached when every address failed to connect, or the entry lists no ips.
        throw new MiniHttp.HttpError(502, "Cihaza ulasilamadi");
    }

    private static List<String> urls(Map<String, Object> dev) {
        List<String> out = new ArrayList<>();
        for (Object ip : Json.lOrEmpty(dev, "ips")) out.add("http://" + ip + ":" + Json.n(dev, "port", 47900L));
        return out;
    }

    public void report(String deviceId, Map<String, Object> event) {
        String ev = Json.s(event, "event"), mid = Json.s(event, "media");
        // Store metadata first, then the USB scan; both may be missing, leaving meta null.
        Map<String, Object> meta = store.get(mid) != null ? store.get(mid) : usbFile(mid);
        if ("start".equals(ev)) {
            // A start only records nowPlaying; nothing goes to stats.
            synchronized (this) { nowPlaying = meta != null ? meta : Json.map("id", mid); }
            return;
        }
        // Events other than start, end and error are ignored.
        if (!"end".equals(ev) && !"error".equals(ev)) return;
        String device, list;
        synchronized (this) {
            device = Json.s(Site.device(doc, id, true), "name");
            Map<String, Object> pl = Site.playlist(doc, Json.s(event, "playlist"));
            // Falls back to the raw playlist id from the event when the doc has no playlist by
            // that id.
            list = pl != null ? Json.s(pl, "name") : Json.s(event, "playlist");
        }
        // Seconds are rounded to a whole number, and the completed flag is true only for "end".
        stats.add(platform.now(), device, mid, Json.s(meta, "name"), list, Json.s(event, "source"),
                Math.round(Json.d(event, "seconds", 0)), "end".equals(ev), Json.s(event, "error"));
        // A stored media that fails drops out until it is fetched or uploaded again.
        if ("error".equals(ev) && store.get(mid) != null) store.markBad(mid, String.valueOf(Json.s(event, "error")));
    }

    public Map<String, Object> status() {
        // Storage, download progress and relay status are gathered before the lock is taken.
        Map<String, Object> storage = store.storage();
        Map<String, Object> downloads = new LinkedHashMap<>();
        // Each download's long[] holds bytes done at index 0 and total at index 1.
        for (Map.Entry<String, long[]> e : store.downloads.entrySet())
            downloads.put(e.getKey(), Json.map("done", e.getValue()[0], "total", e.getValue()[1]));
        Map<String, Object> relayStatus = relay == null ? null : relay.status();
        synchronized (this) {
            Map<String, Object> me = Site.device(doc, id, true);
            // me is this TV's own entry, which selfEntry adds whenever the doc lacks it.
            return Json.map("id", id, "no", me.get("no"), "name", me.get("name"),
                    "platform", platform.platform(), "model", platform.model(), "ips", platform.localIPv4(), "port", (long) port(),
                    "volume", Json.n(state, "volume", 80L), "muted", Json.b(state, "muted"), "paused", Json.b(state, "paused"),
                    "license", licenseInfo(), "storage", storage, "nowPlaying", nowPlaying,
                    "usb", Json.map("drives", usbDrives, "files", usbFiles, "bad", usbBad), "usbMode", usbMode(),
                    "relay", relayStatus, "downloads", downloads);
        }
    }

    // ---- USB ----

    public void onUsb(List<Map<String, Object>> drives, List<String> added) {
        // Rescans every present drive, not only the newly added ones.
        List<Object> files = new ArrayList<>(), bad = new ArrayList<>();
        for (Map<String, Object> d : drives) walk(new File(Json.s(d, "root")), files, bad);
        for (String root : added) {
            // Licence files are looked for only at the top level of newly added drives. Each is
            // installed on its own, and a rejected one is logged and skipped.
            File[] lics = new File(root).listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".bttvlic"));
            if (lics != null) for (File f : lics) {
                try { installLicense(MiniHttp.readFile(f)); platform.log("Lisans yuklendi: " + f); }
                catch (Exception e) { platform.log("Lisans reddedildi (" + f.getName() + "): " + e.getMessage()); }
            }
        }
        String mode;
        synchronized (this) {
            usbDrives = new ArrayList<>(drives);
            usbFiles = files;
            usbBad = bad;
            // A drive that went away drops the USB list it fed.
            Map<String, Object> manual = Json.m(state, "manual");
            // If the manual list came from USB and any of its items is missing from the new scan,
            // the whole list is cleared and saved.
            if ("usb".equals(Json.s(manual, "source"))) for (Object o : Json.lOrEmpty(manual, "items")) {
                if (usbFile(Json.s(Json.asMap(o), "media")) == null) { dropUsbList(); saveState(); break; }
            }
            mode = usbMode();
        }
        // With a new drive, mode "play" or "copy" picks the matching action. Both actions end in
        // onPlan, as does the last branch, so each call refreshes the plan once.
        if (!added.isEmpty() && "play".equals(mode)) playUsb();
        else if (!added.isEmpty() && "copy".equals(mode)) copyUsb();
        else platform.onPlan();
    }

    private void dropUsbList() {
        if ("usb".equals(Json.s(Json.m(state, "manual"), "source"))) state.put("manual", null);
    }

    private static void walk(File dir, List<Object> files, List<Object> bad) {
        File[] list = dir.listFiles();
        if (list == null) return;
        // Sorting gives the scan a stable name order.
        Arrays.sort(list);
        for (File f : list) {
            String name = f.getName();
            // Names starting with a dot are skipped, folders included.
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) { walk(f, files, bad); continue; }
            String type = Mp4Probe.kind(name);
            // Files that Mp4Probe.kind does not type are not media and are skipped silently; typed
            // files whose probe fails go to the bad list.
            if (type == null) continue;
            Map<String, Object> probe = Mp4Probe.probe(f, name);
            if (!Json.b(probe, "ok")) { bad.add(Json.map("name", name, "path", f.getAbsolutePath(), "problems", probe.get("problems"))); continue; }
            files.add(Json.map("id", "usb:" + f.getAbsolutePath(), "name", name.substring(0, name.lastIndexOf('.')), "file", name,
                    "path", f.getAbsolutePath(), "type", type, "size", f.length(), "duration", probe.get("duration"), "problems", probe.get("problems")));
        }
    }

    /** The USB files become the manual list, source "usb". */
    public void playUsb() {
        synchronized (this) {
            List<Object> items = new ArrayList<>();
            // Items follow scan order.
            for (Object o : usbFiles) items.add(Json.map("media", Json.s(Json.asMap(o), "id")));
            Map<String, Object> pl = Site.asPlaylist(Json.map("id", "usb", "name", "USB", "items", items), "usb");
            // A null result from Site.asPlaylist leaves the current manual list and state.json
            // untouched.
            if (pl != null) { state.put("manual", pl); saveState(); }
        }
        platform.onPlan();
    }

    /** Copies the good USB files into the store; the copies play as the manual list. */
    public void copyUsb() {
        List<Object> files;
        // A snapshot is taken under the lock; copying runs without it.
        synchronized (this) { files = new ArrayList<>(usbFiles); }
        List<Object> items = new ArrayList<>();
        for (Object o : files) {
            Map<String, Object> f = Json.asMap(o);
            // The temporary file sits in store.dlDir, named from 6 random bytes (8 base64url
            // characters) plus ".part". store.adopt takes it into the store and returns metadata
            // holding the new id.
            File tmp = new File(store.dlDir, "usb-" + Crypto.b64url(Crypto.random(6)) + ".part");
            try {
                MediaStore.copy(new File(Json.s(f, "path")), tmp);
                items.add(Json.map("media", store.adopt(tmp, Json.s(f, "file"), "usb", null, Json.s(f, "name")).get("id")));
            } catch (Exception e) {
                // A failed copy deletes its partial file and skips just that file.
                tmp.delete();
                platform.log("USB kopyalanamadi (" + Json.s(f, "file") + "): " + e.getMessage());
            }
        }
        synchronized (this) {
            // The copies live in the store, and the list is marked "manual" rather than "usb",
            // unlike playUsb's list.
            Map<String, Object> pl = Site.asPlaylist(Json.map("id", "usb-copy", "name", "USB", "items", items), "manual");
            if (pl != null) { state.put("manual", pl); saveState(); }
        }
        platform.onPlan();
    }

    // ---- TVs of one site ----

    private synchronized List<Map<String, Object>> peers() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Active devices other than this one, as a new list that callers iterate without the lock.
        for (Map<String, Object> d : Site.activeDevices(doc)) if (!id.equals(d.get("id"))) out.add(d);
        return out;
    }

    /** One round: this TV's own entry, a newer doc from the other TVs, the needed media from a TV that has it, old uploads out. */
    void sync() {
        boolean changed = false;
        synchronized (this) { selfEntry(); }
        // Per peer, the first address that answers 200 with a JSON body is used and the rest are
        // skipped. acceptDoc keeps the doc only if it is newer for the same site.
        for (Map<String, Object> peer : peers()) {
            for (String base : urls(peer)) {
                Http.Resp r = Http.json("GET", base + "/api/site", null, null, 8000);
                if (r.status != 200 || r.body == null) continue;
                changed |= acceptDoc(r.body, false);
                break;
            }
        }
        List<String> needed;
        // needed is computed after the doc merge, so media named by a doc just accepted is fetched
        // in the same round.
        synchronized (this) { needed = new ArrayList<>(Site.needed(doc, id)); }
        for (String mid : needed) {
            if (mid == null || store.has(mid)) continue;
            Map<String, Object> meta;
            synchronized (this) { meta = Site.media(doc, mid); }
            fetch:
            for (Map<String, Object> peer : peers()) {
                for (String base : urls(peer)) {
                    try {
                        store.download(mid, base + "/api/media/" + mid, new HashMap<>(), meta);
                        changed = true;
                        break fetch;
                    } catch (Exception e) { platform.log("Indirme " + mid + " (" + base + "): " + e.getMessage()); }
                }
            }
        }
        store.cleanupUploads(DAY_MS);
        // The player is told only when a doc was accepted or a media was downloaded.
        if (changed) platform.onPlan();
    }

    // ---- local API ----

    private MiniHttp.Response handle(MiniHttp.Request r) throws Exception {
        String p = r.path, m = r.method;
        if (!p.startsWith("/api/")) {
            // Non-API paths come from the platform's web assets, with "/" mapped to index.html. A
            // path holding ".." gets 404 without a read.
            byte[] asset = p.contains("..") ? null : platform.webAssets().read(p.equals("/") ? "index.html" : p.substring(1));
            if (asset == null) throw new MiniHttp.HttpError(404, "Bulunamadi");
            return MiniHttp.Response.bytes(mime(p.equals("/") ? "index.html" : p), asset);
        }
        if (p.equals("/api/status") && m.equals("GET")) return ok(status());
        if (p.equals("/api/command") && m.equals("POST")) {
            Map<String, Object> b = r.json();
            // A body without device targets this TV.
            return ok(command(b.get("device") != null ? Json.s(b, "device") : id, Json.s(b, "action"), b.get("value")));
        }
        if (p.equals("/api/site") && m.equals("GET")) { synchronized (this) { return ok(doc); } }
        if (p.equals("/api/site") && m.equals("POST")) {
            // Claim is set, so a TV without an account takes any posted doc. The answer carries
            // the flag and the current rev.
            boolean accepted = acceptDoc(r.json(), true);
            if (accepted) platform.onPlan();
            synchronized (this) { return ok(Json.map("accepted", accepted, "rev", doc.get("rev"))); }
        }
        if (p.equals("/api/media") && m.equals("GET")) return ok(store.list());
        if (p.startsWith("/api/media/")) {
            String mid = p.substring("/api/media/".length());
            // GET streams the stored file. DELETE removes it and refreshes the plan. Anything
            // else, or an unknown id, gives 404.
            if (m.equals("GET") && store.has(mid)) return MiniHttp.Response.file(store.path(mid), mime(store.path(mid).getName()));
            if (m.equals("DELETE") && store.remove(mid)) { platform.onPlan(); return ok(Json.map("ok", true)); }
            throw new MiniHttp.HttpError(404, "Medya bulunamadi");
        }
        if (p.equals("/api/upload") && m.equals("POST")) {
            Map<String, Object> b = r.json();
            // A missing name becomes "null" through String.valueOf, and size defaults to 0.
            return ok(store.createUpload(String.valueOf(Json.s(b, "name")), Json.n(b, "size", 0L), Json.s(b, "title")));
        }
        if (p.startsWith("/api/upload/")) {
            String uid = p.substring("/api/upload/".length());
            // A negative offset means the upload is unknown. GET reports where to resume. PUT
            // appends the body at the offset given in the query, or -1 when it is absent. Other
            // methods fall through to the final 404.
            long offset = store.uploadOffset(uid);
            if (offset < 0) throw new MiniHttp.HttpError(404, "Yukleme bulunamadi");
            if (m.equals("GET")) return ok(Json.map("id", uid, "offset", offset));
            if (m.equals("PUT")) {
                Map<String, Object> res = store.appendUpload(uid, queryLong(r, "offset", -1L), r.body, r.length);
                if (Json.b(res, "done")) platform.onPlan();
                return ok(res);
            }
        }
        if (p.equals("/api/stats") && m.equals("GET"))
            return ok(stats.query(queryLong(r, "from", 0L), queryLong(r, "to", Long.MAX_VALUE), (int) queryLong(r, "limit", 1000L)));
        if (p.equals("/api/license") && m.equals("POST")) {
            // Any failure to read or verify becomes a 400 carrying the reason.
            try { return ok(Json.map("license", installLicense(MiniHttp.readStream(r.body)))); }
            catch (Exception e) { throw new MiniHttp.HttpError(400, "Lisans reddedildi: " + e.getMessage()); }
        }
        throw new MiniHttp.HttpError(404, "Bulunamadi");
    }

    private static MiniHttp.Response ok(Object body) { return MiniHttp.Response.json(200, body); }

    private static long queryLong(MiniHttp.Request r, String key, long def) {
        // Long.parseLong(null) also throws NumberFormatException, so a missing key and non-numeric
        // text both give def.
        try { return Long.parseLong(r.query.get(key)); } catch (NumberFormatException e) { return def; }
    }

    private static String mime(String name) {
        // Guessed from the extension: unknown gives application/octet-stream, and text types get a
        // UTF-8 charset, so "index.html" gives "text/html; charset=utf-8".
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "application/octet-stream" : t.startsWith("text/") ? t + "; charset=utf-8" : t;
    }
}
