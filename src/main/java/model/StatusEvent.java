package model;

import android.os.SystemClock;

public class StatusEvent {
    public int flags;
    public int resId;
    public String name;
    public String info;
    public StatusListener sender;
    public String profileOverride;
    public int priority;
    public int progress;
    /** elapsedRealtime after which the event is stale; 0 keeps it for good */
    public long expiresAt;

    public boolean isExpired() {
        return expiresAt != 0 && SystemClock.elapsedRealtime() >= expiresAt;
    }
}
