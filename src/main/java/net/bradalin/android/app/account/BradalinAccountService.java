/*
 * Bound by the system to reach the account authenticator; each bind creates a new authenticator
 * with this service as its context and returns its binder.
 */
package net.bradalin.android.app.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BradalinAccountService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        BradalinAccountAuthenticator authenticator = new BradalinAccountAuthenticator(this);

        return authenticator.getIBinder();
    }
}
