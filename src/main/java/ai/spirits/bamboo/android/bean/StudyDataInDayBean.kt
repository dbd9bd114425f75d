/*
 * Immutable value type whose nine fields, score and times included, are all kept as strings.
 */
package ai.spirits.bamboo.android.bean

data class StudyDataInDayBean(val id:String,val score:String,val times:String,
                              val endTitle:String,val beginTitle:String,val diffTime:String,
                              val beginTime:String,val endTime:String,val bobyId:String)
