/*
 * Fetches links and receivers from the API on the default executor and posts them as one BaseLink
 * list, or posts the exception.
 */
package net.bradalin.android.app.model;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.foundation.tasks.DataWithState;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Receivers;

public class LinksViewModel extends DataWithStateViewModel<List<BaseLink>> {
    private static final String TAG = LinksViewModel.class.getName();

    public LinksViewModel(Application application) {
        super(application);
    }

    @Override
    public void update() {
        // Running is posted only when no list is done yet, so a shown list stays visible during a
        // refresh.
        if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
            data.postRunning();
        }

        Executors.getDefaultExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Links and receivers are fetched one after the other; if either call
                            // throws, only the error is posted, never a partial list.
                            Links links = app.api().links().get();
                            Receivers receivers = app.api().receivers().get();

                            ArrayList<BaseLink> baseLinks = new ArrayList<>();

                            // Links come first, then receivers, in the order each response lists
                            // them.
                            baseLinks.addAll(links.links);
                            baseLinks.addAll(receivers.receivers);

                            data.postDone(baseLinks);
                        } catch (Exception exception) {
                            data.postError(exception);
                        }
                    }
                }
        );
    }
}
