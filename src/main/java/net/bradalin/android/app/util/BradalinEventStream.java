/*
 * Keeps an event stream connection open, reconnecting with exponential backoff, and republishes
 * each JSON message it receives to lifecycle-aware observers. openAsync starts a single opener
 * thread that retries open with the app's current access token until it succeeds or disposal
 * begins. Once the stream is opened, onOpened registers the mount at the root path. A close that
 * happens outside disposal starts openAsync again, while an error only logs and closes. Messages
 * flow through a PublishSubject into LiveData. dispose sets a flag and, on its own thread,
 * interrupts the opener until it has exited, then closes the stream.
 */
package net.bradalin.android.app.util;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveDataReactiveStreams;
import androidx.lifecycle.Observer;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.sdk.EventStream;

public class BradalinEventStream extends EventStream implements EventStream.EventHandler {
	private static final String TAG = BradalinEventStream.class.getName();

	/**
	 * Backoff cap in milliseconds: the delay goes 1000, 2000, 4000 and so on up to 32000, then
	 * 64000, and stays at 64000.
	 */
	private static final long EVENT_STREAM_REOPEN_MAX_DELAY = 64000;

	String mountId;
	BradalinApp app;
	PublishSubject<JsonObject> subject;
	LiveData<JsonObject> events;
	boolean disposing;
	/**
	 * Non-null while an opener thread runs; it is read and written under this object's monitor.
	 */
	private Thread opener;

	public BradalinEventStream(BradalinApp app, String url, String mountId) {
		super(url, null);
		this.app = app;
		// The stream reports its callbacks to this object.
		this.handler = this;
		this.mountId = mountId;
		this.subject = PublishSubject.create();
		// With DROP, events that arrive faster than LiveData takes them are discarded, and
		// LiveData delivers only to observers whose lifecycle is active.
		this.events = LiveDataReactiveStreams.fromPublisher(
			this.subject.toFlowable(BackpressureStrategy.DROP));
		this.disposing = false;
	}

	private void register() {
		// Without a mount id nothing is registered.
		if (mountId != null) {
			EventStream.Registration registration = new EventStream.Registration();
			registration.mountId = mountId;
			registration.path = "/";
			register(registration);
		}
	}

	public synchronized void openAsync() {
		// A call made while an opener is running does nothing, so at most one opener exists at a
		// time.
		if (opener != null) {
			return;
		}

		opener = new Thread() {
			public void run() {
				long reopenDelay = 1000;

				while (true) {
					if (disposing) {
						break;
					}

					try {
						// The token is fetched on every attempt, so a retry uses the current
						// token; an IOException falls through to the sleep and another try.
						open(app.getAccessToken());
						break;
					} catch (IOException error) {
					}

					try {
						Thread.sleep(reopenDelay);
						reopenDelay *= 2;
						if (reopenDelay > EVENT_STREAM_REOPEN_MAX_DELAY) {
							reopenDelay = EVENT_STREAM_REOPEN_MAX_DELAY;
						}
					} catch (InterruptedException e) {
					}
				}

				// The opener clears itself under the monitor, and notify wakes interruptAndClose,
				// which waits for that.
				synchronized (BradalinEventStream.this) {
					opener = null;
					BradalinEventStream.this.notify();
				}
			}
		};

		opener.start();
	}

	@Override
	public void onOpened(EventStream stream) {
		this.register();
	}

	@Override
	public void onClosed(EventStream stream) {
		if (disposing) {
			return;
		}

		openAsync();
	}

	@Override
	public void onError(EventStream stream, WebSocketException exception) {
		Log.w(TAG, "Event stream error.", exception);
		this.close();
	}

	@Override
	public void onMessage(EventStream stream, JsonObject event) {
		subject.onNext(event);
	}

	private synchronized void interruptAndClose() {
		// wait releases the monitor so the opener can enter its synchronized block and clear
		// itself; the 100 ms timeout re-interrupts in case the opener was inside open rather than
		// asleep.
		while (opener != null) {
			opener.interrupt();

			try {
				this.wait(100);
			} catch (InterruptedException e) {
			}
		}

		// The stream is closed only after the opener has exited, so no open attempt follows this
		// close.
		close();
	}

	public synchronized void dispose() {
		if (disposing) {
			return;
		}

		disposing = true;

		// Runs on a separate thread because interruptAndClose can block while it waits for the
		// opener.
		new Thread() {
			public void run() {
				interruptAndClose();
			}
		}.start();
	}

	public void observe(LifecycleOwner lifecycleOwner, Observer<JsonObject> observer) {
		events.observe(lifecycleOwner, observer);
	}
}
