/*
 * Lists pending study tasks with their title and planned minutes, and forwards delete taps to a
 * TaskOperateInterface listener. addData replaces the list and redraws everything. A delete tap
 * builds a batch from the tapped task plus one neighbour, found in the task list of the child that
 * BambooApplication.mAllDataWithDevice.childrenMap holds under the task's bobyId. It then passes
 * that batch and the task's taskId to the listener.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.inerface.TaskOperateInterface
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class WillDoTaskAdapter : RecyclerView.Adapter<WillDoTaskAdapter.ViewHolder>() {

    lateinit var mContext: Context

    /**
     * Null until setListener runs; delete taps made before then do nothing.
     */
    var mTaskOperateInterface: TaskOperateInterface? = null

    var dataArray: List<StudyTaskResponseBean> = emptyList()

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    fun setListener(listener: TaskOperateInterface) {
        mTaskOperateInterface = listener
    }

    fun addData(arr: List<StudyTaskResponseBean>) {
        dataArray = arr
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_task_item_in_dev_ctl,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var bean = dataArray[position]
        holder.itemView.findViewById<TextView>(R.id.tvStudyLength).setText("计划学习时长：" + bean.planTimes + "分钟")
        holder.itemView.findViewById<TextView>(R.id.tvStudyType).setText(bean.title)

        // Hides the separator under the final row only; both branches are needed because rows are
        // recycled.
        if (position == dataArray.size - 1) {
            holder.itemView.findViewById<View>(R.id.lineRest).setVisibility(View.GONE)
        } else {
            holder.itemView.findViewById<View>(R.id.lineRest).setVisibility(View.VISIBLE)
        }

        holder.itemView.findViewById<ImageView>(R.id.ivDeleteTask).setOnClickListener {
            if (mTaskOperateInterface != null) {

                val bDele = ArrayList<StudyTaskResponseBean>()
                bDele.add(bean)

                // If no child matches bobyId or its taskList is null, only the tapped task is
                // sent.
                val targetChild = BambooApplication.mAllDataWithDevice.childrenMap.get(bean.bobyId)

                val willBeStickWithTask = targetChild?.taskList

                // Also delete the neighbouring task (the previous one if this is the last)
                if (willBeStickWithTask != null) {
                    for (t in willBeStickWithTask) {
                        // Matches by id; e.g. for tasks [A, B, C], tapping C sends C and B,
                        // tapping A sends A and B, tapping B sends B and C, and a one-task list
                        // sends only the tapped task.
                        if (t.id == bean.id && willBeStickWithTask.size > 1) {
                            if (willBeStickWithTask.last() == t) {
                                bDele.add(willBeStickWithTask[willBeStickWithTask.indexOf(t) - 1 ])
                            } else {
                                bDele.add(willBeStickWithTask[willBeStickWithTask.indexOf(t) + 1 ])
                            }
                        }
                    }
                }

                // The listener receives the whole batch; the adapter removes nothing from
                // dataArray itself.
                mTaskOperateInterface!!.DeleteTask(bDele, bean.taskId)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataArray.size
    }
}
