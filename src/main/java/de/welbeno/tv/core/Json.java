/*
 * Minimal JSON reader and writer, plus getters that tolerate null. obj() runs the
 * recursive-descent Parser, whose cursor i moves through the text; stringify() walks Maps,
 * Iterables, Numbers and Booleans and writes everything else as a quoted string. The getters
 * return null or the given default when the map is null, the key is missing or the value has
 * another type. This lets chains like s(m(doc, "account"), "secret") skip null checks.
 */
package de.welbeno.tv.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Küçük JSON yardımcısı: nesneler LinkedHashMap, diziler ArrayList, sayılar Long ya da Double. */
public final class Json {
  private Json() {}

  /** Parses a JSON text whose top level is an object; another top level gives null. */
  public static Map<String, Object> obj(String text) {
    Parser p = new Parser(text);
    Object v = p.value();
    p.space();
    // After the value only whitespace may follow; any other trailing text throws
    // IllegalArgumentException with its position.
    if (p.i < text.length()) throw p.error();
    return asMap(v);
  }

  public static String stringify(Object v) {
    StringBuilder sb = new StringBuilder();
    write(sb, v);
    return sb.toString();
  }

  /** map("a", 1, "b", 2) → {a:1, b:2}; a mutable, ordered map. */
  public static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    // An odd last argument is dropped. A repeated key keeps its first position with the later
    // value.
    for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
    return m;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> asMap(Object v) { return v instanceof Map ? (Map<String, Object>) v : null; }

  public static Map<String, Object> m(Map<String, Object> map, String key) { return map == null ? null : asMap(map.get(key)); }

  @SuppressWarnings("unchecked")
  public static List<Object> l(Map<String, Object> map, String key) {
    Object v = map == null ? null : map.get(key);
    return v instanceof List ? (List<Object>) v : null;
  }

  /** The list itself when present (changes reach the map), else a new empty list. */
  public static List<Object> lOrEmpty(Map<String, Object> map, String key) {
    List<Object> v = l(map, key);
    return v != null ? v : new ArrayList<>();
  }

  public static String s(Map<String, Object> map, String key) {
    Object v = map == null ? null : map.get(key);
    // Non-string values are turned into text, so 5L gives "5".
    return v == null ? null : String.valueOf(v);
  }

  public static long n(Map<String, Object> map, String key, long def) {
    Object v = map == null ? null : map.get(key);
    // Doubles are truncated, so 2.9 gives 2.
    return v instanceof Number ? ((Number) v).longValue() : def;
  }

  public static double d(Map<String, Object> map, String key, double def) {
    Object v = map == null ? null : map.get(key);
    return v instanceof Number ? ((Number) v).doubleValue() : def;
  }

  /**
   * Only Boolean.TRUE counts; the string "true" gives false.
   */
  public static boolean b(Map<String, Object> map, String key) { return map != null && Boolean.TRUE.equals(map.get(key)); }

  private static void write(StringBuilder sb, Object v) {
    // JSON has no form for NaN or infinity, so they are written as null.
    if (v == null || (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()))) sb.append("null");
    else if (v instanceof Number || v instanceof Boolean) sb.append(v);
    else if (v instanceof Map) {
      sb.append('{'); boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (!first) sb.append(','); first = false;
        quote(sb, String.valueOf(e.getKey())); sb.append(':'); write(sb, e.getValue());
      }
      sb.append('}');
    } else if (v instanceof Iterable) {
      sb.append('['); boolean first = true;
      for (Object x : (Iterable<?>) v) { if (!first) sb.append(','); first = false; write(sb, x); }
      sb.append(']');
    } else quote(sb, String.valueOf(v));
  }

  private static void quote(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default: if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
      }
    }
    sb.append('"');
  }

  private static final class Parser {
    final String t; int i;
    Parser(String t) { this.t = t; }

    IllegalArgumentException error() { return new IllegalArgumentException("JSON hatali, konum " + i); }
    void space() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }
    /**
     * Skips whitespace and peeks without consuming, throwing at the end of the text.
     */
    char next() { space(); if (i >= t.length()) throw error(); return t.charAt(i); }
    void expect(char c) { if (next() != c) throw error(); i++; }

    Object value() {
      char c = next();
      if (c == '{') {
        Map<String, Object> m = new LinkedHashMap<>(); i++;
        if (next() == '}') { i++; return m; }
        while (true) {
          if (next() != '"') throw error();
          String k = string(); expect(':'); m.put(k, value());
          if (next() == ',') { i++; continue; }
          expect('}'); return m;
        }
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>(); i++;
        if (next() == ']') { i++; return l; }
        while (true) {
          l.add(value());
          if (next() == ',') { i++; continue; }
          expect(']'); return l;
        }
      }
      if (c == '"') return string();
      // Literals are matched as prefixes at i, without checking what follows them.
      if (t.startsWith("true", i)) { i += 4; return true; }
      if (t.startsWith("false", i)) { i += 5; return false; }
      if (t.startsWith("null", i)) { i += 4; return null; }
      return number();
    }

    String string() {
      StringBuilder sb = new StringBuilder(); i++;
      while (true) {
        if (i >= t.length()) throw error();
        char c = t.charAt(i++);
        if (c == '"') return sb.toString();
        if (c != '\\') { sb.append(c); continue; }
        if (i >= t.length()) throw error();
        char e = t.charAt(i++);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u':
            if (i + 4 > t.length()) throw error();
            // Four hex digits become one UTF-16 char, so a surrogate pair arrives as two escapes.
            // Non-hex digits throw NumberFormatException, which is an IllegalArgumentException
            // like the other errors.
            sb.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); i += 4; break;
          // Any other escaped char is kept as is, which covers \", \\ and \/.
          default: sb.append(e);
        }
      }
    }

    Object number() {
      int start = i;
      while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
      String s = t.substring(start, i);
      try {
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        return Double.parseDouble(s);
      } catch (NumberFormatException e) { i = start; throw error(); }
    }
  }
}
