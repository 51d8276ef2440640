/*
 * Runs the fullscreen playback screen of a TV signage player. It reads a plan map from the shared
 * agent on a background thread, applies it on the main thread, and plays the plan's playlist item
 * by item through a Sequencer, with videos in a VideoView and still images in an ImageView above
 * it. A changed playlist either replaces the current one at once or waits in pendingPl until the
 * current item ends. Remote keys and menu buttons do not change playback directly; they send
 * commands to the agent, and handleCmd and loadPlan act on what comes back through the onCommand
 * and onPlan callbacks. View and playback fields are changed on the main thread, agent calls run
 * on one background executor, and a 3 s watchdog catches stalled videos and re-reads the plan.
 */
package de.welbeno.tv.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import de.welbeno.tv.core.Agent;
import de.welbeno.tv.core.Json;
import de.welbeno.tv.core.Sequencer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Fullscreen player driven by the agent's plan.
 *
 * - Videos play in a VideoView, images in an ImageView.
 * - Optional gap between items (plan.playlist.gap or plan.site.gap > 0).
 * - On-screen menu on the remote (OK/menu): lists, USB, volume, info, settings.
 */
public class PlayerActivity extends Activity implements App.AgentListener {
    /**
     * Theme colours shared by the splash screen, menu, toast and button highlight; GOLD is used
     * only as the focused button's border.
     */
    private static final int GOLD = Color.parseColor("#f2a900");
    private static final int CREAM = Color.parseColor("#fff7ea");
    private static final int MUTED = Color.parseColor("#cbb89b");
    private static final int PANEL = Color.parseColor("#1f150d");
    private static final int LINE = Color.parseColor("#4a3622");

    /**
     * Main-thread handler. All timers (watchdog, image duration, gap, retry, toast, menu close)
     * and all hand-backs from the background thread go through it, so onDestroy can cancel them in
     * one call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One background thread for agent calls (plan read, reports, commands, status). Tasks run in
     * the order they are submitted and never block the UI.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private VideoView video;
    private ImageView image;
    private LinearLayout screen;
    /**
     * Title, body and IP/device line of the splash panel, filled by showScreen.
     */
    private TextView sTitle, sText, sIp;
    private TextView ident;
    /**
     * menu is the side panel; menuItems holds its buttons and is emptied and refilled by every
     * openMenu call; menuInfo is the status text at the bottom.
     */
    private LinearLayout menu, menuItems;
    private TextView menuInfo, toast;

    /**
     * Last plan passed to applyPlan; null until the first read completes.
     */
    private Map<String, Object> plan;
    /**
     * Picks the next or previous playlist item and holds the active playlist's signature (sig),
     * which applyPlan compares against each new plan.
     */
    private Sequencer seq = new Sequencer();
    /**
     * Item now playing, or null when nothing plays; applyPlan starts playback whenever it is null.
     */
    private Map<String, Object> cur;
    /**
     * Playlist that arrived while an item it still contains was playing; the next playNext call
     * installs it, so the current item is not cut off.
     */
    private Map<String, Object> pendingPl;
    /**
     * startedAt is when the current item began and feeds the seconds value in reports; lastPlanAt
     * is when the watchdog last forced a plan re-read.
     */
    private long startedAt, lastPlanAt;
    /**
     * Stall tracking: last video position seen (-1 right after an item starts) and the time it
     * last changed.
     */
    private long lastPos = -1, stallSince;
    /**
     * File loaded into the VideoView. It is set only for videos, so play can restart the same file
     * by seeking instead of loading it again.
     */
    private String curPath;
    /**
     * Failures in a row; reset to 0 when a video renders its first frame or an image is shown.
     */
    private int failStreak;
    /**
     * paused mirrors the plan's paused flag; prepared is true from the VideoView's prepared
     * callback until the next stop, load or failure.
     */
    private boolean paused, prepared;
    /**
     * Player handed over by the prepared callback; needed for volume changes and for restarting
     * the same file in place.
     */
    private MediaPlayer mp;
    /**
     * Only ever cleared, when the main menu opens or the menu closes.
     */
    private final List<Runnable> menuStack = new ArrayList<>();

    /**
     * These Runnables are fields so the same instance can be removed with removeCallbacks before
     * it is posted again or when playback stops.
     */
    private final Runnable hideToast = () -> toast.setVisibility(View.GONE);
    private final Runnable imageEnd = this::onEnded;
    /**
     * gapNext is also the retry after a failure, so one removeCallbacks in stopAll or playNext
     * cancels both paths.
     */
    private final Runnable gapNext = () -> playNext(1);
    /**
     * Runs every 3 s on the main thread. A prepared, unpaused, playing video whose position has not
     * moved for more than 12 s counts as a failure; a finished one held on its last frame through a
     * gap does not. Separately, the plan is re-read whenever 30 s have passed since the last
     * re-read, even if no agent callback arrived.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            try {
                // Each condition matters: a paused plan, an image (curPath null) or a video still
                // preparing would otherwise look like a frozen position.
                if (cur != null && !paused && curPath != null && prepared && video.isPlaying()) {
                    long pos = video.getCurrentPosition();
                    // Any movement restarts the 12 s window; e.g. a position stuck from t=10 s is
                    // reported on the first 3 s tick after t=22 s.
                    if (pos != lastPos) {
                        lastPos = pos;
                        stallSince = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - stallSince > 12000) {
                        stallSince = System.currentTimeMillis();
                        onFail("donma (12 sn ilerlemedi)");
                    }
                }
                if (System.currentTimeMillis() - lastPlanAt > 30000) {
                    lastPlanAt = System.currentTimeMillis();
                    loadPlan();
                }
            } finally {
                // Rescheduling in finally keeps the watchdog running even if one of the checks
                // throws.
                ui.postDelayed(this, 3000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the display on for unattended use.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildUi();
        immersive();
        // loadPlan copes with App.agent not being set yet by retrying every 700 ms.
        AgentService.start(this);
        // Request code 3 is also used by the settings menu; onRequestPermissionsResult ignores
        // both the code and the answer.
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissions(
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            } catch (Exception ignored) {
            }
        }
        // The splash stays until a plan is applied; onResume triggers the first loadPlan.
        showScreen("STARTING");
        // First watchdog tick; from then on it posts itself again.
        ui.postDelayed(watchdog, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] res) {
        // Rescan USB once the permission answer arrives.
        startService(new Intent(this, AgentService.class).setAction("usb-rescan"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receives agent callbacks only while in the foreground; onPause unregisters.
        App.listener = this;
        immersive();
        // Playback was stopped in onPause, so the plan is read again to restart it.
        loadPlan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listener only if it still points here, so a newer instance that already
        // registered is not unregistered.
        if (App.listener == this) App.listener = null;
        // Stops all media while in the background; onResume starts again from the plan.
        stopAll();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating; e.g. 24 dp at density 2.0
     * gives 48.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Returns v percent of the screen height in pixels; e.g. vh(5.4f) on a 1080 px tall screen is
     * 58.32. Text sizes come from this so they scale with the screen.
     */
    private float vh(float v) {
        return getResources().getDisplayMetrics().heightPixels * v / 100f;
    }

    /**
     * Builds the whole view tree in code inside one FrameLayout, where later children draw on top:
     * video, image, splash, identify badge, menu, then toast. Also installs the VideoView
     * listeners that drive playback.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // The image layer sits above the video, so it can cover the video until the next video's
        // first frame renders.
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        image.setVisibility(View.GONE);
        root.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // splash / info screen
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        GradientDrawable screenBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#3a2414"), Color.parseColor("#120c08"),
                        Color.parseColor("#05070d")});
        screen.setBackground(screenBackground);
        screen.setPadding(dp(40), dp(24), dp(40), dp(24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        // Logo box is 70% by 17% of screen height, so its shape stays the same on every
        // resolution.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) vh(70), (int) vh(17));
        screen.addView(logo, lp);

        sTitle = text(vh(5.4f), CREAM, true);
        sText = text(vh(3f), MUTED, false);
        sIp = text(vh(3.2f), Color.WHITE, true);
        sIp.setBackground(round(PANEL, LINE, dp(14)));
        sIp.setPadding(dp(18), dp(8), dp(18), dp(8));
        screen.addView(sTitle);
        screen.addView(sText);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ip.topMargin = dp(18);
        screen.addView(sIp, ip);
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // identify overlay
        ident = text(vh(13f), Color.parseColor("#120c08"), true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#ffd25a"), Color.parseColor("#e39a00")});
        g.setCornerRadius(dp(28));
        ident.setBackground(g);
        ident.setPadding(dp(48), dp(24), dp(48), dp(24));
        ident.setVisibility(View.GONE);
        root.addView(ident, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // menu
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        // Alpha 242 of 255 leaves the panel almost opaque with a faint view of the video behind.
        menu.setBackground(round(Color.argb(242, 18, 12, 8), LINE, dp(20)));
        menu.setPadding(dp(18), dp(18), dp(18), dp(18));
        TextView title = text(vh(3.6f), CREAM, true);
        title.setText("WelbeNo.TV");
        title.setGravity(Gravity.START);
        menu.addView(title);
        ScrollView sc = new ScrollView(this);
        menuItems = new LinearLayout(this);
        menuItems.setOrientation(LinearLayout.VERTICAL);
        sc.addView(menuItems);
        // Height 0 with weight 1 lets the scroll list take all space between the title and the
        // info text.
        menu.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        menuInfo = text(vh(2.3f), MUTED, false);
        menuInfo.setGravity(Gravity.START);
        menu.addView(menuInfo);
        menu.setVisibility(View.GONE);
        // Menu is 38% of screen width, docked at the right edge; e.g. 729 px on a 1920 px wide
        // screen.
        FrameLayout.LayoutParams mml = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.38), MATCH_PARENT,
                Gravity.END);
        mml.setMargins(dp(24), dp(24), dp(24), dp(24));
        root.addView(menu, mml);

        // toast
        toast = text(vh(2.8f), CREAM, false);
        toast.setBackground(round(Color.argb(235, 18, 12, 8), LINE, dp(14)));
        toast.setPadding(dp(18), dp(10), dp(18), dp(10));
        toast.setVisibility(View.GONE);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tl.bottomMargin = dp(40);
        root.addView(toast, tl);

        setContentView(root);

        // Keeps the player before starting, because applyVolume does nothing until mp is set.
        video.setOnPreparedListener(mp -> {
            this.mp = mp;
            prepared = true;
            applyVolume();
            mp.setLooping(false);
            video.start();
        });
        // The image view is hidden only once the first video frame renders, so a still image stays
        // on screen until the video actually shows. The failure streak is reset when a video
        // renders, as when an image is shown.
        video.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                image.setVisibility(View.GONE);
                failStreak = 0;
                report("start", null);
            }
            return false;
        });
        video.setOnCompletionListener(mp -> onEnded());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not go on to call the completion listener.
        video.setOnErrorListener((mp, what, extra) -> {
            onFail("kod " + what + "/" + extra);
            return true;
        });
    }

    /**
     * Makes a centred TextView whose size is in raw pixels, matching the vh-based values passed
     * in.
     */
    private TextView text(float px, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Rounded rectangle with a 2 dp border; radius is already in pixels.
     */
    private GradientDrawable round(int fill, int stroke, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(dp(2), stroke);
        g.setCornerRadius(radius);
        return g;
    }

    /**
     * Shows the splash panel for a state key, or hides it when state is null. Title and body are
     * looked up with .t and .x suffixes, so state PAUSED reads PAUSED.t and PAUSED.x; a plan
     * message is used as the key in the same way. The bottom line joins the plan's IPs and device
     * number and is hidden when both are missing.
     */
    private void showScreen(String state) {
        if (state == null) {
            screen.setVisibility(View.GONE);
            return;
        }
        sTitle.setText(Strings.t(state + ".t"));
        sText.setText(Strings.t(state + ".x"));
        List<?> ips = plan == null ? null : Json.l(plan, "ips");
        StringBuilder sb = new StringBuilder();
        // Separators go only between entries; e.g. IPs A and B with device no 3 give A  ·  B  ·
        // TV 3.
        if (ips != null) for (Object o : ips) sb.append(sb.length() > 0 ? "  ·  " : "").append(o);
        Map<String, Object> dev = plan == null ? null : Json.m(plan, "device");
        if (dev != null && dev.get("no") != null) sb.append("  ·  TV ").append(dev.get("no"));
        sIp.setText(Strings.t("ip") + ": " + sb);
        sIp.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
        screen.setVisibility(View.VISIBLE);
    }

    /**
     * Shows text for 3.5 s. Removing the pending hide first restarts the countdown, so a quick
     * second toast gets its full time.
     */
    private void toast(String text) {
        toast.setText(text);
        toast.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideToast);
        ui.postDelayed(hideToast, 3500);
    }

    // ---- agent plumbing ----
    @Override
    public void onPlan() {
        // Both callbacks only post to the main thread, where all playback state is handled.
        ui.post(this::loadPlan);
    }

    @Override
    public void onCommand(final Map<String, Object> cmd) {
        ui.post(() -> handleCmd(cmd));
    }

    /**
     * Reads the agent's local plan on the background thread and applies it on the main thread.
     * Without an agent it polls every 700 ms until one exists; overlapping calls each apply the
     * plan they read, in turn.
     */
    private void loadPlan() {
        final Agent a = App.agent;
        if (a == null) {
            ui.postDelayed(this::loadPlan, 700);
            return;
        }
        bg.execute(() -> {
            final Map<String, Object> p = a.localPlan();
            ui.post(() -> applyPlan(p));
        });
    }

    /**
     * True only if the plan's media map has an entry for this id. Passed to the Sequencer when
     * picking items and used to check that the current item can still play.
     */
    private boolean available(String mediaId) {
        if (plan == null) return false;
        Map<String, Object> media = Json.m(plan, "media");
        return Json.m(media, mediaId) != null;
    }

    /**
     * Order of precedence: a message screen beats pause, and pause beats playlist changes. A
     * playlist with a new signature is applied at once when nothing plays, when its source is
     * emergency or usb, or when the current item is no longer in it or no longer has media;
     * otherwise it waits in pendingPl until the current item ends.
     */
    @SuppressWarnings("unchecked")
    private void applyPlan(Map<String, Object> p) {
        plan = p;
        paused = Json.b(p, "paused");
        // Applied on every plan, including the pause and message cases, so volume and mute changes
        // take effect without restarting the item.
        applyVolume();
        String message = Json.s(p, "message");
        if (message != null) {
            // A message drops the Sequencer and any pending playlist, so no earlier position or
            // waiting list survives it.
            stopAll();
            seq = new Sequencer();
            pendingPl = null;
            showScreen(message);
            return;
        }
        if (paused) {
            stopAll();
            showScreen("PAUSED");
            return;
        }
        Map<String, Object> pl = Json.m(p, "playlist");
        // Nothing is switched when the signature matches the active playlist; such a plan goes
        // straight to the last step.
        if (!Sequencer.signature(pl).equals(seq.sig)) {
            boolean contains = false;
            if (cur != null) {
                for (Object m : Json.lOrEmpty(pl, "items")) {
                    if (String.valueOf(cur.get("media")).equals(Json.asMap(m).get("media"))) {
                        contains = true;
                    }
                }
            }
            // E.g. playing item X, the new list still contains X, X's media is present and the
            // source is neither emergency nor usb: not instant, so X finishes and the next
            // playNext switches lists.
            boolean instant = cur == null || "emergency".equals(Json.s(pl, "source"))
                    || "usb".equals(Json.s(pl, "source")) || !contains
                    || !available(Json.s(cur, "media"));
            if (instant) {
                seq.setPlaylist(pl);
                pendingPl = null;
                playNext(1);
                return;
            }
            pendingPl = pl;
        }
        // Start if idle; otherwise only hide any splash that was left showing.
        if (cur == null) playNext(1);
        else showScreen(null);
    }

    /**
     * Pending image, gap and retry timers are removed first, so a stale timer cannot start a new
     * item after a stop. Setting cur to null turns onEnded, onFail and report into no-ops.
     */
    private void stopAll() {
        ui.removeCallbacks(imageEnd);
        ui.removeCallbacks(gapNext);
        // Errors while stopping are ignored so the rest of the reset always runs.
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        mp = null;
        prepared = false;
        curPath = null;
        image.setVisibility(View.GONE);
        // Dropping the drawable releases the reference to the decoded bitmap.
        image.setImageDrawable(null);
        cur = null;
    }

    /**
     * Moves forward (dir >= 0) or back (dir < 0), after installing any pending playlist. When no
     * item comes back it shows the empty screen and re-reads the plan after 8 s, unless something
     * started playing meanwhile.
     */
    private void playNext(int dir) {
        // Cancelled first so a pending image end or gap cannot advance a second time after this
        // call.
        ui.removeCallbacks(imageEnd);
        ui.removeCallbacks(gapNext);
        if (pendingPl != null) {
            seq.setPlaylist(pendingPl);
            pendingPl = null;
        }
        Map<String, Object> item = dir < 0 ? seq.prev(this::available) : seq.next(this::available);
        if (item == null) {
            stopAll();
            showScreen("EMPTY");
            ui.postDelayed(() -> {
                if (cur == null) loadPlan();
            }, 8000);
            return;
        }
        play(item);
    }

    /**
     * Starts one item. Images are decoded and shown for the item's duration; a video already
     * prepared from the same file is rewound and replayed, any other video is loaded and then
     * started by the prepared listener.
     */
    private void play(Map<String, Object> item) {
        Map<String, Object> media = Json.m(Json.m(plan, "media"), Json.s(item, "media"));
        cur = item;
        // startedAt feeds report's seconds, and stallSince opens the 12 s stall window from now.
        startedAt = System.currentTimeMillis();
        lastPos = -1;
        stallSince = startedAt;
        showScreen(null);
        String path = Json.s(media, "path");
        boolean isImage = "image".equals(Json.s(media, "type"));

        if (isImage) {
            try {
                // Stops any video so its sound ends while the image shows.
                video.stopPlayback();
            } catch (Exception ignored) {
            }
            // Clearing these keeps the watchdog off during the image and makes the next video load
            // afresh.
            curPath = null;
            prepared = false;
            Bitmap bitmap = decode(path);
            if (bitmap == null) {
                onFail("resim açılamadı");
                return;
            }
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            failStreak = 0;
            report("start", null);
            // Duration in seconds, default 10; values at or below 0 become 10 and the floor is 2.
            // E.g. 0.5 casts to 0 and gives 10 s; 1.5 casts to 1 and gives 2 s; 15 gives 15 s.
            long dur = (long) Json.d(item, "duration", 10);
            ui.postDelayed(imageEnd, Math.max(2, dur > 0 ? dur : 10) * 1000);
            return;
        }

        // Same file still prepared: rewind and replay without reloading. If this throws, the code
        // falls through to a full reload.
        if (path != null && path.equals(curPath) && prepared && mp != null) {
            try {
                mp.seekTo(0);
                video.start();
                report("start", null);
                return;
            } catch (Exception ignored) {
            }
        }
        // Set even if the file then proves unreadable; onFail clears it again.
        curPath = path;
        prepared = false;
        File f = path == null ? null : new File(path);
        // canRead is false for a missing file as well as an unreadable one.
        if (f == null || !f.canRead()) {
            onFail("dosya okunamadı");
            return;
        }
        // Loading is asynchronous; the prepared listener starts playback and the info listener
        // hides the image and reports the start.
        video.setVideoURI(Uri.fromFile(f));
    }

    /**
     * First pass reads only the size, then picks the largest power-of-two sample size that keeps
     * the width at least the screen width. E.g. 4000 px wide on a 1920 px screen: 4000/2 = 2000 >=
     * 1920 gives s = 2, 4000/4 = 1000 stops, so it decodes at 2000 px. Any error, including
     * running out of memory, returns null.
     */
    private Bitmap decode(String path) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            int w = getResources().getDisplayMetrics().widthPixels;
            int s = 1;
            while (o.outWidth / (s * 2) >= w) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Volume comes from the plan as 0 to 100, default 80, clamped and scaled to 0..1; muted forces
     * 0. E.g. 130 gives 1.0 and 45 gives 0.45. Does nothing until a video player exists.
     */
    private void applyVolume() {
        if (mp == null || plan == null) return;
        float v = Json.b(plan, "muted") ? 0
                : Math.max(0, Math.min(100, Json.n(plan, "volume", 80))) / 100f;
        try {
            mp.setVolume(v, v);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the end, then waits the gap in seconds before the next item, or advances at once.
     * The playlist's gap wins; the site's gap is used only when that is 0 or less, e.g. playlist 0
     * and site 3 give a 3 s wait.
     */
    private void onEnded() {
        if (cur == null) return;
        report("end", null);
        long gap = Json.n(Json.m(plan, "playlist"), "gap", 0);
        if (gap <= 0) gap = Json.n(Json.m(plan, "site"), "gap", 0);
        if (gap > 0) {
            // The image is hidden so the gap shows the video layer.
            image.setVisibility(View.GONE);
            ui.postDelayed(gapNext, gap * 1000);
        } else {
            playNext(1);
        }
    }

    /**
     * Each failure skips ahead after 800 ms. After 7 failures in a row (failStreak > 6), playback
     * stops, the empty screen shows and the plan is re-read after 15 s with a new count. Does
     * nothing once playback has been stopped (cur is null).
     */
    private void onFail(String msg) {
        if (cur == null) return;
        report("error", msg);
        failStreak++;
        // Forces the next play of this file to reload it and keeps the watchdog from counting this
        // item again.
        curPath = null;
        prepared = false;
        if (failStreak > 6) {
            failStreak = 0;
            stopAll();
            showScreen("EMPTY");
            ui.postDelayed(this::loadPlan, 15000);
            return;
        }
        // The retry goes through gapNext, so a later stopAll or playNext cancels it.
        ui.postDelayed(gapNext, 800);
    }

    /**
     * Sends a playback event for the current item with its playlist id, source and elapsed
     * seconds. Skipped when there is no agent or nothing is playing.
     */
    private void report(String event, String error) {
        final Agent a = App.agent;
        if (a == null || cur == null) return;
        Map<String, Object> pl = Json.m(plan, "playlist");
        // Values are captured now on the main thread; only the send runs later. E.g. an item
        // started 4.5 s ago reports seconds 4.5.
        final Map<String, Object> ev = Json.map(
                "event", event,
                "media", cur.get("media"),
                "playlist", pl == null ? null : pl.get("id"),
                "source", pl == null ? null : pl.get("source"),
                "seconds", (System.currentTimeMillis() - startedAt) / 1000.0,
                "error", error);
        bg.execute(() -> a.report(a.id(), ev));
    }

    /**
     * Sends a command to the agent on the background thread; failures are only logged. Playback is
     * not changed here; handleCmd and applyPlan act on what arrives through the agent callbacks.
     */
    private void control(final String action, final Object value) {
        final Agent a = App.agent;
        if (a == null) return;
        bg.execute(() -> {
            try {
                a.command(a.id(), action, value);
            } catch (Exception e) {
                App.log("komut: " + e.getMessage());
            }
        });
    }

    /**
     * Runs an agent command on the main thread. next and prev are ignored while paused; release
     * stops playback without touching the plan; reload recreates the activity; volume shows a
     * toast and re-reads the plan for the new value; any other action, or one this switch does not
     * know, just re-reads the plan.
     */
    @SuppressWarnings("unchecked")
    private void handleCmd(Map<String, Object> cmd) {
        String action = Json.s(cmd, "action");
        if (action == null) return;
        switch (action) {
            case "next":
                if (!paused) playNext(1);
                break;
            case "prev":
                if (!paused) playNext(-1);
                break;
            case "identify":
                identify();
                break;
            case "release":
                stopAll();
                break;
            case "reload":
                recreate();
                break;
            case "volume":
                toast(Strings.t("volume") + ": " + cmd.get("value"));
                loadPlan();
                break;
            default:
                loadPlan();
        }
    }

    /**
     * Shows a large badge for 6 s with the device number, or ? when unknown, and the device name
     * on a second line when present.
     */
    private void identify() {
        Map<String, Object> dev = plan == null ? null : Json.m(plan, "device");
        String no = dev == null || dev.get("no") == null ? "?" : String.valueOf(dev.get("no"));
        String name = dev == null || dev.get("name") == null ? "" : "\n" + dev.get("name");
        ident.setText("TV " + no + name);
        ident.setVisibility(View.VISIBLE);
        ui.postDelayed(() -> ident.setVisibility(View.GONE), 6000);
    }

    // ---- menu ----
    private void menuButton(String label, Runnable action) {
        // Adds a focusable, left-aligned button to the current menu. Each click runs its action
        // and then restarts the 30 s auto-close timer.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, vh(2.9f));
        b.setTextColor(CREAM);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setBackground(selector());
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setFocusable(true);
        b.setOnClickListener(v -> {
            action.run();
            bumpMenuTimer();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        menuItems.addView(b, lp);
    }

    /**
     * Focused buttons get a gold border on a brown fill. The state with no flags must come last,
     * because the first matching state wins.
     */
    private StateListDrawable selector() {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},
                round(Color.parseColor("#4a3210"), GOLD, dp(12)));
        s.addState(new int[]{}, round(PANEL, PANEL, dp(12)));
        return s;
    }

    /**
     * Empties and refills the button list, shows the panel, refreshes the info text and focuses
     * the first button so the remote's D-pad has a starting point.
     */
    private void openMenu(Runnable build) {
        menuItems.removeAllViews();
        build.run();
        menu.setVisibility(View.VISIBLE);
        updateInfo();
        if (menuItems.getChildCount() > 0) menuItems.getChildAt(0).requestFocus();
        bumpMenuTimer();
    }

    /**
     * Closing also re-applies the immersive flags.
     */
    private final Runnable closeMenu = () -> {
        menu.setVisibility(View.GONE);
        menuStack.clear();
        immersive();
    };

    /**
     * Restarts the 30 s inactivity timer; called on every key press while the menu is open and on
     * every click.
     */
    private void bumpMenuTimer() {
        ui.removeCallbacks(closeMenu);
        ui.postDelayed(closeMenu, 30000);
    }

    private boolean menuOpen() {
        return menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Top-level menu; the pause and mute labels are read from the state at build time.
     */
    private void mainMenu() {
        menuStack.clear();
        openMenu(() -> {
            // Pause/play closes the menu. Mute rebuilds the menu after 300 ms so its label is read
            // from the plan again.
            menuButton(Strings.t(paused ? "play" : "pause"), () -> {
                control(paused ? "play" : "pause", null);
                closeMenu.run();
            });
            menuButton(Strings.t("next"), () -> control("next", null));
            menuButton(Strings.t("prev"), () -> control("prev", null));
            // Steps of 10 from the plan's current volume (default 80), clamped to 0..100; e.g. 95
            // + 10 gives 100.
            menuButton(Strings.t("volUp"), () ->
                    control("volume", Math.min(100, Json.n(plan, "volume", 80) + 10)));
            menuButton(Strings.t("volDown"), () ->
                    control("volume", Math.max(0, Json.n(plan, "volume", 80) - 10)));
            menuButton(Strings.t(Json.b(plan, "muted") ? "unmute" : "mute"), () -> {
                control(Json.b(plan, "muted") ? "unmute" : "mute", null);
                ui.postDelayed(this::mainMenu, 300);
            });
            menuButton(Strings.t("lists"), this::listMenu);
            menuButton(Strings.t("usb"), this::usbMenu);
            menuButton(Strings.t("info"), () -> {
                identify();
                updateInfo();
            });
            menuButton(Strings.t("settings"), this::settingsMenu);
            menuButton(Strings.t("close"), closeMenu);
        });
    }

    /**
     * Offers back, auto (which sends clear) and one button per playlist from the agent, each
     * sending that playlist's id and closing the menu. The agent's list is read on the main
     * thread.
     */
    private void listMenu() {
        final Agent a = App.agent;
        openMenu(() -> {
            menuButton(Strings.t("back"), this::mainMenu);
            menuButton(Strings.t("auto"), () -> {
                control("clear", null);
                closeMenu.run();
            });
            if (a == null) return;
            for (Object o : a.playlists()) {
                final Map<String, Object> p = Json.asMap(o);
                menuButton("☰  " + Json.s(p, "name"), () -> {
                    control("playlist", p.get("id"));
                    closeMenu.run();
                });
            }
        });
    }

    /**
     * Shows the USB actions only when the agent's status lists drives, with a toast giving the
     * file count and the name of each bad file. The mode button is shown either way.
     */
    private void usbMenu() {
        final Agent a = App.agent;
        openMenu(() -> {
            menuButton(Strings.t("back"), this::mainMenu);
            if (a == null) return;
            Map<String, Object> u = Json.m(a.status(), "usb");
            List<Object> drives = Json.lOrEmpty(u, "drives");
            List<Object> files = Json.lOrEmpty(u, "files");
            List<Object> bad = Json.lOrEmpty(u, "bad");
            if (drives.isEmpty()) menuInfo.setText(Strings.t("usbNone"));
            else {
                StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                        Strings.t("usbFound"), files.size()));
                for (Object b : bad)
                    sb.append("\n").append(String.format(Locale.ROOT, Strings.t("usbBad"),
                            Json.s(Json.asMap(b), "name")));
                toast(sb.toString());
                menuButton(Strings.t("usbPlay"), () -> {
                    bg.execute(a::playUsb);
                    closeMenu.run();
                });
                menuButton(Strings.t("usbCopy"), () -> {
                    bg.execute(a::copyUsb);
                    closeMenu.run();
                });
                menuButton(Strings.t("usbStop"), () -> {
                    control("clear", null);
                    closeMenu.run();
                });
                // Release also stops local playback at once instead of waiting for the plan.
                menuButton(Strings.t("usbRelease"), () -> {
                    control("clear", null);
                    stopAll();
                    toast(Strings.t("usbReleased"));
                });
            }
            String mode = a.usbMode();
            menuButton(Strings.t("usbMode") + ": "
                    + Strings.t("usbMode." + mode), () -> {
                // Cycles play, copy, off, play; any other value goes to play. The menu is rebuilt
                // after the change so the label shows the new mode.
                String next = "play".equals(mode) ? "copy" : "copy".equals(mode) ? "off" : "play";
                bg.execute(() -> {
                    a.setUsbMode(next);
                    ui.post(this::usbMenu);
                });
            });
        });
    }

    /**
     * Autostart needs the overlay permission; its button opens the system settings page when that
     * is missing. The kiosk toggle enables or disables the KioskHome component without killing the
     * app and rebuilds the menu to show the new state.
     */
    private void settingsMenu() {
        openMenu(() -> {
            menuButton(Strings.t("back"), this::mainMenu);
            menuButton(Strings.t(Settings.canDrawOverlays(this) ? "autostartOk" : "autostart"),
                    () -> {
                        if (!Settings.canDrawOverlays(this)) {
                            try {
                                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName())));
                            } catch (Exception e) {
                                toast(Strings.t("noPerm"));
                            }
                        }
                    });
            final ComponentName kiosk = new ComponentName(this, getPackageName() + ".KioskHome");
            boolean on = getPackageManager().getComponentEnabledSetting(kiosk)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            menuButton(Strings.t("kiosk") + ": " + Strings.t(on ? "on" : "off"), () -> {
                getPackageManager().setComponentEnabledSetting(kiosk,
                        on ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                settingsMenu();
            });
            // Offered only while storage access is still missing.
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                menuButton(Strings.t("storagePerm"), () ->
                        requestPermissions(new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3));
            }
            // Exit stops the agent service, closes the activity stack and ends the process.
            menuButton(Strings.t("exit"), () -> {
                stopService(new Intent(this, AgentService.class));
                finishAffinity();
                System.exit(0);
            });
        });
    }

    /**
     * Builds the status text from the agent's status on the background thread and posts it to
     * menuInfo. Free storage is shown in whole MB; e.g. 5368709120 bytes gives 5120 MB.
     */
    private void updateInfo() {
        final Agent a = App.agent;
        if (a == null) return;
        bg.execute(() -> {
            Map<String, Object> st = a.status();
            Map<String, Object> lic = Json.m(st, "license");
            Map<String, Object> sto = Json.m(st, "storage");
            Map<String, Object> np = Json.m(st, "nowPlaying");
            StringBuilder sb = new StringBuilder();
            if (st.get("no") != null)
                sb.append("TV ").append(st.get("no")).append(" · ").append(st.get("name")).append('\n');
            if (np != null) sb.append("▶ ").append(np.get("name")).append('\n');
            sb.append(Strings.t("volume")).append(": ")
                    .append(Json.b(st, "muted") ? "—" : String.valueOf(st.get("volume")))
                    .append('\n');
            List<?> ips = Json.l(st, "ips");
            // The list's brackets are stripped, so [A, B] becomes A, B:47900 and the port follows
            // only the last address.
            sb.append(Strings.t("ip")).append(": ")
                    .append(ips == null ? "" : ips.toString().replace("[", "").replace("]", ""))
                    .append(":47900\n");
            if (lic != null) {
                sb.append(Strings.t("license")).append(": ")
                        .append(lic.get("customer")).append(" · ")
                        .append(lic.get("end") == null ? Strings.t("unlimited")
                                : String.format(Locale.ROOT, Strings.t("days"),
                                Json.n(lic, "daysLeft", 0)))
                        .append('\n');
            }
            if (sto != null)
                sb.append(Strings.t("storage")).append(": ")
                        .append(Json.n(sto, "free", 0) / 1048576).append(" MB ")
                        .append(Strings.t("free")).append('\n');
            sb.append("v1.1.0 · ").append(Build.MODEL);
            ui.post(() -> menuInfo.setText(sb.toString()));
        });
    }

    // ---- input ---- (the remote's BACK must never close the player)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the menu is open, keys get the normal handling so the D-pad moves focus and OK
        // clicks; only BACK and MENU close it.
        if (menuOpen()) {
            bumpMenuTimer();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                closeMenu.run();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        // With the menu closed, the remote acts as a transport control: OK or menu opens the menu,
        // left and right skip, up and down change volume by 10, and media keys send play or pause.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                mainMenu();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                control("pause", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                control("play", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                control(paused ? "play" : "pause", null);
                return true;
            // Stop is sent as pause.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                control("pause", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                control("next", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                control("prev", null);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                control("volume", Math.min(100, Json.n(plan, "volume", 80) + 10));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                control("volume", Math.max(0, Json.n(plan, "volume", 80) - 10));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending timer and retry on the handler, including the watchdog, before
        // shutting the executor down; tasks already queued there still run.
        ui.removeCallbacksAndMessages(null);
        bg.shutdown();
        super.onDestroy();
    }
}
