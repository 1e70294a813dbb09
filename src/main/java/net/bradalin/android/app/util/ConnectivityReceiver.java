/*
 * Reacts to connectivity change broadcasts by probing the server and switching background work to
 * match. On a connected network, a background thread requests the current user from the API. On
 * success it starts or stops media upload according to the app's setting, tells the offline sync
 * manager, and publishes the accessible event. A failure other than unauthorized stops the upload
 * and publishes the inaccessible event. With no connected network, both happen at once on the
 * calling thread.
 */
package net.bradalin.android.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.EventBus;

public class ConnectivityReceiver  extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getName();

    /**
     * Event names published on the event bus for subscribers that track server reachability.
     */
    public static String EVENT_SERVER_ACCESSIBLE = ConnectivityReceiver.class.getName() + ".EVENT_SERVER_ACCESSIBLE";
    public static String EVENT_SERVER_INACCESSIBLE = ConnectivityReceiver.class.getName() + ".EVENT_SERVER_INACCESSIBLE";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        final BradalinApp app = (BradalinApp)context.getApplicationContext();

        ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            // The network probe runs off the thread that delivers onReceive.
            new Thread() {
                public void run() {
                    try {
                        // Serves as a reachability probe; any exception it throws goes to the
                        // catch below.
                        app.api().self().get();

                        // try to start media upload if allowed
                        if (app.isMediaUploadAllowed()) {
                            MediaUploadWorker.start(app);
                        } else {
                            MediaUploadWorker.stop(app);
                        }

                        OfflineSyncManager.getInstance(app).onConnectivityEstablished();

                        EventBus.getInstance().publish(EVENT_SERVER_ACCESSIBLE);
                    } catch (Exception ex) {
                        // An unauthorized error means the server answered, so no event is
                        // published and the upload state is left as it was.
                        if (ApiErrors.cause(ex) != ApiErrors.UNAUTHORIZED) {
                            MediaUploadWorker.stop(app);

                            EventBus.getInstance().publish(EVENT_SERVER_INACCESSIBLE);
                        }
                    }
                }
            }.start();
        } else {
            MediaUploadWorker.stop(app);

            EventBus.getInstance().publish(EVENT_SERVER_INACCESSIBLE);
        }
    }

}
