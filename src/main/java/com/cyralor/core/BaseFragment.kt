/*
 * Fragment counterpart of BaseActivity, with the same lazily created loading dialog, request
 * forwarding and failure handling, plus cancelRequest. onCreate fetches the AsyncManager from the
 * fragment's context, so request and cancelRequest throw NullPointerException if called before it.
 * Failure states -200, -400 and -999 hide the dialog, and the first two also show a toast.
 * Subclasses override doInBackground and onSuccess for the actual work.
 */
package com.cyralor.core

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cyralor.core.async.AsyncManager
import com.cyralor.core.async.HttpException
import com.cyralor.core.async.OnDataListener
import com.cyralor.core.async.TokenException
import com.cyralor.core.common.CommonUtils
import com.cyralor.core.widget.LoadDialog
import android.content.Context
import android.view.View
import java.io.IOException

/**
 * baseFragment
 */
@Suppress("unused")
open class BaseFragment : Fragment(), OnDataListener
{
    private var mAsyncTaskManager: AsyncManager? = null
    private var loadDialog: LoadDialog? = null
    // Released in onDestroy so the view is not held after the fragment is destroyed.
    private var mContentView: View? = null

    // Ten ints, all zero at first, visible to subclasses.
    protected var index = IntArray(10)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // context here is the fragment's host context, available once the fragment is attached.
        mAsyncTaskManager = AsyncManager.getInstance(context)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        mContentView = null
    }

    /**
     * 显示进度条
     */
    open fun showProgressBubble(context: Context?)
    {
        // Returns with no dialog when CommonUtils reports no connection.
        if (!CommonUtils.isNetworkConnected(context))
        {
            return
        }
        if (loadDialog == null)
        {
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
        // Only a showing dialog is dismissed and released; the next showProgressBubble then builds
        // a new one.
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

    /**
     * 取消异步任务
     */
    open fun cancelRequest()
    {
        // Delegates to the manager fetched in onCreate, which decides what is cancelled.
        mAsyncTaskManager!!.cancelRequest()
    }
    override fun onSuccess(requestCode: Int, result: Any?)
    { }

    override fun onFailure(requestCode: Int, state: Int, result: Any?)
    {
        // Any other state is ignored. getString needs the fragment to be attached, so these
        // branches must run while it is.
        when (state)
        {
            -200 ->
            {
                hideProgressBubble()
                Toast
                    .makeText(context, getString(R.string.common_network_error),
                        Toast.LENGTH_SHORT)
                    .show()
            }
            -400 ->
            {
                hideProgressBubble()
                Toast
                    .makeText(context, getString(R.string.common_network_unavailable),
                        Toast.LENGTH_SHORT)
                    .show()
            }
            -999 -> hideProgressBubble()
        }
    }

    @Throws(HttpException::class, IOException::class, TokenException::class)
    override fun doInBackground(requestCode: Int): Any?
    {
        // Null by default; overrides can throw the declared HttpException, IOException or
        // TokenException.
        return null
    }

    override fun onIntercept(requestCode: Int, result: Any?): Boolean
    {
        return false
    }

}
