package de.welbeno.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.welbeno.tv.core.Crypto;
import de.welbeno.tv.core.Fixtures;
import de.welbeno.tv.core.Json;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as a TV starts it; the agent lives for the whole process, as App keeps it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 800);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(25);
    }
  }

  static TextView shown(View v, String prefix) {
    if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      TextView t = shown(((ViewGroup) v).getChildAt(i), prefix);
      if (t != null) return t;
    }
    return null;
  }

  /** The launcher starts the screen; the screen starts the service, which runs the agent. */
  private PlayerActivity launch() throws Exception {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, launcher).setup().get();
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
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    shown(root, Strings.t("pause")).performClick();
    until(() -> Json.b(App.agent.status(), "paused"));
    assertTrue(shown(root, Strings.t("pause")) == null);   // the menu closed

    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    until(() -> Json.n(App.agent.status(), "volume", 0) == 90);

    App.agent.command(App.agent.id(), "identify", null);
    until(() -> shown(root, "TV 1") != null);
  }

  @Test public void servesTheWebPageOnItsPort() throws Exception {
    launch();
    Object[] page = Fixtures.call("GET", "http://127.0.0.1:" + App.agent.port() + "/", null, null);
    assertEquals(200, page[0]);
    assertTrue(((String) page[1]).contains("/api/upload"));
  }

  @Test public void fakeUsbFolderSortsVideosAndCopyModeAdoptsTheGoodOne() throws Exception {
    launch();
    File usb = Files.createTempDirectory("usb").toFile();
    Fixtures.mp4(new File(usb, "good.mp4"), 42);
    try (FileOutputStream out = new FileOutputStream(new File(usb, "broken.mp4"))) { out.write(Crypto.utf8("this is not a video at all")); }
    App.agent.setUsbMode("copy");
    System.setProperty("bttv.fakeusb", usb.getPath());
    try {
      app.startService(new Intent(app, AgentService.class).setAction("usb-rescan"));
      Robolectric.buildService(AgentService.class, shadowOf(app).getNextStartedService()).create();
      until(() -> Json.lOrEmpty(Json.m(App.agent.status(), "usb"), "bad").size() == 1);
      List<Object> files = Json.lOrEmpty(Json.m(App.agent.status(), "usb"), "files");
      assertEquals("good", Json.s(Json.asMap(files.get(0)), "name"));
      String id = Crypto.hex(Crypto.sha256(Files.readAllBytes(new File(usb, "good.mp4").toPath())));
      until(() -> {
        try { return (int) Fixtures.call("GET", "http://127.0.0.1:" + App.agent.port() + "/api/media/" + id, null, null)[0] == 200; }
        catch (Exception e) { return false; }
      });
    } finally {
      System.clearProperty("bttv.fakeusb");
      App.agent.setUsbMode("play");
    }
  }
}
