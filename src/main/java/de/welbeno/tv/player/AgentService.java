package de.welbeno.tv.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import de.welbeno.tv.core.Agent;
import de.welbeno.tv.core.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The foreground service. It keeps the agent running in the background and reports
 * the USB volumes it finds to the agent.
 */
public class AgentService extends Service {

  /**
   * From API 26 a service started from the background must use startForegroundService and then
   * call startForeground soon after; onCreate does that through foreground().
   */
  public static void start(Context c) {
    Intent i = new Intent(c, AgentService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  private PowerManager.WakeLock wakeLock;
  private WifiManager.MulticastLock multicastLock;
  private WifiManager.WifiLock wifiLock;

  @Override public void onCreate() {
    super.onCreate();
    // Runs before any other setup so startForeground is called within the time allowed after
    // startForegroundService.
    foreground();

    // Keep multicast reception and Wi-Fi at full performance while the service runs.
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wm != null) {
      multicastLock = wm.createMulticastLock("bttv");
      // Not reference counted, so the single release() in onDestroy fully drops the lock.
      multicastLock.setReferenceCounted(false);
      multicastLock.acquire();
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "bttv");
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire();
    }

    // A partial wakelock keeps the CPU running even when the screen is off.
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bttv:agent");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }

    new Thread(() -> {
      try {
        // App.agent lives for the whole process, so a service recreated in the same process reuses
        // the running agent instead of starting a second one.
        if (App.agent == null) {
          Agent.Options o = new Agent.Options();
          o.dataDir = new File(getFilesDir(), "agent");
          o.name = Build.MODEL;
          o.relay = System.getProperty("bttv.relay", "https://relay.example");
          Agent a = new Agent(new AndroidPlatform(this), o);
          a.start();
          // Published only after start() returns, so scanUsb and listeners never see an agent that
          // has not started.
          App.agent = a;
          App.AgentListener l = App.listener;
          if (l != null) l.onPlan();
        }
        // A null event always reports the current volumes to the agent, even when nothing changed.
        scanUsb(null);
        // With no UI listening and overlay permission granted, open the player screen.
        if (App.listener != null) return;
        if (!Settings.canDrawOverlays(this)) return;
        try {
          startActivity(new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
          // A failed background launch is ignored.
        }
      } catch (Exception e) {
        // On failure App.agent stays null, and every later scanUsb returns without doing anything.
        App.log("Servis baslatilamadi: " + e);
      }
    }, "bttv-start").start();

    // Rescan on every media mount, unmount, eject and removal.
    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_MEDIA_MOUNTED);
    f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    f.addAction(Intent.ACTION_MEDIA_EJECT);
    f.addAction(Intent.ACTION_MEDIA_REMOVED);
    f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    // Media broadcasts carry the mount point as a file: URI; without this scheme the filter
    // matches none of them.
    f.addDataScheme("file");
    registerReceiver(usbReceiver, f);
  }

  private void foreground() {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel ch = new NotificationChannel("bttv", "Ad Player",
          NotificationManager.IMPORTANCE_MIN);
      nm.createNotificationChannel(ch);
      b = new Notification.Builder(this, "bttv");
    } else b = new Notification.Builder(this);
    Notification n = b.setContentTitle("Ad Player")
        .setContentText("Reklam oynatıcı çalışıyor")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true).build();
    // The notification id must not be 0, or startForeground fails.
    startForeground(41, n);
  }

  private final Set<String> roots = new LinkedHashSet<>();

  private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      // onReceive runs on the main thread, and scanUsb does file I/O and may wait on the lock held
      // by another scan.
      new Thread(() -> scanUsb(intent), "bttv-usb").start();
    }
  };

  /**
   * Walks /storage looking for readable volumes and hands them to the agent.
   */
  private synchronized void scanUsb(Intent mediaEvent) {
    Agent a = App.agent;
    if (a == null) return;

    Set<String> found = new LinkedHashSet<>();
    File storage = new File("/storage");
    File[] vols = storage.listFiles();
    if (vols != null) for (File v : vols) {
      String n = v.getName();
      if (n.equals("emulated") || n.equals("self") || n.equals("sdcard0")) continue; // internal
      if (!v.isDirectory() || !v.canRead()) continue;
      found.add(v.getAbsolutePath());
    }

    // A MOUNTED event also contributes its own path if it is readable.
    if (mediaEvent != null && mediaEvent.getData() != null
        && Intent.ACTION_MEDIA_MOUNTED.equals(mediaEvent.getAction())) {
      Uri u = mediaEvent.getData();
      if (u.getPath() != null && new File(u.getPath()).canRead()) {
        found.add(u.getPath());
      }
    }
    // Applied after the listing because a removed mount point may still be listed and readable
    // when the event arrives.
    if (mediaEvent != null && mediaEvent.getData() != null
        && !Intent.ACTION_MEDIA_MOUNTED.equals(mediaEvent.getAction())
        && mediaEvent.getData().getPath() != null) {
      // UNMOUNTED/EJECT/REMOVED — drop the path that went away.
      found.remove(mediaEvent.getData().getPath());
    }
    // Test hooks: the `bttv.fakeusb` system property, or a `usb-deneme` folder in the
    // external files dir containing an `.aktif` marker file, are treated as USB roots.
    String prop = System.getProperty("bttv.fakeusb");
    File deneme = new File(getExternalFilesDir(null), "usb-deneme");
    boolean flagActive = deneme.isDirectory() && new File(deneme, ".aktif").exists();
    if (flagActive) found.add(deneme.getAbsolutePath());
    if (prop != null) found.add(prop);

    // Newly appeared roots = found now but not known before.
    List<String> added = new ArrayList<>();
    for (String r : found) if (!roots.contains(r)) added.add(r);
    // Covers removals too. For example, with roots {A, B} and found {A}, added is empty, but found
    // lacks B, so changed is true.
    boolean changed = !added.isEmpty() || !found.containsAll(roots) || !roots.containsAll(found);
    roots.clear(); roots.addAll(found);

    // Only event-driven scans that change nothing are dropped. Startup and usb-rescan scans always
    // report.
    if (!changed && mediaEvent != null) return;

    List<Map<String, Object>> list = new ArrayList<>();
    // The label is the last path segment, e.g. "/storage/1234-ABCD" gives "1234-ABCD".
    for (String r : found) list.add(Json.map("root", r, "label", new File(r).getName()));
    a.onUsb(list, added);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "usb-rescan".equals(intent.getAction()))
      new Thread(() -> scanUsb(null)).start();
    // START_STICKY makes the system recreate the service after a kill and call this with a null
    // intent, hence the null check.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Throws if the receiver was never registered, e.g. when onCreate failed early.
    try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
    if (multicastLock != null) multicastLock.release();
    if (wifiLock != null) wifiLock.release();
    if (wakeLock != null) wakeLock.release();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
