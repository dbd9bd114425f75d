package ai.spirits.bamboo.android.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A GridLayoutManager whose vertical scrolling can be switched off with setScrollEnabled(false),
 * for grids laid out in full inside a scrolling page.
 */
class NoScrollGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    private var bScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        bScrollEnabled = flag
    }

    override fun canScrollVertically(): Boolean = bScrollEnabled && super.canScrollVertically()
}
