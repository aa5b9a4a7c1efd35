/*
 * Finishes the client's screen when its task code is 1; any other code does nothing.
 */
package common;

import net.alrolin.openvpn.OpenVPNClient;

/** 1: finishes the screen once an autostart has connected. */
public final class FinishTask implements Runnable {
    private final OpenVPNClient client;
    private final int task;

    public FinishTask(OpenVPNClient client, int task) {
        this.client = client;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == 1) {
            client.finish();
        }
    }
}
