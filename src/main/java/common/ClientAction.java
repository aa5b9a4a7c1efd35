/*
 * Carries out one of two actions picked by its code. Code 0 resets the client's pendingAction to 1
 * and finishes the screen when it was 2 or 3. Code 1 refreshes the stats and reposts itself on the
 * client's handler each second.
 */
package common;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/** 0: OK on the warning dialog, finishing an autostart that connected meanwhile; 1: the stats timer. */
public final class ClientAction implements Runnable, DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final int action;

    public ClientAction(OpenVPNClient client, int action) {
        this.client = client;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) {
            int pending = client.pendingAction;
            client.pendingAction = 1;
            if (pending == 2 || pending == 3) {
                client.finish();
            }
        } else {
            client.updateStats();
            // Reposting this same instance keeps the one-second loop going; each run schedules the
            // next.
            client.handler.postDelayed(this, 1000L);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        run();
    }
}
