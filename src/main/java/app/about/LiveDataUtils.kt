package app.about

import android.os.Looper
import androidx.lifecycle.MutableLiveData

fun <T> setValueSafely(mutableLiveData: MutableLiveData<T>, t: T) {
    // setValue is main-thread only; elsewhere postValue delivers it later.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        mutableLiveData.setValue(t)
    } else {
        mutableLiveData.postValue(t)
    }
}
