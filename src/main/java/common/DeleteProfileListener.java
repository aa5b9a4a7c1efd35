/*
 * Deletes a profile on a dialog click: its file and list entry, then its saved password and user
 * name, and refreshes the profile screen with no profile named; nothing happens while the service
 * is unbound.
 */
package common;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

public final class DeleteProfileListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final String profileName;

    public DeleteProfileListener(OpenVPNClient client, String profileName) {
        this.client = client;
        this.profileName = profileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (client.getProfiles() != null) {
            client.getProfiles().delete(profileName);
            client.passwordUtil.forget(profileName);
            client.refreshProfileUi(client.isServiceBound(), 0x10000, null);
        }
    }
}
