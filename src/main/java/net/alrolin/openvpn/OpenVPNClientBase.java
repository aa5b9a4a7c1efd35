/*
 * Base for screens that bind to OpenVPNService through a local binder. Once bound, each screen
 * registers itself as a status listener and shows the current state through refreshStatus. The
 * profile, proxy and current-profile getters return null until then, so callers check for null.
 * Unbinding removes the listener first.
 */
package net.alrolin.openvpn;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misaki.benzupnet.R;

import model.Profile;
import model.StatusEvent;
import model.StatusListener;
import util.ClientUtil;

/** An activity bound to OpenVPNService and listening to its status. */
public abstract class OpenVPNClientBase extends AppCompatActivity implements StatusListener, ServiceConnection {
    /**
     * null until bound and again after unbinding or a lost connection.
     */
    public OpenVPNService vpnService;

    /** Shows the service's state once it is bound. */
    public abstract void refreshStatus();

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        vpnService = ((OpenVPNService.LocalBinder) binder).getService();
        // Registering before refreshStatus means no event posted after the refresh is missed.
        vpnService.listeners.add(this);
        refreshStatus();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        vpnService = null;
    }

    public void bindVpnService() {
        bindService(new Intent(this, OpenVPNService.class), this, BIND_AUTO_CREATE);
    }

    public void unbindVpnService() {
        if (vpnService != null) {
            // Removing the listener stops the service's post from calling into this screen after
            // it unbinds.
            vpnService.listeners.remove(this);
            vpnService = null;
        }
        unbindService(this);
    }

    public OpenVPNService.ProfileList getProfiles() {
        // Callers such as the dialog listeners treat null as unbound and do nothing.
        return vpnService == null ? null : vpnService.profiles;
    }

    public Profile findCurrentProfile() {
        return vpnService == null ? null : vpnService.currentProfile;
    }

    public ProxyList getProxyStore() {
        return vpnService == null ? null : vpnService.proxies;
    }

    /** true while the service's connection is active */
    public boolean isServiceBound() {
        return vpnService != null && vpnService.active;
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_positive, onOk)
                .show();
    }

    /** Stops the connection; with stopService the service too. Works unbound as well. */
    public void stopVpn(boolean stopService) {
        ClientUtil.startService(this, new Intent(this, OpenVPNService.class)
                .setAction("net.alrolin.openvpn.DISCONNECT")
                .putExtra("net.alrolin.openvpn.STOP_SERVICE", stopService));
    }

    /** Has the service hand a UI-refresh event to its listeners; to the others only when skipSelf. */
    public void startStatusUpdates(boolean skipSelf) {
        if (vpnService != null) {
            StatusEvent status = new StatusEvent();
            status.flags = 8;
            status.sender = this;
            // With skip null the event reaches every listener, this screen included.
            vpnService.post(status, skipSelf ? this : null);
        }
    }

    public boolean isEnterKey(int actionId, KeyEvent event) {
        // Only ACTION_DOWN counts, so one press of Enter is not handled twice for its down and up
        // events.
        return actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN);
    }
}
