package org.amnezia.awg.ui

import android.animation.Animator
import android.animation.ValueAnimator

/**
 * Android's cancel() also ends the animation, so cancelling runs action too.
 */
internal fun ValueAnimator.doOnEnd(action: () -> Unit) {
    addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationEnd(animation: Animator) = action()
        override fun onAnimationCancel(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
    })
}
