/*
 * Bound service that only returns a plain Binder; CustomTabsBrowser names it as the browser's
 * keep-alive target.
 */
package net.bradalin.android.foundation.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    private static final String TAG = KeepAliveService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
