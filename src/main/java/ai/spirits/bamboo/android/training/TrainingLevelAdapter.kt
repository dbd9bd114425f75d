/*
 * Shows one list row per level entry for the training mode set through setTrainingType. Each bind
 * picks the branch for that mode, builds the row label from the entry or its position, and shows
 * the score row with the stored time plus "s" only when the matching score map has a value. Most
 * score setters replace a map and refresh the list; setIntruderScore and setTrainingType do not
 * refresh. Tapping a row sends a Message to the Handler, so setHandler must run before any tap.
 * The rank link opens RankingActivity with the mode, the entry and the score text currently shown.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.expand.dp2px

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class TrainingLevelAdapter : RecyclerView.Adapter<TrainingLevelAdapter.ViewHolder>() {
    /**
     * Level entries are typed Any. Most branches use the entry directly as a map key or label, so
     * it has to equal the String keys the score maps use.
     */
    private var data : ArrayList<Any> = ArrayList()
    private lateinit var mContext : Context
    private var shuerteScore  : HashMap<String, String> = HashMap()
    private var counterScore  : HashMap<String, String> = HashMap()
    private var colorRememberScore  : HashMap<String, String> = HashMap()
    private var stramoniumScore  : HashMap<String, String> = HashMap()
    private var cubeWallScore  : HashMap<String, String> = HashMap()
    private var sudoKuScore  : HashMap<String, String> = HashMap()
    private var anotherSudoKuScore  : HashMap<String, String> = HashMap()
    /**
     * Unlike the maps, this holds text that is already formatted and shown as it is, with the "s"
     * suffix added by setIntruderScore.
     */
    private var intruderScore  : String = ""
    /**
     * While this is empty, no mode branch matches, so binding only clears tvScore and wires the
     * click listeners.
     */
    private var strType  = ""
    /**
     * This is lateinit, so a row tap before setHandler throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mHandler : Handler

    /**
     * This does not call notifyDataSetChanged, so set the mode before addDataList, or rows already
     * bound keep the old mode's layout.
     */
    fun setTrainingType(type: String){
        strType = type
    }

    fun setIntruderScore(map : HashMap<String, String> ){
        // Only key "1" is read. For example, {"1" to "12.5"} gives "12.5s", and a map without "1"
        // gives "". Rows update only on the next refresh from another setter.
        intruderScore = map["1"]?.let { it + "s" } ?: ""
    }

    fun setCubeWallScore(map : HashMap<String, String> ){
        cubeWallScore = map
        notifyDataSetChanged()
    }
    fun setShuerteScore(map : HashMap<String, String> ){
        shuerteScore = map
        notifyDataSetChanged()

    }

    fun setColorRememberScore(map : HashMap<String, String> ){
        colorRememberScore = map
        notifyDataSetChanged()

    }

    fun setCounterScore(map : HashMap<String, String> ){
        counterScore = map
        notifyDataSetChanged()

    }

    fun setStramoniumScoreScore(map : HashMap<String, String> ){
        stramoniumScore = map
        notifyDataSetChanged()

    }

    fun setSudoKuScore(map : HashMap<String, String> ){
        sudoKuScore = map
        notifyDataSetChanged()

    }

    fun setAnotherSudoKuScore(map : HashMap<String, String> ){
        anotherSudoKuScore = map
        notifyDataSetChanged()

    }

    fun setHandler(h : Handler){
        mHandler = h
    }

    fun addDataList(list: ArrayList<Any>){
        // Empties the previous list object in place, then keeps the caller's list by reference.
        // Later changes the caller makes to that list show up in getItemCount without a notify.
        data.removeAll(data)
        data = list
        notifyDataSetChanged()
    }

    /**
     * Returns the same list object the adapter binds from, not a copy.
     */
    fun getList(): ArrayList<Any> {
        return data
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The context is captured here and used during bind by dp2px and the rank Intent, so bind
         * depends on at least one holder having been created.
         */
        mContext = parent!!.context
        return ViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_training_level, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // Holders are recycled, so the old score is cleared first. Otherwise a branch that hides
        // the score would still pass stale text as childScore.
        holder.itemView.findViewById<TextView>(R.id.tvScore).text = ""
        if (strType == TrainingType.anotherSudoKu){
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "$bean"+"段"
            // containsKey with an Any entry matches only when the entry equals a String key. For
            // example, entry "3" with map {"3" to "45"} shows "45s".
            if (anotherSudoKuScore.isNotEmpty() && anotherSudoKuScore.containsKey(bean)){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = anotherSudoKuScore[bean]+"s"
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.sudoKu){
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "$bean"+"段"
            if (sudoKuScore.isNotEmpty() && sudoKuScore.containsKey(bean)){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = sudoKuScore[bean]+"s"
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.cubeWall) {
            // The score row is hidden before the level checks. An entry that matches none of the
            // three levels keeps it hidden, while tvLevel keeps whatever text the recycled holder
            // had.
            holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            if (bean == CubeWallLevel.level1) {
                holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "10x10"
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("10")) {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvScore).text =
                        cubeWallScore["10"] + "s"
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.GONE
                }
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("10_count")) {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.VISIBLE
                    val layoutParams =
                        holder.itemView.findViewById<TextView>(R.id.vProgress).layoutParams
                    // The bar height grows 20dp per completed count. "2" gives 40dp, and any value
                    // other than "0" to "3", including a missing one, gives 60dp.
                    layoutParams.height =
                        when (cubeWallScore["10_count"]) {
                            "0" -> dp2px(mContext, 0f).toInt()
                            "1" -> dp2px(mContext, 20f).toInt()
                            "2" -> dp2px(mContext, 40f).toInt()
                            "3" -> dp2px(mContext, 60f).toInt()
                            else -> dp2px(mContext, 60f).toInt()
                        }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.GONE
                }
            } else if (bean == CubeWallLevel.level2) {
                holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "15x15"
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("15")) {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvScore).text =
                        cubeWallScore["15"] + "s"
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.GONE
                }
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("15_count")) {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.VISIBLE
                    val layoutParams =
                        holder.itemView.findViewById<TextView>(R.id.vProgress).layoutParams
                    layoutParams.height =
                        when (cubeWallScore["15_count"]) {
                            "0" -> dp2px(mContext, 0f).toInt()
                            "1" -> dp2px(mContext, 20f).toInt()
                            "2" -> dp2px(mContext, 40f).toInt()
                            "3" -> dp2px(mContext, 60f).toInt()
                            else -> dp2px(mContext, 60f).toInt()
                        }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.GONE
                }
            } else if (bean == CubeWallLevel.level3) {
                holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "20x20"
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("20")) {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tvScore).text =
                        cubeWallScore["20"] + "s"
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility =
                        View.GONE
                }
                if (cubeWallScore.isNotEmpty() && cubeWallScore.containsKey("20_count")) {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.VISIBLE
                    val layoutParams =
                        holder.itemView.findViewById<TextView>(R.id.vProgress).layoutParams
                    layoutParams.height =
                        when (cubeWallScore["20_count"]) {
                            "0" -> dp2px(mContext, 0f).toInt()
                            "1" -> dp2px(mContext, 20f).toInt()
                            "2" -> dp2px(mContext, 40f).toInt()
                            "3" -> dp2px(mContext, 60f).toInt()
                            else -> dp2px(mContext, 60f).toInt()
                        }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.vProgress).visibility =
                        View.GONE
                }
            }
        }else if (strType == TrainingType.stramonium){
            // Entries "1" to "4" map to the four stage labels. Any other entry falls back to the
            // first label, but the score lookup still uses the raw entry.
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = when (bean) {
                "1" -> "第一关"
                "2" -> "第二关"
                "3" -> "第三关"
                "4" -> "第四关"
                else -> "第一关"
            }
            if (stramoniumScore.isNotEmpty() && stramoniumScore.containsKey(bean)){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = stramoniumScore[bean]+"s"
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.colorRemember) {
            // This mode keys scores by row position, not by entry. Position 0 reads key "2", 1
            // reads "3" and 2 reads "4". Later positions reuse "2" and get an empty label.
            val key = when (position) {
                0 -> "2"
                1 -> "3"
                2 -> "4"
                else -> "2"
            }
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = when (position) {
                0 -> "初级"
                1 -> "中级"
                2 -> "高级"
                else -> ""
            }
            if (colorRememberScore.isNotEmpty() && colorRememberScore.containsKey(key)) {
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text =
                    colorRememberScore[key] + "s"
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.intruder){
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "$bean"
            // Every row shows the same single intruder time. It is hidden when the time is empty
            // or a zero time, written as "0s" or "0.0s".
            if (intruderScore.isNotEmpty() && (intruderScore != "0.0s" && intruderScore != "0s")){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = intruderScore
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.shuErTe){
            // The entry is turned into a string for both the label and the key, so an Int entry
            // such as 5 gives "5x5" and still matches key "5".
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "${bean}x${bean}"
            if (shuerteScore.isNotEmpty() && shuerteScore.containsKey("$bean")){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = shuerteScore["$bean"]+"s"
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }else if (strType == TrainingType.countImg){
            holder.itemView.findViewById<TextView>(R.id.tvLevel).text = "$bean"
            // Counter scores are keyed by 1-based position, so the first row reads key "1"
            // whatever its entry is.
            if (counterScore.isNotEmpty() && counterScore.containsKey("${position+1}")){
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvScore).text = counterScore["${position+1}"]+"s"
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.llScore).visibility = View.GONE
            }
        }

        // OR-ing the flag leaves it unchanged on later binds of a recycled holder.
        holder.itemView.findViewById<TextView>(R.id.tvSeeRank).paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG } //下划线

        // The listener is replaced on every bind, so it always carries the entry of the row's
        // current position.
        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).setOnClickListener {
            val message = Message()
            message.what = 1
            // The handler receives the raw entry object under what = 1, not a string form of it.
            message.obj = bean
            mHandler.sendMessage(message)
        }

        holder.itemView.findViewById<TextView>(R.id.tvSeeRank).setOnClickListener {
            val i = Intent(mContext, RankingActivity::class.java)
            i.putExtra("strType", strType)
            i.putExtra("bean", "$bean")
            // The text is read when the link is clicked, so it is "" when this row shows no score.
            i.putExtra("childScore", holder.itemView.findViewById<TextView>(R.id.tvScore).text.toString())
            mContext!!.startActivity(i)
        }

    }
}
