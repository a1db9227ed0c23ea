/*
 * Shows an animated vector logo as a splash fragment and tells the hosting activity when the
 * animation ends. onAttach creates the drawable and registers the end callback, onViewCreated puts
 * it in the image view and starts it, and onDetach unregisters the callback and drops it. On end,
 * finishSplash marks the splash done and asks MainActivity to switch screens if its startup assets
 * are ready.
 */
package com.mellelor.accessapp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.mellelor.accessapp.MainActivity.SplashScreen

@SuppressLint("CustomSplashScreen")
class LogoSplashFragment : SplashScreen(R.layout.splash_screen) {

    private var animatedLogo: AnimatedVectorDrawableCompat? = null

    private val animationCallback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable) {
            super.onAnimationEnd(drawable)
            finishSplash()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logoImage = view.findViewById<ImageView>(R.id.logo_image)
        logoImage.setImageDrawable(animatedLogo)
        // onAttach runs before onViewCreated, so animatedLogo is already set when the animation
        // starts here.
        animatedLogo!!.start()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val logo = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_sigur_logo)!!
        animatedLogo = logo
        logo.registerAnimationCallback(animationCallback)
    }

    override fun onDetach() {
        super.onDetach()
        animatedLogo!!.unregisterAnimationCallback(animationCallback)
        animatedLogo = null
    }
}
