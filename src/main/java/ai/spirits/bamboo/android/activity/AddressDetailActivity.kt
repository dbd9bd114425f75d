/*
 * Runs a screen that adds, edits or deletes one delivery address, with a bottom dialog for picking
 * province, city and district. onCreate reads the intent extras, builds the picker from the
 * city.json asset, then initView fills the form when an existing address was passed. Save and
 * delete clicks call request with one of four codes; doInBackground maps each code to a
 * BambooAction call, and onSuccess decides whether to close, return a result or chain a
 * set-default request. selectAreaInfo is shared by the picker, the form text and the network
 * calls.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.CityAdapter
import ai.spirits.bamboo.android.bean.AddressListItemBeanItem
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.SelectAreaBean
import ai.spirits.bamboo.android.inerface.CitySelectListener

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.cyralor.core.async.TokenException

import kotlinx.android.synthetic.main.activity_address_detail.*

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class AddressDetailActivity : BambooActivity() {

    /**
     * Request codes passed to request and matched by both doInBackground and onSuccess; they only
     * need to differ from each other.
     */
    val ADD_ADDRESS                 = 1000
    val DELETE_ADDRESS              = 1001
    val MODIFY_ADDRESS              = 1002
    val SET_DEFAULT_ADDRESS         = 1003

    /**
     * Address being edited, parsed from the JSON extra; null means add mode, which picks
     * ADD_ADDRESS on save and keeps the delete icon hidden.
     */
    var mAddressListItemBeanItem:AddressListItemBeanItem? = null

    /**
     * Set when the extra is present at all, whatever its value; after a successful add it chains
     * SET_DEFAULT_ADDRESS for the new address.
     */
    var bIsFirstAddress = false

    var isSelectAdd = false

    /**
     * Full province tree parsed from city.json; its top level is the list shown when the picker
     * starts and when the province tab is tapped.
     */
    private var cityArea:List<SelectAreaBean>? = null

    val mCityAdapter by lazy { CityAdapter() }

    /**
     * Picked levels in order: index 0 province, 1 city, 2 district. Only size 3 counts as a
     * complete pick for the text field and for closing the dialog.
     */
    val selectAreaInfo = mutableListOf<SelectAreaBean>()

    lateinit var selectAreaDialog: Dialog

    /**
     * Id of the address just added, read from the add response and sent by SET_DEFAULT_ADDRESS.
     */
    var addressId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_detail)
        if (intent.hasExtra("ThisIsFirstAddress")) {
            bIsFirstAddress = true
        }
        if (intent.hasExtra("selectAddress")) {
            isSelectAdd = intent.getBooleanExtra("selectAddress", false)
        }
        if (intent.hasExtra("AddressListItemBeanItem")) {
            mAddressListItemBeanItem = JSONObject.parseObject(intent.getStringExtra("AddressListItemBeanItem"), AddressListItemBeanItem::class.java)
        }
        initSelectAreaDialog()
        initView()
    }

    fun initView() {
        ivGoBackAAD.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            // Every field must be non-blank after trimming. The code fills the area field only
            // after a full three-level pick or from an existing address, so this also requires a
            // complete area.
            if (checkCanSave(listOf(etName, etPhone, etSelectArea, etAddresDetail))) {
                if (mAddressListItemBeanItem == null) {
                    request(ADD_ADDRESS)
                } else {
                    request(MODIFY_ADDRESS)
                }
            } else {
                Toast.makeText(context, "请填写完整收货地址", Toast.LENGTH_SHORT).show()
            }
        }
        etSelectArea.setOnClickListener {
            if (selectAreaDialog.isShowing) selectAreaDialog.dismiss()
            selectAreaDialog.show()
        }

        ivDeleteAddress.setOnClickListener {
            BambooApplication.mMessageUtils.showMessageWithCancel(context,"是否确认要删除该收货地址？","确定","取消", object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only the confirm button (what == 1) deletes; cancel (0) and close (-1) do not.
                    if (msg.what == 1) request(DELETE_ADDRESS)
                }
            })
        }
        // Add-mode defaults; the let block below shows the delete icon only when an address is
        // being edited.
        btnSave.visibility = View.VISIBLE
        ivDeleteAddress.visibility = View.GONE
        mAddressListItemBeanItem?.let {
            btnSave.visibility = View.VISIBLE
            ivDeleteAddress.visibility = View.VISIBLE
            // Rebuilds the three levels from the stored codes and names, so saving without
            // reopening the picker sends the same area.
            selectAreaInfo.add(SelectAreaBean(it.province, it.provinceName))
            selectAreaInfo.add(SelectAreaBean(it.city, it.cityName))
            selectAreaInfo.add(SelectAreaBean(it.area, it.areaName))
            etName.setText(it.name)
            etPhone.setText(it.phone)
            etAddresDetail.setText(it.address)
            etSelectArea.setText("${selectAreaInfo[0].name} ${selectAreaInfo[1].name} ${selectAreaInfo[2].name}")
        }

    }

    @Throws(TokenException::class, IOException::class)
    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == SET_DEFAULT_ADDRESS) {
            return BambooAction.get(context).SetDefaultAddress(addressId)
        }
        else if (requsetCode == MODIFY_ADDRESS) {
            // Sends the current field text and selectAreaInfo, so edits to name, phone, address
            // and area all go in with the stored id.
            return BambooAction.get(context).ModifyAddress(mAddressListItemBeanItem?.id?:"", etName.text.toString(), etPhone.text.toString(), etAddresDetail.text.toString(), selectAreaInfo)
        }
        else if (requsetCode == DELETE_ADDRESS) {
            return BambooAction.get(context).DeleteAddress(mAddressListItemBeanItem?.id?:"")
        }
        else if (requsetCode == ADD_ADDRESS) {
            return BambooAction.get(context).AddNewAddress(etName.text.toString(), etPhone.text.toString(), etAddresDetail.text.toString(), selectAreaInfo)
        }
        return null
    }

    /**
     * For modify, delete and add, the server message is always toasted and the screen closes only
     * when code is 0, so other codes leave the form open. Set-default closes whatever its result.
     */
    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == SET_DEFAULT_ADDRESS) {
            finish()
        }
        else if (requestCode == MODIFY_ADDRESS) {
            val bean = result as BaseBean
            Toast.makeText(context, bean.msg, Toast.LENGTH_SHORT).show()
            if (bean.code == 0) {
                finish()
            }
        }
        else if (requestCode == DELETE_ADDRESS) {
            val bean = result as BaseBean
            Toast.makeText(context, bean.msg, Toast.LENGTH_SHORT).show()
            if (bean.code == 0) {
                finish()
            }
        }
        else if (requestCode == ADD_ADDRESS) {
            val bean = result as BaseBean
            Toast.makeText(context, bean.msg, Toast.LENGTH_SHORT).show()
            if (bean.code == 0) {
                // Select mode returns the new address JSON to the caller with result code 5342.
                // finish() does not stop this method, so the first-address branch below still runs
                // afterwards.
                if (isSelectAdd) {
                    val mIntent = Intent().apply {
                        putExtra("address", bean.data  )
                    }
                    setResult(5342, mIntent)
                    finish()
                }
                if (bIsFirstAddress) {
                    // Pulls the new id out of the data JSON; that request's own onSuccess then
                    // closes the screen.
                    addressId = JSONObject.parseObject(bean.data, AddressListItemBeanItem::class.java).id
                    request(SET_DEFAULT_ADDRESS)
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Stops at the first field whose trimmed text is empty, so a field of only spaces fails; an
     * empty list passes.
     */
    fun checkCanSave(views: List<EditText>):Boolean {
        views.forEach {
            if (it.text.toString().trim().isEmpty()) {
                return false
            }
        }
        return true
    }

    fun initSelectAreaDialog() {
        // Inflated without a parent; the window is pinned to the bottom and stretched to full
        // width and height.
        val root = LayoutInflater.from(context).inflate(R.layout.view_alert_choose_area, null)
        selectAreaDialog = Dialog(context,R.style.AlertDialogStyle)
        selectAreaDialog.setContentView(root)
        val window = selectAreaDialog.window
        window?.setGravity(Gravity.BOTTOM)
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.horizontalMargin = 0f
        window?.attributes = layoutParams
        // Tapping this view acts the same as the finish button.
        root.findViewById<ConstraintLayout>(R.id.clcsasl).setOnClickListener {
            // A partial pick (fewer than three levels) clears the field's text when the dialog
            // closes, while selectAreaInfo keeps the partial list.
            if (selectAreaInfo.size == 3) {
                etSelectArea.setText("${selectAreaInfo[0].name} ${selectAreaInfo[1].name} ${selectAreaInfo[2].name}")
            }
            dismissSelectAreaDialog()
        }
        // Cancel closes the dialog, clearing the field only if the pick is partial; any picks
        // already made stay in selectAreaInfo.
        root.findViewById<TextView>(R.id.tvCancelSelectArea).setOnClickListener { dismissSelectAreaDialog() }
        root.findViewById<TextView>(R.id.tvFinish).setOnClickListener {
            if (selectAreaInfo.size == 3) {
                etSelectArea.setText("${selectAreaInfo[0].name} ${selectAreaInfo[1].name} ${selectAreaInfo[2].name}")
            }
            dismissSelectAreaDialog()
        }
        // Joins city.json line by line into one string, dropping the line breaks. On an
        // IOException the stack trace is printed and parsing goes on with whatever was read.
        val buffer = StringBuilder()
        var line:String
        try {
            val assetManager = context.assets
            BufferedReader(InputStreamReader(assetManager.open("city.json"))).use { bf ->
                while (true) {
                    line = bf.readLine()?:break
                    buffer.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        cityArea =  JSONObject.parseArray(buffer.toString(), SelectAreaBean::class.java)

        val rlvArea = root.findViewById<RecyclerView>(R.id.rlvArea)
        val tvProvinces = root.findViewById<TextView>(R.id.tvProvinces)
        val tvCity = root.findViewById<TextView>(R.id.tvCity)
        val tvArea = root.findViewById<TextView>(R.id.tvArea)
        val tvPleaseChooseSth = root.findViewById<TextView>(R.id.tvPleaseChooseSth)
        val tvSelectAreaHint = root.findViewById<TextView>(R.id.tvSelectAreaHint)
        tvSelectAreaHint.text = "请选择省份/地区"
        // The tabs let the user step back: the province tab relists all provinces, the city tab
        // the picked province's cities, the district tab the picked city's districts.
        tvProvinces.setOnClickListener {
            tvSelectAreaHint.text = "请选择省份/地区"
            mCityAdapter.setAllData(cityArea as List<SelectAreaBean>, selectAreaInfo)
        }
        tvCity.setOnClickListener {
            tvSelectAreaHint.text = "请选择城市"
            mCityAdapter.setAllData(selectAreaInfo[0].children as List<SelectAreaBean>, selectAreaInfo)
        }
        tvArea.setOnClickListener {
            tvSelectAreaHint.text = "请选择区/县"
            mCityAdapter.setAllData(selectAreaInfo[1].children as List<SelectAreaBean>, selectAreaInfo)
        }


        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        rlvArea.layoutManager = manager
        rlvArea.adapter = mCityAdapter
        // The adapter gets the same selectAreaInfo instance that selectCity below changes.
        mCityAdapter.setAllData(cityArea as List<SelectAreaBean>, selectAreaInfo)
        mCityAdapter.setInterface(object : CitySelectListener {
            override fun selectCity(mSelectAreaBean: SelectAreaBean) {
                // The code length gives the level: 2 = province, 4 = city, 6 = district
                when (mSelectAreaBean.code?.length) {
                    // A province pick restarts the whole selection, e.g. [P, C, D] becomes [P2]
                    // and the list shows P2's cities; the city and district tabs are cleared and
                    // hidden.
                    2 -> {
                        selectAreaInfo.removeAll(selectAreaInfo)
                        selectAreaInfo.add(mSelectAreaBean)
                        mCityAdapter.setAllData(mSelectAreaBean.children as List<SelectAreaBean>, selectAreaInfo)
                        setViewValueNsetVisible(tvProvinces, mSelectAreaBean)
                        clearTextViewAndGone(tvCity, tvArea)
                        tvPleaseChooseSth.visibility = View.VISIBLE
                        tvSelectAreaHint.text = "请选择城市"
                    }
                    4 -> {
                        // Trims back to the province before appending the new city. With size 3,
                        // index 2 goes first so index 1 still names the city, e.g. [P, C, D] to
                        // [P] to [P, C2].
                        when (selectAreaInfo.size) {
                            2 -> {
                                selectAreaInfo.removeAt(1)
                            }
                            3 -> {
                                selectAreaInfo.removeAt(2)
                                selectAreaInfo.removeAt(1)
                            }
                        }
                        // The old district tab is cleared because the new city has different
                        // districts.
                        clearTextViewAndGone(tvArea)
                        selectAreaInfo.add(mSelectAreaBean)
                        mCityAdapter.setAllData(mSelectAreaBean.children as List<SelectAreaBean>, selectAreaInfo)
                        setViewValueNsetVisible(tvCity, mSelectAreaBean)
                        tvPleaseChooseSth.visibility = View.VISIBLE
                        tvSelectAreaHint.text = "请选择区/县"
                    }
                    6 -> {
                        // Replaces any earlier district so the list stays at three, e.g. [P, C, D]
                        // to [P, C] to [P, C, D2]; the prompt is hidden as the pick is complete.
                        if (selectAreaInfo.size > 2) {
                            selectAreaInfo.removeAt(2)
                        }
                        selectAreaInfo.add(mSelectAreaBean)
                        setViewValueNsetVisible(tvArea, mSelectAreaBean)
                        tvPleaseChooseSth.visibility = View.GONE
                    }
                }
            }

        })

    }

    /**
     * Shows a picked level's name on its tab.
     */
    fun setViewValueNsetVisible(v:TextView, mSelectAreaBean: SelectAreaBean) {
        v.text = mSelectAreaBean.name
        v.visibility = View.VISIBLE
    }

    /**
     * Empties and hides each tab passed, used when a higher level changes.
     */
    fun clearTextViewAndGone(vararg v:TextView) {
        v.forEach {
            it.text = ""
            it.visibility = View.GONE
        }
    }

    /**
     * Common close path: any size other than 3 clears the area field, so checkCanSave fails until
     * a full pick exists; dismiss runs only if the dialog is showing.
     */
    fun dismissSelectAreaDialog() {
        if (selectAreaInfo.size != 3) etSelectArea.setText("")
        if (selectAreaDialog.isShowing) {
            selectAreaDialog.dismiss()
        }
    }


}
