/*
 * Compound view that inflates its own layout and shows one day's study time and score in two text
 * views. Each constructor inflates the layout and looks up both views, so setTimeNScore works
 * right after construction.
 */
package ai.spirits.bamboo.android.widget.DayStudyData

import ai.spirits.bamboo.android.R

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 단일 날짜 수업 요약 데이터 뷰
 */
class DayStudyData :ConstraintLayout{

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_day_study_data, this)
        tvStudyTime = findViewById(R.id.tvStudyTime)
        tvScore = findViewById(R.id.tvScore)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_day_study_data, this)
        tvStudyTime = findViewById(R.id.tvStudyTime)
        tvScore = findViewById(R.id.tvScore)
    }
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        inflate(getContext(), R.layout.view_day_study_data, this)
        tvStudyTime = findViewById(R.id.tvStudyTime)
        tvScore = findViewById(R.id.tvScore)
    }

    // TextView 리스트
    lateinit var tvStudyTime : TextView
    /**
     * Both fields are lateinit with no initializer, so class-body initialization does not
     * overwrite the values the constructor bodies assign.
     */
    lateinit var tvScore : TextView

    /**
     * Writes both strings as given, with no formatting or validation.
     */
    fun setTimeNScore(time : String, score : String){
        tvStudyTime.text = time
        tvScore.text = score
    }
}
