/*
 * Lists the study records for one date passed in the "Date" extra. onCreate stores the date and
 * starts the FIND_SAME_DAY_LIST request, then wires the back button and the list. doInBackground
 * calls FindSameDayList with strDate. onSuccess parses the data array and either hands it to the
 * adapter or shows a no-data placeholder.
 */
package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooAction
import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.BambooApplication
import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.adapters.StudyDataInDayAdapter
import ai.spirits.bamboo.android.bean.BaseBean
import ai.spirits.bamboo.android.bean.StudyDataInDayBean

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject

class StudyDataInDayActivity : BambooActivity() {
    val mStudyDataInDayAdapter: StudyDataInDayAdapter by lazy { StudyDataInDayAdapter() }


    /**
     * Request code shared by doInBackground and onSuccess.
     */
    val FIND_SAME_DAY_LIST = 1000
    var strDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_data_in_day)
        if (intent.hasExtra("Date")) {
            // A null extra value becomes an empty date string, which is still requested.
            strDate = intent.getStringExtra("Date")?:""
            request(FIND_SAME_DAY_LIST)
        } else {
            // finish() does not end onCreate, so the views below are still wired.
            finish()
        }
        findViewById<ImageView>(R.id.ivBackASDID).setOnClickListener { finish() }
        var mLinearLayoutManager = LinearLayoutManager(context)
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rlvDataInDay).layoutManager = mLinearLayoutManager
        findViewById<RecyclerView>(R.id.rlvDataInDay).setAdapter(mStudyDataInDayAdapter)
    }


    override fun doInBackground(requsetCode: Int): Any? {
        if (requsetCode == FIND_SAME_DAY_LIST) {
            return BambooAction.get(context).FindSameDayList(strDate)
        }
        return null
    }

    override fun onSuccess(requestCode: Int, result: Any?) {
        super.onSuccess(requestCode, result)
        if (requestCode == FIND_SAME_DAY_LIST) {
            result as BaseBean
            if (result.code === 0) {
                val mStudyDataInDayBean =
                    JSONObject.parseArray(result.data, StudyDataInDayBean::class.java)
                // An empty array shows the placeholder and leaves the adapter's current data as it
                // is.
                if(mStudyDataInDayBean.isEmpty()){
                    findViewById<RelativeLayout>(R.id.rlNoDataDID).visibility =  View.VISIBLE
                }else{
                    findViewById<RelativeLayout>(R.id.rlNoDataDID).visibility =  View.GONE
                    // The whole parsed list is passed to setData in one call.
                    mStudyDataInDayAdapter.setData(mStudyDataInDayBean)
                }
            }else{
                // Any non-zero code shows the server's msg.
                BambooApplication.mMessageUtils.showMessage(context,result.msg)
            }
        }
    }
}
