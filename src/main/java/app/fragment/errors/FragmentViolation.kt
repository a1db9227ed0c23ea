package app.fragment.errors

import androidx.fragment.app.Fragment

/**
 * Base class for fragment policy violations.
 */
abstract class FragmentViolation internal constructor(
    /**
     * The fragment that violates policy.
     */
    val fragment: Fragment,
    violationMessage: String?) : RuntimeException(violationMessage)
