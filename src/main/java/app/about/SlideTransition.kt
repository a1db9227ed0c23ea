/*
 * Slides a view vertically by its own height as it appears or disappears, acting as an AndroidX
 * Visibility transition.
 */
package app.about

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

class SlideTransition : Visibility() {

    override fun onAppear(
        sceneRoot: ViewGroup,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // Starts one full height above its resting place and ends at zero translation. For
        // example, a view 120 px tall moves from -120 to 0, and a null view gives a 0 to 0
        // animation.
        return ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y,
                -(view?.height?.toFloat() ?: 0.0f),
                0.0f
            )
        )
    }

    override fun onDisappear(
        sceneRoot: ViewGroup,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // Mirrors onAppear: it starts at rest and moves up by the view's height, ending at a
        // negative translationY.
        return ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y,
                0.0f,
                -(view?.height?.toFloat() ?: 0.0f),
            )
        )
    }
}
