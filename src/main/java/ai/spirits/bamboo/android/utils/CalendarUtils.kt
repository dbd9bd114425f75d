/*
 * Builds the cell list for a Sunday-first month grid: seven weekday headers, blank cells for the
 * weekdays before the 1st, then one cell per day, with Sundays and Saturdays flagged true.
 * initMonthData resolves the year and month, using the current ones when an argument is 0 or
 * negative, finds the weekday of the 1st and hands off to initMonth. initMonth walks 49 grid
 * positions, taking the month length from getDaysOfMonth, which uses isLeapYear, and each day's
 * weekend flag from getDayOfWeek. No state is kept between calls.
 */
package ai.spirits.bamboo.android.utils

import ai.spirits.bamboo.android.bean.CalendarDayBean
import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarUtils {

    companion object{
        fun initMonthData(iYear:Int,iMonth:Int): ArrayList<CalendarDayBean> {
            val currentTimeMillis = System.currentTimeMillis()
            Log.i("TEST","开始计算日历，当前时间$currentTimeMillis")
            // Calendar numbers Sunday 1 to Saturday 7; the when below renumbers to Monday 1
            // through Sunday 7, e.g. a 1st with DAY_OF_WEEK 4 (Wednesday) gives 3.
            var iweekday:Int = 0
            /*---------------先根据本月第一天是星期几*/
            /*---------------._.获取当前日期 */
            val mCalendar = Calendar.getInstance()
            // Fields are only set here and computed on the DAY_OF_WEEK read, after DATE is set to
            // 1, so today's day of month cannot push the result into another month.
            if(iYear > 0){
                mCalendar[Calendar.YEAR] = iYear
            }
            if(iMonth > 0){
                mCalendar[Calendar.MONTH] = iMonth - 1
            }
            /*---------------._.初始化 这个月的第一天*/
            mCalendar[Calendar.DATE] = 1
            when(mCalendar[Calendar.DAY_OF_WEEK]){
                1 -> {
                    iweekday = 7 //星期天
                }
                2 -> {
                    iweekday  = 1
                }
                3 -> {
                    iweekday = 2
                    //星期二
                }
                4 -> {
                    iweekday = 3
                    //星期三
                }
                5 -> {
                    iweekday = 4
                    //星期四
                }
                6 -> {
                    iweekday = 5
                    //星期五
                }
                7 -> {
                    iweekday = 6
                    //星期六
                }
            }
            // Passes the resolved year and the month back in 1-based form, since Calendar.MONTH is
            // 0-based.
            return initMonth(iweekday,if (iYear > 0) iYear else mCalendar[Calendar.YEAR],if (iMonth > 0) iMonth else mCalendar[Calendar.MONTH] + 1)
        }

        /**
         * Returns 7 headers, then iweekday blanks unless iweekday is 7, then days 1..n; e.g. a
         * 30-day month starting on Wednesday (iweekday 3) gives 7 + 3 + 30 = 40 beans.
         */
        fun initMonth(iweekday:Int,iYear:Int,iMonth:Int): ArrayList<CalendarDayBean> {
            /*---------------这个月的天数是多少*/
            var idayofmonth = getDaysOfMonth(iYear,iMonth)
            // Also the count of blank cells before day 1 in a Sunday-first row, except 7 (Sunday),
            // which needs none.
            var iISeven:Int = iweekday /*---------------某月1号的星期*/
            var listBeans = ArrayList<CalendarDayBean>()
            /* 初始化日期 */
            run {
                var iI = 1
                // The last day sits at position iISeven + 7 + days, at most 7 + 7 + 31 = 45, so 49
                // positions always suffice; later positions add nothing.
                while (iI <= 49) {
                    // A Sunday 1st needs no blanks: positions 8..14 add nothing, and day 1 comes
                    // at position 15, right after the headers and under Sun.
                    if (iISeven == 7) {
                        if (iI <= 7) {
                            when (iI) {
                                1 -> {
                                    // Sun and Sat headers carry the same true flag as weekend
                                    // days.
                                    listBeans.add(CalendarDayBean("Sun",true))
                                }
                                2 -> {
                                    listBeans.add(CalendarDayBean("Mon"))
                                }
                                3 -> {
                                    listBeans.add(CalendarDayBean("Tue"))
                                }
                                4 -> {
                                    listBeans.add(CalendarDayBean("Wed"))
                                }
                                5 -> {
                                    listBeans.add(CalendarDayBean("Thu"))
                                }
                                6 -> {
                                    listBeans.add(CalendarDayBean("Fri"))
                                }
                                7 -> {
                                    listBeans.add(CalendarDayBean("Sat",true))
                                }
                                else -> {

                                }
                            }
                        } else if (iI > (iISeven + 7) && iI <= (iISeven + 7 + idayofmonth)) {
                            // Position minus headers minus offset gives the day number, e.g. 15 -
                            // 7 - 7 = 1.
                            val i3 = iI-7-iISeven
                            // getDayOfWeek uses Calendar numbering, so 1 and 7 are Sunday and
                            // Saturday.
                            if (getDayOfWeek(iYear,iMonth,i3) == 1 || getDayOfWeek(iYear,iMonth,i3) == 7){
                                listBeans.add(CalendarDayBean("${i3}",true))
                            }else{
                                listBeans.add(CalendarDayBean("$i3"))
                            }
                        }
                    } else {
                        if (iI <= 7) {
                            when (iI) {
                                1 -> {
                                    listBeans.add(CalendarDayBean("Sun",true))
                                }
                                2 -> {
                                    listBeans.add(CalendarDayBean("Mon"))
                                }
                                3 -> {
                                    listBeans.add(CalendarDayBean("Tue"))
                                }
                                4 -> {
                                    listBeans.add(CalendarDayBean("Wed"))
                                }
                                5 -> {
                                    listBeans.add(CalendarDayBean("Thu"))
                                }
                                6 -> {
                                    listBeans.add(CalendarDayBean("Fri"))
                                }
                                7 -> {
                                    listBeans.add(CalendarDayBean("Sat",true))
                                }
                                else -> {

                                }
                            }
                        } else if (iI > 7 && iI <= (iISeven + 7)) {
                            // One blank per weekday before the 1st; iISeven 3 fills positions
                            // 8..10, so day 1 lines up under Wed.
                            listBeans.add(CalendarDayBean(""))
                        } else if (iI > (iISeven + 7) && iI <= (iISeven + 7 + idayofmonth)) {
                            // Position iISeven + 8 is day 1, e.g. 11 when iISeven is 3.
                            val i3 = iI-7-iISeven
                            if (getDayOfWeek(iYear,iMonth,i3) == 1 || getDayOfWeek(iYear,iMonth,i3) == 7){
                                listBeans.add(CalendarDayBean("${i3}",true))
                            }else{
                                listBeans.add(CalendarDayBean("$i3"))
                            }
                        }
                    }
                    iI++
                }
            }
            val currentTimeMillis = System.currentTimeMillis()
            Log.i("TEST","结束计算日历，当前时间$currentTimeMillis")
            return listBeans
        }

        /**
         * Takes a 1-based month; any value outside 1..12 returns 0, and initMonth then adds no day
         * cells.
         */
        fun getDaysOfMonth(iYear:Int,iMonth:Int): Int {
            return when(iMonth){
                1 -> 31
                2 -> if (isLeapYear(iYear)) 29 else 28
                3 -> 31
                4 -> 30
                5 -> 31
                6 -> 30
                7 -> 31
                8 -> 31
                9 -> 30
                10-> 31
                11-> 30
                12-> 31
                else -> {
                    0
                }
            }
        }

        /**
         * Builds an unpadded string such as year-3-5, which the lenient yyyy-MM-dd parser accepts;
         * if parsing fails, cd keeps the current time and today's weekday is returned. The result
         * uses Calendar numbering, Sunday 1 to Saturday 7.
         */
        fun getDayOfWeek(iYear:Int,iMonth:Int,iDay:Int):Int{
            val format1 = "$iYear-$iMonth-$iDay"
            val cd = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            if (format1 == "") {
                cd.time = Date(System.currentTimeMillis()) //如果 format1为 空，则设置成当前日期
            } else {
                var d1: Date? = null
                try {
                    d1 = sdf.parse(format1)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                if (d1 != null) {
                    cd.time = Date(d1.time)
                } //设置时间为format1
            }
            return cd[Calendar.DAY_OF_WEEK] //上一句设置好后就可以获得 是一周的第几天了 ;
        }

        /**
         * Gregorian rule: century years are leap only when divisible by 400, other years when
         * divisible by 4.
         */
        fun isLeapYear(iYear:Int):Boolean{
            if(iYear % 100 == 0){
                return iYear % 400 == 0
            }
            return iYear % 4 == 0
        }

    }
}
