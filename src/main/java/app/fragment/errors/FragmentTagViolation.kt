package app.fragment.errors

import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * Violation raised when a `<fragment>` tag is used to add a fragment.
 */
class FragmentTagViolation(fragment: Fragment,
                                    /**
                                     * The violating fragment's parent container.
                                     */
                                    private val parentContainer: ViewGroup?) : FragmentViolation(fragment,
    ("Attempting to use <fragment> tag to add fragment $fragment to container $parentContainer"))
