/*
 * Shows the profile hub: a back button, a column of rows that each open another screen, and a
 * header with the user's avatar and name. Each row calls startActivity without finishing this
 * activity, so pressing back from any of those screens returns here. Header data is read once, in
 * initView from onCreate, so profile changes made elsewhere show only when this activity is
 * created again.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.UserBean
import ai.spirits.bamboo.android.firends.ChildrenFriendsActivity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyralor.core.utils.LocalStoreUtils
import com.cyralor.core.utils.UIUtils

// 我的
class MineActivity : BambooActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_mine)
        initView()
    }

    fun initView() {
        // Back simply finishes, returning to whichever screen opened this one.
        findViewById<ImageView>(R.id.ivGoBackAFM).setOnClickListener { finish() }
        // 设置
        findViewById<ConstraintLayout>(R.id.rlSetting).setOnClickListener {
            startActivity(Intent(getContext(), SettingActivity::class.java))
        }
        // 管理设备
        findViewById<ConstraintLayout>(R.id.clManageDevice).setOnClickListener {
            startActivity(Intent(getContext(), ManageDeviceActivity::class.java))
        }
        // 子女列表
        findViewById<ConstraintLayout>(R.id.clChildrenList).setOnClickListener {
            startActivity(Intent(getContext(), ChildrenListActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.clConsummation).setOnClickListener {
            startActivity(Intent(getContext(), DevNChildrenActivity::class.java))
        }
        // 学习币历史记录
        findViewById<ConstraintLayout>(R.id.clStudyCoinHistory).setOnClickListener {
            startActivity(Intent(getContext(), StudyCoinHistoryActivity::class.java))
        }
        // 孩子的好友
        findViewById<ConstraintLayout>(R.id.clChildrenFriends).setOnClickListener {
            startActivity(Intent(getContext(), ChildrenFriendsActivity::class.java))
        }
        // 我的订单列表
        findViewById<ConstraintLayout>(R.id.clMyOrderList).setOnClickListener {
            startActivity(Intent(getContext(), OrderListActivity::class.java))
        }


        // The profile comes from the JSON string kept by LocalStoreUtils and is parsed with
        // BambooApplication's Gson instance into a UserBean; its photo and userName fill the
        // header.
        val bean = BambooApplication.gson.fromJson(LocalStoreUtils.getInstance(getContext()).getUserData(), UserBean::class.java)

        // Glide loads the photo asynchronously and rounds its corners by 20dp, converted to
        // pixels, before placing it in ivHead.
        Glide.with(getContext())
                .load(bean.photo)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(UIUtils.dp2px(20f).toInt())))
                .into(findViewById<ImageView>(R.id.ivHead))
        // 用户名
        findViewById<TextView>(R.id.tvUserName).setText(bean.userName)

        findViewById<ImageView>(R.id.ivHead).setOnClickListener { }

        // 客服
        findViewById<ImageView>(R.id.ivKeFu).setOnClickListener { }
    }
}
