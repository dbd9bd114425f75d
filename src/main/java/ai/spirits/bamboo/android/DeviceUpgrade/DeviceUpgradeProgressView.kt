/*
 * Shows a dialog that tells which package, out of how many, is being downloaded, then shows a
 * completion message for three seconds before closing. showDeviceUpgradeProgressDialog must run
 * first, because it inflates the layout and sets the text view that updateProgress and updateDone
 * write to. Before that call, their text updates do nothing. bIsShowing becomes true once the
 * dialog is shown, and false as soon as either updateDone starts, not when the dialog is
 * dismissed.
 */
package ai.spirits.bamboo.android.DeviceUpgrade

import ai.spirits.bamboo.android.R
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceUpgradeProgressView(context: Context) {

    var mContext: Context
    var dialog: Dialog
    var tvHintText: TextView? = null
    private var ivImage: ImageView? = null
    var bIsShowing = false

    fun getIsShowing(): Boolean {
        return bIsShowing
    }

    init {
        mContext = context
        dialog = android.app.Dialog(mContext, R.style.AlertDialogStyle)

    }
    fun showDeviceUpgradeProgressDialog() {

        try {
            val view = LayoutInflater.from(mContext)
                .inflate(R.layout.view_device_upgrade_progress_dialog, null) as View
            // This replaces the dialog built in init, so each call creates a new dialog, and any
            // earlier one is not dismissed here.
            dialog = android.app.Dialog(mContext, R.style.AlertDialogStyle)
            tvHintText = view.findViewById(R.id.tvHintText) as TextView
            ivImage = view.findViewById(R.id.ivImage) as ImageView
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            bIsShowing = true;
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public fun updateProgress (iNow: String, iTotal:String) {
        // post runs the text change on the view's UI thread, so this may be called from a
        // background thread.
        tvHintText?.post {
            tvHintText?.setText("当前正在下载第" + iNow + "个包，共" + iTotal + "个包")
        }
    }

    public fun updateDone() {
        bIsShowing = false
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                tvHintText?.setText("更新完成")
            }
            delay(3000)
            dialog.dismiss()
        }

    }

    public fun updateDone(mHandler: Handler) {
        bIsShowing = false
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                tvHintText?.setText("更新完成")
            }
            delay(3000)
            // The handler receives message 0 before the dialog is dismissed.
            mHandler.sendEmptyMessage(0)
            dialog.dismiss()
        }

    }
}
