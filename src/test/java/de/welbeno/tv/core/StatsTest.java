/*
 * Writes two stat rows through Stats into a temporary folder and reads them back with query,
 * checking that quotes and commas in fields survive and that query keeps to its time range and row
 * limit.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void quotedFieldsComeBackAndQueryKeepsToRangeAndLimit() throws Exception {
    Stats stats = new Stats(tmp.getRoot());
    // t2 is 40 days after t1, that is 3,456,000,000 ms later.
    long t1 = 1_780_000_000_000L, t2 = t1 + 40L * 24 * 3600 * 1000;   // two months
    stats.add(t1, "TV \"1\"", "m1", "Yaz, kampanya", "Sabah", "usb", 5, true, null);
    stats.add(t2, "TV 2", "m2", "Kis", "Liste", "local", 7, false, "kod 1");

    Map<String, Object> first = Json.asMap(stats.query(0, Long.MAX_VALUE, 10).get(0));
    assertEquals(List.of(t1, "TV \"1\"", "Yaz, kampanya", 5L, true),
        List.of(first.get("ts"), first.get("device"), first.get("name"), first.get("seconds"), first.get("ok")));
    // A lower bound of t1 + 1 leaves out the t1 row, so only t2's remains.
    assertEquals(1, stats.query(t1 + 1, Long.MAX_VALUE, 10).size());
    assertEquals(1, stats.query(0, Long.MAX_VALUE, 1).size());
  }
}
