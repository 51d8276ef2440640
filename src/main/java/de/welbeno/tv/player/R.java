package de.welbeno.tv.player;

public final class R {
  public static final class mipmap {
    public static final int ic_launcher       = 0x7f020001;
    public static final int ic_launcher_round = 0x7f020004;
    public static final int ic_launcher_bg    = 0x7f020002;
    public static final int ic_launcher_fg    = 0x7f020003;
    public static final int banner            = 0x7f020000;
  }
  public static final class drawable {
    public static final int logo = 0x7f010000;
  }
}
