/*
 * Memberless interface marking encrypted channel types; SecureSession is one implementation.
 */
package com.dralevel.android.accessframework

internal interface SecureChannel {
}
