/*
 * Tests Site's pure rules: which source resolve picks for a device, when a time-window rule with
 * days and an end date is active, and how isNewer orders two doc versions. The resolve test builds
 * one doc that matches every layer, then turns layers off one at a time so the next one in
 * priority shows through.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SiteTest {
  private static Map<String, Object> list(String id) {
    return Json.map("id", id, "name", id, "items", List.of(Json.map("media", "m-" + id)));
  }

  /**
   * Resolves for device tv with a fixed local fallback and returns the plan's source and id joined
   * by a colon, e.g. emergency:em.
   */
  private static String source(Map<String, Object> doc, long now, Map<String, Object> manual) {
    Map<String, Object> local = Json.map("id", "local", "items", List.of(Json.map("media", "m-local")));
    Map<String, Object> plan = Site.resolve(doc, "tv", now, manual, local);
    return Json.s(plan, "source") + ":" + Json.s(plan, "id");
  }

  @Test public void resolveOrdersEmergencyManualScheduleAssignmentLocal() {
    long now = System.currentTimeMillis();
    Map<String, Object> doc = Site.newDoc("Cafe", "phone", 1L);
    Json.l(doc, "devices").add(Json.map("id", "tv", "no", 1L, "branchId", "b1", "groupIds", List.of("g1")));
    for (String id : new String[]{"em", "sched", "all", "mine"}) Json.l(doc, "playlists").add(list(id));
    // The emergency targets group g1, which the device belongs to, and runs for one more minute.
    Map<String, Object> em = Json.map("active", true, "playlistId", "em", "targets", List.of(Json.map("type", "group", "id", "g1")), "until", now + 60000);
    doc.put("emergency", em);
    // From and to are both 00:00; the schedule:sched result at an arbitrary now shows such a rule
    // counts as active all day.
    Map<String, Object> rule = Json.map("id", "r1", "playlistId", "sched", "targets", List.of(Json.map("type", "branch", "id", "b1")), "from", "00:00", "to", "00:00");
    Json.l(doc, "schedules").add(rule);
    Json.l(doc, "assignments").add(Json.map("target", Json.map("type", "all"), "playlistId", "all"));
    Json.l(doc, "assignments").add(Json.map("target", Json.map("type", "device", "id", "tv"), "playlistId", "mine"));
    Map<String, Object> manual = Json.map("id", "man", "items", List.of(Json.map("media", "m-man")));

    assertEquals("emergency:em", source(doc, now, manual));
    em.put("until", now);   // until is exclusive
    assertEquals("manual:man", source(doc, now, manual));
    assertEquals("schedule:sched", source(doc, now, null));
    rule.put("enabled", false);
    assertEquals("assignment:mine", source(doc, now, null));   // the device target beats "all"
    Json.l(doc, "assignments").clear();
    assertEquals("local:local", source(doc, now, null));
  }

  private static Calendar at(int day, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    c.set(2026, Calendar.DECEMBER, day, hour, minute, 0);   // 14 December 2026 is a Monday
    return c;
  }

  @Test public void overnightRuleGivesEarlyHoursToThePreviousDay() {
    // Day 1 is Monday here, as the dateTo comment below shows, and the window crosses midnight.
    Map<String, Object> monday = Json.map("from", "22:00", "to", "06:00", "days", List.of(1L));
    assertTrue(Site.ruleActive(monday, at(14, 23, 0)));
    assertTrue(Site.ruleActive(monday, at(15, 2, 0)));
    // Monday 02:00 belongs to Sunday's night, which this rule does not cover.
    assertFalse(Site.ruleActive(monday, at(14, 2, 0)));
    // The end time is exclusive, so Tuesday 06:00 is already outside.
    assertFalse(Site.ruleActive(monday, at(15, 6, 0)));
    monday.put("dateTo", "2026-12-14");   // Monday's night ends on Tuesday morning
    assertTrue(Site.ruleActive(monday, at(15, 2, 0)));
    monday.put("dateTo", "2026-12-13");
    // With dateTo before Monday, even Monday's own 23:00 is out.
    assertFalse(Site.ruleActive(monday, at(14, 23, 0)));
  }

  @Test public void newerDocWinsByRevThenTimeThenAuthor() {
    Map<String, Object> a = Json.map("rev", 3L, "updatedAt", 5L, "by", "a");
    assertTrue(Site.isNewer(Json.map("rev", 4L, "updatedAt", 1L, "by", "a"), a));
    // With equal rev, the later updatedAt wins.
    assertTrue(Site.isNewer(Json.map("rev", 3L, "updatedAt", 6L, "by", "a"), a));
    // With equal rev and time, by decides, and b beats a.
    assertTrue(Site.isNewer(Json.map("rev", 3L, "updatedAt", 5L, "by", "b"), a));
    assertFalse(Site.isNewer(a, a));
  }
}
