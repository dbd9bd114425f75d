/*
 * Base activity for screens that run numbered background requests through an AsyncManager and
 * receive the results as an OnDataListener. onCreate must run first, because it sets context and
 * fetches the manager that request and showProgressBubble depend on. Failure states hide the
 * loading dialog and may show a toast, while subclasses override doInBackground, onSuccess and
 * onIntercept to do the real work. Touch dispatch hides the soft keyboard when a tap lands outside
 * the focused EditText, except over views listed in debarHideKeyboardViewList.
 */
package com.cyralor.core

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.cyralor.core.async.AsyncManager
import com.cyralor.core.async.OnDataListener
import com.cyralor.core.common.CommonUtils
import com.cyralor.core.widget.LoadDialog

open class BaseActivity : FragmentActivity(), OnDataListener
{
    // Null until onCreate; request uses !! on it, so calling request earlier throws
    // NullPointerException.
    private var mAsyncTaskManager: AsyncManager? = null
    // Created lazily by showProgressBubble and set back to null by hideProgressBubble, so each
    // show after a hide builds a fresh dialog.
    private var loadDialog: LoadDialog? = null
    // Assigned the activity itself in onCreate; reading it earlier throws
    // UninitializedPropertyAccessException. The getter gets a different JVM name so it does not
    // clash with the explicit getContext below.
    lateinit var context: Context
    @JvmName("contextValue") get
    protected set
    fun getContext(): Context = context

    // Views whose on-screen bounds stop the keyboard from being hidden on a touch-down; it starts
    // empty and can be filled by subclasses.
    protected var debarHideKeyboardViewList: MutableList<View> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        context = this
        mAsyncTaskManager = AsyncManager.getInstance(context)
        // Every subclass is locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * 让状态栏透明
     */
    open fun makeStatusBarTransparent(activity: Activity)
    {
        val window = activity.window
        // Translucent status mode is cleared and system bar background drawing is enabled, so the
        // statusBarColor assignment below takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        var flags = window.decorView.systemUiVisibility
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content be laid out beneath the status
        // bar.
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        //将原来的statusBarColor 设置成透明色
        window.statusBarColor = 0x00000000
    }

    /**
     * 显示进度条
     */
    open fun showProgressBubble(context: Context?)
    {
        // When CommonUtils reports no connection, the method returns without creating or showing
        // any dialog.
        if (!CommonUtils.isNetworkConnected(context))
        {
            return
        }
        if (loadDialog == null)
        {
            // Double-checked creation: the second null test inside the lock on the LoadDialog
            // class keeps two callers from both building a dialog.
            synchronized(LoadDialog::class.java) {
                if (loadDialog == null)
                {
                    loadDialog = LoadDialog(
                        context,
                        true,
                        mAsyncTaskManager
                    )
                }
            }
        }

        // Skipped when the dialog is already visible, so repeated calls do not show it twice.
        if (!loadDialog!!.isShowing)
        {
            loadDialog!!.show()
        }
    }

    // Uses the activity context set in onCreate.
    fun showProgressBubble() = showProgressBubble(context)

    /**
     * 显示进度条
     */
    open fun showProgressBubble(context: Context?, strHint: String)
    {
        if (!CommonUtils.isNetworkConnected(context))
        {
            return
        }
        if (loadDialog == null)
        {
            synchronized(LoadDialog::class.java) {
                if (loadDialog == null)
                {
                    // strHint is used only when no dialog exists yet; an existing dialog is reused
                    // with whatever it was built with.
                    loadDialog = LoadDialog(context, true, strHint)
                }
            }
        }

        if (!loadDialog!!.isShowing)
        {
            loadDialog!!.show()
        }
    }

    /**
     * 隐藏进度条
     */
    open fun hideProgressBubble()
    {
        // Only a visible dialog is dismissed and released; one that exists but is not showing
        // stays and is reused by the next show call.
        if (loadDialog != null && loadDialog!!.isShowing)
        {
            loadDialog!!.dismiss()
            loadDialog = null
        }
    }

    /**
     * 发起异步请求
     * @param requsetCode 异步任务请求码
     */
    open fun request(requsetCode: Int)
    {
        // Registers this activity as the listener for the request.
        mAsyncTaskManager!!.request(requsetCode, this)
    }

    /**
     * 发起异步请求
     * @param requsetCode 异步任务请求码
     * @param isCheckNetwork 是否检查网络状态
     */
    open fun request(requsetCode: Int, isCheckNetwork: Boolean)
    {
        mAsyncTaskManager!!.request(requsetCode, isCheckNetwork, this)
    }

    override fun onResume()
    {
        super.onResume()
    }

    override fun onSuccess(requestCode: Int, result: Any?)
    { }

    override fun onFailure(requestCode: Int, state: Int, result: Any?)
    {
        // Example: state -200 hides the dialog and toasts common_network_error, -400 toasts
        // common_network_unavailable, -999 only hides the dialog, and any other state does nothing
        // here.
        when (state)
        {
            -200 ->
            {
                hideProgressBubble()
                Toast.makeText(context,
                    getString(R.string.common_network_error), Toast.LENGTH_SHORT).show()
            }
            -400 ->
            {
                hideProgressBubble()
                Toast.makeText(context,
                    getString(R.string.common_network_unavailable), Toast.LENGTH_SHORT).show()
            }
            -999 -> hideProgressBubble()
        }
    }

    @Throws(Exception::class)
    override fun doInBackground(requsetCode: Int): Any?
    {
        // Returns null by default; subclasses override it to produce the result for each request
        // code.
        return null
    }

    override fun onIntercept(requestCode: Int, result: Any?): Boolean
    {
        // Returns false by default, so results are not intercepted.
        return false
    }

    /**
     * 隐藏键盘
     */
    fun hideKeyboard()
    {
        // Only changes the window's soft-input mode; it does not ask the InputMethodManager to
        // hide the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    // While this is non-null, onKeyDown consumes the Back key-down, so it has to be reset to null
    // once the popup goes away.
    var popup: PopupWindow? = null
    // Hides the keyboard using the window token of the clicked view.
    var closeKeyboard = View.OnClickListener { view ->
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    /**
     * 隐藏软键盘
     */
    fun hideInputMethod(context: Context, v: View): Boolean?
    {
        val imm = context.getSystemService(
            INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * 判断软键盘是否应该隐藏
     */
    fun isShouldHideInput(v: View?, event: MotionEvent): Boolean
    {
        // True only when v is an EditText and the touch lies outside its window bounds, with the
        // edges counting as outside. Example: an EditText at (100,200) sized 300x80 gives true for
        // a touch at (50,250) and false for (150,250).
        if (v != null && v is EditText)
        {
            val leftTop = intArrayOf(0, 0)
            val et = v
            et.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + et.getHeight()
            val right = left + et.getWidth()
            // 保留点击EditText的事件
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        // No focus, or a focused view that is not an EditText, never hides the keyboard.
        return false
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean
    {
        // Only ACTION_DOWN is examined; the !! makes a null event throw.
        if (ev!!.action == MotionEvent.ACTION_DOWN)
        {
            val location = intArrayOf(0, 0)
            // A touch inside any excluded view, with edges inclusive and measured size used, is
            // dispatched normally without hiding the keyboard.
            for (v in debarHideKeyboardViewList)
            {
                v.getLocationInWindow(location)
                if (ev.x >= location[0] && ev.x <= location[0] + v.measuredWidth)
                {
                    if (ev.y >= location[1] && ev.y <= location[1] + v.measuredHeight)
                    {
                        return super.dispatchTouchEvent(ev)
                    }
                }
            }
            val v = currentFocus
            if (isShouldHideInput(v, ev))
            {
                // v is non-null here, because isShouldHideInput returns false for null.
                val cc = hideInputMethod(this, v!!)
                //隐藏软键盘
                if (cc!!)
                {
                    // The down event is consumed when the keyboard was actually hidden; if it was
                    // already hidden, dispatch continues to the views.
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 判断是否有某项运行时权限
     */
    fun checkPermission(permission: String): Boolean
    {
        // Only checks whether the permission is granted; it never requests it.
        return ContextCompat.checkSelfPermission(this,
            permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    {
        return when (keyCode)
        {
            KeyEvent.KEYCODE_BACK ->
            {
                // A Back key-down while popup is set returns true without calling super, so the
                // default Back handling does not run. Key-up and all other keys go to super.
                if (event!!.action == KeyEvent.ACTION_DOWN)
                {
                    if (popup != null)
                    {
                        return true
                    }
                }
                super.onKeyDown(keyCode, event)
            }
            else ->
            {
                super.onKeyDown(keyCode, event)
            }
        }
    }
}
