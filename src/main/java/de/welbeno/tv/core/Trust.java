package de.welbeno.tv.core;

/** Güvenilen imzalama anahtarları listesi. */
public final class Trust {
  /** {keyId, publicKey(base64 ham 32)} */
  public static final String[][] KEYS = {
    {"3b4114626bbd1d78", "DxzUzk0PyHQrv7Qm3JWCB1Vqjb4OBwTfI9Yaya1vi5U="}
  };
  /**
   * Never instantiated, since it only holds the static key table.
   */
  private Trust() {}
}
