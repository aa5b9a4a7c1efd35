package common;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/** The exit dialog's Exit: finishes the screen and, through onDestroy, stops the VPN. */
public final class ExitListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;

    public ExitListener(OpenVPNClient client, int unused) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        client.pendingDisconnect = true;
        client.finish();
    }
}
