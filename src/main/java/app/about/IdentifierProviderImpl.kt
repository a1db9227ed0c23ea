/*
 * Supplies an identifier kept in default shared preferences under the key "identifier". It is
 * computed on the first getIdentifier call and then served from memory.
 */
package app.about

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

internal class IdentifierProviderImpl(context: Context) : IdentifierProvider {

    private val appContext: Context = context.applicationContext
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
    /**
     * Kotlin's default lazy is synchronized, so this block runs once. A missing or non-hex stored
     * value falls back to getAndroidIdBytes, whose hex form is saved with apply, an asynchronous
     * write, and every call returns the same array.
     */
    private val lazyIdentifier: Lazy<ByteArray> = lazy {
        var identifier: ByteArray? = null
        if (preferences.contains("identifier")) {
            val hex = preferences.getString("identifier", null)
            if (hex != null && AndroidIdUtils.isHex(hex)) {
                identifier = AndroidIdUtils.fromHex(hex)
            }
        }
        if (identifier == null) {
            identifier = AndroidIdUtils.getAndroidIdBytes(appContext)
            val editor = preferences.edit()
            editor.putString("identifier", AndroidIdUtils.toHex(identifier!!))
            editor.apply()
        }
        identifier
    }

    private fun readIdentifier(): ByteArray {
        return lazyIdentifier.value
    }

    override fun getIdentifier(): ByteArray {
        return readIdentifier()
    }
}
