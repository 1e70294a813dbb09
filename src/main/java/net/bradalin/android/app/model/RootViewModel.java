/*
 * Gets the root from MetadataCache: a root that is ready is posted at once, otherwise running is
 * posted and the callback posts the root or the error later.
 */
package net.bradalin.android.app.model;

import android.app.Application;

import net.bradalin.android.app.saf.MetadataCache;

public class RootViewModel extends DataWithStateViewModel<MetadataCache.Root> {
    private static final String TAG = RootViewModel.class.getCanonicalName();

    public RootViewModel(Application application) {
        super(application);
    }

    @Override
    public void update() {
        MetadataCache.Root root =
            MetadataCache.getInstance(app).root(
                    new MetadataCache.UpdateCallback<MetadataCache.Root>() {
                        @Override
                        public void onUpdate(MetadataCache.Root root) {
                            // Each callback answer is posted as it arrives, with no check for a
                            // newer update.
                            data.postDone(root);
                        }

                        @Override
                        public void onError(Exception exception) {
                            data.postError(exception);
                        }
                    }
                    );

        if (root != null) {
            data.postDone(root);
        } else {
            data.postRunning();
        }
    }
}
