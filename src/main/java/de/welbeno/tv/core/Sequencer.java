/*
 * Tracks the play position through a playlist map. order lists item indices and is shuffled when
 * the playlist's shuffle flag is set, pos indexes into order, and rep counts repeats of the
 * current item. setPlaylist() must be called before next() or prev() return anything, and it
 * resets the position only when signature() changes. next() and prev() walk order in a circle, ask
 * the Available callback whether each item's media can play, and return null when none can.
 */
package de.welbeno.tv.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Playlist sequencer. Shuffle shuffles the item order and reshuffles each round. */
public final class Sequencer {
    private Map<String, Object> playlist;
    private final List<Integer> order = new ArrayList<>();
    private int pos = -1;
    private int rep = 0;
    public String sig = "";

    /** Playlist signature: id|source|shuffle|items[media,repeat,duration]. */
    public static String signature(Map<String, Object> playlist) {
        if (playlist == null) return "";
        StringBuilder s = new StringBuilder();
        // Only fields that shape the sequence go into the signature, so changing other playlist
        // fields keeps the current position.
        s.append(playlist.get("id")).append('|').append(playlist.get("source")).append('|').append(Json.b(playlist, "shuffle"));
        for (Object o : Json.lOrEmpty(playlist, "items")) {
            Map<String, Object> it = Json.asMap(o);
            // A missing repeat counts as 1 and a missing duration as 0.0.
            s.append('|').append(it.get("media")).append(',').append(Json.n(it, "repeat", 1L)).append(',').append(Json.d(it, "duration", 0.0));
        }
        return s.toString();
    }

    /**
     * → true when the sequence RESTARTED (signature changed). With the same signature the new
     * playlist replaces the stored one (gap, until, name...) and the position is kept.
     */
    public boolean setPlaylist(Map<String, Object> playlist) {
        String s = signature(playlist);
        // With the same signature, only the map is swapped; pos, rep and order are kept.
        if (s.equals(sig)) { this.playlist = playlist; return false; }
        this.playlist = playlist;
        this.sig = s;
        // pos = -1 means nothing is current, so the first next() lands on order index 0.
        pos = -1;
        rep = 0;
        order.clear();
        if (playlist != null) for (int i = 0; i < Json.lOrEmpty(playlist, "items").size(); i++) order.add(i);
        if (playlist != null && Json.b(playlist, "shuffle")) Collections.shuffle(order);
        return true;
    }

    public Map<String, Object> playlist() { return playlist; }

    public Map<String, Object> current() {
        if (playlist == null || pos < 0 || pos >= order.size()) return null;
        // order maps a position to an index in items.
        return Json.asMap(Json.l(playlist, "items").get(order.get(pos)));
    }

    /** → next playable item honoring repeat; skips items that are not available. */
    public Map<String, Object> next(Available available) {
        if (playlist == null || order.isEmpty()) return null;
        Map<String, Object> cur = current();
        // With repeat=3, next() returns the same item three times: once when advancing with rep=0,
        // then with rep=1 and rep=2; at rep=2, 3 < 3 fails and it advances. The repeat is skipped
        // if the media is no longer available.
        if (cur != null && rep + 1 < Json.n(cur, "repeat", 1L)
                && available.has(Json.s(cur, "media"))) {
            rep++;
            return cur;
        }
        List<Object> items = Json.l(playlist, "items");
        // At most order.size() steps are taken, so one full circle with no available item returns
        // null, with pos left where the walk ended.
        for (int i = 0; i < order.size(); i++) {
            pos++;
            if (pos >= order.size()) {
                pos = 0;
                // The order is reshuffled each time the walk wraps back to the start, which makes
                // every round different.
                if (Json.b(playlist, "shuffle")) Collections.shuffle(order);
            }
            Map<String, Object> cand = Json.asMap(items.get(order.get(pos)));
            if (available.has(Json.s(cand, "media"))) {
                rep = 0;
                return cand;
            }
        }
        return null;
    }

    public Map<String, Object> prev(Available available) {
        if (playlist == null || order.isEmpty()) return null;
        List<Object> items = Json.l(playlist, "items");
        for (int i = 0; i < order.size(); i++) {
            pos--;
            // Stepping back wraps to the last position without reshuffling, and rep is reset when
            // an item is found.
            if (pos < 0) pos = order.size() - 1;
            Map<String, Object> cand = Json.asMap(items.get(order.get(pos)));
            if (available.has(Json.s(cand, "media"))) {
                rep = 0;
                return cand;
            }
        }
        return null;
    }

    public interface Available {
        boolean has(String media);
    }
}
