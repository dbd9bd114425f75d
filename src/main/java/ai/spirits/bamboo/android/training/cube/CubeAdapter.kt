/*
 * Shows a grid of colored cells in a RecyclerView and reports taps to a Handler. Each bind stores
 * an ARGB animator in the cell's tag. The animator pulses between oriColor and changedColor while
 * bShing is set, and isTop picks the fixed background. Taps raise CubeWallActivity.iTouchCount,
 * then send message 2 when there are too many taps or message 1 with the position of a cell whose
 * colors differ. setColoumn must run before views are created.
 */
package ai.spirits.bamboo.android.training.cube

import ai.spirits.bamboo.android.R
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CubeAdapter: RecyclerView.Adapter<CubeAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    private var data  = arrayListOf<CubeData>()
    /**
     * Starts at 0, so cell sizing divides by zero until setColoumn sets it.
     */
    private var iColumn = 0
    var mHandler: Handler? = null

    /**
     * isDown does not notify, so only cells bound afterwards show changedColor.
     */
    private var isTop = true
    private lateinit var mContext: Context

    fun isDown(){
        isTop = false
    }
    /**
     * Rebinds only this cell so its animator starts; index must be inside data.
     */
    fun setShineIndex(index: Int){
        data[index].bShing = true
        notifyItemChanged(index)
    }

    fun setHandler(h: Handler){
        mHandler = h
    }

    fun setColoumn(iColumnNumber: Int = 10){
        iColumn = iColumnNumber
    }


    /**
     * The passed objects themselves get bShing cleared, because addAll copies references.
     */
    fun addData(d: ArrayList<CubeData>){
        data.clear()
        data.addAll(d)
        for(i in data){
            i.bShing = false
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        mContext = parent.context
        val cubeItem = LayoutInflater.from(mContext).inflate(R.layout.adapter_cube1,parent,false)
        // A 1000x800 parent with 10 columns gives 101x80 cells.
        val params = GridLayoutManager.LayoutParams(
            parent.measuredWidth / iColumn + 1,
            parent.measuredHeight / iColumn
        )
        cubeItem!!.layoutParams = params
        return ViewHolder(cubeItem!!)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val bean = data[position]
        val tvCell = holder.itemView.findViewById<TextView>(R.id.tvIndex)
        (tvCell.getTag(R.id.tvIndex) as? ObjectAnimator)?.cancel()
        val objAnim = ObjectAnimator.ofInt(tvCell, "backgroundColor", bean.oriColor, bean.changedColor)
        tvCell.setTag(R.id.tvIndex, objAnim)
        objAnim.repeatMode = ValueAnimator.REVERSE
        objAnim.repeatCount = ValueAnimator.INFINITE
        objAnim.duration = 500
        objAnim.setEvaluator(ArgbEvaluator())

        if(bean.bShing) {
            objAnim.start()
        }else{
            objAnim.cancel()
        }

        // For a cell that is not shining, this fixed color is what stays visible.
        if(isTop) {
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(bean.oriColor)
        }else{
            holder.itemView.findViewById<TextView>(R.id.tvIndex).setBackgroundColor(bean.changedColor)
        }

        holder.itemView.findViewById<TextView>(R.id.tvIndex).setOnClickListener {
            CubeWallActivity.iTouchCount++
            // Too many taps compared to the number of differing cubes counts as guessing
            if(CubeWallActivity.iTouchCount > CubeWallActivity.iDifferentCount+3)
            {
                Toast.makeText(mContext,"听说你蒙题很厉害",Toast.LENGTH_SHORT).show()
                if (mHandler != null) {
                    mHandler!!.sendEmptyMessage(2)
                }
            }
            else {
                // Taps on cells with matching colors are only counted; message.obj holds the
                // position at tap time.
                if(bean.oriColor != bean.changedColor) {
                    if (mHandler != null) {
                        val message = Message()
                        message.what = 1
                        message.obj = holder.adapterPosition
                        mHandler!!.sendMessage(message)
                    }
                }
            }
        }

    }

}
