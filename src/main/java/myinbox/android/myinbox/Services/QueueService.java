package myinbox.android.myinbox.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QueueService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
