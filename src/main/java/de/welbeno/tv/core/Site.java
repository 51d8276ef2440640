/*
 * Holds a site document as nested maps and lists and works out what a given device should play.
 * normalize fills in the seven list keys, the default settings and rev. newDoc, bump and isNewer
 * create revisions, advance them and order them by rev, then updatedAt, then the by string.
 * resolve normalizes its input, then tries in turn an active emergency, a manual list, the best
 * matching schedule, the best assignment and a local list, using targetScore and ruleActive to
 * decide matches. needed gathers the media ids that assignments, enabled schedules and the
 * emergency reference for the device.
 */
package de.welbeno.tv.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Saf siteDoc çekirdeği. Android sınıflarını DEĞİL, yalnız yerel {@link Json}/{@link Crypto}
 * API'lerini kullanır.
 */
public final class Site {
  /**
   * Keys that normalize guarantees hold a List; any other value, including null, is replaced by an
   * empty ArrayList.
   */
  private static final String[] LISTS = {"branches","groups","devices","media","playlists","assignments","schedules"};
  private Site() {}

  /**
   * Mutates and returns d, or a fresh map when d is null. Stored settings override the defaults
   * key by key, so settings {gap:5} become usbMode play, gap 5, lang tr.
   */
  public static Map<String, Object> normalize(Map<String, Object> d) {
    if (d == null) d = new LinkedHashMap<>();
    for (String key : LISTS) if (!(d.get(key) instanceof List)) d.put(key, new ArrayList<>());
    Map<String, Object> settings = Json.m(d, "settings");
    Map<String, Object> defaults = Json.map("usbMode", "play", "gap", 0L, "lang", "tr");
    if (settings != null) defaults.putAll(settings);
    d.put("settings", defaults);
    // Rewrites rev through Json.n so that a missing rev becomes 0.
    d.put("rev", Json.n(d, "rev", 0L));
    return d;
  }

  /**
   * The site id is S followed by 9 random bytes in URL-safe base64; rev starts at 1, and account
   * and emergency are present as null keys.
   */
  public static Map<String, Object> newDoc(String name, String by, long now) {
    return normalize(Json.map("format","bttv-site","v",1L,"siteId","S"+Crypto.b64url(Crypto.random(9)),
      "rev",1L,"updatedAt",now,"by",by,"name",name,"account",null,"emergency",null));
  }

  /**
   * True when left should win over right: higher rev first, then later updatedAt, then the larger
   * by string. The by values go through String.valueOf, so a missing by is compared as the text
   * null. Equal documents give false; a null left always loses, and a non-null left beats a null
   * right.
   */
  public static boolean isNewer(Map<String, Object> left, Map<String, Object> right) {
    if (left == null) return false; if (right == null) return true;
    long ra = Json.n(left,"rev",0L), rb = Json.n(right,"rev",0L);
    if (ra != rb) return ra > rb;
    long ta = Json.n(left,"updatedAt",0L), tb = Json.n(right,"updatedAt",0L);
    if (ta != tb) return ta > tb;
    return String.valueOf(left.get("by")).compareTo(String.valueOf(right.get("by"))) > 0;
  }

  /**
   * Marks a local edit: rev goes up by one (0 to 1 when missing) and the editor and time are
   * stamped, which is what isNewer compares.
   */
  public static void bump(Map<String, Object> d, String by, long now) {
    d.put("rev", Json.n(d,"rev",0L)+1); d.put("updatedAt", now); d.put("by", by);
  }

  public static List<Map<String, Object>> activeDevices(Map<String, Object> d) {
    List<Map<String, Object>> out = new ArrayList<>();
    // Skips entries that are not maps and devices flagged removed.
    for (Object x : Json.lOrEmpty(d,"devices")) { Map<String, Object> v = Json.asMap(x); if (v==null||Json.b(v,"removed")) continue; out.add(v); }
    return out;
  }

  /**
   * With any true a removed device is still returned; otherwise only a non-removed match counts.
   * id must be non-null because id.equals is called.
   */
  public static Map<String, Object> device(Map<String, Object> d, String id, boolean any) {
    if (d == null) return null;
    for (Object x : Json.lOrEmpty(d,"devices")) { Map<String, Object> v = Json.asMap(x); if (v==null||!id.equals(v.get("id"))) continue; if (any||!Json.b(v,"removed")) return v; }
    return null;
  }

  /**
   * The next device number is one above the highest no, so no devices gives 1 and numbers 3 and 7
   * give 8; gaps are not reused.
   */
  public static long nextNo(Map<String, Object> d) {
    long max = 0; for (Object x : Json.lOrEmpty(d,"devices")) { Map<String, Object> v = Json.asMap(x); max = Math.max(max, Json.n(v,"no",0L)); }
    return max + 1;
  }

  // ─── hedef eşleşmesi & zamanlama ───
  static int targetScore(Map<String, Object> dev, Map<String, Object> target) {
    // Specificity score of a target for this device: all 0, branch 1, group 2, device 3. No match,
    // an unknown type or null input gives -1; higher scores win in resolve.
    if (dev == null || target == null) return -1;
    String t = Json.s(target,"type"), id = Json.s(target,"id");
    if ("all".equals(t)) return 0;
    if ("branch".equals(t)) return id != null && id.equals(dev.get("branchId")) ? 1 : -1;
    // A group matches when the device's groupIds list contains the target id.
    if ("group".equals(t)) { List<Object> groups = Json.l(dev, "groupIds"); return groups != null && groups.contains(id) ? 2 : -1; }
    if ("device".equals(t)) return id != null && id.equals(dev.get("id")) ? 3 : -1;
    return -1;
  }
  static int bestScore(Map<String, Object> dev, List<Object> targets) {
    // A null target list applies to every device with score 0, while an empty list scores -1 and
    // matches none.
    if (targets == null) return targetScore(dev, Json.map("type","all"));
    int best = -1; for (Object t : targets) best = Math.max(best, targetScore(dev, Json.asMap(t)));
    return best;
  }

  private static int minutes(String text) {
    // Parses H:MM or HH:MM into minutes since midnight, clamping hours to 23 and minutes to 59, so
    // 25:70 becomes 1439; anything else gives -1.
    if (text == null||!text.matches("^\\d{1,2}:\\d{2}$")) return -1;
    String[] p = text.split(":"); return Math.min(23, Integer.parseInt(p[0]))*60 + Math.min(59, Integer.parseInt(p[1]));
  }
  /**
   * Maps Calendar's Sunday=1..Saturday=7 to ISO Monday=1..Sunday=7: Sunday (1) gives ((1+5)%7)+1 =
   * 7, and Monday (2) gives 1.
   */
  public static int isoWeekday(Calendar c) { return ((c.get(Calendar.DAY_OF_WEEK)+5)%7)+1; }
  public static boolean ruleActive(Map<String, Object> rule, Calendar cal) {
    // A rule is off only when enabled is explicitly false; a missing flag counts as enabled.
    if (rule == null || Boolean.FALSE.equals(rule.get("enabled"))) return false;
    int minute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
    int from = minutes(Json.s(rule,"from")), to = minutes(Json.s(rule,"to"));
    List<Object> days = Json.l(rule,"days"); int weekday = isoWeekday(cal);
    // Geçersiz ya da eşit saatler: saat aralığı yok, yalnız gün/tarih süzgeci uygulanır.
    if (from < 0 || to < 0 || from == to) {
      return hasDay(days, weekday) && dateOk(rule, cal); }
    // Same-day range: the start is inclusive and the end exclusive, so 08:00-12:00 covers 08:00
    // through 11:59.
    if (from < to) return minute >= from && minute < to && hasDay(days, weekday) && dateOk(rule, cal);
    // Gece yarısını aşan aralık: bitişten önceki dakikalar önceki güne aittir.
    if (minute >= from) return hasDay(days, weekday) && dateOk(rule, cal);
    // For 22:00-06:00, 02:00 on Tuesday is checked against Monday, its day and its date; Monday's
    // predecessor is Sunday (7).
    if (minute < to) { int prev = weekday == 1 ? 7 : weekday-1; Calendar day = (Calendar) cal.clone(); day.add(Calendar.DAY_OF_MONTH, -1); return hasDay(days, prev) && dateOk(rule, day); }
    // Reached for minutes between the end and the start of an overnight range, such as 10:00 for
    // 22:00-06:00.
    return false;
  }
  private static boolean hasDay(List<Object> days, int weekday) {
    // An absent or empty days list allows every weekday; non-numeric entries are ignored.
    if (days==null||days.isEmpty()) return true;
    for (Object d : days) if (d instanceof Number && ((Number)d).intValue()==weekday) return true;
    return false;
  }
  private static boolean dateOk(Map<String,Object> rule, Calendar cal) {
    // Dates compare as zero-padded yyyy-MM-dd strings, which sort in calendar order; dateFrom and
    // dateTo are both inclusive, and empty bounds are ignored.
    String today = String.format(Locale.ROOT,"%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    String from = Json.s(rule,"dateFrom"), to = Json.s(rule,"dateTo");
    if (from!=null&&!from.isEmpty()&&today.compareTo(from)<0) return false;
    if (to!=null&&!to.isEmpty()&&today.compareTo(to)>0) return false;
    return true;
  }

  static Map<String, Object> playlist(Map<String, Object> d, String id) {
    // Returns the first playlist with this id; a null id gives null.
    if (id==null) return null; for (Object x : Json.lOrEmpty(d,"playlists")) { Map<String, Object> v = Json.asMap(x); if (v!=null&&id.equals(v.get("id"))) return v; } return null;
  }
  static Map<String, Object> asPlaylist(Map<String, Object> pl, String source) {
    // Null or empty item lists give null. repeat is raised to at least 1, so 0 or -2 become 1;
    // duration defaults to 0.0; source records which rule chose the list.
    if (pl == null) return null; List<Object> items = Json.l(pl,"items"); if (items==null||items.isEmpty()) return null;
    List<Object> clean = new ArrayList<>();
    for (Object x : items) { Map<String, Object> item = Json.asMap(x); long reps = Math.max(1L, Json.n(item,"repeat",1L));
      clean.add(Json.map("media",Json.s(item,"media"),"repeat",reps,"duration",Json.d(item,"duration",0.0))); }
    return Json.map("id",pl.get("id"),"name",pl.get("name"),"items",clean,"shuffle",Json.b(pl,"shuffle"),"gap",Json.n(pl,"gap",0L),"source",source);
  }

  /** Öncelik: acil > (varsa) yerel manuel liste > merkezi plan/atama > yerel liste > null. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> resolve(Map<String, Object> doc, String myId, long nowMs, Map<String, Object> manual, Map<String, Object> local) {
    // normalize mutates the caller's document in place before any lookup.
    doc = normalize(doc);
    Map<String, Object> dev = device(doc, myId, false), em = Json.m(doc,"emergency");
    // The emergency applies only to a known, non-removed device that its targets match; a null
    // targets list matches every device.
    if (dev != null && em != null && Json.b(em,"active") && bestScore(dev, Json.l(em,"targets")) >= 0) {
      long until = Json.n(em,"until",0L);
      // An until of 0 means no end; otherwise the emergency stops at that millisecond.
      if (until == 0 || nowMs < until) {
        Map<String, Object> r = null;
        // A playlistId takes precedence over mediaIds. If it names a missing or empty playlist, r
        // stays null and resolution falls through to the manual list.
        if (Json.s(em,"playlistId") != null) r = asPlaylist(playlist(doc, Json.s(em,"playlistId")), "emergency");
        else if (Json.l(em,"mediaIds") != null && !Json.l(em,"mediaIds").isEmpty()) {
          List<Object> items = new ArrayList<>(); for (Object id : Json.l(em,"mediaIds")) items.add(Json.map("media",id,"repeat",1L));
          String name = Json.s(em,"name"); r = asPlaylist(Json.map("id","emergency","name",name==null?"Acil Reklam":name,"items",items), "emergency");
        }
        if (r != null) { r.put("until", until==0?null:until); return r; }
      }
    }
    // A manual list keeps its own source when set; the copy is shallow.
    if (manual != null && Json.l(manual,"items") != null && !Json.l(manual,"items").isEmpty()) {
      Map<String, Object> copy = new LinkedHashMap<>(manual); if (copy.get("source")==null) copy.put("source","manual"); return copy;
    }
    if (dev != null) {
      // Schedules are evaluated in the default time zone.
      Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(nowMs);
      Map<String, Object> bestRule = null; int bestRank = -1, bestStart = -1;
      // Among active rules whose playlist exists, the most specific target wins. Ties go to the
      // later start time, and a rule without valid times counts as starting at 0. Example: an
      // active group rule at 08:00-18:00 and an active device rule at 12:00-13:00 give the device
      // rule, since 3 > 2.
      for (Object x : Json.lOrEmpty(doc,"schedules")) { Map<String, Object> rule = Json.asMap(x); int score = bestScore(dev, Json.l(rule,"targets"));
        if (score < 0 || !ruleActive(rule, cal) || playlist(doc, Json.s(rule,"playlistId")) == null) continue;
        int start = Math.max(0, minutes(Json.s(rule,"from"))); if (score>bestRank || (score==bestRank && start>bestStart)) { bestRank=score; bestStart=start; bestRule=rule; } }
      if (bestRule != null) { Map<String, Object> plan = asPlaylist(playlist(doc, Json.s(bestRule,"playlistId")), "schedule");
        if (plan != null) { plan.put("ruleId", bestRule.get("id")); plan.put("ruleName", bestRule.get("name")); return plan; } }
      // Assignments ignore time. The highest targetScore with an existing playlist wins, and on
      // equal scores the earlier entry stays because the comparison is strict.
      int assignmentScore = -1; Map<String, Object> assignment = null;
      for (Object x : Json.lOrEmpty(doc,"assignments")) { Map<String, Object> candidate = Json.asMap(x); int score = targetScore(dev, Json.m(candidate,"target"));
        if (score > assignmentScore && playlist(doc, Json.s(candidate,"playlistId")) != null) { assignmentScore = score; assignment = candidate; } }
      // If the chosen playlist has no items, plan is null and control drops to the local list
      // without trying other assignments.
      if (assignment != null) { Map<String, Object> plan = asPlaylist(playlist(doc, Json.s(assignment,"playlistId")), "assignment"); if (plan != null) return plan; }
    }
    if (local != null && Json.l(local,"items") != null && !Json.l(local,"items").isEmpty()) {
      // A local list always gets source local, overriding any source it already carries.
      Map<String, Object> copy = new LinkedHashMap<>(local); copy.put("source","local"); return copy;
    }
    return null;
  }

  /** Bu aygıta (atama, etkin plan ve acil durum listelerinde) gerekecek medya kimlikleri. */
  @SuppressWarnings("unchecked")
  public static Set<String> needed(Map<String, Object> doc, String myId) {
    // Unlike resolve, this ignores times, days, dates and the emergency's until: every enabled
    // schedule targeting the device contributes, including later slots.
    Set<String> out = new LinkedHashSet<>(); if (doc == null) return out;
    Map<String, Object> dev = device(doc, myId, false); if (dev == null) return out;
    for (Object x : Json.lOrEmpty(doc, "assignments")) { Map<String, Object> a = Json.asMap(x);
      if (targetScore(dev, Json.m(a, "target")) >= 0) addPl(doc, Json.s(a, "playlistId"), out); }
    for (Object x : Json.lOrEmpty(doc, "schedules")) { Map<String, Object> sr = Json.asMap(x);
      // Only an explicit enabled false excludes a rule here.
      if (Boolean.FALSE.equals(sr.get("enabled"))) continue;
      if (bestScore(dev, Json.l(sr, "targets")) >= 0) addPl(doc, Json.s(sr, "playlistId"), out); }
    Map<String, Object> em = Json.m(doc, "emergency");
    if (em != null && Json.b(em, "active") && bestScore(dev, Json.l(em, "targets")) >= 0) {
      addPl(doc, Json.s(em, "playlistId"), out);
      // Ids pass through String.valueOf, so a numeric id is stored as its text.
      for (Object id : Json.lOrEmpty(em, "mediaIds")) out.add(String.valueOf(id));
    }
    return out;
  }
  private static void addPl(Map<String, Object> doc, String pid, Set<String> out) {
    // A missing playlist adds nothing; otherwise each item's media id is added.
    Map<String, Object> pl = playlist(doc, pid); if (pl == null) return;
    for (Object it : Json.lOrEmpty(pl, "items")) { Map<String, Object> m = Json.asMap(it); out.add(Json.s(m, "media")); }
  }

  public static Map<String, Object> media(Map<String, Object> doc, String id) {
    // Looks up a media entry by id; id must be non-null.
    for (Object x : Json.lOrEmpty(doc,"media")) { Map<String, Object> v = Json.asMap(x); if (v!=null&&id.equals(v.get("id"))) return v; } return null;
  }
}
