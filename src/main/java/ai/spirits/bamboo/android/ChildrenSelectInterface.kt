/*
 * Lets any implementing screen build a bottom-anchored dialog that lists all children horizontally
 * and reports a choice. The companion holds one dialog reference and one adapter, shared by every
 * implementer. createSelectChildDialog fills the adapter and installs a handler that runs the
 * callback and dismisses the dialog. setSelectChildByBabyId moves the adapter's selection to a
 * given id without redrawing.
 */
package ai.spirits.bamboo.android

import ai.spirits.bamboo.android.firends.adapter.HorizontalAllChildAdapter
import ai.spirits.bamboo.android.fragments.TrainingFragment

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

interface ChildrenSelectInterface {
    companion object {
        /**
         * Each new dialog replaces this reference.
         */
        var selectChildDialog: Dialog? = null

        /**
         * Created on first use and then reused, so the selection carries over between dialogs.
         */
        val mBaseHorizontalChildAdapter by lazy {
            HorizontalAllChildAdapter()
        }
    }

    // 创建选择宝宝
    fun createSelectChildDialog(context: Context,onChildSelected:() -> Unit) {
        mBaseHorizontalChildAdapter.setChildren(BambooApplication.allChildren)
        onChildSelected()
        val inflater = LayoutInflater.from(context)
        val contentView = inflater.inflate(R.layout.view_alert_selectchild, null)
        // The dialog is built and configured here but not shown; the caller shows
        // selectChildDialog.
        selectChildDialog = Dialog(context, R.style.AlertDialogStyle)
        selectChildDialog?.setContentView(contentView)
        selectChildDialog?.setCanceledOnTouchOutside(true)
        // Cleared when its screen is destroyed, so the shared field does not keep that screen.
        val dialog = selectChildDialog
        (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && selectChildDialog === dialog) selectChildDialog = null
        })

        val dialogWindow = selectChildDialog?.window
        dialogWindow?.setGravity(Gravity.BOTTOM)

        var lp = dialogWindow?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.horizontalMargin = 0f
        dialogWindow?.attributes = lp

        var recyclerView = contentView.findViewById<RecyclerView>(R.id.rvAllChildren)
        recyclerView.layoutManager =
            LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
        recyclerView.addItemDecoration(TrainingFragment.HorizontalChildrenDecoration())
        recyclerView.adapter = mBaseHorizontalChildAdapter
        // Handler() binds to the calling thread's looper, so this method must run on a thread that
        // has one. Only messages whose what is 0 run the callback and dismiss the dialog; other
        // codes are ignored.
        mBaseHorizontalChildAdapter.setHandler(object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if(msg.what == 0)
                {
                    onChildSelected()
                    selectChildDialog?.dismiss()
                }
            }
        })
    }

    fun setSelectChildByBabyId(id: String) {
        // An empty id leaves the selection unchanged.
        if(id == "")
            return
        mBaseHorizontalChildAdapter.getAllData().forEach {
            // Each match overwrites the index, so the last match wins; with no match the old
            // selection stays.
            if (it.bobyId == id) {
                mBaseHorizontalChildAdapter.setSelectIndexWithoutRefresh(
                    mBaseHorizontalChildAdapter.getAllData().indexOf(it)
                )
            }
        }
    }
}
