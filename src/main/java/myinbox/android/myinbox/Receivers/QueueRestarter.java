/*
 * Broadcast receiver that starts QueueService on every broadcast it receives, whatever the
 * intent's action or extras.
 */
package myinbox.android.myinbox.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import myinbox.android.myinbox.Services.QueueService;

public class QueueRestarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service =new Intent(context, QueueService.class);
        context.startService(service);
    }
}
