/*
 * Shows a month of study history. On creation it selects the current year and month and requests
 * that month's data. A year-month picker can change the selection and request again. The chosen
 * year and month live in fields that doInBackground reads to build the query. onSuccess branches
 * on the same REQUEST_MONTH_DATA code and puts the parsed list into one shared adapter, or shows
 * the empty-state layout.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.StudyHistoryAdapterNew
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.StudyDataMonth
import ai.spirits.bamboo.android.utils.TimeUtils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSONObject
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.cyralor.core.BaseFragment

import java.util.Calendar
import java.util.Locale

class NewDataFragment : BaseFragment() {
    /**
     * The selected year and 1-based month that the query string is built from.
     */
    private var iSelectedYear = 0
    private var iSelectedMonth = 0
    private var iSelectedDate = 0
    val REQUEST_MONTH_DATA = 1000
    /**
     * Lazy, so every response reuses one adapter instance, and each new month replaces its rows
     * through setData.
     */
    private val mStudyHistoryAdapter: StudyHistoryAdapterNew by lazy {
        StudyHistoryAdapterNew()
    }
    /**
     * Read only when the view is created, to seed the selection; the picker does not write back to
     * it.
     */
    var calendar = Calendar.getInstance(Locale.CHINA)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iSelectedYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so January reads 0 and is stored as 1.
        iSelectedMonth = calendar.get(Calendar.MONTH) + 1
        iSelectedDate = calendar.get(Calendar.DATE)
        // Fires the first query for the current month before the date label and list are set up.
        request(REQUEST_MONTH_DATA)

        requireView().findViewById<TextView>(R.id.tvDate)
            .setText(iSelectedYear.toString() + "年" + iSelectedMonth + "月")
        requireView().findViewById<LinearLayout>(R.id.llDateContainer)
            .setOnClickListener {

                val pvTime = TimePickerBuilder(context, OnTimeSelectListener { date, v ->
                    val date1 = TimeUtils.DateToString(date, "yyyy-MM")
                    iSelectedYear = date1.substring(0, 4).toInt()
                    iSelectedMonth = date1.substring(5, 7).toInt()
                    // Only year and month are picked, so the day is pinned to the first.
                    iSelectedDate = 1
                    requireView().findViewById<TextView>(R.id.tvDate)
                        .setText(TimeUtils.DateToString(date, "yyyy年MM") + "月")
                    request(REQUEST_MONTH_DATA)
                });

                pvTime.setCancelText("取消").setCancelColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c888888
                    )
                ); // 取消按钮文字颜色
                pvTime.setTitleText("请选择日期")
                pvTime.setTitleColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c1E2843
                    )
                ); // 标题文字颜色
                pvTime.setSubmitText("完成").setSubmitColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c41197F
                    )
                ); // 确定按钮文字颜色
                pvTime.setTextColorCenter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c41197F
                    )
                ); // 滚轮文字颜色
                pvTime.setTextColorOut(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.c888888
                    )
                );
                pvTime.setItemVisibleCount(5); //显示的条目数
                pvTime.isAlphaGradient(true); //透明度渐变
                pvTime.setLineSpacingMultiplier(3f); //行间距
                // Only the first two flags are true, so just the year and month wheels appear,
                // matching the "年" and "月" labels; the other labels are empty.
                pvTime.setType(
                    booleanArrayOf(
                        true, true, false, false, false, false
                    )
                )
                    .setLabel("年", "月", "", "", "", "")
                    .build()
                    .show()
            }

        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(
            R.id.rlvDateList
        ).layoutManager = manager
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlvDateList)
            .adapter = mStudyHistoryAdapter
    }

    override fun doInBackground(requestCode: Int): Any? {
        if (requestCode == REQUEST_MONTH_DATA) {
            // The month is not zero-padded, so month 3 of year Y is sent as "Y-3".
            return BambooAction.get(requireContext())
                .QueryLearningNew("$iSelectedYear-$iSelectedMonth")

        }
        // Other request codes produce no result.
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == REQUEST_MONTH_DATA) {
            // The result is cast to BaseBean; code 0 is handled as success, and any other code
            // shows bean.msg.
            val bean = result as BaseBean
            if (bean.code == 0) {
                // bean.data holds a JSON array that is parsed into StudyDataMonth rows.
                val list = JSONObject.parseArray(bean.data, StudyDataMonth::class.java)
                if (list.isEmpty()) {
                    // The empty list still goes to the adapter, so rows from a previously shown
                    // month are cleared.
                    mStudyHistoryAdapter.setData(list)
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility =
                        View.GONE

                    // The selected year is passed before the rows; the empty branch leaves the
                    // adapter's year as it was.
                    mStudyHistoryAdapter.setYear(iSelectedYear.toString())
                    mStudyHistoryAdapter.setData(list)
                }
            } else {
                BambooApplication.mMessageUtils.showMessage(requireContext(), bean.msg)
            }

        }
    }
}
