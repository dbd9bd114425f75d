/*
 * Shows a list of image URLs as fixed-size RecyclerView cells, each sized to a sixth of the
 * parent's width and an eighth of its height less 2dp, with Glide loading the image and rounding
 * its corners. addDataList replaces the contents and refreshData reshuffles them in place, both
 * followed by a full rebind. The context used for loading is taken from the parent in
 * onCreateViewHolder, which RecyclerView calls before binding a new holder.
 */
package ai.spirits.bamboo.android.training.countpic

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.UIUtils

import java.util.ArrayList

class CountImageAdapter: RecyclerView.Adapter<CountImageAdapter.ViewHolder>() {
  /**
   * Assigned in onCreateViewHolder; onBindViewHolder reads it.
   */
  private lateinit var mContext: Context
  private var data: ArrayList<String> = arrayListOf()
  private var temp: ArrayList<String> = arrayListOf()
  private var mHandler: Handler? = null
  private var bIsDone = false
  private var bIsActive = false

  class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

  fun setIsActive(b: Boolean) {
    bIsActive = b
  }

  fun setIsDone(done: Boolean) {
    bIsDone = done
  }

  fun setHandler(h: Handler) {
    mHandler = h
  }

  /**
   * Shuffles the existing URLs in place, so every cell is rebound with a new order but the same
   * set.
   */
  fun refreshData() {
    temp.clear()
    data.shuffle()
    notifyDataSetChanged()
  }

  /**
   * Copies the elements into the adapter's own list, so later changes to the caller's list are not
   * seen.
   */
  fun addDataList(list: ArrayList<String>) {
    data.clear()
    data.addAll(list)
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    mContext = parent.context
    val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_count_img, parent, false)
    // Uses the parent's size at creation time, e.g. a 600px-wide parent with 2dp as 4px gives
    // 96px.
    val width = parent.measuredWidth / 6 - UIUtils.dp2px(2f).toInt()
    val height = parent.measuredHeight / 8 - UIUtils.dp2px(2f).toInt()
    view.layoutParams = GridLayoutManager.LayoutParams(width, height)
    return ViewHolder(view)
  }

  override fun getItemCount(): Int = data.size

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val url = data[position]

    // Rounds the loaded bitmap's corners with a 5dp radius before putting it into the cell's image
    // view.
    Glide.with(mContext)
      .load(url)
      .apply(RequestOptions.bitmapTransform(RoundedCorners(dp2px(mContext, 5f).toInt())))
      .into(holder.itemView.findViewById<ImageView>(R.id.ivImageContent))
  }
}
