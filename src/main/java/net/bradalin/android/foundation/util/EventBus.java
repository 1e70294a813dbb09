package net.bradalin.android.foundation.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveDataReactiveStreams;
import androidx.lifecycle.Observer;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.HashMap;

/**
 * Simple global multicast message bus.
 *
 */
public class EventBus {

    private static EventBus instance;

    /**
     * Handlers run on the main thread, since LiveData delivers its observers there.
     */
    LiveData<Event> bus;
    Subject<Event> subject;

    private EventBus() {
        // serialized: events are published from several threads at once, and a subscriber drops an overlapping one
        subject = PublishSubject.<Event>create().toSerialized();
        // DROP discards events the LiveData side has not requested yet instead of buffering them.
        bus = LiveDataReactiveStreams.fromPublisher(subject.toFlowable(BackpressureStrategy.DROP));
    }

    /**
     * Synchronized lazy creation, so all threads share one bus.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }

        return instance;
    }

    /**
     * Subscribes a handler to events.
     *
     * @param owner lifecycle owner, if null then forever
     * @param types array of event types to handle
     * @param handler handler
     *
     * @return subscription handle
     */
    public Subscription subscribe(LifecycleOwner owner, final String[] types, final EventHandler handler) {
        // LiveData hands its last value to a new observer: an event published before the subscription is not for it
        final Event last = bus.getValue();
        Observer<Event> observer = new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                // Compared by reference with the value captured at subscribe time; a new event
                // object always passes even if equal.
                if (event == last) {
                    return;
                }

                String type = event.getType();
                // A type listed twice calls the handler twice for the same event.
                for (String t: types) {
                    if (t.equals(type)) {
                        handler.onEvent(event);
                    }
                }
            }
        };

        // With an owner, events arrive only while it is at least started, and observation ends
        // when it is destroyed. Without one, it lasts until unsubscribe.
        if (owner != null) {
            bus.observe(owner, observer);
        } else {
            bus.observeForever(observer);
        }

        return new Subscription(observer);
    }

    /**
     * Subscribes a handler to a single event.
     *
     * @param owner lifecycle owner, if null then forever
     * @param type event type
     * @param handler handler
     *
     * @return subscription handle
     */
    public Subscription subscribe(LifecycleOwner owner, String type, EventHandler handler) {
        return subscribe(owner, new String[]{ type }, handler);
    }

    /**
     * Subscribes a forever handler to events.
     *
     * @param types array of event types to handle
     * @param handler handler
     *
     * @return subscription handle
     */
    public Subscription subscribe(String[] types, EventHandler handler) {
        return subscribe(null, types, handler);
    }

    /**
     * Subscribes a forever handler to a single event.
     *
     * @param type event type
     * @param handler handler
     *
     * @return subscription handle
     */
    public Subscription subscribe(String type, EventHandler handler) {
        return subscribe(null, type, handler);
    }

    /**
     * Releases the subscription.
     *
     * @param s subscription handle
     */
    public void unsubscribe(Subscription s) {
        // Works for both kinds of subscription; a lifecycle-bound one also ends on its own when
        // the owner is destroyed.
        bus.removeObserver(s.observer);
    }

    /**
     * Publishes an Event.
     *
     * @param event event to publish
     */
    public void publish(Event event) {
        subject.onNext(event);
    }

    /**
     * Publishes a trivial Event.
     *
     * @param type event type
     */
    public void publish(String type) {
        subject.onNext(new Event(type));
    }

    /**
     * Event.
     */
    public static class Event extends HashMap<String, Object>{
        public static final String ARG_TYPE = Event.class.getName() + ".ARG_TYPE";

        public Event(String type) {
            super();

            // The type lives in the map itself under ARG_TYPE, which put(String, String) refuses
            // to overwrite.
            super.put(ARG_TYPE, type);
        }

        public String getType() {
            return getString(ARG_TYPE);
        }

        public void put(String key, String value) {
            if (key.equals(ARG_TYPE)) {
                throw new IllegalArgumentException("Forbidden key name.");
            }

            super.put(key, value);
        }

        /**
         * Null when the key is absent.
         */
        public String getString(String key) {
            return (String) get(key);
        }
    }

    /**
     * Event handler.
     */
    public interface EventHandler {
        public void onEvent(Event event);
    }

    /**
     * Subscription handle.
     */
    public static class Subscription {
        /**
         * Kept so unsubscribe removes exactly the observer this subscription added.
         */
        private final Observer<Event> observer;

        private Subscription(Observer<Event> observer) {
            this.observer = observer;
        }
    }
}
