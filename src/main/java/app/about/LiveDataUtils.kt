/*
 * Uses setValue on the main thread and postValue elsewhere, since setValue may only run on the
 * main thread.
 */
package app.about

import android.os.Looper
import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.setValueSafely(t: T) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        setValue(t)
    } else {
        postValue(t)
    }
}
