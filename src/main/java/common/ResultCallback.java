package common;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import net.alrolin.openvpn.OpenVPNClient;

/** 1: the storage permission's answer, whatever it is, opens the file picker; 2: the VPN consent starts the connection. */
@SuppressWarnings("rawtypes")
public final class ResultCallback implements ActivityResultCallback {
    private final OpenVPNClient client;
    private final int request;

    public ResultCallback(OpenVPNClient client, int request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void onActivityResult(Object result) {
        if (request == 1) {
            client.pickFile();
        } else if (request == 2 && ((ActivityResult) result).getResultCode() == Activity.RESULT_OK) {
            client.startConnection();
        }
    }
}
