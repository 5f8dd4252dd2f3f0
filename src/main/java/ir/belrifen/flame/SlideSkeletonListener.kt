/*
 * Ties the skeleton animation to the view's window attachment.
 */
package ir.belrifen.flame

import android.animation.ObjectAnimator
import android.view.View

/** Runs the skeleton slide animation only while the view is attached to a window. */
internal class SlideSkeletonListener(
    private val animator: ObjectAnimator,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = animator.start()
    /**
     * Cancelling on detach stops the animation off-screen; reattaching starts it again.
     */
    override fun onViewDetachedFromWindow(v: View) = animator.cancel()
}
