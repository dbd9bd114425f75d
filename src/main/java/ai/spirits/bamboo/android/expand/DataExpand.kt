/*
 * Extension helpers that parse and format dates with SimpleDateFormat patterns, add minutes to a
 * date, and measure time spans in whole seconds. Each call builds its own formatter, so the
 * device's default locale and time zone apply. The receiver of the minute-adding and difference
 * helpers is not read; only the arguments are used.
 */
package ai.spirits.bamboo.android.expand

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

// String转Date
fun String.ConvertToDate() : Date
{
    // parse throws ParseException when the text does not start with the full "yyyy-MM-dd HH:mm:ss"
    // pattern.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return simpleDateFormat.parse(this)
}

// Date格式适配成yyyy-MM-dd HH:mm:ss格式
fun Date.dateWithCurrectFormate() : String
{
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return simpleDateFormat.format(this)
}

// Date格式适配成yyyy-MM-dd HH:mm:ss:SSSSSS格式
fun Date.dateWithmillionSec() : String
{
    // SSSSSS is the millisecond field zero-padded to six digits, so 123 ms prints as "000123", not
    // as microseconds.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSSSS")
    return simpleDateFormat.format(this)
}

// 给定的时间加上多少分钟并返回时分秒字符串
fun Date.letDatePlusMinutes(date : Date, iMinute : Int) : String
{
    val hourFormat = SimpleDateFormat("HH:mm:ss")
    // Minutes become milliseconds before the addition, e.g. 90 minutes adds 5,400,000 ms; only the
    // time of day is printed, so crossing midnight loses the date.
    return hourFormat.format(Date(date.time + iMinute * 60 * 1000))
}

// 给定的时间加上多少分钟并返回yyyy-MM-dd HH:mm:ss字符串
fun Date.letDatePlusMinutes1(date : Date, iMinute : Int) : String
{
    val hourFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return hourFormat.format(Date(date.time + iMinute * 60 * 1000))
}

// 给定的时间加上多少分钟之后返回时分秒
fun Date.letDatePlusMinutes2(date : Date, iMinute : Int) : String
{

    // Calendar.add rolls the larger fields, so 23:50 plus 20 minutes becomes 00:10 on the next
    // day.
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.MINUTE, iMinute)
    return SimpleDateFormat("HH:mm:ss").format(calendar.time)
}

// 给定的时间加上多少分钟之后返回时分
fun Date.letDatePlusMinutes3(date : Date, iMinute : Int) : String
{

    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.MINUTE, iMinute)
    return SimpleDateFormat("HH:mm").format(calendar.time)
}

// 计算含有时分秒两个时间差
fun Date.minusTwoDate(strDate1 : String, strDate2 : String) : Long
{
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = simpleDateFormat.parse(strDate1)

    // The result is strDate2 minus strDate1 in seconds, negative when strDate2 is earlier; integer
    // division drops the leftover milliseconds.
    return (simpleDateFormat.parse(strDate2).time - date.time) / 1000
}

// 计算含有时分秒两个时间差
fun Date.minusTwoDate(date1: Date, date2: Date) : Long
{
    // Truncation goes toward zero, so 1,500 ms gives 1 and -1,500 ms gives -1.
    return (date2.time - date1.time)/ 1000
}

// 计算含有时分秒两个时间差
fun Date.minus(date : Date) : Long
{
    return (this.time - date.time) / 1000
}

// 获取当前时间差多少秒
fun Long.getSecondPast(): Int
{
   // The receiver is an epoch-millisecond timestamp; elapsed whole seconds are narrowed to Int.
   return (System.currentTimeMillis() - this).div(1000).toInt()
}
