/*
 * Implements the agent core's Platform interface on Android: it identifies the device (platform
 * kind, model, hashed hardware id), supplies time, logging, IPv4 addresses and storage space,
 * serves web files from the app assets under www/, and forwards agent plan and command events to
 * whatever App.listener is set at that moment.
 */
package de.welbeno.tv.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import de.welbeno.tv.core.Crypto;
import de.welbeno.tv.core.MiniHttp;
import de.welbeno.tv.core.Platform;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Glue between the agent core and the Android device. */
public final class AndroidPlatform implements Platform {
  private final Context ctx;
  private final AssetManager assets;

  public AndroidPlatform(Context c) {
    this.ctx = c.getApplicationContext();
    this.assets = ctx.getAssets();
  }

  @Override public String platform() {
    // The Fire TV check runs before the leanback feature check, so an Amazon device that also
    // reports leanback still yields "firetv".
    String m = (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase(Locale.ROOT);
    if (m.contains("amazon") || m.startsWith("aft")) return "firetv";
    if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "androidtv";
    return "android";
  }

  @Override public String model() { return Build.MANUFACTURER + " " + Build.MODEL; }

  @Override public String hwId() {
    String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    // If ANDROID_ID is null, string concatenation puts the text "null" in its place, so a hash is
    // still produced.
    String raw = id + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD;
    // Only the first 24 characters of the hex SHA-256 digest are kept.
    return Crypto.hex(Crypto.sha256(Crypto.utf8(raw))).substring(0, 24);
  }

  @Override public long now() { return System.currentTimeMillis(); }

  @Override public void log(String msg) { App.log(msg); }

  @Override public List<String> localIPv4() {
    List<String> out = new ArrayList<>();
    try {
      // An exception partway through the scan is swallowed, so the caller gets whatever addresses
      // were collected up to that point, possibly none.
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
          if (a instanceof Inet4Address) out.add(a.getHostAddress());
      }
    } catch (Exception ignored) {}
    return out;
  }

  @Override public long freeBytes(File dir) {
    // A value of -1 signals that the path could not be queried, not that no space is free.
    try { return new StatFs(dir.getPath()).getAvailableBytes(); } catch (Exception e) { return -1; }
  }

  @Override public long totalBytes(File dir) {
    try { return new StatFs(dir.getPath()).getTotalBytes(); } catch (Exception e) { return -1; }
  }

  @Override public MiniHttp.AssetSource webAssets() {
    return path -> {
      // A missing or unreadable asset yields null rather than an exception.
      try (InputStream in = assets.open("www/" + path)) { return MiniHttp.readStream(in); }
      catch (Exception e) { return null; }
    };
  }

  @Override public boolean ejectUsb(String root) {
    // Ejecting is not supported on this platform.
    return false;
  }

  @Override public void onPlan() {
    // The volatile listener is read once into a local, so a concurrent clear between the null
    // check and the call cannot cause a NullPointerException.
    App.AgentListener l = App.listener;
    if (l != null) l.onPlan();
  }

  @Override public void onCommand(Map<String, Object> cmd) {
    App.AgentListener l = App.listener;
    if (l != null) l.onCommand(cmd);
  }
}
