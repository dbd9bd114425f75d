/*
 * Converts between epoch-millisecond timestamps, Date objects and text in yyyy-MM-dd HH:mm:ss,
 * yyyy-MM-dd or HH:mm:ss form; each call builds its own SimpleDateFormat in the default locale and
 * time zone, so no formatter is shared between calls.
 */
package ai.spirits.bamboo.android.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class TimeUtils {
    companion object {
        /**
         * Text not matching the full date-time pattern makes parse throw ParseException.
         */
        fun dataToStamp(strData: String): Long {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = simpleDateFormat.parse(strData)
            return date.time
        }

        @Throws(ParseException::class)
        fun dataToStamp1(strData: String): Long {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val date = simpleDateFormat.parse(strData)
            return date.time
        }

        fun stampToDataTime(timestamp: Long): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return simpleDateFormat.format(Date(timestamp))
        }

        /**
         * Keeps only the time of day, so timestamps exactly one day apart give the same string.
         */
        fun stampToDataTime1(timestamp: Long): String {
            val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
            return simpleDateFormat.format(Date(timestamp))
        }

        fun stampToDataTime2(timestamp: Long): String {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            return simpleDateFormat.format(Date(timestamp))
        }

        @Throws(ParseException::class)
        fun stringToDate(timestamp: String): Date {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Falls back to the current time if parse returns null.
            return simpleDateFormat.parse(timestamp) ?: Date()
        }

        /**
         * A null pattern or one SimpleDateFormat rejects makes the constructor throw.
         */
        fun DateToString(source: Date?, pattern: String?): String {
            return SimpleDateFormat(pattern).format(source)
        }
    }
}
