/*
 * Tags a date string with three flags starting false; the second constructor presets bIsWeekend.
 */
package ai.spirits.bamboo.android.bean

class CalendarDayBean(var strDate: String) {
    var bIsWeekend: Boolean = false
    var bIsChecked: Boolean = false
    var bIsSelected: Boolean = false

    constructor(strDate:String, bIsWeekend:Boolean):this(strDate) {
        this.bIsWeekend = bIsWeekend
    }
}
