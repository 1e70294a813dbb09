/*
 * Publishes change, cancel and mount-removed events on the shared EventBus singleton, carrying the
 * mount id, path and optional extra under the ARG_* keys. The subscribe helpers wrap an EventBus
 * subscription in a handler that reads those keys back, drops events that lack them and passes the
 * rest to a small callback. EventBus delivers to a subscriber bound to a lifecycle owner, or for
 * good when the owner is null, so a subscription made without an owner lasts until unsubscribe is
 * called with the handle it returned.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

/**
 * Announce and subscribe to change events.
 *
 */
public class ChangeMonitor {

    private static final String TAG = ChangeMonitor.class.getName();

    /**
     * Event types are prefixed with the class name, so they stay distinct from types other classes
     * publish on the same global bus.
     */
    public static final String EVENT_CHANGE_BROADCAST = TAG + ".EVENT_CHANGE_BROADCAST";
    public static final String EVENT_CANCEL_BROADCAST = TAG + ".EVENT_CANCEL_BROADCAST";
    public static final String EVENT_MOUNT_REMOVED_BROADCAST = TAG + ".EVENT_MOUNT_REMOVED_BROADCAST";

    /**
     * Assigned in the static block from TAG, which is already set when it runs because field
     * initializers above it execute first.
     */
    public static final String ARG_MOUNT;
    public static final String ARG_PATH;
    public static final String ARG_EXTRA;

    static {
        ARG_MOUNT = TAG + ".ARG_MOUNT";
        ARG_PATH = TAG + ".ARG_PATH";
        ARG_EXTRA = TAG + ".ARG_EXTRA";
    }

    private ChangeMonitor() {
    }

    public static void broadcastChange(Context context, String mountId, String path, String extra) {
        EventBus.Event event = new EventBus.Event(EVENT_CHANGE_BROADCAST);
        event.put(ARG_MOUNT, mountId);
        event.put(ARG_PATH, path);
        // A null extra is left out of the event entirely; a subscriber calling
        // getString(ARG_EXTRA) sees null either way.
        if (extra != null) {
            event.put(ARG_EXTRA, extra);
        }
        EventBus.getInstance().publish(event);
    }

    public static void broadcastChange(Context context, String mountId, String path) {
        broadcastChange(context, mountId, path, null);
    }

    public static void broadcastMountRemoved(Context context, String mountId) {
        EventBus.Event event = new EventBus.Event(EVENT_MOUNT_REMOVED_BROADCAST);
        event.put(ARG_MOUNT, mountId);
        EventBus.getInstance().publish(event);
    }

    /**
     * Same payload as a change event but a different type, so subscribeChanges handlers never
     * receive it.
     */
    public static void broadcastCancel(Context context, String mountId, String path, String extra) {
        EventBus.Event event = new EventBus.Event(EVENT_CANCEL_BROADCAST);
        event.put(ARG_MOUNT, mountId);
        event.put(ARG_PATH, path);
        if (extra != null) {
            event.put(ARG_EXTRA, extra);
        }
        EventBus.getInstance().publish(event);
    }

    public static EventBus.Subscription subscribeMountRemoved(LifecycleOwner owner, final MountRemovedCallback callback) {
        return EventBus.getInstance().subscribe(owner, EVENT_MOUNT_REMOVED_BROADCAST, new EventBus.EventHandler() {
            @Override
            public void onEvent(EventBus.Event event) {
                String mountId = event.getString(ARG_MOUNT);

                // A mount-removed event published without a mount id is ignored rather than passed
                // on as null.
                if (mountId == null) {
                    return;
                }

                callback.onMountRemoved(mountId);
            }
        });
    }

    public static EventBus.Subscription subscribeChanges(LifecycleOwner owner, final ChangeCallback callback) {
        return EventBus.getInstance().subscribe(owner, EVENT_CHANGE_BROADCAST, new EventBus.EventHandler() {
            @Override
            public void onEvent(EventBus.Event event) {
                String mountId = event.getString(ARG_MOUNT);
                String path = event.getString(ARG_PATH);

                // Both keys are required; an event missing either never reaches the callback.
                if (mountId == null || path == null) {
                    return;
                }

                callback.onChange(mountId, path);
            }
        });
    }

    /**
     * Filters change events down to one mount and one path subtree. With path "/docs", events for
     * "/docs" and "/docs/a.txt" match but "/docsold" does not; a path already ending in "/" is
     * used as the prefix unchanged.
     */
    public static EventBus.Subscription subscribeChanges(LifecycleOwner owner, final String mountId, final String path, final ChangeCallback callback) {
        return EventBus.getInstance().subscribe(owner, EVENT_CHANGE_BROADCAST, new EventBus.EventHandler() {
            @Override
            public void onEvent(EventBus.Event event) {
                String mountId_ = event.getString(ARG_MOUNT);
                String path_ = event.getString(ARG_PATH);

                if (mountId_ == null || path_ == null) {
                    return;
                }

                // the path itself or below it, not a sibling whose name starts the same
                if (mountId.equals(mountId_) && (path_.equals(path) || path_.startsWith(path.endsWith("/") ? path : path + "/"))) {
                    callback.onChange(mountId_, path_);
                }
            }
        });
    }

    /**
     * Needs the exact handle returned by a subscribe call, because EventBus removes the observer
     * stored inside it.
     */
    public static void unsubscribe(Context context, EventBus.Subscription subscription) {
        EventBus.getInstance().unsubscribe(subscription);
    }

    /**
     * Receives the id of a mount that has gone away.
     */
    public interface MountRemovedCallback {
        void onMountRemoved(String mountId);
    }

    /**
     * Receives the mount id and path from a change event, both known to be non-null.
     */
    public interface ChangeCallback {
        void onChange(String mountId, String path);
    }
}
