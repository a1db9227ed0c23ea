package app.fragment.errors

import androidx.fragment.app.Fragment

/**
 * Base class for violations that only carry a message.
 */
abstract class MessageFragmentViolation
/**
 * @param fragment the fragment that violates policy.
 * @param message  the message to use
 */
(fragment: Fragment, message: String?) : FragmentViolation(fragment, message)
