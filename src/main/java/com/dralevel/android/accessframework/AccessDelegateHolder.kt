/*
 * Holds one shared AccessController; volatile makes updates visible across threads.
 */
package com.dralevel.android.accessframework

internal object AccessDelegateHolder {
    @Volatile
    @JvmField
    var delegate: AccessController? = null
}
