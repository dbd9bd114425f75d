/*
 * Exposes extension functions on Context, String and Date as top-level functions that take the
 * receiver as their first argument and forward to it unchanged.
 */
package ai.spirits.bamboo.android.expand

import android.content.Context
import java.util.Date

// The helpers of UIExpand and DataExpand in the plain-call form that adapters and views use.
fun dp2px(context: Context, dp: Float): Float = context.dp2px(dp)
fun getScreenWidth(context: Context): Int = context.getScreenWidth()
fun ConvertToDate(strDate: String): Date = strDate.ConvertToDate()
fun dateWithCurrectFormate(date: Date): String = date.dateWithCurrectFormate()
/**
 * There are two overloads, for dates given as text or as Date values; now becomes the receiver in
 * both.
 */
fun minusTwoDate(now: Date, strDate1: String, strDate2: String): Long = now.minusTwoDate(strDate1, strDate2)
fun minusTwoDate(now: Date, date1: Date, date2: Date): Long = now.minusTwoDate(date1, date2)
fun minus(date1: Date, date2: Date): Long = date1.minus(date2)
/**
 * The three variants differ only in which extension they forward to.
 */
fun letDatePlusMinutes(now: Date, date: Date, iMinute: Int): String = now.letDatePlusMinutes(date, iMinute)
fun letDatePlusMinutes1(now: Date, date: Date, iMinute: Int): String = now.letDatePlusMinutes1(date, iMinute)
fun letDatePlusMinutes3(now: Date, date: Date, iMinute: Int): String = now.letDatePlusMinutes3(date, iMinute)
