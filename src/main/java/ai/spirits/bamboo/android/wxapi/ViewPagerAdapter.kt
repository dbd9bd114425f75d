/*
 * Shows a list of ready-made views as ViewPager pages, each view serving as its own page key.
 */
package ai.spirits.bamboo.android.wxapi

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages a fixed list of views.
 */
class ViewPagerAdapter(private val views: ArrayList<View>?) : PagerAdapter() {
    override fun getCount(): Int = views?.size ?: 0

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views!![position]
        // destroyItem removes the view, so it has no parent when its page is added again.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
