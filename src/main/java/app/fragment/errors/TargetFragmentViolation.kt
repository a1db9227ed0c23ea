package app.fragment.errors

import androidx.fragment.app.Fragment

/**
 * Violation raised when the target fragment of a fragment is requested.
 */
class TargetFragmentViolation(fragment: Fragment) : MessageFragmentViolation(fragment,
    "Attempting to get target fragment from fragment $fragment")
