/*
 * Binds a list of TrainingTypeBean items to training tiles in a RecyclerView. setData replaces the
 * list, and setHandler must be called before a locked item's lock is tapped, because mHandler is
 * lateinit. onBindViewHolder picks each tile's image from the item's code and routes taps either
 * to SoundTrainingActivity or to LevelSelectActivity, passing the bean. Unlocked items other than
 * G01 and G02 show a rocking lock badge until the user taps it, which stores a per-child flag
 * through LocalStoreUtils. Locked items instead send their content to the handler as message 66.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils

class TrainAdapter:RecyclerView.Adapter<TrainAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setData is called.
     */
    private var data:List<TrainingTypeBean> = arrayListOf()
    private lateinit var mHandler:Handler
    fun setData(d:List<TrainingTypeBean>){
        data = d
        // Redraws every row; there is no diffing between the old and new lists.
        notifyDataSetChanged()
    }
    fun setHandler(h:Handler){
        mHandler = h
    }
    /**
     * Taken from the parent in onCreateViewHolder; loadImgIntoView and the click handlers read it,
     * so they work only after a holder has been created.
     */
    lateinit var mContext:Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_train,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // Holders are recycled, so a rocking animation started for an earlier item would otherwise
        // carry over to this row.
        holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).clearAnimation()
        // Any status other than "lock", empty included, takes the unlocked branch.
        if(bean.status != "lock"){
            holder.itemView.findViewById<ImageView>(R.id.ivLock).visibility = View.GONE
                // Codes not listed get a fallback image, and tapping them shows a toast instead of
                // opening a screen.
                when(bean.code){
                    "G01" ->{
                        //腹式呼吸
                        loadImgIntoView(R.drawable.fushihuxibtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    "G02" ->{
                        loadImgIntoView(R.drawable.mingxiangbtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.shuErTe ->{
                        //舒尔特
                        loadImgIntoView(R.drawable.shuertebtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.intruder ->{
                        //入侵者
                        loadImgIntoView(R.drawable.ruqinzhebtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.countImg ->{
                        loadImgIntoView(R.drawable.shuxinghzuangbtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.colorRemember ->{
                        loadImgIntoView(R.drawable.sekuaijiyibtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.stramonium ->{
                        loadImgIntoView(R.drawable.mantuoluobtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.cubeWall ->{
                        loadImgIntoView(R.drawable.mofangqiangbtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.sudoKu ->{
                        loadImgIntoView(R.drawable.shudubtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    TrainingType.anotherSudoKu ->{
                        loadImgIntoView(R.drawable.bianxingshudubtn, holder.itemView.findViewById(R.id.ivTraining))
                    }
                    else ->{
                        //升级
                        loadImgIntoView(R.drawable.xuyaoshengjiimg, holder.itemView.findViewById(R.id.ivTraining))
                    }
                }
            // G01 and G02 both open the audio screen, and the eight TrainingType codes all open
            // LevelSelectActivity. Each route passes the whole bean under "TrainingType", the key
            // SoundTrainingActivity reads.
            holder.itemView.findViewById<ImageView>(R.id.ivTraining).setOnClickListener{
                when(bean.code){
                    "G01" ->{
                        //腹式呼吸
                        val intent = Intent(mContext,SoundTrainingActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    "G02" ->{
                        val intent = Intent(mContext,SoundTrainingActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.shuErTe ->{
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.intruder ->{
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.countImg->{
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.colorRemember -> {
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.stramonium -> {
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.cubeWall -> {
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.sudoKu -> {
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    TrainingType.anotherSudoKu -> {
                        val intent = Intent(mContext,LevelSelectActivity::class.java)
                        intent.putExtra("TrainingType",bean)
                        mContext.startActivity(intent)
                    }
                    else -> {
                        BambooApplication.mMessageUtils.showToast(mContext,"请更新APP至最新版")
                    }
                }
            }
           // The unlock badge applies only to items that open level selection, never to the two
           // audio items.
           if(bean.code != "G01" && bean.code != "G02"){
               // The key is the selected child's bobyId joined to the item code; with bobyId "7"
               // and code "abc" it is "7abc". If no child is selected, the safe call yields null,
               // which the String concatenation turns into the prefix "null". The badge shows only
               // while the stored value equals the empty string.
               if(LocalStoreUtils.getInstance(mContext).getString(BambooApplication.selectedChild?.bobyId+bean.code) == ""){
                   loadImgIntoView(R.drawable.yijiesuobtn, holder.itemView.findViewById(R.id.ivLock))
                   holder.itemView.findViewById<ImageView>(R.id.ivLock).visibility = View.VISIBLE
                   // Swings from -10 to 10 degrees about the row's centre, 200 ms per sweep,
                   // reversing without end, so the tile rocks until it is cleared.
                   val animation = RotateAnimation(-10f,10f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f)
                   animation.duration = 200
                   animation.repeatCount = Animation.INFINITE
                   animation.repeatMode = Animation.REVERSE
                   animation.fillAfter = false
                   holder.itemView.findViewById<ConstraintLayout>(R.id.clRoot).startAnimation(animation)
                   holder.itemView.findViewById<ImageView>(R.id.ivLock).setOnClickListener {
                       // Once "unlock" is stored, the check above fails on every later bind, so
                       // the badge stays hidden under the GONE set earlier in this branch.
                       LocalStoreUtils.getInstance(mContext).setString(BambooApplication.selectedChild?.bobyId+bean.code,"unlock")
                       animation.cancel()
                       // Rebinding this row runs clearAnimation at the top of onBindViewHolder,
                       // which stops the rocking that cancel alone may leave visible.
                       notifyItemChanged(holder.adapterPosition)
                   }
               }
           }
        }else{
            //锁
            holder.itemView.findViewById<ImageView>(R.id.ivTraining).setOnClickListener(null)
            // The tile tap was removed just above, so on a locked item only the lock badge
            // responds.
            holder.itemView.findViewById<ImageView>(R.id.ivLock).visibility = View.VISIBLE
            loadImgIntoView(R.drawable.weijiesuobtn, holder.itemView.findViewById(R.id.ivLock))
            holder.itemView.findViewById<ImageView>(R.id.ivLock).setOnClickListener {
                val handler = mHandler
                val message = Message()
                // 66 is the what value the handler sees, and obj carries the item's content text.
                // Nothing is sent when content is empty.
                message.what = 66
                message.obj = bean.content
                if(bean.content != "") handler.sendMessage(message)
            }
        }
    }

    /**
     * Loads a drawable resource into the view with corners rounded by 10 dp converted to pixels.
     */
    fun loadImgIntoView(i:Int, v:ImageView){
        Glide.with(mContext).load(i).apply(
            RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(10f).toInt()))).into(v)
    }
    /**
     * Caches no child views, so every bind looks them up again with findViewById.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    }
}
