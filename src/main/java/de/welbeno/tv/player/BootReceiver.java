package de.welbeno.tv.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the agent service and the player screen when the device boots. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    // Bring the agent service up first, then the player screen.
    try { AgentService.start(ctx); } catch (Exception e) { App.log("boot servis: " + e); }
    try {
      ctx.startActivity(new Intent(ctx, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      // If the direct launch fails, schedule one 4s later.
      App.log("boot ekran: " + e);
      App.scheduleRestart(ctx, 4000);
    }
  }
}
