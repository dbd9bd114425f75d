/*
 * Detects the soft keyboard on each global layout pass by comparing the visible display frame with
 * the decor view height. It calls the listener only when the result flips, and keeps the last
 * state in top-level isVisiableForLast, which all registered activities share.
 */
@file:JvmName("IKeyBoardVisibleListenerKt")

package ai.spirits.bamboo.android.studytask.keyboardListener

import android.app.Activity
import android.graphics.Rect

/**
 * 判断键盘显隐
 * */
var isVisiableForLast = false

fun addOnSoftKeyBoardVisibleListener(activity: Activity, listener: IKeyBoardVisibleListener) {
    val decorView = activity.window.decorView
    decorView.viewTreeObserver.addOnGlobalLayoutListener {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        val displayHeight = rect.bottom - rect.top
        val height = decorView.height
        // Shown when under 80% is visible, e.g. 1200 of 2000 px gives 0.6, so true.
        val keyboardShown = displayHeight.toDouble() / height < 0.8
        if (keyboardShown != isVisiableForLast) {
            // The second argument is the height hidden below the visible frame.
            listener.onSoftKeyBoardVisible(keyboardShown, height - displayHeight)
        }
        isVisiableForLast = keyboardShown
    }
}
