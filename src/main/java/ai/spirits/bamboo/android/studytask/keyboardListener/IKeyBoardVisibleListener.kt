/*
 * Callback for soft keyboard show and hide, passed the visibility flag and a height.
 */
package ai.spirits.bamboo.android.studytask.keyboardListener

interface IKeyBoardVisibleListener {
    /**
     * 软键盘状态监听
     * */
    fun onSoftKeyBoardVisible(visible: Boolean, windowBottom: Int)
}
