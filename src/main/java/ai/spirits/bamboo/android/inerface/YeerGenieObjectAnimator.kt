/*
 * Extension helpers fade a view in or out, or blink it, each by a 600 ms animation of its alpha
 * property.
 */
package ai.spirits.bamboo.android.inerface

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

interface YeerGenieObjectAnimator {
	fun View.FadeIn() {
		this.visibility = View.VISIBLE
		// Alpha is reset to 0 before starting so that the view does not show at its old alpha as
		// it becomes visible.
		this.alpha = 0f
		val animator = ObjectAnimator
			.ofFloat(this, "alpha", 0f, 1f)
			.apply {
				duration = 600
				addListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animation: Animator?) {
					}

					override fun onAnimationEnd(animation: Animator?) {
						this@FadeIn.visibility = View.VISIBLE
					}

					override fun onAnimationCancel(animation: Animator?) {
					}

					override fun onAnimationRepeat(animation: Animator?) {
					}
				})
			}
		animator.start()
	}

	fun View.FadeOut() {
		val animator = ObjectAnimator
			.ofFloat(this, "alpha", 1f, 0f)
			.apply {
				duration = 600
				addListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animation: Animator?) {
					}

					// Hiding the view after the fade frees its layout space; Android also calls
					// onAnimationEnd after a cancel, so a cancelled fade still hides it.
					override fun onAnimationEnd(animation: Animator?) {
						this@FadeOut.visibility = View.GONE
					}

					override fun onAnimationCancel(animation: Animator?) {
					}

					override fun onAnimationRepeat(animation: Animator?) {
					}
				})
			}
		animator.start()
	}

	fun View.Wink() {

		// Dips alpha to 0 and back to 1, leaving visibility unchanged and always starting from 1
		// whatever the current alpha.
		val animator = ObjectAnimator
			.ofFloat(this, "alpha", 1f, 0f, 1f)
			.apply {
				duration = 600
			}
		animator.start()
	}

}
