/*
 * Callback the calendar widget calls with the tapped current-month day.
 */
package ai.spirits.bamboo.android.widget.DateCalendar

interface DateCalendarOnDateClickListener {

    /**
     * 日历点击回调
     * mDateBean
     */
    fun onDateCelected(
        mDateBean: DateBean
    )
}
