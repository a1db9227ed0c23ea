/*
 * A base for observers of state that arrives as broadcasts. It registers a receiver on the
 * application context with the given filter while the observer is active or has listeners, and
 * unregisters it otherwise. Subclasses implement onReceive and push each new state to listeners
 * through notifyListeners.
 */
package state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dispatch.Dispatcher;
import util.ContextHelper;

import java.util.HashSet;
import java.util.Set;

public abstract class StateObserver<StateT> {

    protected final Dispatcher dispatcher;
    protected final Set<StateListener<StateT>> listeners = new HashSet<>();
    private final IntentFilter filter;
    private final Context context;
    private StateReceiver receiver = null;
    /**
     * Written only inside synchronized setActive; volatile makes the new value visible to threads
     * that read it without the lock.
     */
    private volatile boolean active = false;

    protected StateObserver(Dispatcher dispatcher, IntentFilter filter, Context context) {
        this.dispatcher = dispatcher;
        this.filter = filter;
        this.context = ContextHelper.getAppContext(context);
    }

    // Keeps the receiver registered only while active or while there are listeners.
    private void updateRegistration() {
        if (active || !listeners.isEmpty()) {
            if (receiver == null) {
                receiver = new StateReceiver(this);
                context.registerReceiver(receiver, filter);
            }
        }
        if (!active && listeners.isEmpty()) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    protected abstract void onReceive(Context context, Intent intent);

    public synchronized final void notifyListeners(StateT state) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        HashSet<StateListener<StateT>> listenersCopy = new HashSet<>(listeners);
        for (StateListener<StateT> listener : listenersCopy) {
            listener.onStateChanged(state);
        }
    }

    public synchronized final void setActive(boolean active) {
        this.active = active;

        updateRegistration();
    }

    public synchronized final boolean isRegistered() {
        return receiver != null;
    }
}
