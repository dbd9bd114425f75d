/*
 * Shows a chat conversation in which each ChatMsgBean fills one of two bubbles, chosen by
 * isReached. appendData adds a message at the end and refreshes all rows. Binding hands the chosen
 * TextView to showNewText, which either sets the whole text at once or starts a Main-thread
 * coroutine that types it out. The running Job is kept in the TextView's tag so that a later bind
 * of the same view cancels it first.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.ChatMsgBean

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TalkingMsgAdapter: RecyclerView.Adapter<TalkingMsgAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    var data = mutableListOf<ChatMsgBean>()
    lateinit var mContext: Context

    var lastPlayIndex = -1

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)

    }

    fun appendData(chatMsgBean: ChatMsgBean){
        data.add(chatMsgBean)
        this.notifyDataSetChanged()
    }





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val newView = LayoutInflater.from(mContext)
            .inflate(R.layout.adapter_talking_msg, parent, false)
        return ViewHolder(newView)
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]

        // True fills the tvChatText bubble and hides the other side. False or null shows the
        // clOthers side with tvChatTextFromOther, the only path on which typing can happen.
        if(bean.isReached == true){
            holder.itemView.findViewById<RelativeLayout>(R.id.clOthers).visibility = View.GONE
            holder.itemView.findViewById<RelativeLayout>(R.id.rlChatText).visibility = View.VISIBLE
            val tv = holder.itemView.findViewById<TextView>(R.id.tvChatText)
            showNewText(position,tv,bean)

        }else{
            holder.itemView.findViewById<RelativeLayout>(R.id.clOthers).visibility = View.VISIBLE
            holder.itemView.findViewById<RelativeLayout>(R.id.rlChatText).visibility = View.GONE
            val tv = holder.itemView.findViewById<TextView>(R.id.tvChatTextFromOther)

            showNewText(position,tv,bean)

        }

        canCopy(holder.itemView.findViewById<TextView>(R.id.tvChatText))
        canCopy(holder.itemView.findViewById<TextView>(R.id.tvChatTextFromOther))

    }

    override fun getItemCount(): Int {
        return data.size
    }


    // The newest incoming message is typed out one character at a time.
    fun showNewText(position: Int, textView: TextView, chatMsg: ChatMsgBean){
        (textView.tag as? Job)?.cancel()
        // Only the last position whose isReached is exactly false is typed out. A null isReached
        // is not typed, and every other row gets its full text at once.
        if(position == data.size - 1 && chatMsg.isReached == false){
            textView.setText("")
            textView.tag = CoroutineScope(Dispatchers.Main).launch {
                for (v in chatMsg.strText!!) {
                    // Each step appends one character to the current text and then waits 60 ms, so
                    // a 10-character message takes about 600 ms to appear in full.
                    textView.setText("${textView.text}${v}")
                    delay(60)
                }
            }
        }else{
            textView.setText(chatMsg.strText)
        }

    }

    fun canCopy(view: TextView){
    }
}
