/*
 * Immutable holder of four integers, with value-based equality from the data class.
 */
package ai.spirits.bamboo.android.bean

data class UserInfo(val count:Int
                    ,val userLevel:Int
                    ,val vipStatus:Int
                    ,val messageCount:Int)
