package com.dralevel.android.accessframework

internal object AccessDelegateHolder {
    @Volatile
    var delegate: CredentialStore? = null
}
