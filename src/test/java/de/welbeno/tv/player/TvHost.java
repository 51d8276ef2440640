package de.welbeno.tv.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start command: runs the app under Robolectric (the TV's stand-in) as a TV starts
 * it, keeps the main looper turning in real time and prints the agent's port and what the screen
 * shows. Runs until stopped, or for -Dbttv.seconds. -Dbttv.androidId gives the device its own
 * ANDROID_ID (its identity is the host's part), so two started TVs are two devices of a site. Not
 * part of the test run (not a *Test class).
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {
  @Test public void run() throws Exception {
    ShadowLog.stream = System.out;
    // The TV's storage is this machine's disk (Robolectric's StatFs knows no sizes by itself).
    File disk = new File("/");
    ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
        (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    Application app = RuntimeEnvironment.getApplication();
    String androidId = System.getProperty("bttv.androidId");
    if (androidId != null) Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, launcher).setup().get();
    Robolectric.buildService(AgentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    long seconds = Long.getLong("bttv.seconds", 0L);
    boolean announced = false;
    String shown = "";
    for (long ms = 0; seconds == 0 || ms < seconds * 1000; ms += 100) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (!announced && App.agent != null) {
        System.out.println("TV " + App.agent.id() + ": agent on port " + App.agent.port());
        announced = true;
      }
      String now = texts(screen.getWindow().getDecorView()).trim();
      if (!now.equals(shown)) System.out.println("Screen: " + (shown = now));
    }
  }

  private static String texts(View v) {
    if (v instanceof TextView) return v.isShown() ? ((TextView) v).getText().toString().replace('\n', ' ') + " | " : "";
    StringBuilder sb = new StringBuilder();
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
    return sb.toString();
  }
}
