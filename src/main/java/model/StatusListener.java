/*
 * Receives status events from the service, and gives the intent its notification opens.
 */
package model;

import android.app.PendingIntent;

public interface StatusListener {
    void onStatusChanged(StatusEvent status);

    PendingIntent createPendingIntent(int requestCode);
}
