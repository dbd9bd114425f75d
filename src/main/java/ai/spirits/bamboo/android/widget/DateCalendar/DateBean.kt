/*
 * Holds one calendar cell's date, with a 1-based month, plus selection and current-month flags;
 * toString prints year-month-day.
 */
package ai.spirits.bamboo.android.widget.DateCalendar

/**
 * 日历数据Bean
 */
class DateBean {
    var iYear: Int = 0

    var iMonth: Int = 0

    var iDay: Int = 0

    var bChoosed: Boolean = false

    var bIsThisMonth: Boolean = true

    override fun toString(): String {
        return "$iYear-$iMonth-$iDay"
    }
}
