package net.bradalin.android.app.sync;

import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Field;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.saf.BradalinDocumentProvider;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.app.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

/** Plays the system's part for the offline files: a new process, the document provider's registration and the sync manager. */
public final class SystemSync {

    private SystemSync() {
    }

    /** A new process: the app's caches start afresh, and the provider is registered under its manifest authority. */
    public static String start(TestHost host) throws Exception {
        // Clearing these static fields makes the next use build new singletons, as in a new
        // process; renaming a field breaks this.
        for (Class<?> c : new Class<?>[] {MetadataCache.class, DocumentCache.class, OfflineSyncManager.class, OfflineSyncService.class}) {
            Field f = c.getDeclaredField(c == OfflineSyncService.class ? "adapter" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Creating the provider registers it under the authority in its manifest entry.
        Robolectric.buildContentProvider(BradalinDocumentProvider.class).create();
        return host.app.getString(R.string.net_bradalin_app_config_saf_authority);
    }

    /** Runs one sync on the bound adapter, as the sync manager does, and waits for its end. */
    public static SyncResult sync(TestHost host, OfflineSyncService service) throws Exception {
        SyncResult[] done = new SyncResult[1];
        startSync(host, service, done);
        host.waitFor("the sync", () -> done[0] != null);
        return done[0];
    }

    /** The sync manager (the system's uid) starts a sync through the service's binder; done[0] is set at its end. */
    public static void startSync(TestHost host, OfflineSyncService service, SyncResult[] done) throws Exception {
        // The binder is obtained with the sync adapter action, as the sync manager binds it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // The call is made as the system's uid; the finally block restores the test's own uid even
        // if startSync throws.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    // The sync ends on another thread; callers poll done[0] instead of blocking.
                    done[0] = result;
                }
            }, host.app.getString(R.string.net_bradalin_app_config_saf_authority), host.app.getAccount(), new Bundle());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    public static OfflineSyncService service() {
        // Each call builds a new service bound with the sync adapter action.
        return Robolectric.buildService(OfflineSyncService.class, new Intent("android.content.SyncAdapter")).create().get();
    }
}
