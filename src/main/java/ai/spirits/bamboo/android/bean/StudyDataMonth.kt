/*
 * Immutable pair of strings with data-class equality, hashing and copy.
 */
package ai.spirits.bamboo.android.bean

data class StudyDataMonth(val data:String,val sumTimes:String)
