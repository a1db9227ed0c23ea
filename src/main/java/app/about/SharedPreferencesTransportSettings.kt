/*
 * Keeps the BLE and HCE switches in the default shared preferences, both true until written, and
 * forwards every preference change to the registered listeners. The object registers itself for
 * changes in init. Since SharedPreferences holds change listeners only weakly, notifications keep
 * arriving only while something holds this object, such as the singleton in TransportSettings.
 */
package app.about

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.about.TransportSettings.Listener
import java.util.LinkedHashSet

private const val PreferenceKeyUseBle = "UseBle"
private const val PreferenceKeyUseHce = "UseHce"

internal class SharedPreferencesTransportSettings(context: Context) : TransportSettings,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The application context is kept, so a long-lived instance holds no activity.
     */
    private val appContext = context.applicationContext
    private val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
    /**
     * A set ignores duplicate registrations, and the linked order notifies listeners in the order
     * they were added.
     */
    private val listeners = LinkedHashSet<Listener>()

    init {
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override var isBleEnabled: Boolean
        get() = preferences.getBoolean(PreferenceKeyUseBle, true)
        @SuppressLint("ApplySharedPref")
        set(value) {
            // commit writes synchronously, so a read right after the setter sees the new value.
            preferences.edit().putBoolean(PreferenceKeyUseBle, value).commit()
        }

    override var isHceEnabled: Boolean
        get() = preferences.getBoolean(PreferenceKeyUseHce, true)
        @SuppressLint("ApplySharedPref")
        set(value) {
            preferences.edit().putBoolean(PreferenceKeyUseHce, value).commit()
        }

    @Synchronized
    override fun addListener(listener: Listener) {
        listeners += listener
    }

    @Synchronized
    override fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * Fires for any key in the default preferences, not only these two, and passes no key on, so
     * listeners must re-read both values. Synchronized with add and remove, so the set is not
     * changed by another thread during the loop.
     */
    @Synchronized
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        for (listener in listeners) {
            listener.onChanged()
        }
    }
}
