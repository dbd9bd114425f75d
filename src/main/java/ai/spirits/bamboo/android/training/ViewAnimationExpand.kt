package ai.spirits.bamboo.android.training

import android.view.View

/** setNStartAnimation, called on the view it moves. */
fun View.setNStartAnimation(startIndex: Int = 0) = setNStartAnimation(this, startIndex)
