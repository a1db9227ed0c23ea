/*
 * Adapts a StateObserver to a BroadcastReceiver by holding only the observer and forwarding every
 * received context and intent unchanged; being package-private, it is created only within this
 * package.
 */
package state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast on to its observer.
 */
final class StateReceiver extends BroadcastReceiver {
    private final StateObserver<?> observer;

    StateReceiver(StateObserver<?> observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observer.onReceive(context, intent);
    }
}
