/*
 * Inflates a study-record card and fills it from a Content bean. The plan status picks the label
 * and icon, the begin and end strings form a time range, and the score is cut to four characters.
 */
package ai.spirits.bamboo.android.widget

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.Content
import ai.spirits.bamboo.android.expand.convertToHMS

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

class StudyData : ConstraintLayout {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_data_study, this)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_data_study, this)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.view_data_study, this)
    }

    fun setData(bean: Content) {
        // A planStatus other than 0 or 1 leaves the label and icon as they were.
        if (bean.planStatus == 0) {
            findViewById<TextView>(R.id.tvStudyStyle).text = "自由学习"
            findViewById<ImageView>(R.id.imageView6).background =
                ContextCompat.getDrawable(context, R.drawable.sstudytimeicon)
        } else if (bean.planStatus == 1) {
            findViewById<TextView>(R.id.tvStudyStyle).text = "计划学习"
            findViewById<ImageView>(R.id.imageView6).background =
                ContextCompat.getDrawable(context, R.drawable.jihuaxuexiicon)
        }
        // Each time keeps what follows its first 10 characters, so both strings need at least 10
        // characters; a null endTime leaves the part after the hyphen empty.
        findViewById<TextView>(R.id.tvStudyTime).text = if (bean.beginTime == null) {
            ""
        } else {
            "${bean.beginTime!!.substring(10, bean.beginTime!!.length)}-${
                bean.endTime?.let {
                    it.substring(
                        10,
                        it.length
                    )
                } ?: ""
            }"
        }
        findViewById<TextView>(R.id.tvTotalStudyTime).text =
            "有效时长：${bean.times.convertToHMS()}"
        var s = bean.score.toString()
        // Truncates the text, not the number: 87.456 shows as 87.4, and 100.5 shows as 100. with a
        // trailing dot.
        if (s.length>4) s = s.substring(0,4)
        findViewById<TextView>(R.id.tvScore).text = "${s}分"
    }
}
