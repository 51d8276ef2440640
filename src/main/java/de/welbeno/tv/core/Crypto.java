/*
 * Static helpers over the JDK: UTF-8 conversion, lowercase hex, SHA-256, HMAC-SHA256, standard and
 * unpadded URL-safe base64, random bytes, and Ed25519 checks with a raw public key. Digest and MAC
 * failures are rethrown as IllegalStateException, while verifyEd25519 folds every failure into
 * false.
 */
package de.welbeno.tv.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Kodlama, özet ve imza yardımcıları. */
public final class Crypto {
  private Crypto() {}

  /**
   * One shared SecureRandom serves every call to random().
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /** X.509 SubjectPublicKeyInfo header in front of a raw 32-byte Ed25519 key. */
  private static final byte[] ED25519_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

  public static String str(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
  public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  public static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    // High nibble first, in lowercase, so byte 0xA5 gives "a5".
    for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }

  public static byte[] sha256(byte[] data) {
    // Java platforms must support SHA-256, so a failure here is turned into an unchecked
    // exception.
    try { return MessageDigest.getInstance("SHA-256").digest(data); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  public static byte[] hmac(byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
  /**
   * Surrounding whitespace, such as a trailing newline, is trimmed first. Invalid base64 throws
   * IllegalArgumentException.
   */
  public static byte[] fromB64(String s) { return Base64.getDecoder().decode(s.trim()); }
  /**
   * URL-safe with no padding: 6 bytes give 8 characters.
   */
  public static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  public static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

  /** Ed25519 check of sig over data with a raw 32-byte public key (base64); false when it does not hold. */
  public static boolean verifyEd25519(String rawKeyB64, byte[] data, byte[] sig) {
    try {
      byte[] raw = fromB64(rawKeyB64);
      // The fixed header plus the raw key form the DER structure that X509EncodedKeySpec expects.
      byte[] spki = new byte[ED25519_PREFIX.length + raw.length];
      System.arraycopy(ED25519_PREFIX, 0, spki, 0, ED25519_PREFIX.length);
      System.arraycopy(raw, 0, spki, ED25519_PREFIX.length, raw.length);
      PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
      Signature v = Signature.getInstance("Ed25519");
      v.initVerify(key);
      v.update(data);
      return v.verify(sig);
    } catch (Exception e) { return false; }
  }
}
