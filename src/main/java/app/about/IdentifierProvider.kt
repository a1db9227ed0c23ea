/*
 * Exposes a byte-array identifier and a lazily built process-wide IdentifierProviderImpl.
 * Double-checked locking on the volatile field creates it once and ignores the context of every
 * later call.
 */
package app.about

import android.content.Context

internal interface IdentifierProvider {

    fun getIdentifier(): ByteArray

    companion object IdentifierProviderFactory {

        @Volatile
        private var cachedInstance: IdentifierProvider? = null

        fun getInstance(context: Context): IdentifierProvider {
            if (cachedInstance == null) {
                synchronized(IdentifierProvider::class.java) {
                    if (cachedInstance == null) {
                        cachedInstance = IdentifierProviderImpl(context)
                    }
                }
            }
            return cachedInstance!!
        }
    }
}
