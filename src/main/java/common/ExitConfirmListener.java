package common;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/** Finishes the screen and leaves the VPN as it is. */
public final class ExitConfirmListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;

    public ExitConfirmListener(OpenVPNClient client, int unused) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        client.finish();
    }
}
