/*
 * Fragment that shows the stored user's avatar and name and turns each menu row of its layout into
 * a button that opens another activity. onCreateView only inflates the layout, and onViewCreated
 * then hands the new view to initView, which binds the lateinit views, attaches the click
 * listeners and reads the user data. The user record comes from locally stored JSON decoded with
 * the application's Gson. It is read again each time a view is created, not when the fragment is
 * shown.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.activity.ChildrenListActivity
import ai.spirits.bamboo.android.activity.DevNChildrenActivity
import ai.spirits.bamboo.android.activity.ManageDeviceActivity
import ai.spirits.bamboo.android.activity.OrderListActivity
import ai.spirits.bamboo.android.activity.SettingActivity
import ai.spirits.bamboo.android.activity.StudyCoinHistoryActivity
import ai.spirits.bamboo.android.bean.UserBean
import ai.spirits.bamboo.android.firends.ChildrenFriendsActivity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.BaseFragment
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils

class MineFragment : BaseFragment() {


    /**
     * Assigned only in initView; touching these before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivHead: ImageView
    lateinit var ivKeFu: ImageView
    lateinit var tvUserName: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * Only defers to the base class, so showing the fragment again does not refresh the avatar or
     * name.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    fun initView(view: View) {
        ivHead = view.findViewById(R.id.ivHead)
        tvUserName = view.findViewById(R.id.tvUserName)
        ivKeFu = view.findViewById(R.id.ivKeFu)

        //设置相关
        view.findViewById<ConstraintLayout>(R.id.clMySetting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        //设备管理
        view.findViewById<ConstraintLayout>(R.id.clMyDevice).setOnClickListener {
            startActivity(Intent(requireContext(), ManageDeviceActivity::class.java))
        }

        //孩子档案
        view.findViewById<ConstraintLayout>(R.id.clChildProfile).setOnClickListener {
            startActivity(Intent(requireContext(), ChildrenListActivity::class.java))
        }

        //时间设置
        view.findViewById<ConstraintLayout>(R.id.clSetTimes).setOnClickListener {
            startActivity(Intent(requireContext(), DevNChildrenActivity::class.java))
        }

        // 学习币明细
        view.findViewById<ConstraintLayout>(R.id.clMyStudyCoinDetail).setOnClickListener {
            startActivity(Intent(requireContext(), StudyCoinHistoryActivity::class.java))
        }

        // 亲情互动
        view.findViewById<ConstraintLayout>(R.id.clPostCard).setOnClickListener {
            startActivity(Intent(requireContext(), ChildrenFriendsActivity::class.java))
        }

        // 我的订单
        view.findViewById<ConstraintLayout>(R.id.clMyOrder).setOnClickListener {
            startActivity(Intent(requireContext(), OrderListActivity::class.java))
        }

        // 头像展示
        val userBean = BambooApplication.gson.fromJson<UserBean>(
                LocalStoreUtils.getInstance(context).userData,
                UserBean::class.java
        )
        // userBean is decoded from the stored user JSON on each view creation; its photo URL is
        // loaded with corners rounded to UIUtils.dp2px(20f) truncated to Int, and Glide ties the
        // request to this context.
        Glide.with(requireContext()).load(userBean.photo).apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(20f).toInt()))).into(ivHead)
        // 用户名展示
        tvUserName.text = userBean.userName

        // 头像点击
        ivHead.setOnClickListener {

        }

        // 客服点击
        ivKeFu.setOnClickListener {

        }
    }

}
