/*
 * Runs the whole player app under Robolectric as a TV starts it and drives it through its screen,
 * its boot receiver and the agent's local HTTP API. launch is the shared entry: it opens
 * PlayerActivity from the launcher intent, runs the recorded AgentService by hand and waits for
 * App.agent and the no-licence splash. App.agent is static and outlives each test, so tests that
 * change agent state restore it in finally blocks.
 */
package de.welbeno.tv.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import de.welbeno.tv.core.Agent;
import de.welbeno.tv.core.Crypto;
import de.welbeno.tv.core.Fixtures;
import de.welbeno.tv.core.Json;
import de.welbeno.tv.core.Site;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

/** The app as a TV starts it; the agent lives for the whole process, as App keeps it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Polls up to 800 times; each round advances the main looper 50 ms and sleeps 25 ms of real time
   * so background threads progress, about 20 s real and 40 s looper time before failing.
   */
  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 800);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(25);
    }
  }

  /**
   * Depth-first search for the first visible TextView whose text starts with prefix; null if none,
   * so callers can also assert a label is gone.
   */
  static TextView shown(View v, String prefix) {
    if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      TextView t = shown(((ViewGroup) v).getChildAt(i), prefix);
      if (t != null) return t;
    }
    return null;
  }

  /**
   * Depth-first search for the first view of the given type, visible or not, v itself included.
   */
  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type);
      if (t != null) return t;
    }
    return null;
  }

  /**
   * Calls the agent's local HTTP server on its actual port; callers read element 0 as the status
   * and element 1 as the body text.
   */
  private static Object[] api(String method, String path, byte[] body) throws Exception {
    return Fixtures.call(method, "http://127.0.0.1:" + App.agent.port() + path, null, body);
  }

  /** Uploads a file in one part through the local API; returns its media id. */
  private static String upload(File f) throws Exception {
    byte[] bytes = Files.readAllBytes(f.toPath());
    // Announces the name and size first; the reply carries the upload session id.
    String created = (String) api("POST", "/api/upload", Crypto.utf8(Json.stringify(Json.map("name", f.getName(), "size", (long) bytes.length))))[1];
    // All bytes go at offset 0 in one PUT, and the finishing reply holds the new media entry.
    String done = (String) api("PUT", "/api/upload/" + Json.s(Json.obj(created), "id") + "?offset=0", bytes)[1];
    return Json.s(Json.m(Json.obj(done), "media"), "id");
  }

  private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** The launcher starts the screen; the screen starts the service, which runs the agent. */
  private PlayerActivity launch() throws Exception {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, launcher).setup().get();
    // Robolectric only records the service start, so the test builds the service from that intent
    // and runs create and the start command itself.
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(AgentService.class.getName(), service.getComponent().getClassName());
    Robolectric.buildService(AgentService.class, service).create().startCommand(0, 1);
    until(() -> App.agent != null);
    View root = screen.getWindow().getDecorView();
    until(() -> shown(root, Strings.t("NO_LICENSE.t")) != null);
    return screen;
  }

  @Test public void startsToTheNoLicenseSplashWithThisTvsNumber() throws Exception {
    View root = launch().getWindow().getDecorView();
    assertTrue(shown(root, Strings.t("ip")).getText().toString().endsWith("TV 1"));
  }

  @Test public void bootStartsTheServiceAndTheScreen() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void menuAndRemoteCommandsGoThroughTheAgentAndBack() throws Exception {
    PlayerActivity screen = launch();
    View root = screen.getWindow().getDecorView();
    // The centre key opens the menu whose pause entry is clicked next.
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    shown(root, Strings.t("pause")).performClick();
    until(() -> Json.b(App.agent.status(), "paused"));
    assertTrue(shown(root, Strings.t("pause")) == null);   // the menu closed

    // With the menu closed, the up key changes the volume the agent reports in its status.
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    until(() -> Json.n(App.agent.status(), "volume", 0) == 90);

    // An identify command addressed to this agent's own id makes the screen show its TV number.
    App.agent.command(App.agent.id(), "identify", null);
    until(() -> shown(root, "TV 1") != null);
  }

  @Test public void servesTheWebPageOnItsPort() throws Exception {
    launch();
    Object[] page = api("GET", "/", null);
    assertEquals(200, page[0]);
    assertTrue(((String) page[1]).contains("/api/upload"));
  }

  @Test public void fakeUsbFolderSortsVideosAndCopyModeAdoptsTheGoodOne() throws Exception {
    launch();
    File usb = Files.createTempDirectory("usb").toFile();
    Fixtures.mp4(new File(usb, "good.mp4"), 42);
    // A file with an .mp4 name but text content, to be sorted as bad.
    try (FileOutputStream out = new FileOutputStream(new File(usb, "broken.mp4"))) { out.write(Crypto.utf8("this is not a video at all")); }
    App.agent.setUsbMode("copy");
    // Points the USB scan at the temporary folder; finally clears this and puts the mode back to
    // play for later tests.
    System.setProperty("bttv.fakeusb", usb.getPath());
    try {
      app.startService(new Intent(app, AgentService.class).setAction("usb-rescan"));
      // The service is built from the intent recorded with the usb-rescan action, and only its
      // create step is run.
      Robolectric.buildService(AgentService.class, shadowOf(app).getNextStartedService()).create();
      until(() -> Json.lOrEmpty(Json.m(App.agent.status(), "usb"), "bad").size() == 1);
      List<Object> files = Json.lOrEmpty(Json.m(App.agent.status(), "usb"), "files");
      // The good file is listed by its name without the .mp4 extension.
      assertEquals("good", Json.s(Json.asMap(files.get(0)), "name"));
      // The media id is the hex SHA-256 of the file's bytes; once the API serves it with 200, copy
      // mode has taken the file in.
      String id = Crypto.hex(Crypto.sha256(Files.readAllBytes(new File(usb, "good.mp4").toPath())));
      until(() -> {
        try { return (int) api("GET", "/api/media/" + id, null)[0] == 200; }
        catch (Exception e) { return false; }
      });
    } finally {
      System.clearProperty("bttv.fakeusb");
      App.agent.setUsbMode("play");
    }
  }

  @Test public void aCrashIsLoggedTheScreenScheduledAndTheErrorPassedOn() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> passedOn = new ArrayList<>();
    // A recording handler becomes the default so the test can see whether the crash is handed on.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    try {
      app.onCreate();   // captures the handler above as the previous one
      IllegalStateException boom = new IllegalStateException("boom");
      Thread worker = new Thread(() -> { throw boom; }, "bttv-worker");
      long at = System.currentTimeMillis();
      worker.start();
      worker.join();
      String log = Crypto.str(Files.readAllBytes(new File(app.getFilesDir(), "cokme-kaydi.txt").toPath()));
      // The log names the crashing thread at the end of a line and includes the exception and its
      // message.
      assertTrue(log, log.contains(" bttv-worker\n") && log.contains("IllegalStateException: boom"));
      ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
      assertEquals(PlayerActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
      // The alarm that reopens PlayerActivity is set about 3 s after the crash, within 1 s either
      // way.
      assertTrue(Math.abs(alarm.triggerAtTime - at - 3000) < 1000);
      // The same throwable reaches the previous handler exactly once.
      assertEquals(List.of(boom), passedOn);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test public void settingsMenuAsksForOverlayTogglesKioskHomeAndAsksToReadUsb() throws Exception {
    PlayerActivity screen = launch();
    View root = screen.getWindow().getDecorView();
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    shown(root, Strings.t("settings")).performClick();

    // Autostart opens the system overlay-permission screen for this package.
    shown(root, Strings.t("autostart")).performClick();
    Intent overlay = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    assertEquals("package:" + app.getPackageName(), overlay.getDataString());

    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    // Before kiosk mode, no activity answers the HOME intent.
    assertNull(app.getPackageManager().resolveActivity(home, 0));
    shown(root, Strings.t("kiosk") + ": " + Strings.t("off")).performClick();
    // With kiosk on, HOME resolves to an entry whose target is PlayerActivity, and the label
    // switches to on.
    assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.targetActivity);
    assertTrue(shown(root, Strings.t("kiosk") + ": " + Strings.t("on")) != null);

    // Any request made at start is kept so the click's new request can be told apart from it.
    ShadowActivity.PermissionsRequest atStart = shadowOf(screen).getLastRequestedPermission();
    shown(root, Strings.t("storagePerm")).performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
    assertNotSame(atStart, asked);
    assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
  }

  /** Behind the licence gate: a USB video fails seven times in a row, then once after a rest. */
  @Test public void givesUpAfterSevenFailuresInARowThenPlaysOnAfterOne() throws Exception {
    PlayerActivity screen = launch();
    Agent agent = App.agent;
    File usb = Files.createTempDirectory("usb").toFile();
    Fixtures.mp4(new File(usb, "dongu.mp4"), 7);
    // Finally clears the list and drops the licence again so later tests start unlicensed.
    agent.command(agent.id(), "play", null);
    Fixtures.licensed(agent, Json.map("customer", "Cafe", "start", null, "end", null));
    System.setProperty("bttv.fakeusb", usb.getPath());
    try {
      app.startService(new Intent(app, AgentService.class).setAction("usb-rescan"));
      Robolectric.buildService(AgentService.class, shadowOf(app).getNextStartedService()).create();
      View root = screen.getWindow().getDecorView();
      ShadowVideoView player = shadowOf(find(screen.findViewById(android.R.id.content), VideoView.class));
      until(() -> player.getVideoURIString() != null);
      idle(3000);   // past the watchdog's first plan read, and its answer applied
      Thread.sleep(300);
      idle(10);
      // Seven errors in a row, 900 ms of looper time apart, make the player give up.
      for (int i = 0; i < 7; i++) {
        player.getOnErrorListener().onError(null, 1, -1);
        idle(900);
      }
      assertTrue(shown(root, Strings.t("EMPTY.t")) != null);   // gave up
      until(() -> shown(root, Strings.t("EMPTY.t")) == null);   // the plan is read again after 15 s
      player.getOnErrorListener().onError(null, 1, -1);
      idle(900);
      assertNull(shown(root, Strings.t("EMPTY.t")));   // one failure only skips on
    } finally {
      System.clearProperty("bttv.fakeusb");
      agent.command(agent.id(), "clear", null);
      Fixtures.licensed(agent, null);
    }
  }

  /** Behind the licence gate: an image, the gap, a video that completes, then one that fails. */
  @Test public void playsTheAssignedListAndSkipsAVideoThatFails() throws Exception {
    // Registers 1,048,576 blocks for the root, half of them free and available.
    ShadowStatFs.registerStats(new File("/"), 1 << 20, 1 << 19, 1 << 19);   // room for the uploads
    PlayerActivity screen = launch();
    Agent agent = App.agent;
    File dir = Files.createTempDirectory("media").toFile();
    File png = new File(dir, "afis.png");
    ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", png);
    String image = upload(png), video = upload(Fixtures.mp4(new File(dir, "klip.mp4"), 8));
    // The fetched site doc gets a playlist with a 2 s gap, the image for 3 s, then the video,
    // assigned to every device, and is posted back below.
    Map<String, Object> doc = Json.obj((String) api("GET", "/api/site", null)[1]);
    Json.l(doc, "playlists").add(Json.map("id", "vitrin", "name", "Vitrin", "gap", 2L,
        "items", List.of(Json.map("media", image, "duration", 3L), Json.map("media", video))));
    Json.l(doc, "assignments").add(Json.map("target", Json.map("type", "all"), "playlistId", "vitrin"));
    Site.bump(doc, "phone", System.currentTimeMillis());
    agent.command(agent.id(), "play", null);
    agent.command(agent.id(), "clear", null);
    Fixtures.licensed(agent, Json.map("customer", "Cafe", "start", null, "end", null));
    try {
      api("POST", "/api/site", Crypto.utf8(Json.stringify(doc)));
      View content = screen.findViewById(android.R.id.content);
      ImageView shownImage = find(content, ImageView.class);
      ShadowVideoView player = shadowOf(find(content, VideoView.class));
      until(shownImage::isShown);
      idle(4900);   // the image's 3 s, then the gap
      assertFalse(shownImage.isShown());
      // At 4.9 s the image is gone but the 2 s gap has not ended, so no video is set yet.
      assertNull(player.getVideoURIString());
      idle(200);
      // By 5.1 s the video plays from a file named after its media id.
      assertTrue(player.getVideoURIString().endsWith("/" + video + ".mp4"));

      player.getOnCompletionListener().onCompletion(null);
      // After the completed video and 2.1 s, the gap has passed and the list has wrapped to the
      // image.
      idle(2100);
      assertTrue(shownImage.isShown());
      idle(5000);
      assertFalse(shownImage.isShown());
      player.getOnErrorListener().onError(null, 1, -1);
      idle(900);
      // After the error the list moves on to the image within 900 ms, less than the 2 s gap.
      assertTrue(shownImage.isShown());

      // Waits until the failed video is gone from the agent's local plan media before reading
      // stats.
      until(() -> !Json.m(agent.localPlan(), "media").containsKey(video));
      List<Object> rows = new ArrayList<>();
      // The stats endpoint answers with a bare JSON array, so it is wrapped in an object for
      // Json.obj to parse.
      for (Object o : Json.l(Json.obj("{\"rows\":" + api("GET", "/api/stats", null)[1] + "}"), "rows")) {
        Map<String, Object> row = Json.asMap(o);
        if (video.equals(Json.s(row, "media"))) rows.add(List.of(row.get("ok"), String.valueOf(row.get("error"))));
      }
      // The completed play is logged ok with an empty error, the failure with both codes passed to
      // onError.
      assertEquals(List.of(List.of(true, ""), List.of(false, "kod 1/-1")), rows);
    } finally {
      Fixtures.licensed(agent, null);
    }
  }
}
