/*
 * A timeline row that shows a reformatted time and a rich-text message. Every constructor looks up
 * both text views once, right after inflation.
 */
package ai.spirits.bamboo.android.widget

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.utils.TimeUtils

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

//学习日志 item.
class StudyLog : LinearLayout {
    /**
     * Assigned in every constructor, so it is initialized before setTimeNText can be called.
     */
    lateinit var tvTimeLineTime: TextView
    lateinit var tvContent: TextView

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_study_log, this)
        tvTimeLineTime = findViewById(R.id.tvTimeLineTime)
        tvContent = findViewById(R.id.tvContent)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_study_log, this)
        tvTimeLineTime = findViewById(R.id.tvTimeLineTime)
        tvContent = findViewById(R.id.tvContent)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.view_study_log, this)
        tvTimeLineTime = findViewById(R.id.tvTimeLineTime)
        tvContent = findViewById(R.id.tvContent)
    }

    fun setTimeNText(strTime: String, strText: String) {
        // The time string goes through TimeUtils twice: it is parsed to a timestamp and then
        // formatted back to text.
        tvTimeLineTime.text = TimeUtils.stampToDataTime1(TimeUtils.dataToStamp(strTime))
        // Renders HTML tags in strText as styling instead of showing them literally.
        tvContent.text = Html.fromHtml(strText)
    }
}
