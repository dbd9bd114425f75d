/*
 * Shows one month of study history in a list and lets the user pick another year and month.
 * onCreate starts on the current month and requests that month's data. The year-month picker
 * updates the selected fields and label, then requests again. Each request goes through
 * doInBackground, which queries with the selected year and month. onSuccess parses the reply into
 * StudyDataMonth rows for the adapter, or shows the no-data panel when the month is empty.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.StudyHistoryAdapterNew
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.StudyDataMonth
import ai.spirits.bamboo.android.utils.TimeUtils

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener

import java.util.Calendar
import java.util.Locale

class DataHistoryActivity : BambooActivity() {
    /**
     * Request code given to request(); doInBackground and onSuccess both switch on it to pick the
     * month query and its handling.
     */
    val REQUEST_MONTH_DATA = 1000
    private val mStudyHistoryAdapter by lazy { StudyHistoryAdapterNew() }
    /**
     * The selected year and month (1 to 12) are the only inputs to the month query string built in
     * doInBackground.
     */
    private var iSelectedYear:Int = 0
    private var iSelectedMonth:Int = 0
    private var iSelectedDate:Int = 0

    var calendar = Calendar.getInstance(Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_data_new)
        iSelectedYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so March reads as 2 and is stored as 3.
        iSelectedMonth = calendar.get(Calendar.MONTH)+1
        iSelectedDate = calendar.get(Calendar.DATE)
        // Loads the current month as soon as the screen opens, before the user touches the picker.
        request(REQUEST_MONTH_DATA)
        findViewById<TextView>(R.id.tvDate).text = iSelectedYear.toString()+"年"+iSelectedMonth.toString()+"月"
        findViewById<LinearLayout>(R.id.llDateContainer).setOnClickListener {
            val pvTime = TimePickerBuilder(getContext(), OnTimeSelectListener { date, v ->//选中事件回调
                val dateS = TimeUtils.DateToString(date,"yyyy-MM")
                // Formatting as "yyyy-MM" gives, for example, "2024-03": substring(0,4) yields
                // "2024" and substring(5,7) yields "03", which becomes 3. This relies on a
                // four-digit year.
                iSelectedYear = dateS.substring(0,4).toInt()
                iSelectedMonth = dateS.substring(5,7).toInt()
                iSelectedDate = 1
                findViewById<TextView>(R.id.tvDate).text = TimeUtils.DateToString(date,"yyyy年MM")+"月"
                // Each confirmed pick fetches the new month, and onSuccess replaces the adapter's
                // rows.
                request(REQUEST_MONTH_DATA)
            }).setCancelText("取消")//取消按钮文字
                .setCancelColor(ContextCompat.getColor(getContext(),R.color.c888888))//取消按钮文字颜色
                .setTitleText("请选择日期")//标题文字
                .setTitleColor(ContextCompat.getColor(getContext(),R.color.c1E2843))//标题文字颜色
                .setSubmitText("完成")//确定按钮文字
                .setSubmitColor(ContextCompat.getColor(getContext(),R.color.c41197F))//确定按钮文字颜色
                .setTextColorCenter(ContextCompat.getColor(getContext(),R.color.c41197F))
                .setTextColorOut(ContextCompat.getColor(getContext(),R.color.c888888))
                .setItemVisibleCount(5)
                .isAlphaGradient(true)
                .setLineSpacingMultiplier(3F)
                .setType(booleanArrayOf(true, true, false, false, false, false))
                .setLabel("年", "月", "", "", "", "")//设置空字符串以隐藏单位提示   hide label
                .build()
            pvTime.show()
        }
        val linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rlvDateList).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rlvDateList).adapter = mStudyHistoryAdapter
        findViewById<ImageView>(R.id.ivGoBackADN).setOnClickListener { finish()  }
    }

    override fun doInBackground(requestCode: Int): Any? {
        when(requestCode){
            // Builds the month key without zero padding, so year 2024 and month 3 give "2024-3".
            REQUEST_MONTH_DATA -> return BambooAction.get(getContext()).QueryLearningNew(iSelectedYear.toString()+"-"+iSelectedMonth.toString())
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        when(requestCode){
            REQUEST_MONTH_DATA -> {
                // The result is cast to BaseBean, and code 0 marks a successful reply whose data
                // field holds a JSON array of StudyDataMonth.
                val bean = result as BaseBean
                if(bean.code == 0){
                    val stringList = JSONObject.parseArray(bean.data, StudyDataMonth::class.java)
                    // On an empty month the adapter is given the empty list, so no earlier rows
                    // stay behind the no-data panel.
                    if (stringList.isEmpty()) {
                        mStudyHistoryAdapter.setData(stringList)
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
                        return
                    } else {
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
                    }
                    // The adapter receives the selected year as a string together with the month's
                    // rows.
                    mStudyHistoryAdapter.setYear(iSelectedYear.toString())
                    mStudyHistoryAdapter.setData(stringList)
                }else{
                    // On a non-zero code, the server message is shown and the list and no-data
                    // panel stay as they were.
                    BambooApplication.mMessageUtils.showMessage(getContext(),bean.msg)
                }
            }
        }
    }
}
