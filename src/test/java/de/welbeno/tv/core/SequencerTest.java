/*
 * Checks that Sequencer steps through a playlist, skipping media an Available filter rejects,
 * repeating an item its repeat count times and wrapping both ways; setting the same list again
 * keeps the position but takes the new fields, and nothing available yields null.
 */
package de.welbeno.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SequencerTest {
  @Test public void repeatsAnItemSkipsWhatIsMissingAndWrapsBothWays() {
    Map<String, Object> pl = Json.map("id", "p", "items",
        List.of(Json.map("media", "a", "repeat", 2L), Json.map("media", "b"), Json.map("media", "c")));
    Sequencer seq = new Sequencer();
    Sequencer.Available noB = m -> !"b".equals(m);
    assertTrue(seq.setPlaylist(pl));
    StringBuilder order = new StringBuilder();
    // With b filtered out and a repeated twice, five steps give a, a, c, then wrap round to a, a.
    for (int i = 0; i < 5; i++) order.append(Json.s(seq.next(noB), "media"));
    assertEquals("aacaa", order.toString());
    assertEquals("c", Json.s(seq.prev(noB), "media"));
    assertFalse(seq.setPlaylist(Json.map("id", "p", "items", pl.get("items"), "name", "renamed")));
    assertEquals("renamed", Json.s(seq.playlist(), "name"));   // kept position, new fields
    assertNull(seq.next(m -> false));
  }
}
