/*
 * Keeps a file browser fragment's listing in step with a server event stream for one mount.
 * `start` creates the stream, registers an observer with the fragment as owner, then opens the
 * stream asynchronously. `stop` disposes the stream and clears the field, so it needs a prior
 * successful `start`. Each message is acted on only when the fragment's current provider is a
 * `MountPathFilesProvider` and the action is "event". The event's type, mount and paths are then
 * matched against that provider to add, remove or replace entries, reload the fragment or
 * invalidate cached metadata. Any exception while handling one message is logged and the message
 * dropped, so later messages are still processed.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.app.model.FilesViewModel;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.BradalinEventStream;
import net.bradalin.android.foundation.util.PathUtils;

public class BradalinEventStreamHandler {
    private static final String TAG = BradalinEventStreamHandler.class.getName();

    /**
     * Mount passed to the stream; the selector fragment passes null here when its provider is not
     * a mount path provider.
     */
    String mountId;
    BradalinApp app;
    FileBrowserFragment target;

    BradalinEventStream eventStream;

    public BradalinEventStreamHandler(BradalinApp app, FileBrowserFragment target, String mountId) {
        this.app = app;
        this.target = target;
        this.mountId = mountId;
    }

    public void start() throws IOException {
        eventStream = new BradalinEventStream(app, app.getEventStreamUrl(), mountId);
        eventStream.observe(target, new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject message) {
                FilesViewModel model = target.getModel();

                // The provider is read from the model on each message rather than captured at
                // start, so the checks below always compare against what the fragment shows now.
                if (!(model.getProvider() instanceof MountPathFilesProvider)) {
                    return;
                }

                String action = message.getString("action", "");

                if (!action.equals("event")) {
                    return;
                }

                MountPathFilesProvider provider = (MountPathFilesProvider) model.getProvider();

                try {
                    // A missing "event" member yields null and a non-object throws on `asObject`;
                    // both end in the catch below.
                    JsonObject event = message.get("event").asObject();
                    String type = event.getString("type", "");
                    String mountId = event.getString("mountId", "");
                    String path = event.getString("path", "");
                    // Parent of the event path, compared with the provider's path to decide
                    // whether the entry belongs to the listing being shown.
                    String basePath = PathUtils.parent(path);

                    if (type.equals("fileCreated")) {
                        if (mountId.equals(provider.mountId) && basePath.equals(provider.path)) {
                            model.add(FFile.fromEventStreamMessage(event.get("file").asObject(), path, provider));
                        }
                    } else if (type.equals("fileRemoved")) {
                        if (mountId.equals(provider.mountId) && basePath.equals(provider.path)) {
                            model.remove(path);
                        }
                    } else if (type.equals("fileCopied")) {
                        String newPath = event.getString("newPath", "");

                        // For copies only the destination matters: the source entry is unchanged,
                        // so only a copy landing in the shown directory is added.
                        if (mountId.equals(provider.mountId) && PathUtils.parent(newPath).equals(provider.path)) {
                            model.add(FFile.fromEventStreamMessage(event.get("file").asObject(), newPath, provider));
                        }
                    } else if (type.equals("fileMoved")) {
                        String newPath = event.getString("newPath", "");

                        // A move is a remove from the old parent plus an add to the new one; a
                        // rename inside the shown directory meets both conditions and replaces the
                        // entry.
                        if (mountId.equals(provider.mountId)) {
                            if (basePath.equals(provider.path)) {
                                model.remove(path);
                            }
                            if (PathUtils.parent(newPath).equals(provider.path)) {
                                model.add(FFile.fromEventStreamMessage(event.get("file").asObject(), newPath, provider));
                            }
                        }
                    } else if (type.equals("fileRefreshed")) {
                        // With a file object the entry is replaced by path with no mount or
                        // directory check; without one, the event path itself is refreshed.
                        if (event.get("file").isObject()) {
                            model.changed(FFile.fromEventStreamMessage(event.get("file").asObject(), path, provider));
                        } else {
                            // A reload happens only when the refreshed path is the shown directory
                            // itself, but the cache entry is invalidated whatever the provider
                            // shows.
                            if (mountId.equals(provider.mountId) && path.equals(provider.path)) {
                                target.reload();
                            }

                            MetadataCache.getInstance(app).invalidate(mountId, path);
                        }
                    } else if (type.equals("fileSyncDone")) {
                        // Sync completion reloads any listing on the same mount regardless of
                        // path.
                        if (mountId.equals(provider.mountId)) {
                            target.reload();
                        }

                        MetadataCache.getInstance(app).invalidate(mountId, path);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Event stream handler message processing failed.", e);
                }
            }
        });

        eventStream.openAsync();
    }

    /**
     * Precondition: `start` must have assigned the stream, otherwise dispose is called on null.
     */
    public void stop() {
        eventStream.dispose();
        eventStream = null;
    }
}
