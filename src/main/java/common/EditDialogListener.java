/*
 * Handles a dialog click in one of two ways picked by its code: code 0 removes the named proxy
 * from the store passed as target and saves it; code 1 renames the named profile to the trimmed
 * text of the EditText passed as target. Both then refresh the profile screen.
 */
package common;

import android.content.DialogInterface;
import android.widget.EditText;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.ProxyList;

/** 0: deletes the proxy from the store (target); 1: renames the profile to the text of the field (target). */
public final class EditDialogListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final Object target;
    private final String name;
    private final int action;

    public EditDialogListener(OpenVPNClient client, Object target, String name, int action) {
        this.client = client;
        this.target = target;
        this.name = name;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            ProxyList proxyStore = (ProxyList) target;
            proxyStore.proxies.remove(name);
            proxyStore.modified = true;
            proxyStore.save();
            client.refreshProfileUi(client.isServiceBound(), 0x10000, null);
        } else if (client.getProfiles() != null) {
            // Trimming means a field of only spaces gives an empty name, which the profile list
            // refuses.
            String newName = ((EditText) target).getText().toString().trim();
            boolean renamed = client.getProfiles().rename(name, newName);
            // When the rename fails, for instance because the new name is empty or already taken,
            // the old name stays selected.
            client.refreshProfileUi(client.isServiceBound(), 0x10000, renamed ? newName : name);
        }
    }
}
