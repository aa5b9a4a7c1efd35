/*
 * Passes the content Uri of the file chosen in the picker to the client's import as a string.
 */
package common;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import net.alrolin.openvpn.OpenVPNClient;

/** Imports the file that the picker returns. */
public final class FilePickerCallback implements ActivityResultCallback<ActivityResult> {
    private final OpenVPNClient client;

    public FilePickerCallback(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled picker gives a result code other than RESULT_OK, or no Intent, so nothing is
        // imported.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && result.getData().getData() != null) {
            client.importFile(result.getData().getData().toString());
        }
    }
}
