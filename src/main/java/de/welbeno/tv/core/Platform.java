package de.welbeno.tv.core;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Platform layer called by the core. */
public interface Platform {
    /** Ejects a USB device; true on success. */
    boolean ejectUsb(String root);
    /** Free space (bytes) of the filesystem holding path. */
    long freeBytes(File path);
    /** Stable hardware id of this unit. */
    String hwId();
    /** Non-loopback IPv4 addresses of this unit. */
    List<String> localIPv4();
    void log(String msg);
    String model();
    /** Current time in ms. */
    long now();
    /** Executes a player command. */
    void onCommand(Map<String, Object> cmd);
    /** Shows the plan on screen. */
    void onPlan();
    String platform();
    long totalBytes(File path);
    /** The web UI assets to serve on the local port. */
    MiniHttp.AssetSource webAssets();
}
