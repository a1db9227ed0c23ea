package device

import android.widget.ViewAnimator
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Host fix (not part of the app): Robolectric's own ViewAnimator shadow keeps its own displayed
 * child apart from the real one, so a TextSwitcher writes its next text into the wrong child. This
 * shadow replaces it and lets the real ViewAnimator code run (robolectric.properties).
 */
@Implements(ViewAnimator::class)
class RealViewAnimator : ShadowViewGroup()
