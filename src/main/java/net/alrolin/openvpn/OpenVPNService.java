/*
 * Runs as a VPN service that owns the stored profiles and proxies. A CONNECT intent starts the VPN
 * core on its own thread, and a DISCONNECT intent stops it. Core events and the thread's start and
 * end become StatusEvents passed to post. post applies them on the main thread: it sets active,
 * running and the foreground notification, keeps the last status and alert, and then hands each
 * event to the bound screens. Screens bind through LocalBinder, and the system binds through the
 * VpnService interface.
 */
package net.alrolin.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.misaki.benzupnet.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import model.Profile;
import model.StatusEvent;
import model.StatusListener;

/** Holds the profiles and proxies, runs the VPN core on a thread of its own and reports its status. */
public class OpenVPNService extends VpnService {
    private static final String EXTRA = "net.alrolin.openvpn.";
    /**
     * How long, in milliseconds, an alert counts as current.
     */
    private static final long ALERT_LIFETIME_MS = 60000;

    /** The stored profiles: one .ovpn file each in the app's private files. */
    public static class ProfileList extends ArrayList<Profile> {
        /**
         * Each profile is the file <name>.ovpn in this directory.
         */
        private final File dir;

        ProfileList(File dir) {
            this.dir = dir;
            dir.mkdirs();
            String[] files = dir.list();
            // Sorting the names loads the profiles in file-name order.
            Arrays.sort(files);
            for (String file : files) {
                try {
                    // Drops the five characters of ".ovpn", so "work.ovpn" gives the profile
                    // "work".
                    add(new Profile(file.substring(0, file.length() - 5),
                            new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    // An unreadable file is logged and left out, and the rest still load.
                    Log.e("ProfileList", file, e);
                }
            }
        }

        public Profile findByName(String name) {
            for (Profile profile : this) {
                if (profile.name.equals(name)) {
                    return profile;
                }
            }
            return null;
        }

        /** Stores the profile, replacing one of the same name. */
        public void store(String name, String content) throws IOException {
            // The file is written first, so a failed write throws before the list changes.
            Files.write(file(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
            // With no profile of that name, remove(null) finds nothing and leaves the list as it
            // is.
            remove(findByName(name));
            add(new Profile(name, content));
        }

        public void delete(String name) {
            file(name).delete();
            remove(findByName(name));
        }

        /** Renames the profile unless the new name is empty or taken; true when renamed. */
        public boolean rename(String name, String newName) {
            Profile profile = findByName(name);
            if (profile == null || newName.isEmpty() || findByName(newName) != null
                    || !file(name).renameTo(file(newName))) {
                return false;
            }
            set(indexOf(profile), new Profile(newName, profile.content));
            return true;
        }

        private File file(String name) {
            return new File(dir, name + ".ovpn");
        }
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /**
     * Screens add and remove themselves here; notification() uses the first one's pending intent.
     */
    public final ArrayDeque<StatusListener> listeners = new ArrayDeque<>();
    public StatusEvent lastStatusEvent;
    /**
     * Kept apart from lastStatusEvent so a warning doesn't hide the connection state; it expires
     * after ALERT_LIFETIME_MS.
     */
    public StatusEvent lastAlertEvent;
    /** true between the core thread's start and its end */
    public boolean active;
    /** true while connected */
    public boolean running;
    public long connectTime;
    public Profile currentProfile;
    public ProfileList profiles;
    public ProxyList proxies;
    public final ClientAPI_Client client = new ClientAPI_Client() {
        @Override
        protected void event(String name, String info) {
            switch (name) {
                case "CONNECTED":
                    // Priority 1 makes connect and disconnect the lasting status, with progress
                    // 100 and 0.
                    post(status(R.string.connected, 1, 100, null), null);
                    break;
                case "DISCONNECTED":
                    post(status(R.string.disconnected, 1, 0, null), null);
                    break;
                case "TAP_NOT_SUPPORTED":
                    post(status(R.string.tap_not_supported, 0, 0, null), null);
                    break;
                default:
                    // Any other event name becomes a warning that shows the event's info text.
                    post(status(R.string.warn_msg, 0, 0, info), null);
            }
        }
    };
    /**
     * All event handling runs on the main looper, so the state fields change only on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from connect until the core_thread_inactive event clears it, which blocks a second
     * connect.
     */
    private Thread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        profiles = new ProfileList(new File(getFilesDir(), "profiles"));
        proxies = new ProxyList(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService interface action and gets the platform binder; all
        // other binds get the local one.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch.
        String action = intent == null ? null : intent.getAction();
        if ((EXTRA + "CONNECT").equals(action)) {
            connect(intent);
        } else if ((EXTRA + "DISCONNECT").equals(action)) {
            client.stop();
            if (intent.getBooleanExtra(EXTRA + "STOP_SERVICE", false)) {
                stopSelf();
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service with no intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        client.stop();
        super.onDestroy();
    }

    private void connect(Intent intent) {
        if (thread != null) {
            return;
        }
        // An unknown or missing name posts a warning and starts nothing.
        Profile profile = profiles.findByName(intent.getStringExtra(EXTRA + "PROFILE"));
        if (profile == null) {
            post(status(R.string.warn_msg, 0, 0, getString(R.string.profile_not_found)), null);
            return;
        }
        // Set before the thread starts, so notification() always has a profile name.
        currentProfile = profile;
        String content = intent.getStringExtra(EXTRA + "CONTENT");
        // Extra config from the intent goes after the profile's own text; with no extra, a single
        // newline is added.
        client.config = profile.content + "\n" + (content == null ? "" : content);
        client.username = intent.getStringExtra(EXTRA + "USERNAME");
        client.password = intent.getStringExtra(EXTRA + "PASSWORD");
        String timeout = intent.getStringExtra(EXTRA + "CONN_TIMEOUT");
        // A missing or empty timeout gives 0, and "30" gives 30.
        client.connectTimeout = timeout == null || timeout.isEmpty() ? 0 : Integer.parseInt(timeout);
        client.protoOverride = intent.getStringExtra(EXTRA + "PROTO");
        client.ipv6 = intent.getStringExtra(EXTRA + "IPv6");
        client.compressionMode = intent.getStringExtra(EXTRA + "COMPRESSION_MODE");
        // A missing proxy leaves the host and credentials null and the port 0.
        ProxyList.Item proxy = proxies.findProxy(intent.getStringExtra(EXTRA + "PROXY_NAME"));
        client.proxyHost = proxy == null ? null : proxy.host;
        client.proxyPort = proxy == null ? 0 : proxy.port;
        client.proxyUsername = proxy == null ? null : proxy.username;
        client.proxyPassword = proxy == null ? null : proxy.password;
        thread = new Thread(() -> {
            post(status(R.string.core_thread_active, 0, 0, null), null);
            post(status(R.string.connecting, 1, 20, null), null);
            client.connect();
            // Posted once connect() returns, which clears thread and active and ends the
            // foreground state.
            post(status(R.string.core_thread_inactive, 0, 0, null), null);
        }, "vpn-core");
        thread.start();
    }

    private static StatusEvent status(int resId, int priority, int progress, String info) {
        StatusEvent status = new StatusEvent();
        status.resId = resId;
        status.priority = priority;
        status.progress = progress;
        status.info = info;
        return status;
    }

    /** Hands the event to every listener but skip, on the main thread. */
    public void post(StatusEvent status, StatusListener skip) {
        // Events may come from the core thread, so all of the work is moved onto the main thread.
        handler.post(() -> {
            if (status.resId == R.string.core_thread_active) {
                active = true;
                startForeground(1, notification());
            } else if (status.resId == R.string.core_thread_inactive) {
                active = false;
                thread = null;
                stopForeground(true);
            } else if (status.resId == R.string.connected) {
                running = true;
                connectTime = SystemClock.elapsedRealtime();
            } else if (status.resId == R.string.disconnected) {
                running = false;
            }
            if (status.resId == R.string.warn_msg || status.resId == R.string.tap_not_supported) {
                // An alert posted at elapsedRealtime 5000 expires at 65000.
                status.expiresAt = SystemClock.elapsedRealtime() + ALERT_LIFETIME_MS;
                lastAlertEvent = status;
            } else if (status.priority >= 1) {
                lastStatusEvent = status;
            }
            // Iterating over a copy lets a listener add or remove itself during onStatusChanged.
            for (StatusListener listener : listeners.toArray(new StatusListener[0])) {
                if (listener != skip) {
                    listener.onStatusChanged(status);
                }
            }
        });
    }

    private Notification notification() {
        // Creating the channel again with the same id changes nothing, so calling this on every
        // start is fine.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "vpn", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, "vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(currentProfile.name);
        // With no screen bound, the notification has no content intent.
        StatusListener first = listeners.peekFirst();
        if (first != null) {
            builder.setContentIntent(first.createPendingIntent(0));
        }
        return builder.build();
    }
}
