package app.fragment.errors

import androidx.fragment.app.Fragment

/**
 * Violation raised when a fragment instance is reused.
 */
class FragmentReuseViolation(fragment: Fragment,
                                      /**
                                       * The ID of the fragment that the now-misused fragment instance was reused from.
                                       */
                                      private val previousFragmentId: String) : FragmentViolation(fragment,
    "Attempting to reuse fragment $fragment with previous ID $previousFragmentId")
