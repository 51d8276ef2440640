package de.welbeno.tv.player;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.welbeno.tv.core.Agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

/**
 * Process-wide holder for the agent and the current listener. Also installs a crash
 * handler that logs the error and schedules a relaunch.
 */
public class App extends Application {

  /** Live agent, created once and kept for the lifetime of the process. */
  public static volatile Agent agent;

  /** Whoever is currently interested in agent events (the player Activity, if any). */
  public static volatile AgentListener listener;

  public interface AgentListener {
    /** The agent's plan has changed. */
    void onPlan();
    /** The agent received a command. */
    void onCommand(Map<String, Object> command);
  }

  @Override public void onCreate() {
    super.onCreate();
    // Write fatal errors to a file and schedule a relaunch before passing them on.
    Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    // Chaining to the previous handler keeps the system's normal crash handling.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        File log = new File(getFilesDir(), "cokme-kaydi.txt");
        // Append mode keeps earlier crash reports in the file.
        try (PrintWriter pw = new PrintWriter(new FileWriter(log, true))) {
          pw.println(new Date() + " " + t.getName());
          e.printStackTrace(pw);
        }
        // Scheduled before the previous handler runs, because that handler normally ends the
        // process.
        scheduleRestart(this, 3000);
      } catch (Throwable ignore) {}
      if (prev != null) prev.uncaughtException(t, e);
      else System.exit(2);
    });
  }

  /** Reopens PlayerActivity after `millis` via AlarmManager. */
  public static void scheduleRestart(Context ctx, long millis) {
    // FLAG_IMMUTABLE is required on API 31+, where every PendingIntent must state its mutability.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
    PendingIntent pi = PendingIntent.getActivity(ctx, 7,
        new Intent(ctx, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP), flags);
    AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
    // RTC uses wall-clock time and does not wake a sleeping device.
    if (am != null) am.set(AlarmManager.RTC,
        System.currentTimeMillis() + millis, pi);
  }

  public static void log(String m) { Log.i("AdPlayer", m); }
}
